package com.sh.camera.fragments;

import org.jetbrains.annotations.NotNull;

public final class GalleryFragmentKt {
    @NotNull
    private static final String[] ALL_TYPES;
    @NotNull
    private static final String[] PHOTO_TYPES;
    @NotNull
    private static final String[] VIDEO_TYPES;

    @NotNull
    public static final String[] getPHOTO_TYPES() {
        return PHOTO_TYPES;
    }

    @NotNull
    public static final String[] getVIDEO_TYPES() {
        return VIDEO_TYPES;
    }

    @NotNull
    public static final String[] getALL_TYPES() {
        return ALL_TYPES;
    }

    static {
        PHOTO_TYPES = new String[]{"JPG"};
        VIDEO_TYPES = new String[]{"MP4"};
        ALL_TYPES = new String[]{"JPG,MP4"};
    }
}
