/*
 * Robolectric tests of what MainActivity and its MainFragment do from launch: the overlay
 * permission request and FloatService binding, shortcut pinning, the one-time new app note,
 * permission toasts, the rating prompt, and the pro and guide entries. Each test launches through
 * start(), then drives clicks, results or prefs and checks the toasts, dialogs, bound services and
 * started intents that Robolectric's shadows record.
 */
package com.sh.camera

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ShortcutManager
import android.provider.Settings
import android.view.View

import com.sh.camera.activity.IconGuideActivity
import com.sh.camera.activity.MainActivity
import com.sh.camera.activity.WidgetGuideActivity
import com.sh.camera.sharedprerence.UIConfigManager
import com.silence.hidden.camera.R

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {

    /**
     * setup() resumes the activity; idle() then runs what those steps posted to the main looper.
     */
    private fun start(): ActivityController<MainActivity> {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
        return controller
    }

    private fun Activity.click(id: Int) {
        findViewById<View>(id)!!.performClick()
    }

    @Test
    fun asksForOverlayPermissionThenBindsOrTellsWhyNot() {
        val activity = start().get()
        // Drains started-for-result requests up to the overlay settings one; first() throws if
        // launch never asked for it.
        val request = generateSequence { shadowOf(activity).nextStartedActivityForResult }
            .first { it.intent.action == Settings.ACTION_MANAGE_OVERLAY_PERMISSION }

        // A cancelled return must only toast the failure and bind nothing.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null)
        assertEquals(activity.getString(R.string.floating_permission_fail), ShadowToast.getTextOfLatestToast())
        assertTrue(shadowOf(app()).boundServiceConnections.isEmpty())

        // Once overlays are allowed, result code 11 sent to MainFragment must bind exactly one
        // connection.
        ShadowSettings.setCanDrawOverlays(true)
        (activity as MainActivity).supportFragmentManager.findFragmentById(R.id.MainFragment)!!
            .onActivityResult(11, Activity.RESULT_OK, null)
        assertEquals(1, shadowOf(app()).boundServiceConnections.size)
    }

    @Test
    fun bindsFloatServiceAtStartWithOverlayPermission() {
        ShadowSettings.setCanDrawOverlays(true)
        // Registered before launch so bindService gets a real FloatService binder.
        bindableFloatService()
        val activity = start().get()
        assertTrue(startedIntents().none { it.action == Settings.ACTION_MANAGE_OVERLAY_PERMISSION })
        assertEquals(1, shadowOf(app()).boundServiceConnections.size)
    }

    @Test
    fun pinsPhotoAndVideoShortcutsOnce() {
        val activity = start().get()
        val pinned = activity.getSystemService(ShortcutManager::class.java).pinnedShortcuts.map { it.id }
        // Sorted because only the set of pinned ids is checked, not their order.
        assertEquals(listOf("Photo", "Video"), pinned.sorted())
        assertTrue(UIConfigManager.isPhotoShortcutAdded() && UIConfigManager.isVideoShortcutAdded())
    }

    @Test
    fun showsNewAppNoteOnceWhenCleanSumIsSet() {
        start()
        assertTrue(ShadowDialog.getShownDialogs().isEmpty())

        // commit() writes at once, so the next launch reads clean_sum 3.
        app().getSharedPreferences("box_app_config", Context.MODE_PRIVATE).edit().putLong("clean_sum", 3L).commit()
        start()
        val note = ShadowDialog.getLatestDialog()
        assertTrue(note.isShowing)
        note.findViewById<View>(R.id.new_confirm).performClick()
        assertFalse(note.isShowing)

        start()
        // Shown dialogs accumulate over the test and the first launch showed none, so one means
        // the third launch showed no note.
        assertEquals(1, ShadowDialog.getShownDialogs().size)
    }

    @Test
    fun toastsThePermissionResult() {
        val activity = start().get()
        val requested = shadowOf(activity).lastRequestedPermission
        assertTrue(requested.requestedPermissions.contains(Manifest.permission.CAMERA))
        val perms = requested.requestedPermissions

        activity.onRequestPermissionsResult(requested.requestCode, perms, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals("Permission request granted", ShadowToast.getTextOfLatestToast())
        // The activity hands on one result a request; later ones go to the fragment as it would.
        val fragment = (activity as MainActivity).supportFragmentManager.findFragmentById(R.id.MainFragment)!!
        fragment.onRequestPermissionsResult(10, perms, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("Permission request denied", ShadowToast.getTextOfLatestToast())
        val shown = ShadowToast.shownToastCount()
        // An empty result array, as for an interrupted request, must toast nothing.
        fragment.onRequestPermissionsResult(10, perms, intArrayOf())
        assertEquals(shown, ShadowToast.shownToastCount())
    }

    @Test
    fun asksForARatingOnceAfterAReturnWithMoreThanFiveFiles() {
        // Six files in the output directory, one more than five.
        for (i in 1..6) mediaFile("$i.jpg")
        val controller = start()
        val activity = controller.get()
        activity.click(R.id.gallery_open)
        // Pausing and resuming stands for the return from the gallery; idleBackground runs the
        // BackgroundThread work and what it posts back.
        controller.pause().resume()
        idleBackground()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        dialog.findViewById<View>(R.id.rate_us).performClick()
        assertTrue(startedIntents().any { it.dataString == "market://details?id=com.silence.hidden.camera" })

        activity.click(R.id.gallery_open)
        controller.pause().resume()
        idleBackground()
        // The latest dialog is still the one rate us closed, so the second return raised no
        // prompt.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun proEntryShowsAndOpensTheProPage() {
        val activity = start().get()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.pro_camera_layout)!!.visibility)
        activity.click(R.id.pro_camera_layout)
        assertEquals("market://details?id=com.silence.hidden.camera.pro", startedIntents().first().dataString)
    }

    @Test
    fun guideEntriesOpenTheirScreens() {
        val activity = start().get()
        activity.click(R.id.icon_camera_layout)
        assertEquals(IconGuideActivity::class.java.name, startedIntents().first().component!!.className)
        activity.click(R.id.widget_camera_layout)
        // The previous call drained the icon guide intent, so first() is the widget guide one.
        val widget = startedIntents().first()
        assertEquals(WidgetGuideActivity::class.java.name, widget.component!!.className)
        // Launching with the very intent the click started checks it alone is enough to show the
        // screen.
        val screen = Robolectric.buildActivity(WidgetGuideActivity::class.java, widget).setup().get()
        assertNotNull(screen.findViewById<View>(android.R.id.content))
    }
}
