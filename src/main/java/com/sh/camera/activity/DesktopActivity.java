package com.sh.camera.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import org.jetbrains.annotations.Nullable;

public final class DesktopActivity extends AppCompatActivity {

    // The photo shortcuts' target: starts FloatService for a photo with the face that the
    // shortcut's action names, then finishes.
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent();
        intent.putExtra("action_type", 1);
        String action = getIntent().getAction();
        if ("com.svr.front.photo.shortcut".equals(action)) {
            intent.putExtra("face", 1);
        } else if ("com.svr.back.photo.shortcut".equals(action)) {
            intent.putExtra("face", 2);
        }
        intent.setClass(this, FloatService.class);
        startService(intent);
        finish();
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }
}
