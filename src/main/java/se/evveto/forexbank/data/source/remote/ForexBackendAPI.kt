/*
 * Declares the backend's HTTP endpoints for Retrofit and builds the client that implements them.
 * create() sets up a Moshi that decodes JSON:API documents for the listed resource classes,
 * handles Dates through Rfc3339DateAdapter and uses Kotlin reflection for other classes. Retrofit
 * then uses that Moshi for request bodies and responses alike. Every path is relative to
 * ForexBackend.baseUrl, which is read when create() runs.
 */
package se.evveto.forexbank.data.source.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.KotlinJsonAdapterFactory
import com.squareup.moshi.Moshi

import io.reactivex.Observable

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import moe.banana.jsonapi2.ArrayDocument
import moe.banana.jsonapi2.ObjectDocument
import moe.banana.jsonapi2.ResourceAdapterFactory

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.moshi.MoshiConverterFactory
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

import se.evveto.forexbank.data.source.ForexBackend

/**
 * The forex backend's JSON:API calls, as CurrencyRepository makes them. Each call emits one
 * document and completes; an HTTP error arrives as a retrofit2.HttpException whose body holds
 * Errors. jwtToken arguments already carry the "Bearer " prefix.
 */
interface ForexBackendAPI {

    @GET("v1/products?include=countries")
    fun listCurrencyProducts(@Query("language") language: String): Observable<ArrayDocument<Product>>

    @GET("v1/markets")
    fun listPopularCurrencies(
        @Query("include") include: String,
        @Query("market") market: String,
        @Query("language") language: String
    ): Observable<ArrayDocument<Market>>

    @GET("v1/stores")
    fun getStores(): Observable<ArrayDocument<Store>>

    @GET("v1/stores?pickUpPoint=true")
    fun getReservationPickupStores(@Query("market") market: String): Observable<ArrayDocument<Store>>

    @GET("v1/compatibility")
    fun getCompatibility(
        @Query("version") version: String,
        @Query("platform") platform: String
    ): Observable<ObjectDocument<Compatibility>>

    /**
     * fields names the attributes wanted, e.g. "timeStamp"; the rates are left out.
     */
    @GET("v1/priceCategories")
    fun getLastUpdate(
        @Query("fields") fields: String,
        @Query("market") market: String
    ): Observable<ArrayDocument<PriceCategory>>

    /**
     * Both rate relationships are included, so the document carries ExchangeRate resources among
     * its included ones. ExchangeRate is in create()'s resource list, so these can be decoded.
     */
    @GET("v1/priceCategories?include=fromSourceExchangeRates,toSourceExchangeRates")
    fun listCurrencyPriceCategories(@Query("market") market: String): Observable<ArrayDocument<PriceCategory>>

    /**
     * amount is in the rate's source currency. The resource meta holds the rounded amounts as
     * CalculatedRoundedAmountMeta.
     */
    @GET("v1/exchangeRates/{id}/rounded")
    fun getExchangeRateRounded(
        @Path("id") rateId: String,
        @Query("amount") amount: Double
    ): Observable<ObjectDocument<ExchangeRate>>

    @GET("v1/content")
    fun getContent(
        @Query("market") market: String,
        @Query("language") language: String
    ): Observable<ObjectDocument<CurrencyContent>>

    @POST("v1/bankid/orders")
    fun startBankIDFlow(): Observable<ObjectDocument<BankIdInitResponse>>

    @GET("v1/bankid/orders/{orderId}")
    fun pollBankIDStatus(@Path("orderId") orderId: String): Observable<ObjectDocument<BankIdStatus>>

    @GET("v1/bankid/tokens/{completionDataId}")
    fun getJwtToken(@Path("completionDataId") completionDataId: String): Observable<ObjectDocument<JwtToken>>

    @GET("v1/customer")
    fun getCustomerInfo(@Header("Authorization") jwtToken: String): Observable<ObjectDocument<Customer>>

    /**
     * serviceUrl names the service the forms are for and goes as a header.
     */
    @GET("v1/kyc/questionForms")
    fun getKYCQueries(
        @Header("Authorization") jwtToken: String,
        @Header("X-Service-Url") serviceUrl: String,
        @Query("language") language: String,
        @Query("productType") productType: String
    ): Observable<ArrayDocument<KYCForm>>

    @POST("v1/kyc/answers")
    fun sendKYCAnswers(
        @Header("Authorization") jwtToken: String,
        @Body answers: List<@JvmSuppressWildcards KYCAnswers>
    ): Observable<ObjectDocument<KYCAnswersResponse>>

