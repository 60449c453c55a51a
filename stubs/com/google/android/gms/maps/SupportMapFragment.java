// Stand-in for com.google.android.gms.maps.SupportMapFragment of Google Play services maps, which
// no registry serves as a jar. The map renderer is not rebuilt: the fragment's view is a plain
// map-coloured area and its GoogleMap draws nothing.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {

    private GoogleMap map;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = new View(getActivity());
        view.setBackgroundColor(0xFFE5E3DF);
        return view;
    }

    public final GoogleMap getMap() {
        // Never null, unlike the library's getMap before the map is ready.
        if (map == null) {
            map = new GoogleMap();
        }
        return map;
    }
}
