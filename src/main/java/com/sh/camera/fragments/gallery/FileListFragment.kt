/*
 * Shows the photos and videos from the camera output directory as a newest-first, three-column
 * grid. The user can switch to a selection mode to share or delete checked files, open a
 * full-screen photo preview, and see a banner ad. onCreateView inflates the layout once and wires
 * the buttons, then fills items on a background thread and hands them to the adapter on the UI
 * thread. Item callbacks feed selectedItems through setItemChecked, and share and delete use that
 * list before returning to normal mode. Back handling closes the preview first, then leaves
 * selection mode, and finally finishes the activity.
 */
package com.sh.camera.fragments.gallery

import android.app.ProgressDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.MimeTypeMap
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.google.android.gms.ads.AdView
import com.sh.camera.ads.AdCenter
import com.sh.camera.ads.BannerAdCenter
import com.sh.camera.core.CameraUtils
import com.sh.camera.fragments.GalleryFragmentKt
import com.sh.camera.utils.BackgroundThread
import com.sh.camera.utils.Logger
import com.silence.hidden.camera.R
import java.io.File
import java.util.Comparator

class FileListFragment : Fragment() {
    protected lateinit var recyclerView: RecyclerView
    private var layoutManager: MyGridLayoutManager? = null
    private var adapter: GridFragmentAdapter? = null
    private var rootView: View? = null
    private var deleteButton: ImageView? = null
    private var progressDialog: ProgressDialog? = null
    /**
     * Full dataset behind the grid. loadFiles replaces this reference with a sorted copy, so the
     * adapter must be given it again through setItems after each load.
     */
    private var items: MutableList<BaseItem> = ArrayList()
    /**
     * Checked items, added and removed only through setItemChecked. Share and delete read this
     * list and then clear it.
     */
    private val selectedItems: MutableList<BaseItem> = ArrayList()
    private val logTag: String = "FileListFragment"
    private val bannerAdCenter: BannerAdCenter = BannerAdCenter()

    /**
     * Handles three states in priority order: a visible preview is hidden, else a visible cancel
     * icon (selection mode) returns to normal mode, else the host activity is closed.
     */
    private fun handleBackPress() {
        if (requireView().findViewById<RelativeLayout>(R.id.photo_view).visibility == View.VISIBLE)
            requireView().findViewById<RelativeLayout>(R.id.photo_view).visibility = View.GONE
        else {
            if (requireView().findViewById<ImageView>(R.id.cancel_delete).visibility == View.VISIBLE)
                showNormalMode() else
                activity!!.finish()

        }
    }

    /**
     * Nothing happens when no item is checked. Deletion runs only from the positive button; the
     * negative button just closes the dialog.
     */
    fun showDeleteConfirm() {
        if (selectedItems.size <= 0) return
        val builder = AlertDialog.Builder(activity!!)
        builder.setMessage(getString(R.string.delete_msg))
        builder.setPositiveButton(getString(R.string.confirm)) { _, _ -> deleteSelectedFiles() }
        builder.setNegativeButton(getString(R.string.cancel)) { dialog, _ -> dialog.dismiss() }
        builder.show()
    }

    fun getLogTag(): String {
        return logTag
    }

    fun hidePhotoView() {
        requireView().findViewById<RelativeLayout>(R.id.photo_view).visibility = View.GONE
    }

    fun dismissProgress() {
        if (progressDialog != null) progressDialog!!.dismiss()
    }

    /**
     * The ad callbacks return early once the activity is gone or finishing, because requireView
     * would fail after the view is torn down.
     */
    fun initBannerAd() {
        bannerAdCenter.setListener(object : BannerAdCenter.BannerAdInterface {
            override fun onAdLoaded(type: Int, admobView: AdView?, fbAdView: com.facebook.ads.AdView?) {
                if (activity == null) return
                if (activity!!.isFinishing) return
                // Old ad views are removed first so repeated loads do not stack several banners in
                // the container.
                requireView().findViewById<LinearLayout>(R.id.banner_container).removeAllViews()
                requireView().findViewById<LinearLayout>(R.id.banner_container).visibility = View.VISIBLE
                // The type code decides which of the two passed views is added. A type matching
                // neither leaves the container visible but empty.
                if (type == AdCenter.getBannerType()) {
                    requireView().findViewById<LinearLayout>(R.id.banner_container).addView(admobView)
                } else if (type == AdCenter.getInterstitialType()) {
                    requireView().findViewById<LinearLayout>(R.id.banner_container).addView(fbAdView)
                }
            }

            override fun onAdFailed(type: Int, errorCode: Int) {
                if (activity == null) return
                if (activity!!.isFinishing) return
                requireView().findViewById<LinearLayout>(R.id.banner_container).visibility = View.GONE
            }
        })
        // Needs the activity to be attached, which is why this is called from onActivityCreated.
        bannerAdCenter.loadFacebookBanner(activity!!, true)
    }

