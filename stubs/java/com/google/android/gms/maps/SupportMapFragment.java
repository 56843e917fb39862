/*
 * Stand-in for Google Play services maps (com.google.android.gms.maps), which no registry serves: the
 * map fragment (a support-v4 Fragment, declared in the layout). Its view is a plain TextView
 * where its GoogleMap lists the camera target and the markers.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class SupportMapFragment extends Fragment {

    private GoogleMap map;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView view = new TextView(inflater.getContext());
        GoogleMap m = getMap();
        if (m != null) {
            m.setView(view);
        }
        return view;
    }

    /** The fragment's map, or null before the fragment is attached to an activity. */
    public GoogleMap getMap() {
        if (map == null && getActivity() != null) {
            map = new GoogleMap(getActivity().getApplicationContext());
        }
        return map;
    }
}
