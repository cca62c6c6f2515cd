package com.sh.camera.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.sh.camera.utils.Logger;

import org.jetbrains.annotations.Nullable;

public final class DeskVideoActivity extends AppCompatActivity {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.Companion.d("FloatService", "DeskVideoActivity");
        Intent intent = new Intent();
        intent.putExtra("action_type", 2);
        intent.setClass(this, FloatService.class);
        try {
            this.startService(intent);
        }catch (IllegalStateException ise){
            Logger.Companion.e("FloatService", "IllegalStateException");
        }

        finish();
    }
}
