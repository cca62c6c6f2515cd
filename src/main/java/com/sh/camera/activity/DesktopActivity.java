package com.sh.camera.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.CameraX;

import org.jetbrains.annotations.Nullable;

public final class DesktopActivity extends AppCompatActivity {

    public DesktopActivity(){
        CameraX.LensFacing currentLensFacing = CameraX.LensFacing.BACK;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    public static final class Companion {
        private Companion() {
        }
    }
}
