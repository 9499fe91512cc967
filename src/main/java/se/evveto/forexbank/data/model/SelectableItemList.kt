package se.evveto.forexbank.data.model

import java.util.SortedMap

class SelectableItemList {
    /**
     * Sorted by id, not by insertion, so positions follow key order; adding an item can shift the
     * position of others.
     */
    val items: SortedMap<String, SelectableItem> = sortedMapOf()
    var selectedItem: SelectableItem? = null

    // Checks only the item with the given id and makes it the selected one; unknown ids are ignored.
    fun setSelectedItem(id: String) {
        if (items.keys.contains(id)) {
            for (item in items.values) {
                item.isChecked = false
            }
            items[id]?.isChecked = true
            selectedItem = items[id]
        }
    }

    fun size(): Int = items.size

    /**
     * Builds a key list on every call, so each lookup is linear; a position outside 0 until size()
     * throws instead of returning null.
     */
    fun itemAt(position: Int): SelectableItem? {
        val key = items.keys.toList()[position]
        return items[key]
    }

    fun add(item: SelectableItem) {
        // An existing id is overwritten, and selectedItem may still point at the replaced object.
        items[item.id] = item
    }

    override fun toString(): String {
        return "SelectableItemList(items=$items, selectedItem=$selectedItem)"
    }
}
