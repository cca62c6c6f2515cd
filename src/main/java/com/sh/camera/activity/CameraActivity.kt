package com.sh.camera.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity

import com.sh.camera.fragments.CameraFragment
import com.sh.camera.utils.padWithDisplayCutout
import com.silence.hidden.camera.R

/** The full-screen camera screen, which hosts CameraFragment. */
class CameraActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_container)
        findViewById<View>(R.id.fragment_container).padWithDisplayCutout()
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().add(R.id.fragment_container, CameraFragment()).commit()
        }
    }

    override fun onBackPressed() {
        (supportFragmentManager.findFragmentById(R.id.fragment_container) as CameraFragment).handleBackPressed()
    }

    companion object {
        fun start(context: Context) {
            context.startActivity(Intent(context, CameraActivity::class.java))
        }
    }
}
