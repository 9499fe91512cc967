// A plain stand-in for Google's play-services-maps (com.google.android.gms.maps.model), because
// the map renderer can't run here: only the members that the app calls.
package com.google.android.gms.maps.model;

public class BitmapDescriptorFactory {

    public static BitmapDescriptor defaultMarker(float hue) {
        return new BitmapDescriptor(hue);
    }
}
