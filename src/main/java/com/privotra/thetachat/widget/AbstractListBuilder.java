/*
 * Binds the builder to a ListView and loads its data off the main thread. build attaches a
 * MyAdapter made from this builder to the parent's android.R.id.list view. refresh runs buildData
 * in an AsyncTask whose result replaces the list before notifyDataChange is called.
 */
package com.privotra.thetachat.widget;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.List;

public abstract class AbstractListBuilder<T> extends AbstractBuilder<T> {

    public static final String TAG = AbstractListBuilder.class.getSimpleName();
    protected BaseAdapter mAdapter;
    boolean isRunning = false;
    ProgressDialog dialog = null;

    public abstract void notifyDataChange();

    public abstract void notifyScrollView(boolean b);

    public AbstractListBuilder(Context context, ViewGroup parent) {
        super(context, parent);
    }

    @Override
    protected void buildLayout(ViewGroup parent) {
        // The parent must contain a ListView with id android.R.id.list; otherwise the cast or the
        // setAdapter call throws.
        ListView listView = (ListView) parent.findViewById(android.R.id.list);
        mAdapter = new MyAdapter<T>(this);
        listView.setAdapter(mAdapter);
    }

    @Override
    public void build() {
        buildLayout(mParentView);
    }

    @Override
    public void refresh() {
        // Does not start a new load while one is marked as running.
        if (!isRunning) {
            new BuildData().execute();
        }
    }

    class BuildData extends AsyncTask<Void, Void, List<T>> {

        @Override
        protected List<T> doInBackground(Void... params) {
            try {
                isRunning = true;
                return buildData();
            } catch (Exception e) {
                // On failure the result is null, so setData in onPostExecute leaves an empty list.
                Log.e(TAG, "Error during build data list", e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(List<T> result) {
            isRunning = false;
            setData(result);
            notifyDataChange();
        }
    }

}
