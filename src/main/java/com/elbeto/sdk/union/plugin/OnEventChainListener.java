/*
 * Callback telling whether one step succeeded, plus a message.
 */
package com.elbeto.sdk.union.plugin;

public interface OnEventChainListener {
    void onExecute(boolean isSuccess, String msg);
}
