/*
 * Adapts the Downjoy channel SDK to the AbsSDKPlugin bridge. It reads channel credentials at
 * application start, initialises Downjoy lazily from onCreate or login, forwards activity
 * lifecycle events to it, and turns its login, payment, logout and exit callbacks into the
 * bridge's notify calls. Login runs as a chain: initChannelSDK stores a continuation,
 * mInitListener calls it once init completes, and that continuation opens the login dialog; a
 * successful login result is then verified on a background thread before the user is set. mDownjoy
 * and mSDKInitState are the shared state that most methods check, and the umid cached at login
 * feeds pay parameters until logout.
 */
package com.elbeto.sdk.union.plugin;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.text.TextUtils;

import com.downjoy.CallbackListener;
import com.downjoy.Downjoy;
import com.downjoy.InitListener;
import com.downjoy.LoginInfo;
import com.downjoy.LogoutListener;
import com.downjoy.ResultListener;
import com.elbeto.sdk.union.api.OnExitListener;
import com.elbeto.sdk.union.api.PayInfo;
import com.elbeto.sdk.union.api.RoleInfo;
import com.elbeto.sdk.union.bridge.AbsSDKPlugin;
import com.elbeto.sdk.union.bridge.UserInfo;

import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

public class DangLeSDKPlugin extends AbsSDKPlugin {
    private Downjoy mDownjoy;
    /**
     * Continuation for the init that is running; mInitListener calls it on completion. Each
     * initChannelSDK call overwrites it, including with null from onCreate.
     */
    private OnEventChainListener mOnLoginEventChainListener;
    private ComponentCallbacks mComponentCallbacks;

    /**
     * Credentials parsed in onApplicationCreate and passed to Downjoy.initDownjoy; all four stay
     * null if the params are empty, unparsable, or the process is not the main one.
     */
    private String mAppId;
    private String mAppKey;
    /**
     * umid from the last successful login result; createPayInfoJson sends it and the logout
     * listener clears it.
     */
    private String mCacheUMid;
    private String mMerchantId;
    private String mServerSeqNum;

    /**
     * Moves to INIT_ING on each real init call, then to INIT_SUCCESS or INIT_FAIL in
     * mInitListener, and back to UN_INIT in onDestroy only when an instance existed.
     */
    private SDKInitState mSDKInitState = SDKInitState.UN_INIT;

    private final InitListener mInitListener = new InitListener() {
        public void onInitComplete() {
            debug("Downjoy.initDownjoy->onInitComplete");
            // mDownjoy is assigned only here. The lifecycle forwards in onCreate, onStart and the
            // rest are skipped until init completes. onDestroy sets it back to null and the state
            // back to UN_INIT, so the next onCreate or login initialises again.
            mDownjoy = Downjoy.getInstance();
            if (mDownjoy != null) {
                //当用户登录后，是否显示游戏中心悬浮按钮
                mDownjoy.showDownjoyIconAfterLogined(true);
                mDownjoy.setLogoutListener(mLogoutListener);

                mSDKInitState = SDKInitState.INIT_SUCCESS;
                // With no continuation stored, as after an init started from onCreate, the state
                // change is the only effect.
                if (mOnLoginEventChainListener != null) {
                    mOnLoginEventChainListener.onExecute(true, "渠道SDK初始化成功。");
                }
            } else {
                mSDKInitState = SDKInitState.INIT_FAIL;
                if (mOnLoginEventChainListener != null) {
                    mOnLoginEventChainListener.onExecute(false, "未获取到Downjoy实例。");
                }
            }
        }
    };

