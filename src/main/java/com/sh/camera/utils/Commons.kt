package com.sh.camera.utils

import android.app.Activity
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.net.Uri

import com.sh.camera.MyApplication

/**
 * Facts about this build. The pro edition's package is this one's with ".pro" after it.
 */
class Commons {
    companion object {
        private val context get() = MyApplication.getAppContext()
        private val proPackage get() = context.packageName + ".pro"

        @JvmStatic
        fun isDebug() = context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0

        /** Debug builds ask the ad networks for test ads. */
        fun isTestMode() = isDebug()

        fun skipVideoShortcut() = false

        fun isProApp() = context.packageName.endsWith(".pro")

        fun isProInstalled() = context.packageManager.getLaunchIntentForPackage(proPackage) != null

        fun openProPage(activity: Activity) {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$proPackage")))
        }
    }
}
