package com.sh.camera.sharedprerence

import android.content.Context

import com.sh.camera.MyApplication

/** Every setting and flag of the app, in one SharedPreferences file. */
class UIConfigManager {
    companion object {
        private val prefs get() = MyApplication.getAppContext().getSharedPreferences("ui_config", Context.MODE_PRIVATE)

        /** How many photos one background capture takes, 1 to 15. */
        fun getContinuousPhotoNum() = prefs.getInt("continuous_photo_num", 1)

        fun setContinuousPhotoNum(num: Int) = prefs.edit().putInt("continuous_photo_num", num).apply()

        /** The index of the interval between those photos in InfoSelectUtil's list. */
        fun getPhotoDurationIndex() = prefs.getInt("photo_duration_index", 0)

        fun setPhotoDurationIndex(index: Int) = prefs.edit().putInt("photo_duration_index", index).apply()

        /** The index of the auto-stop duration in InfoSelectUtil's list; 0 is off. */
        fun getAutoStopIndex() = prefs.getInt("auto_stop_index", 0)

        fun setAutoStopIndex(index: Int) = prefs.edit().putInt("auto_stop_index", index).apply()

        /** The camera for captures that name none: 1 front, 2 back. */
        fun getCameraFace() = prefs.getInt("camera_face", 2)

        fun setCameraFace(face: Int) = prefs.edit().putInt("camera_face", face).apply()

        /** The time in milliseconds of the scheduled recording, 0 when none is set. */
        fun getScheduleTime() = prefs.getLong("schedule_time", 0L)

        fun setScheduleTime(time: Long) = prefs.edit().putLong("schedule_time", time).apply()

        fun isNewAppNoteShown() = prefs.getBoolean("new_app_note_shown", false)

        fun markNewAppNoteShown() = prefs.edit().putBoolean("new_app_note_shown", true).apply()

        fun isRateShown() = prefs.getBoolean("rate_shown", false)

        fun setRateShown(shown: Boolean) = prefs.edit().putBoolean("rate_shown", shown).apply()

        fun isPhotoShortcutAdded() = prefs.getBoolean("photo_shortcut_added", false)

        fun setPhotoShortcutAdded(added: Boolean) = prefs.edit().putBoolean("photo_shortcut_added", added).apply()

        fun isVideoShortcutAdded() = prefs.getBoolean("video_shortcut_added", false)

        fun setVideoShortcutAdded(added: Boolean) = prefs.edit().putBoolean("video_shortcut_added", added).apply()
    }
}
