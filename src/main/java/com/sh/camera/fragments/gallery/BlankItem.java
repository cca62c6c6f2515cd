package com.sh.camera.fragments.gallery;

import android.view.View;

public class BlankItem extends BaseItem {
    public BlankItem() {
        super(null);
        type = Types.TYPE_BLANK;
    }

    public static class BlankViewHolder extends BaseViewHolder {


        public BlankViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void bind(BaseItem item, int position) {

        }
    }
}
