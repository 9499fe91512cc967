/*
 * Filters and orders the store list shown by StoreListAdapter as the user types. Android's Filter
 * runs performFiltering off the main thread. It keeps the stores whose locality or address
 * contains the query, ignoring case, and sorts them by ascending distance. A null or empty query
 * returns every store in the same order. publishResults then gives the list to the adapter and
 * refreshes it on the main thread.
 */
package se.evveto.forexbank

import android.widget.Filter

import se.evveto.forexbank.adapters.StoreListAdapter
import se.evveto.forexbank.data.model.SearchableStore

import timber.log.Timber

class StoreFilter(internal var filterList: List<SearchableStore>, internal var adapter: StoreListAdapter) : Filter() {

    override fun performFiltering(constraint: CharSequence?): FilterResults {
        val results = FilterResults()
        if (constraint != null && constraint.isNotEmpty()) {
            Timber.d("Filtering on $constraint")
            // Both the query and the fields are upper-cased, so a query of sto matches a locality
            // of Stockholm.
            val constraint = constraint.toString().toUpperCase()
            val filteredStores = ArrayList<SearchableStore>()
            for (i in filterList.indices) {
                if (filterList[i].locality.toUpperCase().contains(constraint) ||
                        filterList[i].address.toUpperCase().contains(constraint)) {
                    filteredStores.add(filterList[i])
                    Timber.d("Hit on #$i store " + filterList[i].toString())
                }
            }
            // The count is the number of hits; sorting afterwards keeps the same size.
            results.count = filteredStores.size
            val ascendingSort = filteredStores.sortedBy { store -> store.distance }
            results.values = ascendingSort
        } else {
            results.count = filterList.size
            val ascendingSort = filterList.sortedBy { store -> store.distance }
            results.values = ascendingSort
        }
        Timber.d("performFiltering, returning sorted list: ${results.values}")
        return results
    }

    override fun publishResults(constraint: CharSequence?, results: Filter.FilterResults) {
        // The cast holds because performFiltering always stores a sorted List of SearchableStore
        // in values.
        adapter.searchableStores = results.values as List<SearchableStore>
        adapter.notifyDataSetChanged()
    }
}
