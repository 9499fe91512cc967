/*
 * Holds one labelled amount with its currency code; equality compares all three fields.
 */
package se.evveto.forexbank.data.model

data class SlipItem(
    val label: String,
    val amount: Double,
    val currencyCode: String
)
