package com.sh.camera.fragments.gallery;

public class Types {
    public static int typeCounter = 0;
    public static final int TYPE_WALLPAPER = ++typeCounter;
    public static final int TYPE_VIDEO = ++typeCounter;
    public static final int TYPE_BLANK = ++typeCounter;
}
