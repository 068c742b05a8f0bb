/*
 * Walks one plugin through login, a pay JSON, payment, a role report, logout and exit, printing
 * each listener answer and, through ShadowLog.stream, each Downjoy log line.
 */
package com.elbeto.sdk.union.plugin;

import com.elbeto.sdk.union.api.PayInfo;
import com.elbeto.sdk.union.api.RoleInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

// The union core's part, each call in turn: mvn -B test -Dtest=HostExample. Not a test: asserts nothing.
@RunWith(RobolectricTestRunner.class)
public class HostExample extends Host {

    @Test
    public void run() throws Exception {
        // Set before start, so the initDownjoy line is printed too.
        ShadowLog.stream = System.out;
        DangLeSDKPlugin plugin = start(PARAMS);
        plugin.login(activity);
        // Waits for the login answer, so the pay JSON below carries the logged-in umid.
        next();
        PayInfo payInfo = new PayInfo();
        payInfo.setRoleId("r1");
        System.out.println("createPayInfoJson: " + plugin.createPayInfoJson(payInfo));
        payInfo.setServerPayData("{\"money\":\"6.00\",\"cpOrder\":\"order1\",\"cpSign\":\"sign1\"}");
        plugin.pay(activity, payInfo);
        next();
        RoleInfo roleInfo = new RoleInfo();
        roleInfo.setType(1);
        roleInfo.setRoleId("r1");
        plugin.onReportRoleInfo(roleInfo);
        // A role report reaches no game listener, so only idle is needed to run Downjoy's posted
        // result.
        idle();
        plugin.logout(activity);
        next();
        plugin.exit(activity, roleInfo, this);
        next();
    }
}
