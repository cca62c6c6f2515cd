/*
 * Drives the background capture flow: the main screen bound to FloatService, the service camera's
 * listeners called by hand the way a device would call them, and the main looper's clock advanced
 * to reach timed steps. Settings stored through UIConfigManager choose the series length, the
 * interval and the auto-stop time before a button is tapped. Other tests cover a tap while
 * unbound, the desktop shortcut activities and the scheduled alarm that starts a recording.
 */
package com.sh.camera

import android.app.AlarmManager
import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView

import com.sh.camera.activity.DeskVideoActivity
import com.sh.camera.activity.DeskVideoBackActivity
import com.sh.camera.activity.DeskVideoFrontActivity
import com.sh.camera.activity.DesktopActivity
import com.sh.camera.activity.FloatService
import com.sh.camera.activity.MainActivity
import com.sh.camera.settings.AlarmControl
import com.sh.camera.settings.SettingsActivity
import com.sh.camera.sharedprerence.UIConfigManager
import com.silence.hidden.camera.R

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast

import java.io.File
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class BackgroundCaptureTest {
    private lateinit var service: FloatService
    private lateinit var main: Activity

    /**
     * Overlay permission, runtime permissions and a bindable service are set up before
     * MainActivity is built, so that creating it binds to the service the tests then drive.
     */
    private fun startBound() {
        ShadowSettings.setCanDrawOverlays(true)
        grantPermissions()
        service = bindableFloatService()
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
    }

    private fun text(id: Int) = main.findViewById<TextView>(id)!!.text.toString()

    /**
     * Advances the main looper's clock by millis and runs every message due by then; the timed
     * steps depend on this clock, not on real time.
     */
    private fun waitFor(millis: Long) = ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS)

    private fun file(name: String) = File(app().filesDir, name)

    @Test
    fun photoButtonTakesTheSeriesAtTheIntervalAndShowsProgress() {
        startBound()
        // Index 1 picks 1000 ms from InfoSelectUtil's intervals (500, 1000, 2000, 3000, 5000), so
        // the second of the two shots is due one second after the first is saved.
        UIConfigManager.setContinuousPhotoNum(2)
        UIConfigManager.setPhotoDurationIndex(1)
        main.findViewById<View>(R.id.back_pic_btn)!!.performClick()
        assertFalse(service.camera.isFrontCamera)

        // Reports the first photo as saved, as the device would.
        service.camera.onCamera2ImageListener!!.onImageSaved(file("a.jpg"))
        idle()
        assertEquals(main.getString(R.string.widget_photo_success), text(R.id.main_tv_desc))
        assertEquals("1/2", text(R.id.videoing_time_tv))

        // At 999 ms the second shot is still pending and the counter reads 1/2; the next
        // millisecond reaches the 1000 ms interval.
        waitFor(999)
        assertEquals("1/2", text(R.id.videoing_time_tv))
        // The second shot finds no camera device here, so it fails.
        waitFor(1)
        assertEquals(main.getString(R.string.widget_photo_failed), text(R.id.main_tv_desc))
        assertEquals("2/2", text(R.id.videoing_time_tv))
    }

    @Test
    fun videoButtonStartsTimesAndStopsARecordingOrReportsItsFailure() {
        startBound()
        main.findViewById<View>(R.id.back_vido_btn)!!.performClick()
        // Reports the start as the camera would; the screen then shows the stop label and a timer
        // from 00:00.
        service.camera.onCamera2VideoListener!!.onStartVideo()
        idle()
        assertEquals(main.getString(R.string.main_stop_recording), text(R.id.record_tv))
        assertEquals("00:00", text(R.id.videoing_time_tv))
        waitFor(2000)
        // Two seconds of looper time move the timer to 00:02, so it counts whole seconds from
        // onStartVideo as mm:ss.
        assertEquals("00:02", text(R.id.videoing_time_tv))

        main.findViewById<View>(R.id.back_vido_btn)!!.performClick()
        service.camera.onCamera2VideoListener!!.onVideoSaved(file("a.mp4"))
        idle()
        assertEquals(main.getString(R.string.main_action_video), text(R.id.record_tv))
        assertEquals(main.getString(R.string.widget_video_success), text(R.id.main_tv_desc))

        // A third tap starts another recording; init succeeds but no onStartVideo follows, and
        // within one second the failure text is shown.
        main.findViewById<View>(R.id.back_vido_btn)!!.performClick()
        service.camera.onInitCameraListener!!.onSuccess()
        waitFor(1000)
        assertEquals(main.getString(R.string.widget_video_failed), text(R.id.main_tv_desc))
    }

    @Test
    fun recordingStopsByItselfAfterTheAutoStopDuration() {
        startBound()
        // Index 1 picks 60 seconds from the auto-stop choices (0, 60, 300, 600, 1800, 3600), so
        // the stop falls exactly at 60 000 ms of looper time.
        UIConfigManager.setAutoStopIndex(1)
        main.findViewById<View>(R.id.back_vido_btn)!!.performClick()
        // Marks the camera as recording so the auto-stop has a recording to end; the flag is read
        // back to see whether it stopped.
        deviceRecording.set(service.camera, true)
        service.camera.onCamera2VideoListener!!.onStartVideo()
        idle()
        waitFor(59_000)
        // At 59 s the recording still runs; the last second ends it.
        assertTrue(deviceRecording.get(service.camera) as Boolean)
        waitFor(1000)
        assertFalse(deviceRecording.get(service.camera) as Boolean)

        service.camera.onCamera2VideoListener!!.onVideoSaved(file("a.mp4"))
        idle()
        // After an auto-stop, the saved message names the auto-stop duration, and tapping it opens
        // SettingsActivity on page 1.
        assertTrue(text(R.id.main_tv_desc).contains(main.getString(R.string.auto_stop_duration)))
        main.findViewById<View>(R.id.main_tv_desc)!!.performClick()
        val settings = startedIntents().first()
        assertEquals(SettingsActivity::class.java.name, settings.component!!.className)
        assertEquals(1, settings.getIntExtra("defaultpage", 0))
    }

    @Test
    fun aMainScreenWhoseViewIsGoneUnbindsAndIgnoresLateReports() {
        startBound()
        val fragments = (main as MainActivity).supportFragmentManager
        // Detaching the fragment destroys its view, which must drop the service connection.
        fragments.beginTransaction().detach(fragments.findFragmentById(R.id.MainFragment)!!).commitNow()
        assertTrue(shadowOf(app()).boundServiceConnections.isEmpty())
        // A service that was also started keeps running and reports on; no view is left to show it.
        service.camera.onCamera2ImageListener!!.onImageSaved(file("a.jpg"))
        service.camera.onCamera2VideoListener!!.onError("stopped", null, 0)
        // Passes if neither late callback throws once the view is gone.
        idle()
    }

    @Test
    fun tapWhileUnboundBindsAndAsksForAnotherTap() {
        // No overlay permission and no bindable service are set up here, so the first tap finds no
        // service.
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        main.findViewById<View>(R.id.back_pic_btn)!!.performClick()
        assertEquals("service is null, tap again.", ShadowToast.getTextOfLatestToast())
        // The tap still binds, leaving exactly one connection for the next tap to use.
        assertEquals(1, shadowOf(app()).boundServiceConnections.size)
    }

    @Test
    fun desktopShortcutsStartTheServiceWithTheirFace() {
        // Stored face 1 is used by DeskVideoActivity, whose intent carries no face of its own.
        UIConfigManager.setCameraFace(1)
        // Each triple holds the expected action_type (2 video, 1 photo), the face extra (-1 when
        // absent, 1 front, 2 back) and whether the started camera is the front one; for example,
        // DeskVideoActivity sends no face, so the service falls back to stored face 1 and opens
        // the front camera.
        val cases = listOf(
            Robolectric.buildActivity(DeskVideoActivity::class.java) to Triple(2, -1, true),
            Robolectric.buildActivity(DeskVideoBackActivity::class.java) to Triple(2, 2, false),
            Robolectric.buildActivity(DeskVideoFrontActivity::class.java) to Triple(2, 1, true),
            Robolectric.buildActivity(DesktopActivity::class.java, Intent("com.svr.back.photo.shortcut")) to Triple(1, 2, false),
            Robolectric.buildActivity(DesktopActivity::class.java, Intent("com.svr.front.photo.shortcut")) to Triple(1, 1, true)
        )
        for ((controller, expected) in cases) {
            // Each shortcut activity starts the service and finishes during setup.
            assertTrue(controller.setup().get().isFinishing)
            val intent = shadowOf(app()).nextStartedService
            assertEquals(expected.first, intent.getIntExtra("action_type", 0))
            assertEquals(expected.second, intent.getIntExtra("face", -1))
            val started = Robolectric.buildService(FloatService::class.java, intent).create().startCommand(0, 1).get()
            assertEquals(expected.third, started.camera.isFrontCamera)
        }
    }

    @Test
    fun scheduleIsArmedAtStartFiresARecordingAndCanBeCleared() {
        val alarms = shadowOf(app().getSystemService(AlarmManager::class.java))
        val time = System.currentTimeMillis() + 3_600_000
        UIConfigManager.setScheduleTime(time)
        (app() as MyApplication).onCreate()
        val alarm = alarms.nextScheduledAlarm!!
        assertEquals(time, alarm.triggerAtTime)

        val intent = shadowOf(alarm.operation).savedIntent
        assertEquals(FloatService::class.java.name, intent.component!!.className)
        // Starts the service from the alarm's saved intent, as the alarm would when it fires.
        val fired = Robolectric.buildService(FloatService::class.java, intent).create().startCommand(0, 1).get()
        fired.camera.onInitCameraListener!!.onSuccess()
        waitFor(1000)
        // Without a camera device the recording that the alarm starts fails; a device would record.
        assertTrue(fired.camera.needInit())

        // Cancelling removes the alarm and also resets the stored schedule time to 0.
        AlarmControl.cancel()
        assertNull(alarms.peekNextScheduledAlarm())
        assertEquals(0L, UIConfigManager.getScheduleTime())
    }
}
