// Stand-in for com.google.android.gms.maps.model.MarkerOptions of Google Play services maps (see
// com.google.android.gms.maps.SupportMapFragment): the stand-in map draws no marker.
package com.google.android.gms.maps.model;

public final class MarkerOptions {

    public MarkerOptions position(LatLng position) {
        // Dropped; the library's MarkerOptions keeps the position.
        return this;
    }

    public MarkerOptions title(String title) {
        return this;
    }
}
