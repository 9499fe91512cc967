package se.evveto.forexbank.data.source

import io.reactivex.functions.Function
import moe.banana.jsonapi2.ObjectDocument
import se.evveto.forexbank.data.source.remote.SaleResult

object SaleResultMapper : Function<ObjectDocument<SaleResult>, SaleResult> {
    override fun apply(document: ObjectDocument<SaleResult>) = document.get()
}
