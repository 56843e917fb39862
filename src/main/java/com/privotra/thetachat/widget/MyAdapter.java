/*
 * Single-layout list adapter: an AbstractBuilder supplies the data, builds every row as view type
 * 1 and binds it, while the adapter recycles rows through a tag holder. viewLimit caps the number
 * of rows shown, and showMoreAble reports whether that cap hides items.
 */
package com.privotra.thetachat.widget;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

public class MyAdapter<T> extends BaseAdapter {
    public static String TAG = MyAdapter.class.getSimpleName();

    AbstractBuilder<T> mBuilder;

    /**
     * A negative limit means all items are shown.
     */
    private int mLimitNumber = -1;


    @Override
    public int getCount() {
        // Example: limit 3 with 10 items shows 3 rows.
        return mLimitNumber < 0 ? mBuilder.getData().size() : Math.min(mLimitNumber, mBuilder.getData().size());
    }

    @Override
    public Object getItem(int position) {
        return mBuilder.getData().get(position);
    }

    public MyAdapter(AbstractBuilder<T> builder) {
        mBuilder = builder;
        mLimitNumber = -1;
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so they are not stable across data changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        try {
            // Binding holds the data list's lock, coordinated with any code that synchronizes on
            // the same list.
            synchronized (mBuilder.getData()) {
                ViewHolder holder;
                if (null == convertView) {
                    holder = new ViewHolder();
                    // Every row is built as type 1, so all recycled rows share one structure.
                    convertView = mBuilder.buildViewHolder(1);
                    holder.views = mBuilder.buildViewHolderContent(convertView, 1);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }
                mBuilder.buildViewHolderContentData(position, holder.views, mBuilder.getData());
            }
        }catch (Exception ex){
            Log.e(TAG,"err",ex);
        }
        return convertView;
    }

    private static class ViewHolder {
        List<View> views;
    }

    public void viewLimit(int number) {
        // Refreshes only when the limit changes.
        if (number != mLimitNumber) {
            mLimitNumber = number;
            notifyDataSetChanged();
        }
    }

    public boolean showMoreAble() {
        // True only when a positive limit hides some items.
        return mBuilder.getData().size() > mLimitNumber && mLimitNumber > 0;
    }

}