    @GET("v1/checkoutFlows")
    fun getCheckoutFlow(@Query("market") market: String): Observable<ArrayDocument<CheckoutFlow>>

    @POST("v1/reservations")
    fun saveReservation(@Body reservation: Reservation): Observable<ObjectDocument<Reservation>>

    @POST("v1/payments/register")
    fun registerCartPayment(
        @Header("Authorization") jwtToken: String,
        @Body request: RegisterPaymentRequest
    ): Observable<ObjectDocument<RegisterResult>>

    @POST("v1/payments/{transactionId}/sale")
    fun registerSale(@Path("transactionId") transactionId: String): Observable<ObjectDocument<SaleResult>>

    /**
     * Unlike getKYCQueries, serviceUrl comes before jwtToken here. Both are Strings, so arguments
     * passed in the wrong order still compile.
     */
    @POST("v1/orders")
    fun saveOrder(
        @Header("X-Service-Url") serviceUrl: String,
        @Header("Authorization") jwtToken: String,
        @Body order: Order
    ): Observable<ObjectDocument<Order>>

    @GET("v1/countries")
    fun getAllCountries(
        @Query("language") language: String,
        @Header("Authorization") jwtToken: String
    ): Observable<ArrayDocument<Country>>

    @POST("v1/customer/citizenships")
    fun sendCitizenships(
        @Header("Authorization") jwtToken: String,
        @Body citizenships: Citizenships
    ): Observable<ObjectDocument<CitizenshipsResult>>

    companion object {

        /**
         * Calls are synchronous: each one runs on the thread that subscribes. The Moshi knows
         * every resource type, since included resources are decoded by their type.
         */
        fun create(): ForexBackendAPI {
            // Request body types such as KYCAnswers, Order and Citizenships are listed with the
            // responses, because MoshiConverterFactory writes bodies with this same Moshi.
            val resources = listOf(
                Product::class.java, Country::class.java, Market::class.java, PriceCategory::class.java,
                ExchangeRate::class.java, Store::class.java, Compatibility::class.java,
                CurrencyContent::class.java, BankIdInitResponse::class.java, BankIdStatus::class.java,
                JwtToken::class.java, Customer::class.java, KYCForm::class.java, KYCAnswers::class.java,
                KYCAnswersResponse::class.java, CheckoutFlow::class.java, Reservation::class.java,
                Order::class.java, RegisterPaymentRequest::class.java, RegisterResult::class.java,
                SaleResult::class.java, Citizenships::class.java, CitizenshipsResult::class.java
            )
            // Moshi asks adapters in the order they were added, so JSON:API resources and Date are
            // handled before KotlinJsonAdapterFactory, which takes the remaining classes. The fold
            // adds each type to one ResourceAdapterFactory builder, giving a single factory.
            // nullSafe() maps JSON null to a null Date and back without calling
            // Rfc3339DateAdapter.
            val moshi = Moshi.Builder()
                .add(resources.fold(ResourceAdapterFactory.builder()) { builder, type -> builder.add(type) }.build())
                .add(Date::class.java, Rfc3339DateAdapter.nullSafe())
                .add(KotlinJsonAdapterFactory())
                .build()
            // Reading ForexBackend.baseUrl here resolves it if nothing has done so yet. Retrofit's
            // baseUrl throws IllegalArgumentException if the URL's path does not end in "/".
            return Retrofit.Builder()
                .baseUrl(ForexBackend.baseUrl)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(MoshiConverterFactory.create(moshi))
                .build()
                .create(ForexBackendAPI::class.java)
        }
    }
}

/**
 * Dates as RFC 3339 with seconds and an offset, e.g. 2020-03-01T12:00:00+01:00 or
 * 2020-03-01T11:00:00Z.
 */
private object Rfc3339DateAdapter : JsonAdapter<Date>() {
    /**
     * Each call gets a new SimpleDateFormat, because an instance keeps mutable parse state and one
     * shared instance could corrupt concurrent calls. Locale.US keeps the digits ASCII whatever
     * the device locale is.
     */
    private fun format() = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US)

    /**
     * The text must fit the pattern exactly. A value with fractional seconds such as 12:00:00.5Z,
     * or with no offset, makes parse throw ParseException, which fails the call's Observable.
     */
    override fun fromJson(reader: JsonReader): Date? = format().parse(reader.nextString())

    override fun toJson(writer: JsonWriter, value: Date?) {
        // Formats in the default time zone: an instant of 11:00 UTC is written as T12:00:00+01:00
        // where that zone is one hour ahead, and with Z where it is UTC. value is never null here,
        // because the adapter is registered only through nullSafe().
        writer.value(format().format(value))
    }
}
