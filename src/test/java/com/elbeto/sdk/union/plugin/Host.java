/*
 * Test base that plays the game and the union core. Each @Before starts a fresh local token check
 * server, and start() wires a new plugin to that server and to this object's listener methods.
 * Every callback becomes a string on the told queue, which tests read with next(). Downjoy answers
 * arrive as posted main-looper tasks under Robolectric, so idle() and next() run the looper;
 * next() also waits, so an answer that comes after the looper is drained is still caught.
 */
package com.elbeto.sdk.union.plugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.elbeto.sdk.union.api.OnExitListener;
import com.elbeto.sdk.union.api.OnLoginListener;
import com.elbeto.sdk.union.api.OnLogoutListener;
import com.elbeto.sdk.union.api.OnPayListener;
import com.elbeto.sdk.union.bridge.UserInfo;
import com.elbeto.sdk.union.server.TokenCheckServer;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

// The union core's part: makes the plug-in, hands it params, the token check's address and listeners.
public class Host implements OnLoginListener, OnPayListener, OnLogoutListener, OnExitListener {
    /**
     * Gives initDownjoy merchantId 2, appId 1, serverSeqNum 3 and appKey k.
     */
    static final String PARAMS = "{\"appId\":\"1\",\"appKey\":\"k\",\"merchantId\":\"2\",\"serverSeqNum\":\"3\"}";

    /**
     * A thread-safe queue, so callbacks from any thread can add to it while a test polls.
     */
    final BlockingQueue<String> told = new LinkedBlockingQueue<>();
    TokenCheckServer server;
    Activity activity;

    @Before
    public void startServer() throws Exception {
        server = new TokenCheckServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Each call builds a new plugin and a new activity, which replaces the activity field. Params,
     * the URL and the listeners are set before onApplicationCreate and onCreate, so they are in
     * place when those run. idle runs initDownjoy's posted completion before returning.
     */
    DangLeSDKPlugin start(String params) {
        Application app = RuntimeEnvironment.getApplication();
        DangLeSDKPlugin plugin = new DangLeSDKPlugin(app);
        plugin.setSDKParams(params);
        plugin.setTokenVerifyUrl(server.getUrl());
        plugin.setOnLoginListener(this);
        plugin.setOnPayListener(this);
        plugin.setOnSdkLogoutListener(this);
        plugin.onApplicationCreate(app);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        plugin.onCreate(activity);
        idle();
        return plugin;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // waits up to 10 s, running the main looper
    String next() throws InterruptedException {
        // 200 rounds of 50 ms make up the 10 s; on a timeout it returns "nothing", so an
        // assertEquals fails showing that value instead of blocking.
        for (int i = 0; i < 200; i++) {
            idle();
            String s = told.poll(50, TimeUnit.MILLISECONDS);
            if (s != null) {
                return s;
            }
        }
        return "nothing";
    }

    private void tell(String s) {
        // Printed, so a run shows the order of the answers.
        System.out.println("told: " + s);
        told.add(s);
    }

    public void onLoginSuccess(UserInfo userInfo) {
        tell("login:" + userInfo.getUserId() + ":" + userInfo.getToken());
    }

    public void onLoginFailed(String msg) {
        tell("loginFailed:" + msg);
    }

    public void onPaySuccess() {
        tell("paySuccess");
    }

    public void onPayFailed(String msg) {
        tell("payFailed:" + msg);
    }

    public void onPayCancel() {
        tell("payCancel");
    }

    /**
     * The message is dropped; tests compare only "logout".
     */
    public void onLogout(String msg) {
        tell("logout");
    }

    public void onSdkExit() {
        tell("exit");
    }
}
