package com.sh.camera.settings

import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.sh.camera.sharedprerence.UIConfigManager
import com.silence.hidden.camera.R

/** Offers the photo counts; the choice at index n stores the count n + 1. */
class PhotoNumClickListener(
    private val fragment: PhotoSettingsFragment,
    private val labels: List<String>
) : View.OnClickListener {

    override fun onClick(v: View) {
        AlertDialog.Builder(fragment.requireContext())
            .setSingleChoiceItems(labels.toTypedArray(), UIConfigManager.getContinuousPhotoNum() - 1) { dialog, which ->
                UIConfigManager.setContinuousPhotoNum(which + 1)
                fragment.requireView().findViewById<TextView>(R.id.photo_num_tv).text = labels[which]
                PhotoSettingsFragment.refreshDuration(fragment)
                dialog.dismiss()
            }
            .show()
    }
}
