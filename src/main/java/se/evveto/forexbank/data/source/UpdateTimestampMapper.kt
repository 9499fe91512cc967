/*
 * Turns a price category array document into a nullable date through
 * CurrencyRepository.arrayDocumentToDate, which may return null instead of a date.
 */
package se.evveto.forexbank.data.source

import io.reactivex.functions.Function
import moe.banana.jsonapi2.ArrayDocument
import se.evveto.forexbank.data.source.remote.PriceCategory
import java.util.Date

object UpdateTimestampMapper : Function<ArrayDocument<PriceCategory>, Date?> {
    override fun apply(document: ArrayDocument<PriceCategory>) = CurrencyRepository.arrayDocumentToDate(document)
}
