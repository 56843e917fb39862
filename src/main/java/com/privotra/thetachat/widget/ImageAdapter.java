/*
 * Feeds a grid with the emoticons listed in UIUtils.SAMPLE_EMO_INDEXES. Position i stands for
 * entry i in getItem, which returns that emoticon's code text, and in getView, which shows its
 * picture, so a picked cell's code and picture agree.
 */
package com.privotra.thetachat.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.privotra.thetachat.util.UIUtils;

/**
 * The emoticon grid: each item is an emoticon code, shown as its picture.
 */
public class ImageAdapter extends BaseAdapter {

    private final Context mContext;
    private final int mSize;

    public ImageAdapter(Context context) {
        mContext = context;
        // 40 density-independent pixels in real pixels, e.g. 80 px at density 2.0; every cell is a
        // square of this size.
        mSize = (int) (40 * context.getResources().getDisplayMetrics().density);
    }

    @Override
    public int getCount() {
        return UIUtils.SAMPLE_EMO_INDEXES.length;
    }

    @Override
    public Object getItem(int position) {
        return UIUtils.iconText(UIUtils.SAMPLE_EMO_INDEXES[position]);
    }

    @Override
    public long getItemId(int position) {
        // Ids are the positions, so they only hold while the table keeps its order.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView imageView;
        // A new view gets its size, scaling and 4 px padding once; a recycled view keeps them and
        // only its picture changes.
        if (convertView == null) {
            imageView = new ImageView(mContext);
            imageView.setLayoutParams(new AbsListView.LayoutParams(mSize, mSize));
            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            imageView.setPadding(4, 4, 4, 4);
        } else {
            imageView = (ImageView) convertView;
        }
        imageView.setImageResource(UIUtils.iconResId(UIUtils.SAMPLE_EMO_INDEXES[position]));
        return imageView;
    }
}
