/*
 * Parses the account server's token check answer once, in the constructor, into four final fields
 * read by getters; createUsdkUserInfo turns userId and token into the game's UserInfo.
 */
package com.elbeto.sdk.union.plugin;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 账号服务器token校验的应答：{"success":..,"msg":..,"userId":..,"token":..}
 */
public class TokenVerifyResponse {
    private final boolean success;
    private final String respMsg;
    private final String userId;
    private final String token;

    public TokenVerifyResponse(String json) throws JSONException {
        JSONObject jsonObject = new JSONObject(json);
        // The opt getters do not throw for missing keys: an absent success reads as false and
        // absent strings read as empty, so only text that is not a JSON object throws.
        success = jsonObject.optBoolean("success");
        respMsg = jsonObject.optString("msg");
        userId = jsonObject.optString("userId");
        token = jsonObject.optString("token");
    }

    public boolean isSuccess() {
        return success;
    }

    public String getRespMsg() {
        return respMsg;
    }

    public String getUserId() {
        return userId;
    }

    public String getToken() {
        return token;
    }
}
