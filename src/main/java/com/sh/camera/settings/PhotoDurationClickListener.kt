package com.sh.camera.settings

import android.view.View

import androidx.appcompat.app.AlertDialog

import com.sh.camera.sharedprerence.UIConfigManager
import com.sh.camera.utils.InfoSelectUtil

/** Offers the intervals between the photos of a series and stores the index of the choice. */
class PhotoDurationClickListener(private val fragment: PhotoSettingsFragment) : View.OnClickListener {

    override fun onClick(v: View) {
        AlertDialog.Builder(fragment.requireContext())
            .setSingleChoiceItems(InfoSelectUtil.getPhotoDurationList().toTypedArray(), UIConfigManager.getPhotoDurationIndex()) { dialog, which ->
                UIConfigManager.setPhotoDurationIndex(which)
                PhotoSettingsFragment.refreshDuration(fragment)
                dialog.dismiss()
            }
            .show()
    }
}
