package com.sh.camera.activity

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.silence.hidden.camera.R

/** The launcher activity: it shows MainFragment. */
class MainActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
    }
}
