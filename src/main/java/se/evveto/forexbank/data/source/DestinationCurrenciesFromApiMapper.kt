/*
 * Converts a product array document into a list of local destination currencies, delegating all
 * the work to CurrencyRepository.arrayDocumentToDestinationCurrencyList.
 */
package se.evveto.forexbank.data.source

import io.reactivex.functions.Function
import moe.banana.jsonapi2.ArrayDocument
import se.evveto.forexbank.data.source.local.DestinationCurrency
import se.evveto.forexbank.data.source.remote.Product

object DestinationCurrenciesFromApiMapper : Function<ArrayDocument<Product>, List<DestinationCurrency>> {
    override fun apply(document: ArrayDocument<Product>) = CurrencyRepository.arrayDocumentToDestinationCurrencyList(document)
}
