/*
 * Tells whether the calling process is the app's main process by finding this pid among the
 * running app processes and comparing that process's name with the package name.
 */
package com.elbeto.sdk.union.plugin;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;

import java.util.List;

public class MainProcessUtil {

    // 当前进程名与包名相同即为主进程
    public static boolean isMainProcess(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am != null ? am.getRunningAppProcesses() : null;
        if (processes == null) {
            // With no ActivityManager, or no process list, the answer is false.
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo info : processes) {
            if (info.pid == Process.myPid()) {
                // A process named, for example, "pkg:remote" differs from "pkg" and so is not the
                // main one.
                return context.getPackageName().equals(info.processName);
            }
        }
        return false;
    }
}
