// A plain stand-in for Google's play-services-maps (com.google.android.gms.maps.model), because
// the map renderer can't run here: only the members that the app calls.
package com.google.android.gms.maps.model;

/**
 * A marker icon: here only the hue of the default marker.
 */
public class BitmapDescriptor {

    public final float hue;

    BitmapDescriptor(float hue) {
        this.hue = hue;
    }
}
