package se.evveto.forexbank.util

import com.google.android.gms.maps.model.LatLng

import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * Distances on a flat map of the earth: close enough for the few kilometres between a customer
 * and a store.
 */
object FlatEarthDist {

    private const val EARTH_RADIUS_METERS = 6_371_000.0

    /**
     * In meters; null when either position is unknown.
     */
    fun distance(startPos: LatLng?, endPos: LatLng?): Double? {
        if (startPos == null || endPos == null) return null
        val x = Math.toRadians(endPos.longitude - startPos.longitude) *
                cos(Math.toRadians((startPos.latitude + endPos.latitude) / 2))
        val y = Math.toRadians(endPos.latitude - startPos.latitude)
        return sqrt(x * x + y * y) * EARTH_RADIUS_METERS
    }

    /**
     * "850 m" below a kilometre, else "12.3 km"; empty when the distance is unknown.
     */
    fun formatDist(d: Double?) = when {
        d == null -> ""
        d < 1000 -> "${d.roundToInt()} m"
        else -> String.format("%.1f km", d / 1000)
    }
}
