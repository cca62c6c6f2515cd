package com.sh.camera.utils

import com.sh.camera.MyApplication
import com.sh.camera.sharedprerence.UIConfigManager
import com.silence.hidden.camera.R

/** The choices of the photo and video settings, and the values of the stored choices. */
class InfoSelectUtil {
    companion object {
        private val photoDurations = longArrayOf(500, 1000, 2000, 3000, 5000)
        /** Auto-stop durations in seconds; index 0 means off. */
        private val autoStopDurations = intArrayOf(0, 60, 300, 600, 1800, 3600)

        fun getPhotoDurationList() = photoDurations.map { "$it ms" }

        /** The interval in milliseconds between the photos of a series. */
        fun getPhotoDuration() = photoDurations[UIConfigManager.getPhotoDurationIndex()]

        fun getDurationLabels(): List<String> {
            val context = MyApplication.getAppContext()
            return autoStopDurations.map {
                if (it == 0) context.getString(R.string.auto_stop_off) else "${it / 60} ${context.getString(R.string.minutes)}"
            }
        }

        /** The auto-stop duration in seconds, 0 when it is off. */
        fun getAutoStopDuration() = autoStopDurations[UIConfigManager.getAutoStopIndex()]
    }
}
