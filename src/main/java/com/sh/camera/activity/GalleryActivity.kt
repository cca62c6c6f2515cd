package com.sh.camera.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.sh.camera.fragments.gallery.FileListFragment
import com.silence.hidden.camera.R

/** The gallery screen, which hosts FileListFragment. */
class GalleryActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_container)
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().add(R.id.fragment_container, FileListFragment()).commit()
        }
    }

    override fun onBackPressed() {
        (supportFragmentManager.findFragmentById(R.id.fragment_container) as FileListFragment).onBackPressed()
    }

    companion object {
        fun start(context: Context) {
            context.startActivity(Intent(context, GalleryActivity::class.java))
        }
    }
}
