/*
 * Models a JSON:API resource of type "paymentTransaction" for a completed sale, with its order id,
 * delivery, totals, customer, status, payment method and market. Moshi maps each property by its
 * @Json name, and the jsonapi2 Resource base class carries the resource identity. The nested data
 * classes hold the attribute objects.
 */
package se.evveto.forexbank.data.source.remote

import com.squareup.moshi.Json

import moe.banana.jsonapi2.JsonApi
import moe.banana.jsonapi2.Resource

/**
 * Resources are bound to this class by the type string given here.
 */
@JsonApi(type = "paymentTransaction")
data class SaleResult(@Json(name = "orderId") var orderId: String = "",
                      @Json(name = "delivery") var delivery: Delivery? = null,
                      @Json(name = "totalPrice") var totalPrice: Price? = null,
                      @Json(name = "totalVat") var totalVat: Price? = null,
                      @Json(name = "customer") var customer: Customer? = null,
                      @Json(name = "status") var status: String = "",
                      @Json(name = "paymentMethod") var paymentMethod: String? = null,
                      @Json(name = "market") var market: String = ""
) : Resource() {
    /**
     * Price has no defaults, so both amount and currencyCode must be supplied whenever one is
     * created.
     */
    data class Price(
            @Json(name = "amount") val amount: Double,
            @Json(name = "currencyCode") val currencyCode: String
    )

    data class Store(
            @Json(name = "address") var address: StoreAddress? = null
    )

    /**
     * addressLines defaults to an empty list, so an address without lines reads as empty rather
     * than null.
     */
    data class StoreAddress(
            @Json(name = "addressLines") var addressLines: List<String> = ArrayList(),
            @Json(name = "locality") var locality: String? = null
    )

    /**
     * A delivery can hold a pickup store, a delivery address, or both; method defaults to an empty
     * string.
     */
    data class Delivery(
            @Json(name = "price") var price: Price? = null,
            @Json(name = "store") var store: Store? = null,
            @Json(name = "method") var method: String = "",
            @Json(name = "deliveryAddress") var deliveryAddress: Address? = null
    )

    data class Address(
            @Json(name = "name") var name: String = "",
            @Json(name = "street") var street: String = "",
            @Json(name = "zipCode") var zipCode: String = "",
            @Json(name = "city") var city: String = "",
            @Json(name = "countryCode") var countryCode: String = ""
    )

    data class OrderInfo(
            @Json(name = "lineItems") var lineItems: List<LineItem> = ArrayList()
    )

    data class LineItem(
            @Json(name = "amount") var amount: Double = 0.0,
            @Json(name = "currencyCode") var currencyCode: String = "",
            @Json(name = "price") var price: Price? = null
    )

    /**
     * Customer's fields have no defaults, so name, email and phone must all be given.
     */
    data class Customer(
            @Json(name = "name") var name: String,
            @Json(name = "email") var email: String,
            @Json(name = "phone") var phone: String
    )
}
