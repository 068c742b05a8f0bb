// Stand-in for the Downjoy SDK, which can't be had here (see Downjoy.java).
package com.downjoy;

public class LoginInfo {
    private final String umid;
    private final String token;
    private final String msg;

    public LoginInfo(String umid, String token, String msg) {
        this.umid = umid;
        this.token = token;
        this.msg = msg;
    }

    public String getUmid() {
        return umid;
    }

    public String getToken() {
        return token;
    }

    public String getMsg() {
        return msg;
    }

    @Override
    public String toString() {
        return "LoginInfo{umid=" + umid + ",token=" + token + ",msg=" + msg + "}";
    }
}
