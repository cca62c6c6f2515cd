package com.sh.camera.fragments.gallery;

import androidx.recyclerview.widget.GridLayoutManager;

import com.sh.camera.MyApplication;

public class MyGridLayoutManager extends GridLayoutManager {
    public MyGridLayoutManager(int spanCount, int orientation) {
        super(MyApplication.getAppContext(), spanCount, orientation, false);
    }
}
