/*
 * Base for a channel plugin: subclasses fill in the abstract lifecycle, login, pay and role-report
 * hooks and use the protected helpers to report results. The constructor registers activity
 * callbacks on the Application, which keep a list of live activities and the current one; exit,
 * finishAllActivity and getCurrentActivity read this list and pointer. Setters hand in the params,
 * the token check URL and the game listeners. A login path can call tokenVerify, turn the response
 * into a UserInfo with createUsdkUserInfo, store it with setCurrentUser (which isLogin reads) and
 * report through notifyLoginSuccess or notifyLoginFailed.
 */
package com.elbeto.sdk.union.bridge;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Process;
import android.util.Log;
import android.widget.Toast;

import com.elbeto.sdk.union.api.OnExitListener;
import com.elbeto.sdk.union.api.OnLoginListener;
import com.elbeto.sdk.union.api.OnLogoutListener;
import com.elbeto.sdk.union.api.OnPayListener;
import com.elbeto.sdk.union.api.PayInfo;
import com.elbeto.sdk.union.api.RoleInfo;
import com.elbeto.sdk.union.plugin.TokenVerifyResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

// 渠道插件基类，由联运SDK核心创建并调用
public abstract class AbsSDKPlugin {
    private static final String TAG = "USDK";

    /**
     * Application context, used for toasts and for the lifecycle registration, so that no single
     * activity is held through it.
     */
    private final Context mContext;
    /**
     * Filled only by the lifecycle callbacks below. Activities created before this constructor ran
     * are missing from it, and so is every activity when the context is not an Application;
     * finishAllActivity skips any activity that is missing.
     */
    private final List<Activity> mActivities = new ArrayList<>();
    /**
     * Last created or resumed activity, null after that activity is destroyed; volatile, so a read
     * on another thread sees the latest write.
     */
    private volatile Activity mCurrentActivity;

    private String mSDKParams;
    private String mTokenVerifyUrl;
    /**
     * Non-null means logged in for isLogin; volatile like the current activity.
     */
    private volatile UserInfo mCurrentUser;
    private OnLoginListener mOnLoginListener;
    private OnPayListener mOnPayListener;
    private OnLogoutListener mOnSdkLogoutListener;

    public AbsSDKPlugin(Context context) {
        mContext = context.getApplicationContext();
        if (mContext instanceof Application) {
            ((Application) mContext).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                    // A new activity becomes current at once, before it is resumed.
                    mActivities.add(activity);
                    mCurrentActivity = activity;
                }

                public void onActivityStarted(Activity activity) {
                }

                public void onActivityResumed(Activity activity) {
                    // Resume marks an earlier activity as current again when the user returns to
                    // it.
                    mCurrentActivity = activity;
                }

                public void onActivityPaused(Activity activity) {
                }

                public void onActivityStopped(Activity activity) {
                }

                public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                }

