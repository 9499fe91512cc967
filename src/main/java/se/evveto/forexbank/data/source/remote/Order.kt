/*
 * Describes an order as a JSON:API resource of type "order", whose fields Moshi maps by their
 * @Json names. Customer, delivery, line items and payment are held as plain nested objects rather
 * than HasOne or HasMany links.
 */
package se.evveto.forexbank.data.source.remote

import com.squareup.moshi.Json
import java.util.Date
import moe.banana.jsonapi2.JsonApi
import moe.banana.jsonapi2.Resource

@JsonApi(type = "order")
class Order : Resource() {
    @Json(name = "market") var market: String? = null
    @Json(name = "language") var language: String? = null
    @Json(name = "customer") var customer: Customer? = null
    @Json(name = "personIsPepFromKyc") var personIsPepFromKyc: Boolean = false

    @Json(name = "kycProof") var kycProof: String? = null
    /**
     * Starts with one terms document URL, so an order built in code carries it unless the list is
     * replaced.
     */
    @Json(name = "legalTermsUrls") var legalTermsUrls: List<String> = mutableListOf<String>("https://terms.example/general-terms.pdf")
    @Json(name = "delivery") var delivery: Delivery? = null
    /**
     * Starts as an empty mutable list, so line items can be appended one at a time.
     */
    @Json(name = "lineItems") var lineItems: MutableList<Item> = ArrayList<Item>()
    @Json(name = "payment") var payment: Payment? = null

    /**
     * Nested values print through the generated toString of their data classes.
     */
    override fun toString(): String {
        return "Order(market=$market, language=$language, customer=$customer, personIsPepFromKyc=$personIsPepFromKyc, kycProof=$kycProof, legalTermsUrls=$legalTermsUrls, delivery=$delivery, lineItems=$lineItems, payment=$payment)"
    }

    data class Customer(
            @Json(name = "name") var name: String,
            @Json(name = "email") var email: String,
            @Json(name = "phone") var phone: String
    )

    data class Delivery(
            @Json(name = "method") var method: String,
            @Json(name = "store") var store: Store?,
            @Json(name = "pickupDate") var pickupDate: Date?
    )

    data class Store(
            @Json(name = "id") var id: String
    )

    data class Item(
            @Json(name = "exchangeRateId") var exchangeRateId: String?,
            @Json(name = "amount") var amount: Double?,
            @Json(name = "calculatedPrice") var calculatedPrice: Double?
    )

    /**
     * Building a Payment in Kotlin without the second argument sets moneyOriginatesFromCustomer to
     * true.
     */
    data class Payment(
            @Json(name = "method") var method: String,
            @Json(name = "moneyOriginatesFromCustomer") var moneyOriginatesFromCustomer: Boolean = true
    )
}
