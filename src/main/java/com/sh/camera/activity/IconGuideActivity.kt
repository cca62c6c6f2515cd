package com.sh.camera.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.silence.hidden.camera.R

/** A plain screen that explains the desktop shortcuts. */
class IconGuideActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.icon_guide)
    }

    companion object {
        fun start(context: Context) {
            context.startActivity(Intent(context, IconGuideActivity::class.java))
        }
    }
}
