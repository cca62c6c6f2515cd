/*
 * Robolectric tests of SettingsActivity: the tab it opens on, how the tab strip drives the pager,
 * and how its rows store choices in UIConfigManager and show them. Choice rows open a list dialog
 * that choose() reads and answers, the schedule row opens a time picker tied to AlarmManager, and
 * shortcut buttons pin and toast. Most tests share the activity opened on page 1, built lazily on
 * first use.
 */
package com.sh.camera

import android.app.AlarmManager
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ShortcutManager
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.viewpager.widget.ViewPager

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
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    /**
     * With null no defaultpage extra is sent and the pager stays on page 0.
     */
    private fun open(page: Int?): SettingsActivity {
        val intent = Intent(app(), SettingsActivity::class.java)
        if (page != null) intent.putExtra("defaultpage", page)
        return Robolectric.buildActivity(SettingsActivity::class.java, intent).setup().get().also { idle() }
    }

    /**
     * JUnit makes a new test object for each test, so each test that touches this gets its own
     * activity on page 1, the Video tab.
     */
    private val activity by lazy { open(1) }

    private fun click(id: Int) = activity.findViewById<View>(id)!!.performClick()

    private fun text(id: Int) = activity.findViewById<TextView>(id)!!.text.toString()

    /** Picks a choice of the dialog that shows and returns what it offered. */
    private fun choose(position: Int): List<String> {
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val list = dialog.listView
        // Every label is read before the click, since the dialog closes on it.
        val offered = (0 until list.adapter.count).map { list.adapter.getItem(it).toString() }
        list.performItemClick(null, position, position.toLong())
        idle()
        assertFalse(dialog.isShowing)
        return offered
    }

    @Test
    fun opensOnTheAskedTabAndTabTitlesSelectPages() {
        val pager = open(null).findViewById<ViewPager>(R.id.settings_view_pager)!!
        assertEquals(0, pager.currentItem)
        assertEquals(1, activity.findViewById<ViewPager>(R.id.settings_view_pager)!!.currentItem)

        // The tab strip's first child holds one TextView per tab.
        val tabs = (activity.findViewById<ViewGroup>(R.id.sliding_tab_layout)!!).getChildAt(0) as ViewGroup
        assertEquals(listOf("General", "Video", "Photo"), (0 until tabs.childCount).map { (tabs.getChildAt(it) as TextView).text.toString() })
        tabs.getChildAt(2).performClick()
        assertEquals(2, activity.findViewById<ViewPager>(R.id.settings_view_pager)!!.currentItem)
        assertTrue(tabs.getChildAt(2).isSelected && !tabs.getChildAt(1).isSelected)

        activity.onOptionsItemSelected(RoboMenuItem(android.R.id.home))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun photoCountIsChosenFromOneToFifteen() {
        // Defaults: one photo and no interval between shots.
        assertEquals("1 photos", text(R.id.photo_num_tv))
        assertEquals("0 ms", text(R.id.photo_duration_tv))
        click(R.id.photo_num_layout)
        // Position 2 of the list 1 to 15 is 3, so the count stored is the position plus one; with
        // three photos the interval then shows the first duration, 500 ms.
        val offered = choose(2)
        assertEquals(15, offered.size)
        assertEquals("15 photos", offered.last())
        assertEquals(3, UIConfigManager.getContinuousPhotoNum())
        assertEquals("3 photos", text(R.id.photo_num_tv))
        assertEquals("500 ms", text(R.id.photo_duration_tv))
    }

    @Test
    fun photoIntervalIsChosenFromTheDurations() {
        UIConfigManager.setContinuousPhotoNum(2)
        click(R.id.photo_duration_layout)
        assertEquals(listOf("500 ms", "1000 ms", "2000 ms", "3000 ms", "5000 ms"), choose(2))
        // The stored value is the position, 2, not the 2000 ms it stands for.
        assertEquals(2, UIConfigManager.getPhotoDurationIndex())
        assertEquals("2000 ms", text(R.id.photo_duration_tv))
    }

    @Test
    fun autoStopIsOffOrADuration() {
        assertEquals("Off", text(R.id.auto_stop_tv))
        click(R.id.auto_stop_layout)
        assertEquals(listOf("Off", "1 min", "5 min", "10 min", "30 min", "60 min"), choose(2))
        // Position 2 is stored as is and shown as 5 min; position 0 would be Off.
        assertEquals(2, UIConfigManager.getAutoStopIndex())
        assertEquals("5 min", text(R.id.auto_stop_tv))
    }

    @Test
    fun scheduledRecordingIsSetAndCleared() {
        val alarms = shadowOf(app().getSystemService(AlarmManager::class.java))
        click(R.id.schedule_layout)
        val picker = ShadowDialog.getLatestDialog() as TimePickerDialog
        // The positive button must save the next 7:30 after now: later than now and at most a day
        // away.
        picker.updateTime(7, 30)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        val time = UIConfigManager.getScheduleTime()
        assertTrue(time > System.currentTimeMillis() && time - System.currentTimeMillis() <= 24 * 3_600_000)
        assertEquals(time, alarms.nextScheduledAlarm!!.triggerAtTime)
        assertTrue(text(R.id.schedule_tv).startsWith("7:30"))

        click(R.id.schedule_clear)
        // Clearing must cancel the alarm and show the none text again.
        assertNull(alarms.peekNextScheduledAlarm())
        assertEquals(activity.getString(R.string.schedule_none), text(R.id.schedule_tv))
    }

    @Test
    fun generalSettingChoosesTheCamera() {
        val activity = open(null)
        // open(null) shows the General page; the face starts at 2 and the front button stores 1.
        assertEquals(2, UIConfigManager.getCameraFace())
        activity.findViewById<View>(R.id.camera_front)!!.performClick()
        assertEquals(1, UIConfigManager.getCameraFace())
    }

    @Test
    fun shortcutButtonsPinTheirShortcuts() {
        for (id in listOf(R.id.photo_shortcut_btn, R.id.photo_shortcut_back_btn, R.id.photo_shortcut_front_btn,
                R.id.video_shortcut_btn, R.id.video_shortcut_back_btn, R.id.video_shortcut_front_btn)) {
            click(id)
            // Checked right after each click, so every one of the six buttons must toast on its
            // own.
            assertEquals(activity.getString(R.string.shortcut_created), ShadowToast.getTextOfLatestToast())
        }
        val pinned = activity.getSystemService(ShortcutManager::class.java).pinnedShortcuts.map { it.id }.toSet()
        // Back and front variants prefix the photo or video id with (Back) or (Front).
        assertEquals(setOf("Photo", "(Back)Photo", "(Front)Photo", "Video", "(Back)Video", "(Front)Video"), pinned)

        click(R.id.shortcut_create_problem)
        assertEquals(activity.getString(R.string.shortcut_permission), ShadowToast.getTextOfLatestToast())
        assertTrue(startedIntents().any { it.action == Settings.ACTION_APPLICATION_DETAILS_SETTINGS })
    }

    @Test
    fun failedBannerIsHidden() {
        // A banner whose load has failed must leave its container GONE.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.banner_container)!!.visibility)
    }
}
