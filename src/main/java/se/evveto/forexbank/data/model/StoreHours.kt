/*
 * Pairs a text with an hours string and an Int hoursColor, all read-only.
 */
package se.evveto.forexbank.data.model

data class StoreHours(
    val text: String,
    val hours: String,
    val hoursColor: Int
)
