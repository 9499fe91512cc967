/*
 * Copies the countries of an array document into a new mutable list, which is returned typed as
 * List.
 */
package se.evveto.forexbank.data.source

import io.reactivex.functions.Function
import moe.banana.jsonapi2.ArrayDocument
import se.evveto.forexbank.data.source.remote.Country

object AllCountriesMapper : Function<ArrayDocument<Country>, List<Country>> {
    override fun apply(document: ArrayDocument<Country>) = document.toMutableList()
}
