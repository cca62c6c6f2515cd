package com.sh.camera.fragments.gallery;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.content.FileProvider;

import com.sh.camera.utils.BackgroundThread;
import com.silence.hidden.camera.R;

import java.io.File;

public class VideoItem extends BaseItem {

    public VideoItem(File file) {
        super(file);
        type = Types.TYPE_VIDEO;
    }
    public static class VideoHolder extends BaseViewHolder{
        private ImageView thumbnail;
        private VideoItem videoItem;
        private AppCompatCheckBox checkBox;
        public VideoHolder(View itemView) {
            super(itemView);
            this.thumbnail = itemView.findViewById(R.id.video_item_img);
            checkBox = itemView.findViewById(R.id.file_check);
        }

        @Override
        public void bind(BaseItem item, int position) {
            videoItem = (VideoItem) item;
            BackgroundThread.post(new Runnable() {
                @Override
                public void run() {
                    final Bitmap bitmap = extractThumbnail(videoItem.file.getPath());
                    ((Activity) VideoHolder.this.itemView.getContext()).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            VideoHolder.this.thumbnail.setImageBitmap(bitmap);
                        }
                    });
                }
            });

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        Uri contentUri = FileProvider.getUriForFile(itemView.getContext(), "com.svr.camera.backgroundvideorecorder.pro.provider", videoItem.file);
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        intent.setDataAndType(contentUri, "video/*");
                        itemView.getContext().startActivity(intent);
                    } catch (IllegalArgumentException e) {
                        Toast.makeText(itemView.getContext(), "error:" + e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
            });
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (videoItem.clickCallback != null) {
                        videoItem.clickCallback.onItemClick(true, videoItem);
                    }
                    return true;
                }
            });
            videoItem.bindCheckBox(checkBox);
        }

        public Bitmap extractThumbnail(String path) {
            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
            Bitmap bitmap = null;
            try {
                mmr.setDataSource(path);
                bitmap = mmr.getFrameAtTime();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (RuntimeException e) {
                e.printStackTrace();
            } finally {
                try {
                    mmr.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return bitmap;
        }
    }
}
