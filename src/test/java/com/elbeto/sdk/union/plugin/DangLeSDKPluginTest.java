package com.elbeto.sdk.union.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.res.Configuration;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class DangLeSDKPluginTest extends Host {
    private static final String NO_APP_KEY = "{\"appId\":\"1\",\"merchantId\":\"2\",\"serverSeqNum\":\"3\"}";

    private static List<String> downjoyCalls() {
        List<String> calls = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Downjoy")) {
            calls.add(item.msg);
        }
        return calls;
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
        activity.onConfigurationChanged(new Configuration());
        List<String> calls = downjoyCalls();
        assertEquals(List.of("initDownjoy [2, 1, 3, k]", "showDownjoyIconAfterLogined [true]", "setLogoutListener",
                "onStart", "resume", "pause", "onStop", "onNewIntent [Intent { act=x }]", "onActivityResult [7, 1]"),
                calls.subList(0, 9));
        assertTrue(calls.get(9).startsWith("onConfigurationChanged"));
    }

    @Test
    public void missingIdMakesNoInstanceAndHandsNothingOn() {
        DangLeSDKPlugin plugin = start(NO_APP_KEY);
        plugin.onStart(activity);
        plugin.onResume(activity);
        assertEquals(List.of("initDownjoy [2, 1, 3, ]"), downjoyCalls());
    }
}
