package com.sh.camera.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioGroup

import androidx.fragment.app.Fragment

import com.sh.camera.sharedprerence.UIConfigManager
import com.silence.hidden.camera.R

/** The camera, front or back, for the captures that name no face. */
class GeneralSettings : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.general_settings, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val group = view.findViewById<RadioGroup>(R.id.camera_face_group)
        group.check(if (UIConfigManager.getCameraFace() == 1) R.id.camera_front else R.id.camera_back)
        group.setOnCheckedChangeListener { _, checkedId ->
            UIConfigManager.setCameraFace(if (checkedId == R.id.camera_front) 1 else 2)
        }
    }
}
