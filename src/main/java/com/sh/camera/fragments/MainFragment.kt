/*
 * Main screen of the camera app. It connects its buttons to a bound FloatService for background
 * photo and video capture, and opens the camera, gallery, settings and guide activities. It also
 * shows a native ad, a one-time note and a rating prompt. onViewCreated wires the click handlers,
 * and onActivityCreated posts the setup: permissions, binding, shortcuts and the ad load. When the
 * service connects, its callbacks update the labels, toasts and isRecording. pendingGpRate carries
 * a request from the click handlers to the next onResume, and onDestroyView unbinds.
 */
package com.sh.camera.fragments

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.navigation.NavOptions

import com.facebook.ads.NativeAd
import com.facebook.ads.NativeAdLayout
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.google.android.gms.ads.formats.UnifiedNativeAdView
import com.silence.hidden.camera.R
import com.sh.camera.activity.CameraActivity
import com.sh.camera.activity.FloatService
import com.sh.camera.activity.GalleryActivity
import com.sh.camera.activity.IconGuideActivity
import com.sh.camera.activity.WidgetGuideActivity
import com.sh.camera.ads.AdCenter
import com.sh.camera.ads.NativeAdCenter
import com.sh.camera.core.CameraUtils
import com.sh.camera.settings.SettingsActivity
import com.sh.camera.sharedprerence.UIConfigManager
import com.sh.camera.utils.BackgroundThread
import com.sh.camera.utils.Commons
import com.sh.camera.utils.Event
import com.sh.camera.utils.InfoSelectUtil
import com.sh.camera.utils.Logger
import com.sh.camera.utils.ShortcutUtils

import kotlin.math.abs

class MainFragment : Fragment() {

    private val navOptions = NavOptions.Builder().setPopUpTo(R.id.MainFragment, false).build()

    val logTag : String= MainFragment::class.java.simpleName
    /**
     * Null until onServiceConnected runs and again after onDestroyView; the background photo and
     * video buttons check it to decide whether they must bind first.
     */
    private var floatService : FloatService? = null
    lateinit var rootView: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    /**
     * BIND_AUTO_CREATE creates the service if it is not running. The binder arrives later through
     * serviceConnection, so floatService is still null when this call returns.
     */
    private fun bindToFloatService() {
        activity!!.bindService(Intent(activity, FloatService::class.java), serviceConnection, Context.BIND_AUTO_CREATE)//启动服务
    }