                public void onActivityDestroyed(Activity activity) {
                    mActivities.remove(activity);
                    // Only the current one is cleared; destroying a background activity leaves the
                    // current pointer alone.
                    if (mCurrentActivity == activity) {
                        mCurrentActivity = null;
                    }
                }
            });
        }
    }

    public abstract void onApplicationCreate(Application application);

    public abstract void onUSDKInit();

    public abstract void onCreate(Activity activity);

    public abstract void onStart(Activity activity);

    public abstract void onRestart(Activity activity);

    public abstract void onPause(Activity activity);

    public abstract void onResume(Activity activity);

    public abstract void onStop(Activity activity);

    public abstract void onDestroy(Activity activity);

    public abstract void onNewIntent(Activity activity, Intent intent);

    public abstract void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);

    public abstract void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults);

    public abstract void onBackPressed(Activity activity);

    public abstract void login(Activity activity);

    public abstract void logout(Activity activity);

    public abstract String createPayInfoJson(PayInfo payInfo);

    public abstract void pay(Activity activity, PayInfo payInfo);

    public abstract void onReportRoleInfo(RoleInfo roleInfo);

    // 渠道没有退出界面时：通知游戏，关闭所有Activity并结束进程
    public void exit(Activity activity, RoleInfo roleInfo, OnExitListener listener) {
        // With a null listener the game is not told, but the activities still finish and the
        // process still ends.
        if (listener != null) {
            listener.onSdkExit();
        }
        // The game is told and the activities are asked to finish while the process is still
        // alive; killProcess comes last.
        finishAllActivity();
        killProcess();
    }

    public void setSDKParams(String params) {
        mSDKParams = params;
    }

    public String getSDKParams() {
        return mSDKParams;
    }

    public void setTokenVerifyUrl(String url) {
        mTokenVerifyUrl = url;
    }

    public void setOnLoginListener(OnLoginListener listener) {
        mOnLoginListener = listener;
    }

    public void setOnPayListener(OnPayListener listener) {
        mOnPayListener = listener;
    }

    public void setOnSdkLogoutListener(OnLogoutListener listener) {
        mOnSdkLogoutListener = listener;
    }

    public OnLogoutListener getOnSdkLogoutListener() {
        return mOnSdkLogoutListener;
    }

    /**
     * Each notify helper drops the event when its listener was never set or was set to null.
     */
    protected void notifyLoginSuccess(UserInfo userInfo) {
        if (mOnLoginListener != null) {
            mOnLoginListener.onLoginSuccess(userInfo);
        }
    }

    protected void notifyLoginFailed(String msg) {
        if (mOnLoginListener != null) {
            mOnLoginListener.onLoginFailed(msg);
        }
    }

    protected void notifyPaySuccess() {
        if (mOnPayListener != null) {
            mOnPayListener.onPaySuccess();
        }
    }

    protected void notifyPayFailed(String msg) {
        if (mOnPayListener != null) {
            mOnPayListener.onPayFailed(msg);
        }
    }

    protected void notifyPayCancel() {
        if (mOnPayListener != null) {
            mOnPayListener.onPayCancel();
        }
    }

    /**
     * Passing null logs the user out as far as isLogin is concerned.
     */
    protected void setCurrentUser(UserInfo userInfo) {
        mCurrentUser = userInfo;
    }

    public boolean isLogin() {
        return mCurrentUser != null;
    }

    protected Activity getCurrentActivity() {
        return mCurrentActivity;
    }

    protected void finishAllActivity() {
        // Iterates a copy, so removals by onActivityDestroyed cannot break the loop; finish only
        // requests closing, and the list empties as each destroy callback arrives.
        for (Activity activity : new ArrayList<>(mActivities)) {
            activity.finish();
        }
    }

    protected void killProcess() {
        Process.killProcess(Process.myPid());
    }

    protected void showMsg(String msg) {
        Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
    }

    protected void debug(String msg) {
        Log.d(TAG, msg);
    }

    // 把参数以JSON提交到账号服务器的token校验地址，并解析应答
    protected TokenVerifyResponse tokenVerify(Activity activity, String uid, Map<String, Object> params)
            throws IOException, JSONException {
        // Blocking network I/O: on Android's main thread this throws NetworkOnMainThreadException,
        // so run it on a worker thread, and call setTokenVerifyUrl first.
        HttpURLConnection conn = (HttpURLConnection) new URL(mTokenVerifyUrl).openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        try (OutputStream out = conn.getOutputStream()) {
            // The map becomes one JSON object sent as UTF-8; for example, keys umid "u1" and token
            // "t1" are sent as {"umid":"u1","token":"t1"}.
            out.write(new JSONObject(params).toString().getBytes(StandardCharsets.UTF_8));
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // For an HTTP error status, getInputStream throws IOException, so such an answer reaches
        // the caller as an exception rather than as a response.
        try (InputStream in = conn.getInputStream()) {
            byte[] buffer = new byte[1024];
            // Reads until -1 (end of stream), appending each chunk of up to 1024 bytes.
            for (int n; (n = in.read(buffer)) != -1; ) {
                body.write(buffer, 0, n);
            }
        }
        // The body is decoded as UTF-8; text that is not a JSON object makes the response
        // constructor throw JSONException.
        return new TokenVerifyResponse(body.toString("UTF-8"));
    }

    protected UserInfo createUsdkUserInfo(TokenVerifyResponse resp) {
        // A userId or token missing from the answer arrives here as an empty string, not null,
        // because the response reads it with optString.
        return new UserInfo(resp.getUserId(), resp.getToken());
    }
}
