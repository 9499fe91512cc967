// A plain stand-in for Google's play-services-maps (com.google.android.gms.maps), because the map
// renderer can't run here: only the members that the app calls, and nothing is drawn.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
