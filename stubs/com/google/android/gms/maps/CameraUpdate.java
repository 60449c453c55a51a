// Stand-in for com.google.android.gms.maps.CameraUpdate of Google Play services maps (see
// SupportMapFragment): a camera move, which the stand-in map keeps but does not draw.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {

    final CameraPosition position;

    CameraUpdate(CameraPosition position) {
        this.position = position;
    }
}