    private val serviceConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
           Logger.log(logTag,"onServiceConnected:$service")
            // The binder must be FloatService.MsgBinder. Recording state is taken from the service on
            // every connection, and the callbacks are registered here because floatService is null
            // until now.
            floatService = (service as FloatService.MsgBinder).service
            isRecording = floatService!!.recording
            registerServiceListeners()
        }

        // Only the recording flag is cleared here; the floatService reference is kept.
        override fun onServiceDisconnected(name: ComponentName?) {
            Logger.log(logTag,"onServiceDisconnected")
            isRecording = false
        }
    }

    /**
     * Builds a market: URI for this app's own package and passes it to the system; the rate
     * dialog's confirm button calls it.
     */
    fun openMarketPage() {
        val packageName: String? = context?.packageName
        val marketUri = Uri.parse("market://details?id=$packageName")
        val marketIntent = Intent(Intent.ACTION_VIEW, marketUri)
        activity?.startActivity(marketIntent)
    }


    /**
     * Mode 1 events are photo results and mode 2 events are video results. Action 1 means success
     * and action 2 means failure, and in mode 2 action 3 means recording has started. UI work is
     * posted to the UI thread and skipped once the fragment view is gone.
     */
    fun registerServiceListeners() {
        // The timer text is written only while the fragment view exists.
        floatService?.setTextCallback{timer ->
            if (view?.findViewById<TextView>(R.id.videoing_time_tv)!=null) {
                requireView().findViewById<TextView>(R.id.videoing_time_tv).text = timer
            }
        }
        floatService?.setCountCallback { mode, action,delayTime ->
            if (mode==1) {
                //Photo Capture
                activity?.runOnUiThread {
                    if (view == null) return@runOnUiThread
                    if (action==1) {
                        requireView().findViewById<TextView>(R.id.main_tv_desc).setText(context?.getString(R.string.widget_photo_success))
                        Toast.makeText(activity!!,context?.getString(R.string.widget_photo_success),Toast.LENGTH_SHORT).show()
                    }
                    if (action==2) {
                        requireView().findViewById<TextView>(R.id.main_tv_desc).setText(context?.getString(R.string.widget_photo_failed))
                        Toast.makeText(activity!!,context?.getString(R.string.widget_photo_failed),Toast.LENGTH_SHORT).show()
                    }
                    // Shows the burst progress. With a continuous count of 5 and a delayTime of 2,
                    // the label reads "3/5". With a count of 1 or less, the label is left
                    // unchanged.
                    val delay = UIConfigManager.getContinuousPhotoNum()
                    if (delay>1) {
                        if (view?.findViewById<TextView>(R.id.videoing_time_tv)!=null) {
                            requireView().findViewById<TextView>(R.id.videoing_time_tv).setText("${delay-delayTime}/${delay}")
                        }
                    }
                }
            } else if (mode==2) {
                //Video Record
                activity?.runOnUiThread {
                    if (view == null) return@runOnUiThread
                    // The listener is cleared at the start of every video event, so the link to
                    // settings survives only when the success branch adds it again.
                    requireView().findViewById<TextView>(R.id.main_tv_desc).setOnClickListener(null)
                    if (action==1) {
                        isRecording = false
                        requireView().findViewById<TextView>(R.id.record_tv).setText(context?.getString(R.string.main_action_video))
                        var msg = context?.getString(R.string.widget_video_success)

                        val autoStopIndex = UIConfigManager.getAutoStopIndex()
                        val autoStopDuration = InfoSelectUtil.getAutoStopDuration()
                        Logger.log(logTag,"$autoStopIndex  $autoStopDuration  $delayTime")
                        // A nonzero autoStopIndex combined with a delayTime within 3 of the
                        // auto-stop duration adds a hint to the message. For example, a duration
                        // of 60 and a delayTime of 58 differ by 2, so the hint shows the label at
                        // autoStopIndex and a tap opens settings page 1. A delayTime of 50 differs
                        // by 10 and adds nothing.
                        if (autoStopIndex>0 && abs(autoStopDuration-delayTime)<3) {
                            msg += "\n"+context?.getString(R.string.auto_stop_duration)+":"+InfoSelectUtil.getDurationLabels()[autoStopIndex]+", "+context?.getString(R.string.change_default_duration)
                            requireView().findViewById<TextView>(R.id.main_tv_desc).setOnClickListener {
                                SettingsActivity.start(activity!!,1)
                            }
                        }

                        requireView().findViewById<TextView>(R.id.main_tv_desc).setText(msg)
                        Toast.makeText(activity!!,context?.getString(R.string.widget_video_success),Toast.LENGTH_SHORT).show()
                    }
                    if (action==2) {
                        isRecording = false
                        requireView().findViewById<TextView>(R.id.record_tv).setText(context?.getString(R.string.main_action_video))
                        requireView().findViewById<TextView>(R.id.main_tv_desc).setText(context?.getString(R.string.widget_video_failed))
                        Toast.makeText(activity!!,context?.getString(R.string.widget_video_failed),Toast.LENGTH_SHORT).show()
                    }
                    // Action 3 is the only callback path that sets isRecording to true.
                    if (action==3) {
                        isRecording = true
                        requireView().findViewById<TextView>(R.id.record_tv).setText(context?.getString(R.string.main_stop_recording))
                        requireView().findViewById<TextView>(R.id.main_tv_desc).setText(context?.getString(R.string.widget_video_recording))
                        Toast.makeText(activity!!,context?.getString(R.string.widget_video_recording),Toast.LENGTH_LONG).show()
                    }
                }
            }
        }
    }

    /**
     * The runtime permission request does not block this method, so the overlay check and binding
     * go ahead before the user answers.
     */
    private fun setupFloatingWindow() {
        if (!CameraUtils.hasPermissions(activity!!)) {
            requestPermissions(requiredPermissions(), 10)
        }
        Logger.log(logTag,"ready")
        var grantPermission: Boolean = true

        // Below API 23 no overlay grant is checked, so grantPermission stays true and the service
        // is bound right away.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
            if(!Settings.canDrawOverlays(activity)) {
                grantPermission = false
                try {
                    val overlayIntent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + activity!!.packageName))
                    // Request code 11 is handled in onActivityResult, which binds only after it
                    // confirms the permission. Binding is therefore skipped here.
                    startActivityForResult(overlayIntent, 11)
                    Toast.makeText(activity!!,getString(R.string.floating_permission),Toast.LENGTH_LONG).show()
                } catch (e: ActivityNotFoundException) {
                    Toast.makeText(activity!!,getString(R.string.floating_permission),Toast.LENGTH_LONG).show()
                }
            }
        }

        if (grantPermission) {
            bindToFloatService()
        }
        // The note dialog is attempted whatever the permission outcome.
        showNewAppDialog()
    }

    /**
     * Shows the note only when it has not been marked shown and the "box_app_config" preferences
     * hold a positive clean_sum.
     */
    fun showNewAppDialog() {
        if (UIConfigManager.isNewAppNoteShown()) {
            return
        }
        val cleanPref = activity!!.getSharedPreferences("box_app_config", Context.MODE_PRIVATE)
        val cleanSum = cleanPref.getLong("clean_sum",0L)
        // getLong returns 0 for a missing key, so the dialog is skipped when the value was never
        // stored.
        if (cleanSum<=0) {
            return
        }

        val builder : AlertDialog.Builder = AlertDialog.Builder(activity!!)
        val layoutInflater = LayoutInflater.from(activity!!)
        val noteView = layoutInflater.inflate(R.layout.new_app_note, null)
        val confirm = noteView.findViewById<TextView>(R.id.new_confirm)
        val noteDialog = builder.create()
        // The builder has no title or buttons. The inflated layout replaces the window content
        // after show(), so it becomes the whole dialog.
        noteDialog.show()
        noteDialog.window?.setContentView(noteView)
        noteDialog.window?.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM)
        confirm.setOnClickListener { noteDialog.dismiss() }
        // Marked right after display, so the first check returns early on later calls.
        UIConfigManager.markNewAppNoteShown()
    }

    /**
     * Both buttons dismiss the dialog, and the rate button also opens the market page. The flag is
     * set on display whatever the user picks, so onResume does not offer the dialog again.
     */
    fun showRateDialog() {
        val builder : AlertDialog.Builder = AlertDialog.Builder(activity!!)
        val layoutInflater = LayoutInflater.from(activity!!)
        val gpDialogView = layoutInflater.inflate(R.layout.gp_rate_layout, null)
        val rateUs = gpDialogView.findViewById<TextView>(R.id.rate_us)
        val dntRateUs = gpDialogView.findViewById<TextView>(R.id.donnt_rate_us)
        val gpRateDialog = builder.create()
        gpRateDialog.show()
        gpRateDialog.window?.setContentView(gpDialogView)
        gpRateDialog.window?.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM)
        dntRateUs.setOnClickListener { gpRateDialog.dismiss() }
        rateUs.setOnClickListener {
            openMarketPage()
            gpRateDialog.dismiss()

        }

        UIConfigManager.setRateShown(true)
    }

    //Should Show GP Rate
    private var pendingGpRate = false

    override fun onResume() {
        super.onResume()
        // Cleared before the check, so each return from those screens triggers one check at most.
        if (pendingGpRate) {
            pendingGpRate = false
            // The directory listing runs on a background thread. The activity is checked again
            // inside because it may be finishing by the time the task runs.
            BackgroundThread.post(Runnable {
                if (activity==null || activity!!.isFinishing) {
                    return@Runnable
                }

                val outputDirectory = CameraUtils.getOutputDirectory(activity!!)
                // listFiles returns null when the path is not a readable directory, and then no
                // dialog is considered.
                if (outputDirectory.listFiles()==null) {
                    return@Runnable
                }
                // The directory needs more than five entries: six files show the dialog and five
                // do not. The dialog call is posted back to the UI thread.
                if (!UIConfigManager.isRateShown() && outputDirectory.listFiles().size>5) {
                    activity?.runOnUiThread {
                        showRateDialog()
                    }
                }
            })
        }
    }


    /**
     * Each flag is set only after its add call returns. An IllegalStateException leaves the flag
     * false, so the next setup run tries again.
     */
    fun createShortcuts() {
        if (!UIConfigManager.isPhotoShortcutAdded()) {
            try {
                ShortcutUtils.addPhotoShortcut(activity!!)
                UIConfigManager.setPhotoShortcutAdded(true)
            } catch (ex : IllegalStateException) {
                ex.printStackTrace()
            }
        }
        if (!UIConfigManager.isVideoShortcutAdded()) {
            // When skipVideoShortcut is true, the flag stays false and this check is repeated on
            // every setup run.
            if (!Commons.skipVideoShortcut()) {
                try {
                    ShortcutUtils.addVideoShortcut(activity!!)
                    UIConfigManager.setVideoShortcutAdded(true)
                } catch (ex : IllegalStateException) {
                    ex.printStackTrace()
                }
            }
        }
    }

    val nativeAdCenter = NativeAdCenter()

    /**
     * The listener is registered before the load starts, so the load's callbacks reach it.
     */
    private fun loadNativeAd() {
        nativeAdCenter.setAdInterface(object : NativeAdCenter.NatvieAdInterface {
            override fun onAdLoaded(adType: Int, admobNativeAd: UnifiedNativeAd?, fbNativeAd: NativeAd?) {
                if (activity == null || activity!!.isFinishing) {
                    return
                }
                Logger.log(logTag,"onNativeAdLoaded")
                // A banner type with an AdMob ad uses the AdMob layout, and an interstitial type
                // with a Facebook ad uses the Facebook layout. Any other pairing leaves the frame
                // unchanged.
                if (adType == AdCenter.bannerType && admobNativeAd != null) {
                    val adView = layoutInflater.inflate(R.layout.admob_ad_unified, null) as UnifiedNativeAdView
                    nativeAdCenter.renderAdmobNativeAd(admobNativeAd, adView)
                    // The frame is emptied first, so a later load replaces the previous ad instead
                    // of stacking on it.
                    requireView().findViewById<FrameLayout>(R.id.native_ad_frame).removeAllViews()
                    requireView().findViewById<FrameLayout>(R.id.native_ad_frame).addView(adView)
                    requireView().findViewById<FrameLayout>(R.id.native_ad_frame).visibility = View.VISIBLE
                    Event.log("AdMobSuccess")
                } else if (adType == AdCenter.interstitialType && fbNativeAd!=null) {
                    //Show FB Native Ad
                    val adView = layoutInflater.inflate(R.layout.fb_natvie_ad_layout, null) as NativeAdLayout
                    nativeAdCenter.renderFbNativeAd(fbNativeAd, adView, adView.findViewById<LinearLayout>(R.id.ad_choices_container))
                    requireView().findViewById<FrameLayout>(R.id.native_ad_frame).removeAllViews()
                    requireView().findViewById<FrameLayout>(R.id.native_ad_frame).addView(adView)
                    requireView().findViewById<FrameLayout>(R.id.native_ad_frame).visibility = View.VISIBLE
                    Event.log("AdFBSuccess")
                }
            }

            override fun onAdFailed(adType: Int, errorCode: Int) {
                if (activity == null || activity!!.isFinishing) {
                    return
                }
                Event.log("AdFailed")
                Logger.log(logTag,"onNativeLoadFail")
                // A failed load hides the frame completely.
                requireView().findViewById<FrameLayout>(R.id.native_ad_frame).visibility = View.GONE
            }
        })
        nativeAdCenter.loadFbNativeAdOrFallback(activity!!)
    }


    /**
     * rootView is assigned in onViewCreated, which runs before this method. post defers the setup
     * until after the current UI pass, once for each created view.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        rootView.post{
            setupFloatingWindow()
            createShortcuts()
            loadNativeAd()
        }
    }

    private val bindCamera: Runnable = Runnable {
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.main_fragment, container, false)
    }

    /**
     * The view is kept in rootView for the later posts in onActivityCreated and
     * onRequestPermissionsResult.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        rootView = view
        rootView.findViewById<ImageView>(R.id.slience_open_btn).setOnClickListener {
            if (!CameraUtils.hasPermissions(activity!!)) {
                requestPermissions(requiredPermissions(), 10)
            } else {
                // While the service reports a recording, the tap shows a toast instead of opening
                // CameraActivity.
                if (isRecording) {
                    Toast.makeText(activity!!,getString(R.string.video_recording_desc),Toast.LENGTH_LONG).show()
                } else {
                    CameraActivity.start(activity!!)
                }
            }
        }
        rootView.findViewById<LinearLayout>(R.id.back_pic_btn).setOnClickListener {
            // Binding is asynchronous, so this tap only starts the connection. A later tap
            // dispatches once onServiceConnected has stored the service.
            if (floatService==null) {
                bindToFloatService()
                Toast.makeText(context,"service is null, tap again.",Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // Mode 1 matches the photo events handled in the count callback; the second argument
            // is passed through unchanged.
            floatService?.dispatchAction(1,5)
        }
        rootView.findViewById<LinearLayout>(R.id.back_vido_btn).setOnClickListener {
            if (floatService==null) {
                bindToFloatService()
                Toast.makeText(context,"service is null, tap again.",Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            floatService?.dispatchAction(2,5)
        }
        rootView.findViewById<LinearLayout>(R.id.gallery_open).setOnClickListener {
            GalleryActivity.start(activity!!)
            // Set so that returning from the gallery triggers the rating check in onResume.
            pendingGpRate = true
        }
        rootView.findViewById<ImageView>(R.id.main_settings).setOnClickListener {
            if (!CameraUtils.hasPermissions(activity!!)) {
                requestPermissions(requiredPermissions(), 10)
            } else {
                SettingsActivity.start(activity!!,0)
                pendingGpRate = true
            }
        }

        rootView.findViewById<RelativeLayout>(R.id.icon_camera_layout).setOnClickListener {
            IconGuideActivity.start(activity!!)
        }
        rootView.findViewById<RelativeLayout>(R.id.widget_camera_layout).setOnClickListener {
            WidgetGuideActivity.start(activity!!)
        }
        rootView.findViewById<RelativeLayout>(R.id.schedule_recording_layout).setOnClickListener {
            SettingsActivity.start(activity!!,1)
            pendingGpRate = true
        }
        rootView.findViewById<RelativeLayout>(R.id.shortcut_layout).setOnClickListener {
            SettingsActivity.start(activity!!,1)
        }
        rootView.findViewById<TextView>(R.id.pro_widget_title).setText(getString(R.string.pro_svr))

        // The pro entry is made visible only when neither pro check is true; otherwise the
        // layout's own visibility stays.
        if (!Commons.isProApp() && !Commons.isProInstalled()) {
            rootView.findViewById<RelativeLayout>(R.id.pro_camera_layout).visibility = View.VISIBLE
        }

        rootView.findViewById<RelativeLayout>(R.id.pro_camera_layout).setOnClickListener {
            Commons.openProPage(activity!!)
        }
    }
    /**
     * Set from the service on connect, cleared on disconnect and updated by the video callbacks;
     * the camera button reads it.
     */
    var isRecording = false
    /**
     * Request code 10 comes from all three requestPermissions calls. Only the first grant result
     * decides the toast, and an empty result array does nothing.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == 10) {
            if (grantResults.isNotEmpty()) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(context, "Permission request granted", Toast.LENGTH_LONG).show()
                    rootView.post(bindCamera)
                } else {
                    Toast.makeText(context, "Permission request denied", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /**
     * The result code is not used; the overlay permission is checked directly before binding.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == 11) {
            if (!CameraUtils.floatPermGranted(activity!!)) {
                Toast.makeText(activity, resources.getString(R.string.floating_permission_fail), Toast.LENGTH_SHORT).show()
            } else {
                bindToFloatService()
            }
        }
    }

    /**
     * Unbinds only when a connection has delivered the service. Nulling the field makes the
     * buttons bind again after the view is recreated.
     */
    override fun onDestroyView() {
        if (floatService != null) activity!!.unbindService(serviceConnection)
        floatService = null
        super.onDestroyView()
    }
}
