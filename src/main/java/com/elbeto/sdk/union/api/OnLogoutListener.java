/*
 * Game-side notice that the account was logged out, with a message.
 */
package com.elbeto.sdk.union.api;

public interface OnLogoutListener {
    void onLogout(String msg);
}
