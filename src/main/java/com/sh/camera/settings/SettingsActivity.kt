/*
 * Hosts three settings pages (general, video, photo) in a ViewPager with sliding tabs, and shows a
 * banner ad below them. onCreate first wires the pager and tabs, then creates the three fragments
 * in the same order as titles, and finally jumps to the page passed through start. The adapter
 * reads fragments, titles and pageCount by position, so all three must keep the same length and
 * order. The banner is loaded through BannerAdCenter, and its listener swaps the view shown in
 * banner_container.
 */
package com.sh.camera.settings

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.gms.ads.AdView
import com.sh.camera.MyApplication
import com.sh.camera.ads.AdCenter
import com.sh.camera.ads.BannerAdCenter
import com.sh.camera.view.SlidingTabLayout
import com.silence.hidden.camera.R

class SettingsActivity : AppCompatActivity() {
	private val pageCount = 3
	/**
	 * These strings are resolved when the activity object is constructed, through the application
	 * context rather than this activity; index 0..2 matches the order in which onCreate adds the
	 * fragments.
	 */
	private val titles = arrayOf(
			MyApplication.getAppContext().getString(R.string.common_settings),
			MyApplication.getAppContext().getString(R.string.video_settings),
			MyApplication.getAppContext().getString(R.string.photo_settings)
	)
	private var fragments: MutableList<Fragment>? = null

	private var generalSettings: GeneralSettings? = null
	private var videoSettingsFragment: VideoSettingsFragment? = null
	private var photoSettingsFragment: PhotoSettingsFragment? = null
	private var viewPager: ViewPager? = null
	private var bannerAdCenter: BannerAdCenter = BannerAdCenter()

	companion object {
		// A page of 0, 1 or 2 selects general, video or photo settings; onCreate reads it back
		// under the same "defaultpage" key.
		fun start(context: Context, page: Int) {
			val starter = Intent(context, SettingsActivity::class.java)
			starter.putExtra("defaultpage", page)
			context.startActivity(starter)
		}
	}

	fun getPageCount(): Int {
		return pageCount
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.settings_main)
		supportActionBar?.setDisplayHomeAsUpEnabled(true)
		title = this.getString(R.string.settings_title)
		// The adapter is attached before fragments is filled; getItem dereferences the list only
		// when the pager asks for a page, so the list must be filled before that first request.
		setupViewPager()
		fragments = mutableListOf<Fragment>()
		generalSettings = GeneralSettings()
		videoSettingsFragment = VideoSettingsFragment()
		photoSettingsFragment = PhotoSettingsFragment()
		getFragmentManager().beginTransaction().commit()
		fragments!!.add(generalSettings!!)
		fragments!!.add(videoSettingsFragment!!)
		fragments!!.add(photoSettingsFragment!!)
		var page = 0
		if (intent != null) {
			// Without the extra, the first page is shown; for example, start(context, 2) opens the
			// photo settings page.
			page = intent.getIntExtra("defaultpage", 0)
		}
		viewPager?.setCurrentItem(page)
		loadBannerAd()
	}

	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		if (item.itemId == android.R.id.home) {
			// The up arrow closes the activity, but super is still called and its result is
			// returned.
			finish()
		}
		return super.onOptionsItemSelected(item)
	}

	fun loadBannerAd() {
		bannerAdCenter.setListener(object : BannerAdCenter.BannerAdInterface {
			override fun onAdLoaded(
					adType: Int, admobView: AdView?,
					facebookView: com.facebook.ads.AdView?
			) {
				// Clearing the container first keeps a repeated load from stacking several ad
				// views in it.
				findViewById<LinearLayout>(R.id.banner_container).removeAllViews()
				findViewById<LinearLayout>(R.id.banner_container).visibility = View.VISIBLE
				if (adType == AdCenter.getBannerType()) {
					findViewById<LinearLayout>(R.id.banner_container).addView(admobView)
				} else if (adType == AdCenter.getInterstitialType()) {
					findViewById<LinearLayout>(R.id.banner_container).addView(facebookView)
				}
			}

			override fun onAdFailed(adType: Int, errorCode: Int) {
				// Hiding the container on failure collapses the space it would otherwise take.
				findViewById<LinearLayout>(R.id.banner_container).visibility = View.GONE
			}
		})
		bannerAdCenter.loadFacebookBanner(this, false)
	}

	fun setupViewPager() {
		// Set up the ViewPager with the settings adapter.
		viewPager = findViewById(R.id.settings_view_pager)
		viewPager?.adapter = SettingsAdapter(supportFragmentManager)
		val slidingTabLayout = findViewById<SlidingTabLayout>(R.id.sliding_tab_layout)
		slidingTabLayout.setDistributeEvenly(true)
		slidingTabLayout.setViewPager(viewPager)
	}

	private inner class SettingsAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {

		override fun getCount(): Int {
			return getPageCount()
		}

		override fun getItem(position: Int): Fragment {
			// Throws if fragments is still null, that is, if the pager asks for a page before
			// onCreate has filled the list.
			return fragments!![position]
		}

		override fun getPageTitle(position: Int): CharSequence {
			return titles[position]
		}
	}
}
