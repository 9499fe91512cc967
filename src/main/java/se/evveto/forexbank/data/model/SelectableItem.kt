/*
 * Holds one selectable choice; its id is the key SelectableItemList stores it under, and that list
 * sets isChecked.
 */
package se.evveto.forexbank.data.model

data class SelectableItem(
    val id: String,
    val name: String?,
    val iconId: Int?,
    var title: String,
    var subtitle: String?,
    var price: Price?,
    var isChecked: Boolean,
    var isEnabled: Boolean = true
)
