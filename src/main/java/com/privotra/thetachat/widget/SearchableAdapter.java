/*
 * Lists the rows an AbstractBuilder supplies and narrows them with a text filter. The builder
 * makes and fills the row views, and the adapter only decides which list it hands over. A search
 * builds a new list on the Filter's worker thread, and publishResults stores it in mFiltered,
 * which rows() prefers over the builder's full data. An empty query stores null, which brings back
 * all rows. getView and the filter both lock the list object they read while they use it.
 */
package com.privotra.thetachat.widget;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import java.util.ArrayList;
import java.util.List;

/**
 * MyAdapter with a search: filter(text) keeps the rows whose searchable text contains the text
 * (all rows for null or empty text). Positions are positions in the filtered rows.
 */
public class SearchableAdapter<T extends ISearchableObj> extends BaseAdapter implements Filterable {
    public static String TAG = SearchableAdapter.class.getSimpleName();

    AbstractBuilder<T> mBuilder;
    private final boolean mIgnoreCase;
    /** The filtered rows, or null while no filter text is set. */
    private volatile List<T> mFiltered;
    private Filter mFilter;

    public SearchableAdapter(AbstractBuilder<T> builder, boolean ignoreCase) {
        mBuilder = builder;
        mIgnoreCase = ignoreCase;
    }

    /**
     * mFiltered is read once into a local, so the null check and the returned list are the same
     * list even if a search publishes in between.
     */
    private List<T> rows() {
        List<T> filtered = mFiltered;
        return filtered != null ? filtered : mBuilder.getData();
    }

    @Override
    public int getCount() {
        return rows().size();
    }

    @Override
    public Object getItem(int position) {
        return rows().get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Any error while building or filling a row is logged, not thrown, and convertView is
        // returned as it stands.
        try {
            List<T> rows = rows();
            synchronized (rows) {
                ViewHolder holder;
                if (null == convertView) {
                    holder = new ViewHolder();
                    convertView = mBuilder.buildViewHolder(1);
                    holder.views = mBuilder.buildViewHolderContent(convertView, 1);
                    // The holder rides on the view's tag, so a recycled view reuses its child
                    // views instead of building them again.
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }
                // The builder gets the list shown now together with the position, so it indexes
                // the filtered rows, not the full data.
                mBuilder.buildViewHolderContentData(position, holder.views, rows);
            }
        } catch (Exception ex) {
            Log.e(TAG, "err", ex);
        }
        return convertView;
    }

    private static class ViewHolder {
        List<View> views;
    }

    @Override
    public Filter getFilter() {
        if (mFilter == null) {
            mFilter = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults results = new FilterResults();
                    // Results with no values make publishResults set mFiltered to null, which
                    // shows all rows again.
                    if (constraint == null || constraint.length() == 0) {
                        return results;
                    }
                    // With mIgnoreCase both the query and each row's text are lowercased,
                    // otherwise case must match: "Bo" finds "bob" only when mIgnoreCase is set.
                    String text = mIgnoreCase ? constraint.toString().toLowerCase() : constraint.toString();
                    List<T> list = new ArrayList<T>();
                    List<T> data = mBuilder.getData();
                    synchronized (data) {
                        for (T item : data) {
                            String s = item.getSearchableData();
                            // A row with no searchable text never matches a non-empty query.
                            if (s != null && (mIgnoreCase ? s.toLowerCase() : s).contains(text)) {
                                list.add(item);
                            }
                        }
                    }
                    results.values = list;
                    results.count = list.size();
                    return results;
                }

                @SuppressWarnings("unchecked")
                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // A volatile write, so getCount, getItem and getView see the new list on their
                    // next rows() call.
                    mFiltered = (List<T>) results.values;
                    notifyDataSetChanged();
                }
            };
        }
        return mFilter;
    }
}
