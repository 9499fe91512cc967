/*
 * Converts a market array document into a list of local destination currencies, delegating all the
 * work to CurrencyRepository.arrayDocumentToPopularCurrencyList.
 */
package se.evveto.forexbank.data.source

import io.reactivex.functions.Function
import moe.banana.jsonapi2.ArrayDocument
import se.evveto.forexbank.data.source.local.DestinationCurrency
import se.evveto.forexbank.data.source.remote.Market

object PopularCurrenciesFromApiMapper : Function<ArrayDocument<Market>, List<DestinationCurrency>> {
    override fun apply(document: ArrayDocument<Market>) = CurrencyRepository.arrayDocumentToPopularCurrencyList(document)
}