    private final CallbackListener<LoginInfo> mLoginListener = new CallbackListener<LoginInfo>() {
        @Override
        public void callback(int statusCode, LoginInfo data) {
            debug("Downjoy.openLoginDialog->callback->status:" + statusCode + ",data:" + (data != null ? data.toString() : "null"));
            // 2000 is handled as success only when data is present; 2001 and 2002 report failure
            // and cancel with the SDK message or a default. Any other code, or 2000 with null
            // data, gets no callback at all.
            if (statusCode == 2000 && data != null) {
                mCacheUMid = data.getUmid();

                // The user is not set here; tokenCheck verifies the token first and sets the user
                // only on a successful response.
                tokenCheck(mCacheUMid, data.getToken());
            } else if (statusCode == 2001) {
                notifyLoginFailed((data != null && !TextUtils.isEmpty(data.getMsg())) ? data.getMsg() : "登录失败。");
            } else if (statusCode == 2002) {
                notifyLoginFailed((data != null && !TextUtils.isEmpty(data.getMsg())) ? data.getMsg() : "登录取消。");
            }
        }
    };

    private final CallbackListener<String> mPayListener = new CallbackListener<String>() {

        public void callback(int statusCode, String data) {
            debug("Downjoy.openPaymentDialog->callback->status:" + statusCode + ",data:" + data);
            // Same codes as login: 2000 success, 2001 failure, 2002 cancel. Other codes are
            // ignored and the caller hears nothing.
            if (statusCode == 2000) {
                notifyPaySuccess();
            } else if (statusCode == 2001) {
                // Without an SDK message, the fallback text embeds the status code, so 2001 yields
                // a message containing 2001.
                notifyPayFailed(!TextUtils.isEmpty(data) ? data : "支付失败（" + statusCode + ")。");
            } else if (statusCode == 2002) {
                notifyPayCancel();
            }
        }
    };

    private final LogoutListener mLogoutListener = new LogoutListener() {
        public void onLogoutSuccess() {
            // Clears the current user only if one is set, then drops the cached umid, so later pay
            // parameters carry an empty umid until the next login.
            if (isLogin()) {
                setCurrentUser(null);
            }
            resetCache();
            if (getOnSdkLogoutListener() != null) {
                debug("Downjoy.logout->onLogoutSuccess->通知游戏登出");
                getOnSdkLogoutListener().onLogout(null);
            } else {
                debug("Downjoy.logout->onLogoutSuccess->getOnSdkLogoutListener() is null");
            }
        }

        public void onLogoutError(String data) {
            debug("Downjoy.logout->onLogoutError->data:" + data);
            // Errors are only shown to the user; the game's logout listener is not called.
            showMsg("登出错误：" + data);
        }
    };

    private final ResultListener mReportRoleListener = new ResultListener() {
        public void onResult(Object data) {
            // The result is only logged; role reporting never notifies the game.
            debug("Downjoy.submitGameRoleData->onResult->result:" + data);
        }
    };

    public DangLeSDKPlugin(Context context) {
        super(context);
    }

    public enum SDKInitState {
        UN_INIT, INIT_ING, INIT_SUCCESS, INIT_FAIL
    }

