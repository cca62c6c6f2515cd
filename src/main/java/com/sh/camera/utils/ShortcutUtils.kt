/*
 * Creates home-screen shortcuts for this app's photo and video actions. Each add method builds an
 * implicit Intent with its own action string and the default category, composes a label from
 * string resources and hands both, with an icon resource, to pinShortcut. pinShortcut sends the
 * legacy launcher install broadcast below Android O and asks ShortcutManager to pin the shortcut
 * from O on. openAppSettings is unrelated to shortcuts and opens the system details page for this
 * app.
 */
package com.sh.camera.utils

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.graphics.BitmapFactory
import android.graphics.drawable.Icon
import android.net.Uri
import android.os.Build
import android.provider.Settings

import com.silence.hidden.camera.R

class ShortcutUtils {
    companion object{
        fun addFrontPhotoShortcut(activity: Activity){
            val shortcutIntent = Intent().apply {
                action = "com.svr.front.photo.shortcut"
                addCategory(Intent.CATEGORY_DEFAULT)
            }
            // The label is the prefix string in parentheses, followed directly by the photo string
            // with no space between them.
            pinShortcut(
                activity,
                "(${activity.getString(R.string.desktop_front_prefix)})" +
                        activity.getString(R.string.desktop_photo),
                shortcutIntent,
                R.mipmap.ic_launcher_image_shortcut
            )
        }

        fun addBackPhotoShortcut(activity: Activity){
            val shortcutIntent = Intent().apply {
                action = "com.svr.back.photo.shortcut"
                addCategory(Intent.CATEGORY_DEFAULT)
            }
            pinShortcut(
                activity,
                "(${activity.getString(R.string.desktop_back_prefix)})" +
                        activity.getString(R.string.desktop_photo),
                shortcutIntent,
                R.mipmap.ic_launcher_image_shortcut
            )
        }

        fun addFrontVideoShortcut(activity: Activity){
            val shortcutIntent = Intent().apply {
                action = "com.svr.front.video.shortcut"
                addCategory(Intent.CATEGORY_DEFAULT)
            }
            pinShortcut(
                activity,
                "(${activity.getString(R.string.desktop_front_prefix)})" +
                        activity.getString(R.string.desktop_video),
                shortcutIntent,
                R.mipmap.ic_launcher_video_shortcut
                )
        }

        fun addBackVideoShortcut(activity: Activity){
            val shortcutIntent = Intent().apply {
                action = "com.svr.back.video.shortcut"
                addCategory(Intent.CATEGORY_DEFAULT)
            }
            pinShortcut(
                activity,
                "(${activity.getString(R.string.desktop_back_prefix)})" +
                        activity.getString(R.string.desktop_video),
                shortcutIntent,
                R.mipmap.ic_launcher_video_shortcut
            )
        }

        fun addPhotoShortcut(activity: Activity){
            val shortcutIntent = Intent().apply {
                action = "com.svr.photo.shortcut"
                addCategory(Intent.CATEGORY_DEFAULT)
            }
            // The generic shortcuts have no prefix and use the non-shortcut launcher icons.
            pinShortcut(activity, activity.getString(R.string.desktop_photo), shortcutIntent, R.mipmap.ic_launcher_image)
        }

        fun addVideoShortcut(activity: Activity) {
            val shortcutIntent = Intent().apply {
                action = "com.svr.video.shortcut"
                addCategory(Intent.CATEGORY_DEFAULT)
            }
            pinShortcut(activity, activity.getString(R.string.desktop_video), shortcutIntent, R.mipmap.ic_launcher_video)
        }

        /**
         * name serves as the label and, on Android O and later, also as the shortcut ID, so two
         * calls with the same label refer to the same shortcut.
         */
        fun pinShortcut(activity: Activity, name: String, actionIntent: Intent, iconRes: Int){
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                val addIntent = Intent("com.android.launcher.action.INSTALL_SHORTCUT")
                addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, name)
                // Asks the launcher not to add a second copy when a shortcut with this name and
                // intent already exists.
                addIntent.putExtra("duplicate", false)
                val bitmapIcon = BitmapFactory.decodeResource(activity.resources, iconRes)
                addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, bitmapIcon)
                addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, actionIntent)
                activity.sendBroadcast(addIntent)
            } else {
                // The nullable cast with the elvis return makes the call do nothing when the
                // service is not available.
                val shortcutManager =
                    activity.getSystemService(Context.SHORTCUT_SERVICE) as ShortcutManager? ?: return
                val shortcutInfo = ShortcutInfo.Builder(activity, name)
                    .setShortLabel(name)
                    .setIcon(Icon.createWithResource(activity, iconRes))
                    .setIntent(actionIntent)
                    .setLongLabel(name)
                    .build()
                // The IntentSender fires once the user accepts the pin request and launches
                // actionIntent as an activity; every call uses request code 10001, so these
                // PendingIntents differ only by the intent's action, and FLAG_UPDATE_CURRENT
                // refreshes a matching one.
                shortcutManager.requestPinShortcut(
                    shortcutInfo,
                    PendingIntent.getActivity(
                        activity,
                        10001,
                        actionIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT).intentSender
                    )
            }
        }

        fun openAppSettings(activity: Activity){
            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            // The package scheme with this app's package name selects its own details page rather
            // than another app's.
            val uri = Uri.fromParts("package", activity.packageName, null)
            intent.data = uri
            activity.startActivity(intent)
        }
    }
}
