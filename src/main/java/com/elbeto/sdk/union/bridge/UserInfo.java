/*
 * Holds a user id and a token in final fields set once by the constructor;
 * AbsSDKPlugin.createUsdkUserInfo builds one, and notifyLoginSuccess hands it to the game.
 */
package com.elbeto.sdk.union.bridge;

// 联运账号，用户id和token来自账号服务器的token校验
public class UserInfo {
    private final String userId;
    private final String token;

    public UserInfo(String userId, String token) {
        this.userId = userId;
        this.token = token;
    }

    public String getUserId() {
        return userId;
    }

    public String getToken() {
        return token;
    }
}
