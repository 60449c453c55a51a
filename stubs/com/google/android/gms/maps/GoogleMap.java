// Stand-in for com.google.android.gms.maps.GoogleMap of Google Play services maps (see
// SupportMapFragment): it takes the camera moves and markers and draws nothing.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.MarkerOptions;

public final class GoogleMap {

    private final UiSettings uiSettings = new UiSettings();

    GoogleMap() {
    }

    public void moveCamera(CameraUpdate update) {
    }

    public void addMarker(MarkerOptions options) {
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }
}
