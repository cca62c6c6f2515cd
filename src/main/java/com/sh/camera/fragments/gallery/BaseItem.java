package com.sh.camera.fragments.gallery;

import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import java.io.File;

public class BaseItem {
    ClickCallback clickCallback = null;
    FileCheckInterface fileCheckListener;
    protected File file;
    protected int type;
    public boolean checked = false;
    protected boolean selectionMode = false;

    public BaseItem(File file) {
        this.file = file;
    }

    public File getFile() {
        return file;
    }

    public int getType() {
        return type;
    }

    public void setClickCallback(ClickCallback clickCallback) {
        this.clickCallback = clickCallback;
    }

    public void setFileCheckListener(FileCheckInterface fileCheckListener) {
        this.fileCheckListener = fileCheckListener;
    }

    protected void bindCheckBox(CheckBox checkBox) {
        if (selectionMode) {
            checkBox.setVisibility(View.VISIBLE);
        } else {
            checkBox.setVisibility(View.GONE);
        }
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                BaseItem.this.checked = checked;
                if (fileCheckListener != null) {
                    fileCheckListener.onChecked(checked, BaseItem.this);
                }
            }
        });
        if (checked)
            checkBox.setChecked(true);
        else
            checkBox.setChecked(false);
    }

    interface ClickCallback {
        void onItemClick(boolean isLongClick, BaseItem item);
    }

    interface FileCheckInterface{
        void onChecked(boolean status, BaseItem item);
    }
}
