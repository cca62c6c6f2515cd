package com.sh.camera.settings

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

import com.sh.camera.MyApplication
import com.sh.camera.activity.FloatService
import com.sh.camera.sharedprerence.UIConfigManager

/**
 * Arms the scheduled recording: at the stored time the alarm starts FloatService with
 * action_type 2, as a video shortcut does.
 */
class AlarmControl {
    companion object {
        private val context get() = MyApplication.getAppContext()
        private val alarmManager get() = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

        private fun recordIntent(): PendingIntent {
            val intent = Intent(context, FloatService::class.java).putExtra("action_type", 2)
            return PendingIntent.getService(context, 10002, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        }

        /** Arms the stored schedule when it is still to come. */
        fun init() {
            val time = UIConfigManager.getScheduleTime()
            if (time > System.currentTimeMillis()) {
                // Exact, and allowed while idle so that the service may start from the background.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, recordIntent())
                } else {
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP, time, recordIntent())
                }
            }
        }

        fun schedule(time: Long) {
            UIConfigManager.setScheduleTime(time)
            init()
        }

        fun cancel() {
            UIConfigManager.setScheduleTime(0L)
            alarmManager.cancel(recordIntent())
        }
    }
}
