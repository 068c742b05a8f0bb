// Stand-in for the Downjoy SDK, which can't be had here; a real build uses the Downjoy SDK in its
// place. Each call logs itself (tag "Downjoy") with the values it got; answers come later on the
// main looper, as a dialog's would. Payment answers unpaid unless a test's own call says otherwise.
package com.downjoy;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import java.util.Arrays;
import java.util.UUID;

public class Downjoy {
    private static Downjoy sInstance;
    private static int sLoginStatus = 2000;
    private static LoginInfo sLoginInfo;
    private static int sPayStatus = 2001;
    private static int sExitStatus = 2000;

    private LogoutListener mLogoutListener;
    private boolean mLoggedIn;

    public static void initDownjoy(Activity activity, String merchantId, String appId, String serverSeqNum,
                                   String appKey, InitListener listener) {
        log("initDownjoy", merchantId, appId, serverSeqNum, appKey);
        boolean complete = !TextUtils.isEmpty(merchantId) && !TextUtils.isEmpty(appId)
                && !TextUtils.isEmpty(serverSeqNum) && !TextUtils.isEmpty(appKey);
        sInstance = complete ? new Downjoy() : null;
        later(listener::onInitComplete);
    }

    public static Downjoy getInstance() {
        return sInstance;
    }

    /** For tests: the next answer of openLoginDialog, openPaymentDialog or openExitDialog. */
    public static void setNextLoginAnswer(int status, String umid, String token, String msg) {
        sLoginStatus = status;
        sLoginInfo = new LoginInfo(umid, token, msg);
    }

    public static void setNextPayStatus(int status) {
        sPayStatus = status;
    }

    public static void setNextExitStatus(int status) {
        sExitStatus = status;
    }

    public void showDownjoyIconAfterLogined(boolean show) {
        log("showDownjoyIconAfterLogined", show);
    }

    public void setLogoutListener(LogoutListener listener) {
        log("setLogoutListener");
        mLogoutListener = listener;
    }

    public void onCreate(Activity activity) {
        log("onCreate");
    }

    public void onStart(Activity activity) {
        log("onStart");
    }

    public void resume(Activity activity) {
        log("resume");
    }

    public void pause() {
        log("pause");
    }

    public void onStop(Activity activity) {
        log("onStop");
    }

    public void destroy() {
        log("destroy");
        sInstance = null;
    }

    public void onNewIntent(Activity activity, Intent intent) {
        log("onNewIntent", intent);
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        log("onActivityResult", requestCode, resultCode);
    }

    public void onConfigurationChanged(Configuration newConfig) {
        log("onConfigurationChanged", newConfig);
    }

    public void openLoginDialog(Activity activity, CallbackListener<LoginInfo> listener) {
        log("openLoginDialog");
        int status = sLoginStatus;
        LoginInfo info = sLoginInfo != null ? sLoginInfo
                : new LoginInfo(UUID.randomUUID().toString(), UUID.randomUUID().toString(), null);
        sLoginStatus = 2000;
        sLoginInfo = null;
        later(() -> {
            mLoggedIn = status == 2000;
            listener.callback(status, info);
        });
    }

    public void logout(Activity activity) {
        log("logout");
        boolean wasLoggedIn = mLoggedIn;
        mLoggedIn = false;
        later(() -> {
            if (wasLoggedIn) {
                mLogoutListener.onLogoutSuccess();
            } else {
                mLogoutListener.onLogoutError("当前没有登录的用户。");
            }
        });
    }

    public void openPaymentDialog(Activity activity, float money, String productId, String productName,
                                  String productDesc, String cpOrderId, String ext, String zone, String zoneName,
                                  String roleId, String roleName, String cpSign, CallbackListener<String> listener) {
        log("openPaymentDialog", money, productId, productName, productDesc, cpOrderId, ext, zone, zoneName,
                roleId, roleName, cpSign);
        int status = sPayStatus;
        sPayStatus = 2001;
        later(() -> listener.callback(status, status == 2001 ? "未支付：替身不收款。" : null));
    }

    public void submitGameRoleData(String zone, String zoneName, String roleId, String roleName, long roleCTime,
                                   long roleLevelMTime, String gameLevel, int dataType, ResultListener listener) {
        String took = log("submitGameRoleData", zone, zoneName, roleId, roleName, roleCTime, roleLevelMTime,
                gameLevel, dataType);
        later(() -> listener.onResult(took));
    }

    public void openExitDialog(Activity activity, CallbackListener<String> listener) {
        log("openExitDialog");
        int status = sExitStatus;
        sExitStatus = 2000;
        later(() -> listener.callback(status, null));
    }

    private static String log(String call, Object... values) {
        String msg = call + (values.length > 0 ? " " + Arrays.toString(values) : "");
        Log.d("Downjoy", msg);
        return msg;
    }

    private static void later(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
