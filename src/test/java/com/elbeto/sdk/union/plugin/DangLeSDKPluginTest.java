/*
 * Drives DangLeSDKPlugin through Host the way the union core would and checks two things: what
 * reached the game's listeners, read with next(), and what the plugin handed to Downjoy, read back
 * from the lines Downjoy logs under the tag "Downjoy". Downjoy posts its answers to the main
 * looper, so each test waits with next() or runs idle() before it asserts. Setters such as
 * setNextLoginAnswer choose the answer for the next call only.
 */
package com.elbeto.sdk.union.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;

import com.downjoy.Downjoy;
import com.elbeto.sdk.union.api.PayInfo;
import com.elbeto.sdk.union.api.RoleInfo;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DangLeSDKPluginTest extends Host {
    /**
     * Host.PARAMS without appKey, so initDownjoy logs an empty last value and leaves no Downjoy
     * instance; the tests check this through the failures and the silence that follow.
     */
    private static final String NO_APP_KEY = "{\"appId\":\"1\",\"merchantId\":\"2\",\"serverSeqNum\":\"3\"}";

    /**
     * Every Downjoy log line of this test in call order, each a call name plus its arguments in
     * brackets, as Downjoy.log formats them.
     */
    private static List<String> downjoyCalls() {
        List<String> calls = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Downjoy")) {
            calls.add(item.msg);
        }
        return calls;
    }

    /**
     * Throws an index error when nothing was logged.
     */
    private static String lastDownjoyCall() {
        List<String> calls = downjoyCalls();
        return calls.get(calls.size() - 1);
    }

    private static PayInfo payInfo(String serverPayData) {
        PayInfo payInfo = new PayInfo();
        payInfo.setServerPayData(serverPayData);
        return payInfo;
    }

    @Test
    public void initCompletesThenLifecycleReachesDownjoy() {
        DangLeSDKPlugin plugin = start(PARAMS);
        plugin.onStart(activity);
        plugin.onResume(activity);
        plugin.onPause(activity);
        plugin.onStop(activity);
        plugin.onNewIntent(activity, new Intent("x"));
        plugin.onActivityResult(activity, 7, 1, null);
        // Sent to the activity, not to the plugin, yet the tenth logged call is expected to be
        // Downjoy's onConfigurationChanged.
        activity.onConfigurationChanged(new Configuration());
        List<String> calls = downjoyCalls();
        // The first three lines come from init: merchantId 2, appId 1, serverSeqNum 3 and appKey k
        // from PARAMS, in initDownjoy's argument order. Downjoy's onActivityResult logs only the
        // two codes, so the null Intent does not appear.
        assertEquals(List.of("initDownjoy [2, 1, 3, k]", "showDownjoyIconAfterLogined [true]", "setLogoutListener",
                "onStart", "resume", "pause", "onStop", "onNewIntent [Intent { act=x }]", "onActivityResult [7, 1]"),
                calls.subList(0, 9));
        // Only the prefix is checked because the line ends with the Configuration's full text.
        assertTrue(calls.get(9).startsWith("onConfigurationChanged"));
    }

    @Test
    public void missingIdMakesNoInstanceAndHandsNothingOn() {
        DangLeSDKPlugin plugin = start(NO_APP_KEY);
        plugin.onStart(activity);
        plugin.onResume(activity);
        // With no instance, onStart and onResume are expected not to reach Downjoy at all, which
        // leaves only the init line.
        assertEquals(List.of("initDownjoy [2, 1, 3, ]"), downjoyCalls());
    }

    @Test
    public void loginEndsInUnionUser() throws Exception {
        DangLeSDKPlugin plugin = start(PARAMS);
        plugin.login(activity);
        // Host reports success as login:<userId>:<token>, so index 1 is the union user id and
        // index 2 is its token.
        String[] login = next().split(":");
        assertEquals("login", login[0]);
        assertTrue(login[2].length() > 0);
        assertTrue(plugin.isLogin());
        // The umid in the pay JSON is the logged-in user id; roleId is an empty string because
        // this PayInfo has none.
        assertEquals("{\"umid\":\"" + login[1] + "\",\"roleId\":\"\"}", plugin.createPayInfoJson(new PayInfo()));
    }

    @Test
    public void eachLoginFailureReachesTheGame() throws Exception {
        DangLeSDKPlugin plugin = start(PARAMS);
        // Status 2002 is expected to give the plugin's own cancel message, whatever Downjoy sends.
        Downjoy.setNextLoginAnswer(2002, null, null, null);
        plugin.login(activity);
        assertEquals("loginFailed:登录取消。", next());
        // Status 2001 is expected to pass Downjoy's msg through unchanged.
        Downjoy.setNextLoginAnswer(2001, null, null, "密码错误");
        plugin.login(activity);
        assertEquals("loginFailed:密码错误", next());
        // Status 2000 with an empty token gets past Downjoy, and the expected failure text is the
        // one TokenCheckServer returns when umid or token is empty.
        Downjoy.setNextLoginAnswer(2000, "u1", "", null);
        plugin.login(activity);
        assertEquals("loginFailed:umid或token为空。", next());
        // With the server stopped the POST fails, and a fixed generic message is expected instead.
        server.stop();
        plugin.login(activity);
        assertEquals("loginFailed:登录失败。", next());

        // start runs before its argument is read, so this login uses the activity that this call
        // built.
        start(NO_APP_KEY).login(activity);
        assertEquals("loginFailed:未获取到Downjoy实例。", next());
    }

    @Test
    public void loginAfterActivityRecreated() throws Exception {
        DangLeSDKPlugin plugin = start(PARAMS);
        // After the first activity is destroyed, login must still work through a newly created
        // one; idle runs whatever the new onCreate posted before login is tried.
        plugin.onDestroy(activity);
        Activity recreated = Robolectric.buildActivity(Activity.class).setup().get();
        plugin.onCreate(recreated);
        idle();
        plugin.login(recreated);
        assertTrue(next().startsWith("login:"));
    }

    @Test
    public void payOpensDownjoyPaymentWithTheOrder() throws Exception {
        DangLeSDKPlugin plugin = start(PARAMS);
        // serverPayData supplies money, order id, signature and ext; the other fields come from
        // the setters below.
        PayInfo payInfo = payInfo("{\"money\":\"6.00\",\"cpOrder\":\"o1\",\"cpSign\":\"s1\",\"ext\":\"e1\"}");
        payInfo.setProductId("p1");
        payInfo.setProductName("钻石");
        payInfo.setServerId("z1");
        payInfo.setServerName("一区");
        payInfo.setRoleId("r1");
        payInfo.setRoleName("勇者");
        Downjoy.setNextPayStatus(2000);
        plugin.pay(activity, payInfo);
        assertEquals("paySuccess", next());
        // Traced from the inputs: money 6.00 becomes float 6.0, and the product name fills both
        // the name and the description. Then follow order, ext, server id and name, and role id
        // and name, with the signature last.
        assertEquals("openPaymentDialog [6.0, p1, 钻石, 钻石, o1, e1, z1, 一区, r1, 勇者, s1]", lastDownjoyCall());
    }

    @Test
    public void unpaidCancelAndBadPayDataReachTheGame() throws Exception {
        DangLeSDKPlugin plugin = start(PARAMS);
        // With nobody logged in the umid is empty, even when serverPayData is empty; a null
        // PayInfo gives null.
        assertEquals("{\"umid\":\"\",\"roleId\":\"\"}", plugin.createPayInfoJson(payInfo("")));
        assertNull(plugin.createPayInfoJson(null));
        plugin.pay(activity, payInfo("{\"money\":\"1\"}"));
        // With no status set, Downjoy answers 2001, and its message is expected to reach
        // payFailed.
        assertEquals("payFailed:未支付：替身不收款。", next());
        // Null fields fall back to product id 1, one fixed product name used twice, server 1/001
        // and role 1/001; order, ext and signature stay empty.
        assertEquals("openPaymentDialog [1.0, 1, 游戏充值, 游戏充值, , , 1, 001, 1, 001, ]", lastDownjoyCall());
        // Status 2002 is expected to end in payCancel.
        Downjoy.setNextPayStatus(2002);
        plugin.pay(activity, payInfo("{\"money\":\"1\"}"));
        assertEquals("payCancel", next());
        // Empty serverPayData is rejected with this fixed message.
        plugin.pay(activity, payInfo(""));
        assertEquals("payFailed:server pay data is null", next());
        // A money value that is not a number fails with the number-format error's own message.
        plugin.pay(activity, payInfo("{\"money\":\"six\"}"));
        assertEquals("payFailed:For input string: \"six\"", next());
    }

    @Test
    public void logoutClearsTheUserAndTellsTheGame() throws Exception {
        DangLeSDKPlugin plugin = start(PARAMS);
        plugin.login(activity);
        // Discards the login answer, so the head of the queue is the logout answer.
        next();
        plugin.logout(activity);
        assertEquals("logout", next());
        assertFalse(plugin.isLogin());
        assertEquals("{\"umid\":\"\",\"roleId\":\"\"}", plugin.createPayInfoJson(new PayInfo()));
        plugin.logout(activity);
        // The second logout's error is posted to the main looper, so idle runs it before the toast
        // is read.
        idle();
        // The toast is a fixed prefix followed by Downjoy's error text.
        assertEquals("登出错误：当前没有登录的用户。", ShadowToast.getTextOfLatestToast());
        start(NO_APP_KEY).logout(activity);
        // Without an instance the plugin is expected to show this toast.
        assertEquals("未获取到Downjoy实例", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void roleReportMapsTheType() {
        RoleInfo role = new RoleInfo();
        role.setType(1);
        start(NO_APP_KEY).onReportRoleInfo(role);
        // With no instance the report submits nothing, so the init line stays last.
        assertEquals("initDownjoy [2, 1, 3, ]", lastDownjoyCall());
        DangLeSDKPlugin plugin = start(PARAMS);
        // A null role is expected to submit nothing: only three submissions follow
        // setLogoutListener below.
        plugin.onReportRoleInfo(null);
        plugin.onReportRoleInfo(role);
        role.setServerId("z1");
        role.setServerName("一区");
        role.setRoleId("r1");
        role.setRoleName("勇者");
        role.setRoleLevel("9");
        role.setType(2);
        plugin.onReportRoleInfo(role);
        role.setType(7);
        plugin.onReportRoleInfo(role);
        List<String> calls = downjoyCalls();
        assertEquals("setLogoutListener", calls.get(calls.size() - 4));
        // Type 1 with empty fields gives defaults 1, 001, 1, 001, level 1 and Downjoy type 2; the
        // two times vary, hence the digit patterns.
        assertTrue(calls.get(calls.size() - 3).matches("submitGameRoleData \\[1, 001, 1, 001, \\d+, \\d+, 1, 2]"));
        // With its fields set, type 2 maps to Downjoy type 1.
        assertTrue(calls.get(calls.size() - 2).matches("submitGameRoleData \\[z1, 一区, r1, 勇者, \\d+, \\d+, 9, 1]"));
        // Type 7 maps to Downjoy type 3.
        assertTrue(calls.get(calls.size() - 1).matches("submitGameRoleData \\[z1, 一区, r1, 勇者, \\d+, \\d+, 9, 3]"));
    }

    @Test
    public void exitConfirmedFinishesTheActivities() throws Exception {
        DangLeSDKPlugin plugin = start(PARAMS);
        // The first exit dialog answers 2002: nothing is expected to reach the game, and the
        // activity stays open.
        Downjoy.setNextExitStatus(2002);
        plugin.exit(activity, null, this);
        idle();
        assertTrue(told.isEmpty());
        assertFalse(activity.isFinishing());
        // openExitDialog resets its status to 2000 after each use, so this exit is confirmed, the
        // game is told, and the activity finishes.
        plugin.exit(activity, null, this);
        assertEquals("exit", next());
        assertTrue(activity.isFinishing());
        // With no instance, exit is expected to tell the game at once (poll does not wait) and to
        // finish the activity that this start built.
        start(NO_APP_KEY).exit(activity, null, this);
        assertEquals("exit", told.poll());
        assertTrue(activity.isFinishing());
    }
}
