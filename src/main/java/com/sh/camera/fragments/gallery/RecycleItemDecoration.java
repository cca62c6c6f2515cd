package com.sh.camera.fragments.gallery;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.sh.camera.utils.Logger;

public class RecycleItemDecoration extends RecyclerView.ItemDecoration {

    private int spacing;
    private int spanCount;

    public RecycleItemDecoration(int spacing, int spanCount) {
        this.spacing = spacing;
        this.spanCount = spanCount;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int maxCount = 0;
        if (parent.getAdapter() != null) {
            maxCount = parent.getAdapter().getItemCount();
        }
        int itemPosition = ((RecyclerView.LayoutParams) view.getLayoutParams()).getViewLayoutPosition();

        Logger.Companion.d("RecycleItemDecoration", "maxCount:" + maxCount + " itemPosition:" + itemPosition);
        if (itemPosition < spanCount) {
            outRect.top = spacing;
        }
        if (itemPosition % spanCount == 0) {
            outRect.left = spacing;
        } else if (itemPosition % spanCount == 1) {
            outRect.left = spacing;
        } else {
            outRect.left = spacing;
            outRect.right = spacing;
        }
        outRect.bottom = spacing;
    }
}
