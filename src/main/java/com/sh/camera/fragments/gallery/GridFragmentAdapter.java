package com.sh.camera.fragments.gallery;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.silence.hidden.camera.R;

import java.util.ArrayList;
import java.util.List;

public class GridFragmentAdapter extends RecyclerView.Adapter<BaseViewHolder> {
    private Context context;
    private LayoutInflater inflater;
    private List<BaseItem> items = new ArrayList<>();

    public GridFragmentAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(this.context);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        int adapterPosition = holder.getAdapterPosition();
        if (adapterPosition == RecyclerView.NO_POSITION) {
            return;
        }
        final BaseItem item = getItem(adapterPosition);
        holder.bind(item, position);

    }

    public BaseItem getItem(int position) {
        return items.get(position);
    }

    public void addBlankPlaceholders() {
        items.add(new BlankItem());
        items.add(new BlankItem());
        items.add(new BlankItem());
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = null;
        if (viewType == Types.TYPE_WALLPAPER) {
            view = inflater.inflate(R.layout.image_item, parent, false);
            return new WallpaperItem.ImageViewHolder(view);
        } else if (viewType == Types.TYPE_VIDEO) {
            view = inflater.inflate(R.layout.video_item, parent, false);
            return new VideoItem.VideoHolder(view);
        } else if (viewType == Types.TYPE_BLANK) {
            view = inflater.inflate(R.layout.blank_item, parent, false);
            return new BlankItem.BlankViewHolder(view);
        }
        return null;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void setItems(List<BaseItem> items) {
        if (items != null && this.items != null) {
            this.items.clear();
            this.items.addAll(items);
            addBlankPlaceholders();
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (position >= items.size()) {
            return Types.typeCounter;
        }
        BaseItem item = items.get(position);
        if (item != null) {
            return item.getType();
        }
        return Types.typeCounter;
    }
}