    @Override
    public void onApplicationCreate(Application application) {
        debug("onApplicationCreate");

        //主进程
        if (MainProcessUtil.isMainProcess(application)) {
            // Only the main process parses the params. optString returns an empty string for a
            // missing key; a JSONException can only come from the constructor, so in that case
            // none of the four fields are set.
            String params = getSDKParams();
            if (!TextUtils.isEmpty(params)) {
                try {
                    JSONObject jsonObject = new JSONObject(params);
                    mAppId = jsonObject.optString("appId");
                    mAppKey = jsonObject.optString("appKey");
                    mMerchantId = jsonObject.optString("merchantId");
                    mServerSeqNum = jsonObject.optString("serverSeqNum");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onUSDKInit() {
        debug("onUSDKInit");
        //初始化sdk放到onAcrivity onCreate中
    }

    @Override
    public void onCreate(final Activity activity) {
        debug("onCreate");

        // Passes no continuation, so this only starts init when the state is UN_INIT or INIT_FAIL,
        // and it discards any continuation that login stored.
        initChannelSDK(activity, null);

        // Forwarded only when an instance already exists, that is, after init has completed and no
        // onDestroy has run since.
        if (mDownjoy != null) {
            mDownjoy.onCreate(activity);
        }

        if (activity != null) {
            // This registers a new callback on every onCreate and onDestroy unregisters it. The
            // callback reads mDownjoy when an event arrives, so it does nothing while it is null.
            activity.registerComponentCallbacks(mComponentCallbacks = new ComponentCallbacks() {
                        public void onConfigurationChanged(Configuration newConfig) {
                            debug("onConfigurationChanged");
                            if (mDownjoy != null) {
                                mDownjoy.onConfigurationChanged(newConfig);
                            }
                        }

                        public void onLowMemory() {
                        }
                    }
            );
        }
    }

    @Override
    public void onStart(Activity activity) {
        debug("onStart");

        if (mDownjoy != null) {
            mDownjoy.onStart(activity);
        }
    }

    @Override
    public void onRestart(Activity activity) {
        debug("onRestart");
    }

    @Override
    public void onPause(Activity activity) {
        debug("onPause");

        if (mDownjoy != null) {
            mDownjoy.pause();
        }
    }

    @Override
    public void onResume(Activity activity) {
        debug("onResume");

        if (mDownjoy != null) {
            mDownjoy.resume(activity);
        }
    }

    @Override
    public void onStop(Activity activity) {
        debug("onStop");

        if (mDownjoy != null) {
            mDownjoy.onStop(activity);
        }
    }

    @Override
    public void onDestroy(Activity activity) {
        debug("onDestroy");

        if (mDownjoy != null) {
            // Resetting the state together with the instance lets the next initChannelSDK reach
            // the real init call again.
            mDownjoy.destroy();
            mDownjoy = null;
            mSDKInitState = SDKInitState.UN_INIT;
        }
        if (activity != null) {
            // mComponentCallbacks holds only the callback from the latest onCreate, which is the
            // one removed here.
            activity.unregisterComponentCallbacks(mComponentCallbacks);
        }
    }

    @Override
    public void onNewIntent(Activity activity, Intent intent) {
        debug("onNewIntent");

        if (mDownjoy != null) {
            mDownjoy.onNewIntent(activity, intent);
        }
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        debug("onActivityResult");

        if (mDownjoy != null) {
            mDownjoy.onActivityResult(activity, requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        debug("onRequestPermissionsResult");
    }

    @Override
    public void onBackPressed(Activity activity) {
        debug("onBackPressed");
    }


    @Override
    public void login(final Activity activity) {
        debug("login");

        // If init already succeeded, the continuation runs at once. Otherwise it runs from
        // mInitListener. If an init is in progress, it replaces the stored continuation and runs
        // when that init completes.
        initChannelSDK(activity, new OnEventChainListener() {
            @Override
            public void onExecute(boolean isSuccess, String msg) {
                if (isSuccess) {
                    // Safe to dereference: isSuccess is true only from paths where mDownjoy was
                    // assigned non-null and not yet cleared by onDestroy.
                    mDownjoy.openLoginDialog(activity, mLoginListener);
                } else {
                    notifyLoginFailed(msg);
                }
            }
        });


    }

    @Override
    public void logout(Activity activity) {
        debug("logout");

        // The outcome arrives through mLogoutListener, which was registered during init.
        if (mDownjoy != null) {
            mDownjoy.logout(activity);
        } else {
            showMsg("未获取到Downjoy实例");
        }
    }

    /*创建充值参数*/
    @Override
    public String createPayInfoJson(PayInfo payInfo) {
        // Builds {"umid":...,"roleId":...}, with an empty string for either one when it is null. A
        // null payInfo or a JSONException returns null.
        if (payInfo != null) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("umid", mCacheUMid == null ? "" : mCacheUMid);
                jsonObject.put("roleId", payInfo.getRoleId() != null ? payInfo.getRoleId() : "");
                return jsonObject.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    @Override
    public void pay(final Activity activity, PayInfo payInfo) {
        debug("pay");

        // Server pay data is a JSON object whose money, cpOrder, cpSign and ext keys are read
        // below; a missing key becomes an empty string.
        String payData = payInfo.getServerPayData();
        if (TextUtils.isEmpty(payData)) {
            notifyPayFailed("server pay data is null");
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(payData);
            String money = jsonObject.optString("money");
            String cpOrderId = jsonObject.optString("cpOrder");
            String cpSign = jsonObject.optString("cpSign");
            String ext = jsonObject.optString("ext");

            // Blank PayInfo fields fall back to fixed defaults, so the payment dialog never
            // receives an empty product, zone or role value.
            String productId = !TextUtils.isEmpty(payInfo.getProductId()) ? payInfo.getProductId() : "1";
            String productName = !TextUtils.isEmpty(payInfo.getProductName()) ? payInfo.getProductName() : "游戏充值";
            String productDesc = productName;
            String zone = !TextUtils.isEmpty(payInfo.getServerId()) ? payInfo.getServerId() : "1";
            String zoneName = !TextUtils.isEmpty(payInfo.getServerName()) ? payInfo.getServerName() : "001";
            String roleId = !TextUtils.isEmpty(payInfo.getRoleId()) ? payInfo.getRoleId() : "1";
            String roleName = !TextUtils.isEmpty(payInfo.getRoleName()) ? payInfo.getRoleName() : "001";

            // money is parsed as a float, so "6.00" becomes 6.0f. An empty or non-numeric value
            // throws NumberFormatException, which the catch below reports as a pay failure. The
            // description reuses the product name.
            mDownjoy.openPaymentDialog(activity, Float.parseFloat(money),
                    productId, productName, productDesc,
                    cpOrderId, ext,
                    zone, zoneName, roleId, roleName,
                    cpSign, mPayListener);

        } catch (Exception e) {
            e.printStackTrace();
            debug("pay->catch->" + e.getMessage());
            notifyPayFailed(!TextUtils.isEmpty(e.getMessage()) ? e.getMessage() : "支付失败。");
        }
    }

    @Override
    public void onReportRoleInfo(RoleInfo roleInfo) {
        if (roleInfo != null) {
            debug("DangLeSDKPlugin.onReportRoleInfo->" + roleInfo.getType());
        } else {
            debug("DangLeSDKPlugin.onReportRoleInfo->null");
        }
        // Runs even for null; reportRoleInfo returns early on null or when no instance exists.
        reportRoleInfo(roleInfo);
    }

    @Override
    public void exit(final Activity activity, RoleInfo roleInfo, final OnExitListener listener) {
        if (mDownjoy != null) {
            debug("退出->Downjoy is not null");
            // Only status 2000 notifies the listener, finishes all activities and kills the
            // process; any other status leaves the game running with no callback.
            mDownjoy.openExitDialog(activity, new CallbackListener<String>() {
                public void callback(int statusCode, String data) {
                    debug("Downjoy.openExitDialog->callback->status:" + statusCode + ",data:" + data);
                    if (2000 == statusCode) {
                        if (listener != null) {
                            listener.onSdkExit();
                        }

                        finishAllActivity();
                        killProcess();
                    }
                }
            });
        } else {
            debug("退出->Downjoy is null");
            // Without an instance, exit falls back to the base class behaviour.
            super.exit(activity, roleInfo, listener);
        }
    }

    private void tokenCheck(final String uMid, final String token) {

        // Verification runs off the SDK callback thread, so the login notify calls below are made
        // from this new thread.
        new Thread(new Runnable() {
            public void run() {
                try {
                    Hashtable<String, Object> params = new Hashtable<>();
                    params.put("umid", uMid);
                    params.put("token", token);

                    // Takes the current activity at call time, not the one that opened the login
                    // dialog.
                    TokenVerifyResponse resp = tokenVerify(getCurrentActivity(), uMid, params);
                    // A null response, a failed response or any exception each end in
                    // notifyLoginFailed, so every path produces exactly one login result.
                    if (resp != null) {
                        if (resp.isSuccess()) {
                            UserInfo ui = createUsdkUserInfo(resp);
                            // The user is stored before the success notification so the game
                            // already sees itself logged in when the listener runs.
                            setCurrentUser(ui);
                            notifyLoginSuccess(ui);
                        } else {
                            notifyLoginFailed(resp.getRespMsg());
                        }
                    } else {
                        notifyLoginFailed("登录失败。");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    notifyLoginFailed("登录失败。");
                }
            }
        }).start();

    }

    private void reportRoleInfo(RoleInfo roleInfo) {
        if (roleInfo == null) {
            return;
        }
        if (mDownjoy == null) {
            debug("Downjoy is null.ignore invoke Downjoy.submitGameRoleData");
            return;
        }

        // Same defaults as in pay, so role data and payment data stay consistent when fields are
        // blank.
        String zone = !TextUtils.isEmpty(roleInfo.getServerId()) ? roleInfo.getServerId() : "1";
        String zoneName = !TextUtils.isEmpty(roleInfo.getServerName()) ? roleInfo.getServerName() : "001";
        String roleId = !TextUtils.isEmpty(roleInfo.getRoleId()) ? roleInfo.getRoleId() : "1";
        String roleName = !TextUtils.isEmpty(roleInfo.getRoleName()) ? roleInfo.getRoleName() : "001";

        // 角色创建时间
        long roleCTime = System.currentTimeMillis();
        // 角色等级变化时间
        long roleLevelMTime = roleCTime;

        // Level defaults to 1. Both timestamps above are the report time itself, not values taken
        // from roleInfo.
        String gameLevel = !TextUtils.isEmpty(roleInfo.getRoleLevel()) ? roleInfo.getRoleLevel() : "1";

        // 将上报类型映射为Downjoy的数据类型
        int dataType;
        // The bridge type is remapped to Downjoy's: 1 becomes 2, 2 becomes 1, and 3 or any other
        // value, such as 0, becomes 3.
        int jzType = roleInfo.getType();
        if (jzType == 1) {
            dataType = 2;
        } else if (jzType == 2) {
            dataType = 1;
        } else if (jzType == 3) {
            dataType = 3;
        } else {
            dataType = 3;
        }

        mDownjoy.submitGameRoleData(zone, zoneName, roleId, roleName, roleCTime,
                roleLevelMTime, gameLevel, dataType, mReportRoleListener);

    }

    private void initChannelSDK(Activity activity, final OnEventChainListener listener) {
        // Stored before the state checks, so during INIT_ING the newest caller's continuation
        // replaces the earlier one and is the one that runs when init completes.
        mOnLoginEventChainListener = listener;
        // After a successful init the SDK is not initialised again until onDestroy. Only
        // UN_INIT and INIT_FAIL reach the real init call, so a failed init is retried on the next
        // onCreate or login.
        if (mSDKInitState == SDKInitState.INIT_SUCCESS) {
            if (listener != null) {
                listener.onExecute(true, "渠道SDK已初始化成功。");
            }
            return;
        }
        // Returns without calling the listener; the continuation stored above runs from
        // mInitListener instead.
        if (mSDKInitState == SDKInitState.INIT_ING) {
            debug("渠道SDK正在初始化，请稍候");
            return;
        }
        initChannelSDK(activity);
    }

    private void initChannelSDK(final Activity activity) {
        // Set before the call so that an onInitComplete fired synchronously inside initDownjoy
        // still leaves the final state in place, and so that overlapping calls stop at the
        // INIT_ING check.
        mSDKInitState = SDKInitState.INIT_ING;
        Downjoy.initDownjoy(activity, mMerchantId, mAppId, mServerSeqNum, mAppKey, mInitListener);
    }

    private void resetCache() {
        // Only the umid is cached, so clearing it resets everything that login left behind in this
        // class.
        mCacheUMid = null;
    }

}
