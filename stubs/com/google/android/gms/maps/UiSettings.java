// Stand-in for com.google.android.gms.maps.UiSettings of Google Play services maps (see
// SupportMapFragment): the stand-in map has no controls or gestures to switch.
package com.google.android.gms.maps;

public final class UiSettings {

    UiSettings() {
    }

    public void setZoomControlsEnabled(boolean enabled) {
    }

    public void setAllGesturesEnabled(boolean enabled) {
    }
}
