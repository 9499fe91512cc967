/*
 * Narrows a country list by case-insensitive substring match on the name. The Filter framework
 * calls performFiltering off the UI thread, then publishResults on it to swap the adapter's list.
 */
package se.evveto.forexbank

import android.widget.Filter
import se.evveto.forexbank.adapters.CountryListAdapter
import se.evveto.forexbank.data.model.Country
import timber.log.Timber

class CountryFilter(
        internal var filterList: List<Country>,
        internal var adapter: CountryListAdapter
) : Filter() {

    override fun performFiltering(constraint: CharSequence?): Filter.FilterResults {
        val results = Filter.FilterResults()

        var filteredCountries: ArrayList<Country>

        // A null or empty query skips matching and returns the whole list, still sorted by name.
        if (constraint != null && constraint.isNotEmpty()) {
            Timber.d("Filtering on $constraint")
            val searchFor: CharSequence = constraint.toString().toUpperCase()

            // Filter the model against the search text
            filteredCountries = ArrayList()

            // Both sides are upper-cased, so "sw" becomes "SW" and matches "Sweden" anywhere in
            // the name.
            for (i in filterList.indices) {
                if (filterList[i].name.toUpperCase().contains(searchFor)) {
                    filteredCountries.add(filterList[i])
                    Timber.d("Hit on #$i country ${filterList[i]}")
                }
            }

            results.count = filteredCountries.size
            results.values = filteredCountries.sortedBy { it.name}
        } else {
            results.count = filterList.size
            results.values = filterList.sortedBy { it.name}
        }
        Timber.d("performFiltering, returning sorted list: ${results.values}")
        return results
    }

    override fun publishResults(
            constraint: CharSequence?,
            results: Filter.FilterResults
    ) {
        // This cast works because both branches of performFiltering store a List<Country>.
        adapter.countries = results.values as List<Country>
        adapter.notifyDataSetChanged()
    }
}
