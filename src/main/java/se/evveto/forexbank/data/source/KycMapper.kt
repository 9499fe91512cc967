/*
 * Copies the KYC forms of an array document into a new mutable list, returned typed as List.
 */
package se.evveto.forexbank.data.source

import io.reactivex.functions.Function
import moe.banana.jsonapi2.ArrayDocument
import se.evveto.forexbank.data.source.remote.KYCForm

object KycMapper : Function<ArrayDocument<KYCForm>, List<KYCForm>> {
    override fun apply(document: ArrayDocument<KYCForm>) = document.toMutableList()
}