    fun onBackPressed() {
        handleBackPress()
    }

    /**
     * Runs on the background thread started in onCreateView. Files are matched by their
     * upper-cased extension against the photo and video type lists. Items are appended to the
     * existing list, not rebuilt. An extension present in both lists would yield two items for one
     * file.
     */
    fun loadFiles() {
        if (activity == null) return
        val dir = CameraUtils.getOutputDirectory(activity!!)
        val files = dir.listFiles() ?: return
        for (file in files) {
            if (file == null || !file.exists()) continue
            if (GalleryFragmentKt.getPHOTO_TYPES().contains(file.extension.toUpperCase())) {
                val item: BaseItem = WallpaperItem(file)
                // Outside selection mode, a photo tap opens the preview. Inside it, the tap
                // re-applies selection mode to the whole grid.
                item.setClickCallback(object : BaseItem.ClickCallback {
                    override fun onItemClick(isSelectMode: Boolean, item: BaseItem) {
                        if (!isSelectMode) {
                            showPhoto(item.file)
                        }
                        if (isSelectMode) {
                            showSelectionMode()
                        }
                    }
                })
                items.add(item)
                item.setFileCheckListener(object : BaseItem.FileCheckInterface {
                    override fun onChecked(checked: Boolean, item: BaseItem) {
                        setItemChecked(checked, item)
                    }
                })
            }
            if (GalleryFragmentKt.getVIDEO_TYPES().contains(file.extension.toUpperCase())) {
                val item: BaseItem = VideoItem(file)
                items.add(item)
                item.setFileCheckListener(object : BaseItem.FileCheckInterface {
                    override fun onChecked(checked: Boolean, item: BaseItem) {
                        setItemChecked(checked, item)
                    }
                })
                // Videos get no preview, so a tap only matters in selection mode.
                item.setClickCallback(object : BaseItem.ClickCallback {
                    override fun onItemClick(isSelectMode: Boolean, item: BaseItem) {
                        if (isSelectMode) {
                            showSelectionMode()
                        }
                    }
                })
            }
        }
        // Replaces items with a newest-first copy, ordered by FileComparator.
        items = items.sortedWith(FileComparator()).toMutableList()
    }

    /**
     * Builds one ACTION_SEND_MULTIPLE intent with a content URI per selected file.
     * FileProvider.getUriForFile throws if the authority is not a declared provider or the file
     * lies outside its configured paths.
     */
    fun shareSelectedFiles() {
        val share = Intent()
        val fileList = ArrayList<Uri>()
        for (item in selectedItems) {
            val uri = FileProvider.getUriForFile(context!!, "com.svr.camera.backgroundvideorecorder.pro.provider", item.file)
            fileList.add(uri)
        }
        share.action = Intent.ACTION_SEND_MULTIPLE
        share.type = if (selectedItems.all { it is WallpaperItem }) "image/*" else "*/*"
        share.putParcelableArrayListExtra(Intent.EXTRA_STREAM, fileList)
        context!!.startActivity(Intent.createChooser(share, "Share"))
        selectedItems.clear()
        showNormalMode()
    }

