/*
 * Checks GalleryActivity's grid over the media folder: which files are listed and in what order,
 * opening a photo or a video, selection mode, sharing and deletion. Files are created through the
 * lazy properties before the lazy activity is first used, since the activity reads the folder when
 * it is built. item lays out the list so that view holders exist before a cell is touched.
 */
package com.sh.camera

import android.content.Intent
import android.view.View
import android.widget.CheckBox

import androidx.core.content.FileProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.sh.camera.activity.GalleryActivity
import com.sh.camera.fragments.gallery.Types
import com.silence.hidden.camera.R

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class GalleryTest {
    /**
     * One base time for every file, so their modification times differ by whole seconds and their
     * order is fixed.
     */
    private val now = System.currentTimeMillis()
    private val photo by lazy { mediaFile("photo.jpg", now - 3000) }
    private val video by lazy { mediaFile("video.mp4", now - 2000) }
    private val newest by lazy { mediaFile("newest.JPG", now - 1000) }

    private val activity by lazy {
        // Runs the background work queued while the folder loads, so the list is filled before
        // tests read it.
        Robolectric.buildActivity(GalleryActivity::class.java).setup().get().also { idleBackground() }
    }
    private val list get() = activity.findViewById<RecyclerView>(R.id.recycler_view)!!

    /** FileProvider keeps the roots of the first test's folders in a static cache. */
    @Before
    fun clearFileProviderRoots() {
        // Reflection on a private static map; without clearing it, a later test would resolve URIs
        // against the first test's folder roots.
        val cache = FileProvider::class.java.getDeclaredField("sCache")
        cache.isAccessible = true
        (cache.get(null) as MutableMap<*, *>).clear()
    }

    private fun item(position: Int): View {
        // Measures and lays out the list at 1080x1920 so the adapter binds view holders;
        // findViewHolderForAdapterPosition returns null for positions that are not bound.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun check(position: Int) = item(position).findViewById<CheckBox>(R.id.file_check).performClick()

    private fun click(id: Int) = activity.findViewById<View>(id)!!.performClick()

    private fun visible(id: Int) = activity.findViewById<View>(id)!!.visibility == View.VISIBLE

    private fun allFiles() {
        // Touches each lazy file so it exists before the activity is built.
        photo; video; newest
        mediaFile("notes.txt")
    }

    @Test
    fun listsPhotosAndVideosNewestFirstThreeToARowWithBlanksAfter() {
        allFiles()
        val adapter = list.adapter!!
        assertEquals(3, (list.layoutManager as GridLayoutManager).spanCount)
        val types = (0 until adapter.itemCount).map { adapter.getItemViewType(it) }
        // Newest first by time: newest.JPG (now-1000), video.mp4 (now-2000), photo.jpg (now-3000);
        // the upper-case JPG still counts as a photo, notes.txt is left out, and three blank cells
        // follow the files.
        assertEquals(listOf(Types.TYPE_WALLPAPER, Types.TYPE_VIDEO, Types.TYPE_WALLPAPER, Types.TYPE_BLANK, Types.TYPE_BLANK, Types.TYPE_BLANK), types)
        check(0)
        click(R.id.bottom_share)
        // The share goes through a chooser whose EXTRA_INTENT holds the stream; the first cell's
        // file is the newest one.
        assertEquals(newest.name, startedIntents().first().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            .getParcelableExtra<android.net.Uri>(Intent.EXTRA_STREAM)!!.lastPathSegment)
    }

    @Test
    fun emptyFolderGivesNoFiles() {
        // With no files, only the three blank cells remain.
        assertEquals(3, list.adapter!!.itemCount)
    }

    @Test
    fun showsAPhotoFullSizeUntilBackOrItsBackButton() {
        photo
        item(0).findViewById<View>(R.id.image_item_img).performClick()
        // The full-size view appears after a short delay, so the looper is advanced 100 ms.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        assertTrue(visible(R.id.photo_view))
        click(R.id.photo_back_button)
        assertFalse(visible(R.id.photo_view))

        item(0).findViewById<View>(R.id.image_item_img).performClick()
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        // System back closes the full-size view first instead of finishing the activity.
        activity.onBackPressed()
        assertFalse(visible(R.id.photo_view))
        assertFalse(activity.isFinishing)
    }

    @Test
    fun opensAVideoInAViewerThroughTheFileProvider() {
        video
        item(0).performClick()
        val view = startedIntents().first()
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("video/*", view.type)
        // The URI comes from the package's FileProvider authority under the media root, followed
        // by the file's DCIM path.
        assertEquals("content://com.svr.camera.backgroundvideorecorder.pro.provider/media/DCIM/video.mp4", view.dataString)
    }

    @Test
    fun selectionModeComesFromDeleteOrLongPressAndLeavesUnchecked() {
        allFiles()
        click(R.id.delete_button)
        // Selection mode shows the cancel button, the bottom actions and a check box in each cell.
        assertTrue(visible(R.id.cancel_delete) && visible(R.id.bottom_oper_button))
        val box = item(0).findViewById<CheckBox>(R.id.file_check)
        assertEquals(View.VISIBLE, box.visibility)
        box.performClick()
        click(R.id.cancel_delete)
        assertFalse(visible(R.id.bottom_oper_button))
        // Cancelling leaves selection mode and clears every check.
        assertFalse(item(0).findViewById<CheckBox>(R.id.file_check).isChecked)

        // A long press also enters selection mode; the first back press leaves it, and the second
        // finishes the activity.
        item(1).performLongClick()
        assertTrue(visible(R.id.cancel_delete))
        activity.onBackPressed()
        assertFalse(visible(R.id.cancel_delete))
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun sharesOneFileWithItsTypeOrSeveralAtOnce() {
        allFiles()
        click(R.id.delete_button)
        click(R.id.bottom_share)
        // Sharing with nothing checked starts nothing.
        assertTrue(startedIntents().isEmpty())

        check(0)
        click(R.id.bottom_share)
        val single = startedIntents().first().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, single.action)
        // One file is sent with ACTION_SEND and its own type, here the photo newest.JPG.
        assertEquals("image/jpeg", single.type)

        click(R.id.delete_button)
        check(0)
        // Cells 0 and 1 are newest.JPG and video.mp4; two files go out as ACTION_SEND_MULTIPLE
        // with a list of streams.
        check(1)
        click(R.id.bottom_share)
        val several = startedIntents().first().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND_MULTIPLE, several.action)
        assertEquals(2, several.getParcelableArrayListExtra<android.net.Uri>(Intent.EXTRA_STREAM)!!.size)
    }

    @Test
    fun deletesCheckedFilesAfterConfirmation() {
        allFiles()
        click(R.id.delete_button)
        click(R.id.bottom_delete)
        // Delete with nothing checked shows no confirmation dialog.
        assertTrue(ShadowDialog.getShownDialogs().none { it is androidx.appcompat.app.AlertDialog })

        check(1)
        click(R.id.bottom_delete)
        val dialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertFalse(video.exists())
        // Cell 1 is video.mp4; after the positive button it is gone, and the list holds the other
        // two files plus three blanks, 5 cells.
        assertEquals(5, list.adapter!!.itemCount)
    }

    @Test
    fun failedBannerIsHidden() {
        idle()
        assertFalse(visible(R.id.banner_container))
    }
}
