// A plain stand-in for Google's play-services-maps (com.google.android.gms.maps.model), because
// the map renderer can't run here: only the members that the app calls.
package com.google.android.gms.maps.model;

/**
 * The fields are named as in the stores' JSON ({"latitude", "longitude"}), which Moshi fills
 * reflectively.
 */
public class LatLng {

    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
