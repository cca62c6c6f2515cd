package com.sh.camera.settings

import android.app.TimePickerDialog
import android.os.Bundle
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment

import com.sh.camera.sharedprerence.UIConfigManager
import com.sh.camera.utils.InfoSelectUtil
import com.sh.camera.utils.ShortcutUtils
import com.silence.hidden.camera.R

import java.util.Calendar

/** Auto-stop duration, scheduled recording and the three video shortcuts. */
class VideoSettingsFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.video_settings_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        updateLabels()
        view.findViewById<RelativeLayout>(R.id.auto_stop_layout).setOnClickListener {
            AlertDialog.Builder(requireContext())
                .setSingleChoiceItems(InfoSelectUtil.getDurationLabels().toTypedArray(), UIConfigManager.getAutoStopIndex()) { dialog, which ->
                    UIConfigManager.setAutoStopIndex(which)
                    updateLabels()
                    dialog.dismiss()
                }
                .show()
        }
        view.findViewById<RelativeLayout>(R.id.schedule_layout).setOnClickListener {
            val now = Calendar.getInstance()
            TimePickerDialog(requireContext(), { _, hour, minute ->
                // The next time the clock shows hour:minute, today or tomorrow.
                val time = Calendar.getInstance()
                time.set(Calendar.HOUR_OF_DAY, hour)
                time.set(Calendar.MINUTE, minute)
                time.set(Calendar.SECOND, 0)
                time.set(Calendar.MILLISECOND, 0)
                if (!time.after(now)) time.add(Calendar.DAY_OF_MONTH, 1)
                AlarmControl.schedule(time.timeInMillis)
                updateLabels()
            }, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), DateFormat.is24HourFormat(context)).show()
        }
        view.findViewById<TextView>(R.id.schedule_clear).setOnClickListener {
            AlarmControl.cancel()
            updateLabels()
        }
        view.findViewById<TextView>(R.id.video_shortcut_btn).setOnClickListener {
            ShortcutUtils.addVideoShortcut(requireActivity())
            Toast.makeText(activity, getString(R.string.shortcut_created), Toast.LENGTH_SHORT).show()
        }
        view.findViewById<TextView>(R.id.video_shortcut_back_btn).setOnClickListener {
            ShortcutUtils.addBackVideoShortcut(requireActivity())
            Toast.makeText(activity, getString(R.string.shortcut_created), Toast.LENGTH_SHORT).show()
        }
        view.findViewById<TextView>(R.id.video_shortcut_front_btn).setOnClickListener {
            ShortcutUtils.addFrontVideoShortcut(requireActivity())
            Toast.makeText(activity, getString(R.string.shortcut_created), Toast.LENGTH_SHORT).show()
        }
    }

    private fun updateLabels() {
        requireView().findViewById<TextView>(R.id.auto_stop_tv).text =
            InfoSelectUtil.getDurationLabels()[UIConfigManager.getAutoStopIndex()]
        val time = UIConfigManager.getScheduleTime()
        requireView().findViewById<TextView>(R.id.schedule_tv).text =
            if (time > System.currentTimeMillis()) DateFormat.getTimeFormat(context).format(time) else getString(R.string.schedule_none)
    }
}
