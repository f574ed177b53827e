// Stand-in for Google Maps' com.google.android.gms.maps.SupportMapFragment: an androidx Fragment
// whose view is a MapView stand-in.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {
    /** Callbacks asked for before the view exists. */
    private final List<OnMapReadyCallback> pending = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MapView view = new MapView(inflater.getContext(), null);
        for (OnMapReadyCallback callback : pending)
            view.getMapAsync(callback);
        pending.clear();
        return view;
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        if (getView() != null)
            ((MapView) getView()).getMapAsync(callback);
        else
            pending.add(callback);
    }
}
