// Stand-in for com.google.android.gms.maps.CameraUpdate of Google Play services maps (see
// SupportMapFragment): a camera move, which the stand-in map does not draw.
package com.google.android.gms.maps;

public final class CameraUpdate {

    CameraUpdate() {
    }
}
