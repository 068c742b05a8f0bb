/*
 * Callback that the base exit calls before it finishes activities and ends the process.
 */
package com.elbeto.sdk.union.api;

public interface OnExitListener {
    void onSdkExit();
}
