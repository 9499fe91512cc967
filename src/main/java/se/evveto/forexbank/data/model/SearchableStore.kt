/*
 * Keeps a store's text fields as separate strings next to the Store object itself, with a nullable
 * distance; unlike the other models, it is not parcelable.
 */
package se.evveto.forexbank.data.model

import se.evveto.forexbank.data.source.remote.Store

data class SearchableStore(
    val id: String,
    val locationName: String,
    val phoneNumber: String,
    val address: String,
    val locality: String,
    val distance: Double?,
    val store: Store
) {
    /**
     * The distance prints as null when it is absent.
     */
    override fun toString(): String {
        return "SearchableStore(id='$id', locationName='$locationName', phoneNumber='$phoneNumber', " +
            "address='$address', locality='$locality', distance=$distance, store=$store)"
    }
}
