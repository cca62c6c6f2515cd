/*
 * Builds the photo settings screen: it inflates the layout, fills its labels from the stored
 * continuous-shot count and interval index, and attaches click handlers. The count row and the
 * interval row hand off to separate listener classes, and the count listener receives the same
 * label list used here. The three shortcut buttons and the problem row call ShortcutUtils and show
 * a toast. The interval label depends on the count, so updateDurationText recomputes it, and the
 * companion's refreshDuration exposes that to code holding a fragment reference.
 */
package com.sh.camera.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.sh.camera.MyApplication
import com.sh.camera.sharedprerence.UIConfigManager
import com.sh.camera.utils.InfoSelectUtil
import com.sh.camera.utils.ShortcutUtils
import com.silence.hidden.camera.R

class PhotoSettingsFragment : Fragment() {

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
	}

	override fun onCreateView(
			inflater: LayoutInflater, container: ViewGroup?,
			savedInstanceState: Bundle?
	): View? {
		return inflater.inflate(R.layout.photo_settings_fragment, container, false)
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		val numStr = mutableListOf<String>()
		// Builds fifteen labels, from "1 …" to "15 …", so position i holds the label for a count
		// of i + 1.
		for (i in 0 until 15) {
			numStr.add("${i + 1} ${MyApplication.getAppContext().getString(R.string.photo_continuous_num)}")
		}
		// The stored count is treated as 1-based: a count of 3 reads numStr[2], so it must lie in
		// 1..15 or the lookup throws.
		requireView().findViewById<TextView>(R.id.photo_num_tv).text =
			numStr[UIConfigManager.getContinuousPhotoNum() - 1]
		requireView().findViewById<RelativeLayout>(R.id.photo_num_layout)
			.setOnClickListener(PhotoNumClickListener(this, numStr))

		updateDurationText()
		requireView().findViewById<RelativeLayout>(R.id.photo_duration_layout)
			.setOnClickListener(PhotoDurationClickListener(this))

		requireView().findViewById<TextView>(R.id.photo_shortcut_btn).setOnClickListener {
			// activity!! throws if the click arrives while the fragment is not attached to an
			// activity.
			ShortcutUtils.addPhotoShortcut(activity!!)
			Toast.makeText(
				activity, this.getString(R.string.shortcut_created), Toast.LENGTH_SHORT
			).show()
		}
		requireView().findViewById<TextView>(R.id.photo_shortcut_back_btn).setOnClickListener {
			ShortcutUtils.addBackPhotoShortcut(activity!!)
			Toast.makeText(
				activity, this.getString(R.string.shortcut_created), Toast.LENGTH_SHORT
			).show()
		}
		requireView().findViewById<TextView>(R.id.photo_shortcut_front_btn).setOnClickListener {
			ShortcutUtils.addFrontPhotoShortcut(activity!!)
			Toast.makeText(
				activity, this.getString(R.string.shortcut_created), Toast.LENGTH_SHORT
			).show()
		}
		requireView().findViewById<RelativeLayout>(R.id.shortcut_create_problem)
			.setOnClickListener {
				// Unlike the shortcut buttons, this row opens the app's system settings page and
				// shows its toast for the long duration.
				ShortcutUtils.openAppSettings(activity!!)
				Toast.makeText(
					activity, this.getString(R.string.shortcut_permission), Toast.LENGTH_LONG
				).show()
			}
	}

	// A single photo has no interval between shots, so "0 ms" is shown
	private fun updateDurationText() {
		val list = InfoSelectUtil.getPhotoDurationList()
		if (UIConfigManager.getContinuousPhotoNum() <= 1) {
			requireView().findViewById<TextView>(R.id.photo_duration_tv).text = "0 ms"
		} else {
			// The stored interval index must be a valid position in the list from InfoSelectUtil,
			// or the lookup throws.
			requireView().findViewById<TextView>(R.id.photo_duration_tv).text =
				list[UIConfigManager.getPhotoDurationIndex()]
		}
	}

	override fun onDestroyView() {
		super.onDestroyView()
	}

	companion object {
		fun refreshDuration(fragment: PhotoSettingsFragment) {
			fragment.updateDurationText()
		}
	}
}
