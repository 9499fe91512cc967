// A plain stand-in for Google's play-services-location (com.google.android.gms.location), because
// the fused location service can't run here: only the members that the app calls.
package com.google.android.gms.location;

import android.content.Context;

public class LocationServices {

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
