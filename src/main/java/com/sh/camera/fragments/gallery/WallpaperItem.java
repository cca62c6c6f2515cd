package com.sh.camera.fragments.gallery;

import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatCheckBox;

import com.bumptech.glide.Glide;
import com.silence.hidden.camera.R;

import java.io.File;

public class WallpaperItem extends BaseItem {

    public WallpaperItem(File file) {
        super(file);
        type = Types.TYPE_WALLPAPER;
    }

    public static class ImageViewHolder extends BaseViewHolder{
        private ImageView imageView;
        private WallpaperItem wallpaperItem;
        private AppCompatCheckBox checkBox;
        public ImageViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.image_item_img);
            checkBox = itemView.findViewById(R.id.file_check);
        }

        @Override
        public void bind(BaseItem item, int position) {
            wallpaperItem = (WallpaperItem) item;
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (wallpaperItem.clickCallback != null) {
                        wallpaperItem.clickCallback.onItemClick(false, wallpaperItem);
                    }
                }
            });
            imageView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (wallpaperItem.clickCallback != null) {
                        wallpaperItem.clickCallback.onItemClick(true, wallpaperItem);
                    }
                    return true;
                }
            });

            wallpaperItem.bindCheckBox(checkBox);
            Glide.with(imageView.getContext()).load(wallpaperItem.file).into(imageView);
        }


    }
}
