/*
 * Launches the app's launcher activity under Robolectric with the intent the package manager
 * reports for the package, and drains the main looper. It then prints the visible view tree and
 * checks that the main screen's two capture buttons are shown and the ad frame is hidden.
 * printTree is a depth-first walk used only for that printout.
 */
package com.sh.camera

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.sh.camera.sharedprerence.RuntimeCheck
import com.silence.hidden.camera.R

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Starts the app as its host does and prints what the main screen shows (the README's start command). */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Test
    fun startsOnTheMainScreen() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is MyApplication)
        // /proc/self/cmdline holds the process name followed by NUL bytes; trimming every char at
        // or below a space removes them, so RuntimeCheck.processName must equal this test
        // process's own name.
        assertEquals(java.io.File("/proc/self/cmdline").bufferedReader().readLine().trim { it <= ' ' }, RuntimeCheck.processName)
        // The !! fails the test if the manifest declares no launcher activity for the package.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(launch.component!!.className) as Class<out Activity>
        val activity = Robolectric.buildActivity(activityClass, launch).setup().get()
        // Runs the work that creation and resume posted to the main thread, so the views reflect
        // it before they are read.
        shadowOf(Looper.getMainLooper()).idle()

        val root = activity.findViewById<View>(android.R.id.content)!!
        println("Main screen of ${activity.title}:")
        printTree(root, "  ")
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.back_pic_btn)!!.visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.back_vido_btn)!!.visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.native_ad_frame)!!.visibility)
    }

    private fun printTree(view: View, indent: String) {
        // An invisible view is skipped together with its whole subtree.
        if (view.visibility != View.VISIBLE) return
        val name = if (view.id != View.NO_ID) view.resources.getResourceEntryName(view.id) else ""
        when {
            // Text views with text print as [text] followed by the id name; other clickable views
            // print as <id name> only when they have an id; views matching neither print nothing,
            // but their children are still walked.
            view is TextView && view.text.isNotEmpty() -> println("$indent[${view.text}] $name")
            view.isClickable && name.isNotEmpty() -> println("$indent<$name>")
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) printTree(view.getChildAt(i), "$indent  ")
    }
}
