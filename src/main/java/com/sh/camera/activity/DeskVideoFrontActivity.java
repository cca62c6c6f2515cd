package com.sh.camera.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.sh.camera.utils.Logger;

import org.jetbrains.annotations.Nullable;

public final class DeskVideoFrontActivity extends AppCompatActivity {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.Companion.d("FloatService", "DeskVideoActivity");
        Intent intent = new Intent();
        intent.putExtra("action_type", 2);
        intent.putExtra("face", 1);
        intent.setClass(this, FloatService.class);
        startService(intent);
        finish();
    }
}