    /**
     * Reached only when exactly one item is selected; first() would throw on an empty list.
     * getMimeTypeFromExtension returns null for an unknown extension, which leaves the intent type
     * unset.
     */
    fun shareSingleFile() {
        val mediaFile = selectedItems.first().file
        val mShareIntent = Intent()
        val mime = MimeTypeMap.getSingleton()
        val ext = mediaFile.extension
        val type = mime.getMimeTypeFromExtension(ext)
        mShareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context!!, "com.svr.camera.backgroundvideorecorder.pro.provider", mediaFile))
        mShareIntent.type = type
        mShareIntent.action = Intent.ACTION_SEND
        // Lets the receiving app read the content URI without having file access itself.
        mShareIntent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
        startActivity(Intent.createChooser(mShareIntent, getString(R.string.share_hint)))
        // The selection is cleared before showNormalMode, which resets each item's checked flag so
        // the grid and the list agree.
        selectedItems.clear()
        showNormalMode()
    }

    /**
     * Swaps the toolbar for the cancel icon and the bottom share/delete bar. It then flags every
     * item and redraws the grid so it shows its selection controls.
     */
    fun showSelectionMode() {
        requireView().findViewById<ImageView>(R.id.cancel_delete).visibility = View.VISIBLE
        requireView().findViewById<LinearLayout>(R.id.bottom_oper_button).visibility = View.VISIBLE
        requireView().findViewById<ImageView>(R.id.delete_button).visibility = View.GONE
        requireView().findViewById<ImageView>(R.id.flist_title_back).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.flist_title).visibility = View.GONE
        for (bi in items) {
            bi.selectionMode = true
        }
        if (adapter != null) {
            adapter!!.notifyDataSetChanged()
        }
    }

    /**
     * Resets the selectionMode and checked flags on items only and leaves selectedItems unchanged.
     * The share and delete paths clear that list themselves.
     */
    fun showNormalMode() {
        Logger.log(logTag, "showNormalMode" + System.currentTimeMillis())
        requireView().findViewById<ImageView>(R.id.cancel_delete).visibility = View.GONE
        requireView().findViewById<LinearLayout>(R.id.bottom_oper_button).visibility = View.GONE
        requireView().findViewById<ImageView>(R.id.delete_button).visibility = View.VISIBLE
        requireView().findViewById<ImageView>(R.id.flist_title_back).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.flist_title).visibility = View.VISIBLE
        for (bi in items) {
            bi.selectionMode = false
            bi.checked = false
        }
        if (adapter != null) {
            adapter!!.notifyDataSetChanged()
        }
        Logger.log(logTag, "showNormalMode2" + System.currentTimeMillis())
    }

    /**
     * Each call creates a new dialog and overwrites the stored reference, so dismissProgress only
     * reaches the most recent one.
     */
    fun showProgress() {
        progressDialog = ProgressDialog(activity!!)
        progressDialog!!.setMessage("loading...")
        progressDialog!!.setCancelable(true)
        progressDialog!!.show()
    }

    override fun onStop() {
        super.onStop()
        // Closes any open dialog when the fragment stops being visible.
        progressDialog?.dismiss()
    }

    /**
     * Runs entirely on the UI thread. The boolean result of File.delete is not checked, so a file
     * that fails to delete still leaves the grid.
     */
    fun deleteSelectedFiles() {
        showProgress()
        for (mi in selectedItems) {
            mi.file.delete()
        }
        //exit selectionMode
        showNormalMode()
        //remove items from dataset
        items.removeAll(selectedItems)
        // Must come after removeAll, which reads selectedItems to decide what to drop.
        selectedItems.clear()
        //update the view
        if (adapter != null) {
            adapter!!.setItems(items)
        }
        if (adapter != null) {

            adapter!!.notifyDataSetChanged()
        }
        dismissProgress()
    }

    /**
     * The inflated view is cached in rootView, so wiring and file loading happen only on the first
     * call.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        Logger.log(logTag, "onCreateView " + System.currentTimeMillis())
        // On later calls the cached view is detached from its old parent, because adding a view
        // that already has a parent throws IllegalStateException.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.list_fragment, container, false)
            val view = rootView!!
            recyclerView = view.findViewById(R.id.recycler_view)
            //定义分割线
            recyclerView.addItemDecoration(RecycleItemDecoration(10, 3))
            view.findViewById<TextView>(R.id.flist_title).text = getString(R.string.main_action_gallery)
            view.findViewById<ImageView>(R.id.flist_title_back).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    handleBackPress()
                }
            })
            deleteButton = view.findViewById(R.id.delete_button)
            if (deleteButton != null) {
                deleteButton!!.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        showSelectionMode()
                    }
                })
            }
            view.findViewById<ImageView>(R.id.cancel_delete).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    showNormalMode()
                }
            })
            view.findViewById<ImageButton>(R.id.bottom_share).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // The share path is chosen by selection count: one file uses a single-item
                    // intent, and several use the multi-item intent. Zero does nothing.
                    if (selectedItems.size == 1) {
                        shareSingleFile()
                    } else if (selectedItems.size > 1) {
                        shareSelectedFiles()
                    }
                }
            })
            view.findViewById<ImageButton>(R.id.bottom_delete).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    showDeleteConfirm()
                }
            })
            Logger.log(logTag, "initData " + System.currentTimeMillis())
            adapter = GridFragmentAdapter(activity)
            // Three columns, scrolling vertically.
            layoutManager = MyGridLayoutManager(3, GridLayoutManager.VERTICAL)
            recyclerView.adapter = adapter
            recyclerView.layoutManager = layoutManager
            if (adapter != null) {
                // Binds the current, possibly empty list so the grid has data before loading
                // finishes.
                adapter!!.setItems(items)
            }
            showProgress()
            // The file scan runs off the UI thread. The task stops early if the activity is
            // missing or finishing, and otherwise posts back to the UI thread to rebind and hide
            // the progress dialog.
            BackgroundThread.post(Runnable {
                if (activity == null) return@Runnable
                if (activity!!.isFinishing) return@Runnable
                loadFiles()
                // The activity is checked again because it can detach while loadFiles runs.
                if (activity != null)
                    activity!!.runOnUiThread {
                        if (adapter != null) {
                            // Rebinding is required here since loadFiles assigned a new list to
                            // items.
                            adapter!!.setItems(items)
                        }
                        if (adapter != null) {
                            adapter!!.notifyDataSetChanged()
                        }
                        dismissProgress()
                    }
                Logger.log(logTag, "initData2: " + System.currentTimeMillis())
            })
        } else if (rootView?.parent != null) {
            (rootView?.parent as ViewGroup).removeView(rootView)
        }
        Logger.log(logTag, "onCreateView1 " + System.currentTimeMillis())
        return rootView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The banner starts loading only once the activity exists, because initBannerAd
        // dereferences it.
        initBannerAd()
    }

    /**
     * Orders items newest first by last-modified time. For example, times 2000 and 1000 give -1,
     * so the 2000 file comes first. Files whose time reads 0 sort to the end.
     */
    class FileComparator : Comparator<BaseItem> {
        override fun compare(file1: BaseItem, file2: BaseItem): Int {
            val time1 = file1.file.lastModified()
            val time2 = file2.file.lastModified()
            return if (time1 > time2) -1 else if (time1 < time2) 1 else 0
        }
    }

    /**
     * remove takes out the first element equal to item.
     */
    fun setItemChecked(checked: Boolean, item: BaseItem) {
        if (checked) {
            selectedItems.add(item)
        } else {
            selectedItems.remove(item)
        }
    }

    /**
     * Both the bitmap and the drawable are cleared so the previous photo is not shown while Glide
     * loads the new one asynchronously.
     */
    fun showPhoto(file: File) {
        requireView().findViewById<ImageView>(R.id.imageFull).setImageBitmap(null)
        requireView().findViewById<ImageView>(R.id.imageFull).setImageDrawable(null)
        Glide.with(requireView().findViewById<ImageView>(R.id.imageFull).context).load(file)
                .into(requireView().findViewById<ImageView>(R.id.imageFull))
        // The preview becomes visible 100 ms after the load is started.
        requireView().findViewById<RelativeLayout>(R.id.photo_view).postDelayed({ requireView().findViewById<RelativeLayout>(R.id.photo_view).visibility = View.VISIBLE }, 100)
        // The back button listener is set again on every preview. It only hides the preview
        // overlay.
        requireView().findViewById<ImageButton>(R.id.photo_back_button).setOnClickListener { hidePhotoView() }
    }

    /**
     * Left empty, since all view setup happens in onCreateView.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    }
}
