package com.sh.camera.core

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Environment
import android.provider.Settings

import androidx.core.content.ContextCompat

import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale

class CameraUtils {
    companion object {
        /** The permissions that the camera, the background capture and the gallery need. */
        val PERMISSIONS_REQUIRED = arrayOf(
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        )

        /**
         * The one media folder that the camera screen, the background service and the gallery
         * share: the app's DCIM folder, or its files folder when no external storage is mounted.
         */
        fun getOutputDirectory(context: Context): File {
            val dir = context.getExternalFilesDir(Environment.DIRECTORY_DCIM) ?: context.filesDir
            dir.mkdirs()
            return dir
        }

        /** A file in baseFolder named by the current time in the given date format. */
        fun createFile(baseFolder: File, format: String, extension: String) =
            File(baseFolder, SimpleDateFormat(format, Locale.US).format(System.currentTimeMillis()) + extension)

        fun hasPermissions(context: Context) = PERMISSIONS_REQUIRED.all {
            ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
        }

        /** Whether the app may show its floating window over other apps. */
        fun floatPermGranted(context: Context) =
            Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context)
    }
}
