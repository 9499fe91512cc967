/*
 * Models a JSON:API resource of type reservation: market, language, customer, a delivery naming a
 * store and an optional pickup date, and line items pairing an exchange rate id with an amount and
 * calculated price. The nested classes are plain JSON objects inside the attributes, not separate
 * resources.
 */
package se.evveto.forexbank.data.source.remote

import com.squareup.moshi.Json
import moe.banana.jsonapi2.JsonApi
import moe.banana.jsonapi2.Resource
import java.util.Date

@JsonApi(type = "reservation")
class Reservation : Resource()  {

    @Json(name = "market")
    var market: String? = null

    @Json(name = "language")
    var language: String? = null

    @Json(name = "customer")
    var customer: Customer? = null

    @Json(name = "personIdPepFromKyc")
    var personIdPepFromKyc : Boolean = false

    @Json(name = "kycProof")
    var kycProof : String = ""

    @Json(name = "delivery")
    var delivery: Delivery? = null

    /**
     * Starts as an empty mutable list so items can be appended before the reservation is
     * serialized.
     */
    @Json(name = "lineItems")
    var lineItems : MutableList<Item> = ArrayList()

    class Customer(@Json(name = "name") var name: String,
                   @Json(name = "email") var email: String,
                   @Json(name = "phone") var phone: String)

    class Delivery(@Json(name = "store") var store: Store,
                   @Json(name = "pickupDate") var pickupDate: Date?)

    class Store(@Json(name = "id") var id: String)

    class Item(@Json(name = "exchangeRateId") var exchangeRateId : String?,
               @Json(name = "amount") var amount : Double? ,
               @Json(name = "calculatedPrice") var calculatedPrice : Double? )

    class Payment(@Json(name = "method") var method : String ,
                  @Json(name = "moneyOriginatesFromCustomer") var moneyOriginatesFromCustomer : Boolean = true)


    override fun toString(): String {
        // Omits personIdPepFromKyc and kycProof; the nested classes do not override toString, so
        // they print as class name and hash.
        return "Reservation(market=$market, language=$language, customer=$customer, delivery=$delivery, lineItems=$lineItems)"
    }
}
