package com.sh.camera;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import com.sh.camera.ads.AdCenter;
import com.sh.camera.settings.AlarmControl;
import com.sh.camera.sharedprerence.RuntimeCheck;
import com.sh.camera.utils.Commons;
import com.xsj.crasheye.Crasheye;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.List;

public class MyApplication extends Application {
    private static Context appContext;

    public static Context getAppContext() {
        return appContext;
    }

    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        appContext = base;
        String processName = getProcessName(base);
        RuntimeCheck.init(processName);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        if (Commons.isDebug())
            Crasheye.init(this, "YOUR_CRASHEYE_APP_KEY_1");
        else Crasheye.init(this, "YOUR_CRASHEYE_APP_KEY_2");
        AlarmControl.Companion.init();
        AdCenter.Companion.init(this);
    }

    // Reads the process name from /proc, falling back to ActivityManager and then the application info.
    public String getProcessName(Context context) {
        File file = new File("/proc/self/cmdline");

        BufferedReader bufferedReader = null;
        String processName;
        try {
            if (file.exists() && !file.isDirectory()) {
                bufferedReader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
                String readLine = bufferedReader.readLine();
                if (!TextUtils.isEmpty(readLine)) {
                    processName = readLine.trim();
                    try {
                        bufferedReader.close();
                    } catch (Exception closeException) {
                        closeException.printStackTrace();
                    }
                    return processName;
                }
            }
            if (bufferedReader != null) {
                bufferedReader.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (Exception closeException) {
                    closeException.printStackTrace();
                }
            }
        } catch (Throwable throwable) {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (Exception closeException) {
                    closeException.printStackTrace();
                }
            }
            throw throwable;
        }
        int myPid = android.os.Process.myPid();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager != null) {
            List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = activityManager.getRunningAppProcesses();
            if (runningAppProcesses != null) {
                for (ActivityManager.RunningAppProcessInfo next : runningAppProcesses) {
                    if (next.pid == myPid) {
                        return next.processName.trim();
                    }
                }
            }
        }
        return getApplicationInfo().processName;
    }
}
