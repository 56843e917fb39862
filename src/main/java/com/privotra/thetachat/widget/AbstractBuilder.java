/*
 * Base for view builders that keep a list of T items alongside a parent view, an inflater and a
 * context. Subclasses supply the layout, view holders, per-position binding and data loading. The
 * item list is read and replaced through getData, setData and clear.
 */
package com.privotra.thetachat.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractBuilder<T> {

    protected ViewGroup mParentView;
    protected LayoutInflater mLayoutInflater;
    protected Context mCtx;
    protected volatile List<T> mData;

    public AbstractBuilder(Context context, ViewGroup parent) {
        this.mParentView = parent;
        this.mLayoutInflater = LayoutInflater.from(context);
        this.mData = new ArrayList<T>();
        this.mCtx = context;
    }

    public abstract void setResource(Object resource);

    /**
     * Defaults to a single row type, 0 for every position; a subclass with several layouts
     * overrides both this and getViewTypeCount.
     */
    public int getItemViewType(int position) {
        return 0;
    }

    public int getViewTypeCount() {
        return 1;
    }

    public List<T> getData() {
        return mData;
    }

    /**
     * Empties the current list before swapping it, so a null argument leaves the builder holding
     * that now-empty list.
     */
    public void setData(List<T> data) {
        synchronized (mData) {
            mData.clear();
            if (data != null) {
                mData = data;
            }
        }
    }

    public void clear() {
        synchronized (mData) {
            mData.clear();
        }
    }

    protected abstract void buildLayout(ViewGroup parent);

    public abstract View buildViewHolder(int type);

    public abstract List<View> buildViewHolderContent(View holder, int type);

    public abstract void buildViewHolderContentData(int position,
            List<View> holderContent, List<T> items);

    public abstract void build();

    public abstract void refresh();

    protected abstract List<T> buildData();
}
