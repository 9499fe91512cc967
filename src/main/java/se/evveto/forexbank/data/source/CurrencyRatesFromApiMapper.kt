/*
 * Converts a price category array document into a list of local currency rates, delegating all the
 * work to CurrencyRepository.arrayDocumentToRateList.
 */
package se.evveto.forexbank.data.source

import io.reactivex.functions.Function
import moe.banana.jsonapi2.ArrayDocument
import se.evveto.forexbank.data.source.local.CurrencyRate
import se.evveto.forexbank.data.source.remote.PriceCategory

object CurrencyRatesFromApiMapper : Function<ArrayDocument<PriceCategory>, List<CurrencyRate>> {
    override fun apply(document: ArrayDocument<PriceCategory>) = CurrencyRepository.arrayDocumentToRateList(document)
}
