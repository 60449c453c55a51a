// Stand-in for com.google.android.gms.maps.GoogleMap of Google Play services maps (see
// SupportMapFragment): it keeps the camera position, takes markers and draws nothing.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.MarkerOptions;

public final class GoogleMap {

    private final UiSettings uiSettings = new UiSettings();

    private CameraPosition cameraPosition;

    GoogleMap() {
    }

    public void moveCamera(CameraUpdate update) {
        cameraPosition = update.position;
    }

    /** Where the last camera move put the camera; null before any move. */
    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public void addMarker(MarkerOptions options) {
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }
}
