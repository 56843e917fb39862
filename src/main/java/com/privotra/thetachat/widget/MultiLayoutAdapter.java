/*
 * Backs a list with an AbstractBuilder that supplies the data, the view types, row creation and
 * row binding, while the adapter handles view recycling and an optional row cap. Rows get their
 * child views once through the builder and keep them in a tag holder for reuse. viewLimit changes
 * the cap and refreshes the list, and showMoreAble reports whether the cap hides items.
 */
package com.privotra.thetachat.widget;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

public class MultiLayoutAdapter<T> extends BaseAdapter {
    public static String TAG = MultiLayoutAdapter.class.getSimpleName();

    AbstractBuilder<T> mBuilder;

    /**
     * A negative limit means all items are shown.
     */
    private int mLimitNumber = -1;

    @Override
    public int getCount() {
        // Example: limit 5 with 12 items shows 5; a limit of 0 shows none.
        return mLimitNumber < 0 ? mBuilder.getData().size() : Math.min(mLimitNumber, mBuilder.getData().size());
    }

    @Override
    public int getViewTypeCount() {
        return mBuilder.getViewTypeCount();
    }

    @Override
    public int getItemViewType(int position) {
        return mBuilder.getItemViewType(position);
    }

    public int i=0;

    @Override
    public Object getItem(int position) {
        return mBuilder.getData().get(position);
    }

    public MultiLayoutAdapter(AbstractBuilder<T> builder) {
        mBuilder = builder;
        mLimitNumber = -1;
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so an item's id changes when items move.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        try {
            // Binding holds the data list's lock, so it is coordinated with any code that
            // synchronizes on the same list.
            synchronized (mBuilder.getData()) {
                int viewType = getItemViewType(position);
                ViewHolder holder;
                if (null == convertView) {
                    holder = new ViewHolder();
                    // A new row gets its root and children from the builder for its type; recycled
                    // rows reuse the holder kept in their tag.
                    convertView = mBuilder.buildViewHolder(viewType);
                    holder.views = mBuilder.buildViewHolderContent(convertView, viewType);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }
                mBuilder.buildViewHolderContentData(position, holder.views, mBuilder.getData());
            }
        }catch (Exception ex){
            Log.e("","err",ex);
        }
        return convertView;
    }

    private static class ViewHolder {
        List<View> views;
    }

    public void viewLimit(int number) {
        // Refreshes only when the limit actually changes.
        if (number != mLimitNumber) {
            mLimitNumber = number;
            notifyDataSetChanged();
        }
    }

    public boolean showMoreAble() {
        // True only when a positive limit hides items, e.g. limit 5 with 12 items; a negative
        // limit always gives false.
        return mBuilder.getData().size() > mLimitNumber && mLimitNumber > 0;
    }

}
