/*
 * Gives callers one object for reading currency data from the app's local database and for calling
 * the backend API, turning JSON:API documents into plain model objects. The get and search methods
 * read only the database. The FromApi methods fetch from the backend, convert the ArrayDocument
 * into DestinationCurrency or CurrencyRate lists and build a replace Completable for the database
 * from the same list. The order, reservation and login calls unwrap the single resource from an
 * ObjectDocument, and some of them record ids into the shared Prefs and TransactionCache
 * singletons as a side effect. Every database method force-unwraps the DAO result, so
 * ForexBankApplication.database must already exist when they are called.
 */
package se.evveto.forexbank.data.source

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.KotlinJsonAdapterFactory
import com.squareup.moshi.Moshi

import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable

import java.util.Date

import moe.banana.jsonapi2.ArrayDocument
import moe.banana.jsonapi2.JsonBuffer
import moe.banana.jsonapi2.ObjectDocument

import se.evveto.forexbank.ForexBankApplication
import se.evveto.forexbank.data.model.TransactionCache
import se.evveto.forexbank.data.source.local.CurrencyRate
import se.evveto.forexbank.data.source.local.DestinationCurrency
import se.evveto.forexbank.data.source.local.Prefs
import se.evveto.forexbank.data.source.remote.BankIdInitResponse
import se.evveto.forexbank.data.source.remote.BankIdStatus
import se.evveto.forexbank.data.source.remote.CheckoutFlow
import se.evveto.forexbank.data.source.remote.Citizenships
import se.evveto.forexbank.data.source.remote.CitizenshipsResult
import se.evveto.forexbank.data.source.remote.Compatibility
import se.evveto.forexbank.data.source.remote.Country
import se.evveto.forexbank.data.source.remote.CurrencyContent
import se.evveto.forexbank.data.source.remote.Customer
import se.evveto.forexbank.data.source.remote.ExchangeRate
import se.evveto.forexbank.data.source.remote.ForexBackendAPI
import se.evveto.forexbank.data.source.remote.JwtToken
import se.evveto.forexbank.data.source.remote.KYCAnswers
import se.evveto.forexbank.data.source.remote.KYCAnswersResponse
import se.evveto.forexbank.data.source.remote.KYCForm
import se.evveto.forexbank.data.source.remote.Market
import se.evveto.forexbank.data.source.remote.Order
import se.evveto.forexbank.data.source.remote.PopularityRankMeta
import se.evveto.forexbank.data.source.remote.PriceCategory
import se.evveto.forexbank.data.source.remote.PrimaryCurrencyMeta
import se.evveto.forexbank.data.source.remote.Product
import se.evveto.forexbank.data.source.remote.RegisterPaymentRequest
import se.evveto.forexbank.data.source.remote.RegisterResult
import se.evveto.forexbank.data.source.remote.Reservation
import se.evveto.forexbank.data.source.remote.SaleResult
import se.evveto.forexbank.data.source.remote.Store

import timber.log.Timber

/**
 * Declared as a Kotlin object, so its lazy dependencies are created once, on first use, and shared
 * by every caller for the life of the process.
 */
object CurrencyRepository {

    /**
     * Resolved on first access, so ForexBackend must be able to supply its instance by the time
     * any API method here runs.
     */
    val forexBackendAPI: ForexBackendAPI by lazy { ForexBackend.instance }

    val compositeDisposable = CompositeDisposable()

    /**
     * Shared settings. sendReservation, sendOrder and the popular conversion write into it.
     * Several methods read homeCurrency, language or market from it with !!, so those values must
     * be set before those methods are called. Read on each use, so it is the running application's.
     */
    val prefs: Prefs get() = Prefs.instance

    /**
     * Supplies the JWT token for registerPayment and receives the order id that sendOrder sets.
     */
    val transactionCache: TransactionCache by lazy { TransactionCache.instance }

    /**
     * These five wrappers only delegate to the database methods further down. Refreshing the
     * stored data goes through the matching FromApi methods.
     */
    fun searchDestinationCurrencies(searchString: String): Observable<List<DestinationCurrency>> =
        // First, try to get data from DB
        searchDestinationCurrenciesFromDb(searchString)

    fun searchSellableCurrencies(searchString: String): Observable<List<DestinationCurrency>> =
        // First, try to get data from DB
        searchSellableCurrenciesFromDb(searchString)

    fun getPopularCurrencies(homeCurrency: String): Observable<List<DestinationCurrency>> =
        // First, try to get data from DB
        searchPopularCurrenciesFromDb(homeCurrency)

    fun getSellableCurrencies(): Observable<List<DestinationCurrency>> =
        // First, try to get data from DB
        searchSellableCurrenciesFromDb()

    fun getDestinationCurrencies(homeCurrency: String): Observable<List<DestinationCurrency>> =
        // First, try to get data from DB
        getDestinationCurrenciesFromDb(homeCurrency)

    /**
     * The product document is converted twice. The conversion in doOnNext feeds
     * replaceDestinationCurrencies, and the one in map produces the emitted list, so the
     * product-to-country expansion runs twice per response.
     */
    fun getDestinationCurrenciesFromApi(lang: String): Observable<List<DestinationCurrency>> {
        Timber.d("in getDestinationCurrenciesFromApi")
        return forexBackendAPI.listCurrencyProducts(lang)
            .doOnNext { replaceDestinationCurrencies(arrayDocumentToDestinationCurrencyList(it)) }
            .map { arrayDocumentToDestinationCurrencyList(it) }
    }

    /**
     * Requests the markets with popularProducts as the first argument. Converting a market also
     * writes its order and reservation limits into Prefs. Because the conversion runs in both
     * doOnNext and map, those writes happen twice per response.
     */
    fun getPopularCurrenciesFromApi(
        lang: String,
        market: String
    ): Observable<List<DestinationCurrency>> =
        forexBackendAPI.listPopularCurrencies("popularProducts", market, lang)
            .doOnNext { replacePopularCurrencies(arrayDocumentToPopularCurrencyList(it)) }
            .map { arrayDocumentToPopularCurrencyList(it) }

    fun getStoresFromApi(): Observable<ArrayDocument<Store>> = forexBackendAPI.getStores()

    fun getReservationPickupStoresFromApi(market: String): Observable<ArrayDocument<Store>> =
        forexBackendAPI.getReservationPickupStores(market)

    /**
     * Returns the raw document, leaving the reading of the Compatibility resource for this version
     * and platform to the caller.
     */
    fun getBackendCompatibility(
        version: String,
        platform: String
    ): Observable<ObjectDocument<Compatibility>> =
        forexBackendAPI.getCompatibility(version, platform)

    /**
     * Returns a deferred Completable, so nothing is deleted or inserted until it is subscribed. On
     * subscription, all destination rows are cleared first and then the new list is inserted one
     * row at a time. If the database is null, every step is skipped through ?. and the Completable
     * still completes.
     */
    fun replaceDestinationCurrencies(destinationCurrencies: List<DestinationCurrency>): Completable {
        Timber.d("In replaceDestinationCurrencies, new destinationCurrencies size ${destinationCurrencies.size}")
        return Completable.fromCallable {
            val db = ForexBankApplication.database
            db?.destinationCurrencyDao()?.deleteAll()
            for (curr in destinationCurrencies) {
                db?.destinationCurrencyDao()?.insertDestinationCurrency(curr)
            }
        }
    }

    /**
     * Follows the same pattern as replaceDestinationCurrencies but clears through
     * deleteAllPopularCurrencies. Popular rows are still written with the same
     * insertDestinationCurrency call.
     */
    fun replacePopularCurrencies(popularCurrencies: List<DestinationCurrency>): Completable {
        Timber.d("In replaceDestinationCurrencies, new destinationCurrencies size ${popularCurrencies.size}")
        return Completable.fromCallable {
            val db = ForexBankApplication.database
            db?.destinationCurrencyDao()?.deleteAllPopularCurrencies()
            for (curr in popularCurrencies) {
                db?.destinationCurrencyDao()?.insertDestinationCurrency(curr)
            }
        }
    }

    /**
     * On subscription, every stored rate is deleted before the new rates are inserted, so an empty
     * list leaves no rates behind.
     */
    fun replaceCurrencyRates(currencyRates: List<CurrencyRate>): Completable {
        Timber.d("In replaceCurrencyRates, new currencyRates size ${currencyRates.size}")
        return Completable.fromCallable {
            val db = ForexBankApplication.database
            db?.currencyRateDao()?.deleteAll()
            for (curr in currencyRates) {
                db?.currencyRateDao()?.insertCurrencyRate(curr)
            }
        }
    }

    /**
     * The three saves that the reload uses. Each replaces its rows in one DAO transaction when
     * subscribed; the popular one also copies the country data onto the popular rows.
     */
    fun saveDestinationCurrenciesToDb(destinationCurrencies: List<DestinationCurrency>): Completable =
        Completable.fromCallable(ReplaceDestinationCurrenciesCallable(destinationCurrencies))

    fun saveCurrencyRatesToDb(currencyRates: List<CurrencyRate>): Completable =
        Completable.fromCallable(ReplaceCurrencyRatesCallable(currencyRates))

    fun savePopularCurrenciesToDb(popularCurrencies: List<DestinationCurrency>): Completable =
        Completable.fromCallable(ReplacePopularCurrenciesCallable(popularCurrencies))

    /**
     * Emits the timeStamp of the first price category returned for the market. The doOnNext
     * computes the same value and discards it.
     */
    fun fetchUpdateTimestampFromApi(market: String): Observable<Date> =
        forexBackendAPI.getLastUpdate("timeStamp", market)
            .doOnNext { arrayDocumentToDate(it) }
            .map { arrayDocumentToDate(it)!! }

    /**
     * Reads only element 0. An empty document makes the index throw inside map, which reaches the
     * subscriber as an error.
     */
    internal fun arrayDocumentToDate(arrayDoc: ArrayDocument<PriceCategory>): Date? =
        arrayDoc[0].timeStamp

    /**
     * Unwraps the single ExchangeRate from the ObjectDocument. Any calculation for rateId and
     * homeAmount is done by the backend call; this method does no arithmetic of its own.
     */
    fun fetchExchangeRate(rateId: String, homeAmount: Double): Observable<ExchangeRate> =
        forexBackendAPI.getExchangeRateRounded(rateId, homeAmount)
            .doOnNext { Timber.d("fetchExchangeRate: Got $it") }
            .map { it.get() }

    fun fetchContent(market: String, language: String): Observable<CurrencyContent> =
        forexBackendAPI.getContent(market, language)
            .map { it.get() }

    /**
     * This call and the two after it each unwrap the single resource from their ObjectDocument
     * with get() and add no other processing.
     */
    fun initBankIdAuth(): Observable<BankIdInitResponse> =
        forexBackendAPI.startBankIDFlow()
            .map { it.get() }

    fun pollBankIdStatus(orderId: String): Observable<BankIdStatus> =
        forexBackendAPI.pollBankIDStatus(orderId)
            .map { it.get() }

    fun getJwtToken(orderId: String): Observable<JwtToken> =
        forexBackendAPI.getJwtToken(orderId)
            .map { it.get() }

    fun getCustomer(jwtToken: String): Observable<Customer> {
        return forexBackendAPI.getCustomerInfo(jwtToken)
            .map { it.get() }
    }

    /**
     * Passes a fixed service name and prefs.language. A null language throws before any request is
     * built. The returned collection is copied into a list.
     */
    fun getKYC(jwtToken: String): Observable<List<KYCForm>> =
        forexBackendAPI.getKYCQueries(
            jwtToken,
            ForexBackend.baseUrl,
            prefs.language!!,
            "CounterService"
        )
            .map { it.toMutableList() }

    fun sendKYCAnswers(
        jwtToken: String,
        answerList: List<KYCAnswers>
    ): Observable<KYCAnswersResponse> = forexBackendAPI.sendKYCAnswers(jwtToken, answerList)
        .map { it.get() }

    /**
     * Takes element 0 of the returned document, so an empty document turns into an error in the
     * stream.
     */
    fun fetchCheckoutFlow(market: String): Observable<CheckoutFlow> =
        forexBackendAPI.getCheckoutFlow(market)
            .map { it.get(0) }

    /**
     * On each successful response, the reservation id is added to the open reservations in Prefs
     * before the document reaches the subscriber. A resource without an id throws inside doOnNext,
     * which RxJava turns into an error on the stream.
     */
    fun sendReservation(reservation: Reservation): Observable<ObjectDocument<Reservation>> =
        forexBackendAPI.saveReservation(reservation)
            .doOnNext {
                val id: String = it.get().id!!
                Timber.d(
                    "after saveReservation, calling onReservationId prefs = ${prefs.openReservations.toString()}"
                )
                prefs.addOpenReservation(id)
                Timber.d("sendReservation: Got response: " + it)
            }

    /**
     * Takes the JWT from TransactionCache rather than from a parameter, so the token must be
     * stored there before this is called.
     */
    fun registerPayment(request: RegisterPaymentRequest): Observable<ObjectDocument<RegisterResult>> =
        forexBackendAPI.registerCartPayment(transactionCache.jwtToken, request)

    fun registerSale(transactionId: String): Observable<SaleResult> =
        forexBackendAPI.registerSale(transactionId)
            .map { it.get() }

    /**
     * Inside doOnNext, the new order id is written both to TransactionCache.orderId and to the
     * open orders in Prefs. Both are therefore updated before subscribers see the document. A
     * missing id throws and errors the stream.
     */
    fun sendOrder(jwtToken: String, order: Order): Observable<ObjectDocument<Order>> {
        Timber.d("sendOrder: Sending: $order")
        return forexBackendAPI.saveOrder(ForexBackend.baseUrl, jwtToken, order)
            .doOnNext { orderDoc ->
                // Get here, successful non-error response
                val orderId = orderDoc.get().id!!
                Timber.d("Order ID = $orderId")
                transactionCache.orderId = orderId
                prefs.addOpenOrder(orderId)
                Timber.d("sendOrder: Got order of type " + orderDoc.get().type)
            }
    }

    /**
     * As in the other FromApi methods, the document is converted once in doOnNext for
     * replaceCurrencyRates and again in map for the emitted list.
     */
    fun fetchCurrencyRatesFromApi(market: String): Observable<List<CurrencyRate>> =
        forexBackendAPI.listCurrencyPriceCategories(market)
            .doOnNext { replaceCurrencyRates(arrayDocumentToRateList(it)) }
            .map { arrayDocumentToRateList(it) }

    fun getAllCountries(lang: String, jwtToken: String): Observable<List<Country>> =
        forexBackendAPI.getAllCountries(lang, jwtToken)
            .map { it.toMutableList() }

    /**
     * Flattens each price category into CurrencyRate rows, one per rate in both its from-source
     * and to-source lists. Each row carries the category timestamp and the current clock time. A
     * category without fromSourceExchangeRates adds nothing. One that has those but lacks
     * toSourceExchangeRates throws through the !!.
     */
    internal fun arrayDocumentToRateList(arrayDoc: ArrayDocument<PriceCategory>): List<CurrencyRate> {
        val rates = mutableListOf<CurrencyRate>()
        arrayDoc.forEach { priceCategory ->
            Timber.d("Got a PriceCategory: $priceCategory")
            // Rates older than one day count as old
            if (priceCategory.timeStamp!!.before(Date(System.currentTimeMillis() - 86_400_000)))
                Timber.d("Getting old currency rate${priceCategory.timeStamp} $priceCategory")
            else
                Timber.d("Getting new currency rate${priceCategory.timeStamp} $priceCategory")

            if (priceCategory.fromSourceExchangeRates != null) {

                // Timestamps in the future are clamped to now
                if (priceCategory.timeStamp!!.time > System.currentTimeMillis()) {
                    // The Date object inside the document is changed in place, so anything that
                    // reads this PriceCategory later also sees the clamped value. For example, a
                    // timestamp one minute ahead of the clock becomes the current time.
                    priceCategory.timeStamp?.time = System.currentTimeMillis()
                }

                // get(arrayDoc) resolves the relationship ids against resources contained in the
                // same document.
                priceCategory.fromSourceExchangeRates!!.get(arrayDoc).forEach { exchangeRate: ExchangeRate? ->
                    Timber.d("Got rate: ${exchangeRate.toString()}")
                    // Arguments in order: source code, target code, category timestamp in
                    // milliseconds, current time, rate, id. A missing code or rate throws through
                    // !!.
                    val rate = CurrencyRate(
                        exchangeRate!!.sourceCurrencyCode!!, exchangeRate.targetCurrencyCode!!,
                        priceCategory.timeStamp!!.time, System.currentTimeMillis(),
                        exchangeRate.rate!!, exchangeRate.id
                    )
                    Timber.d("Converted to DB type rate: $rate")
                    rates.add(rate)
                }
                // The reverse direction is converted the same way. A category with two from-rates
                // and three to-rates therefore yields five rows.
                priceCategory.toSourceExchangeRates!!.get(arrayDoc).forEach { exchangeRate: ExchangeRate? ->
                    Timber.d("Got rate: ${exchangeRate.toString()}")
                    val rate = CurrencyRate(
                        exchangeRate!!.sourceCurrencyCode!!, exchangeRate.targetCurrencyCode!!,
                        priceCategory.timeStamp!!.time, System.currentTimeMillis(),
                        exchangeRate.rate!!, exchangeRate.id
                    )
                    Timber.d("Converted to DB type rate: $rate")
                    rates.add(rate)
                }
            }
        }
        return rates
    }

    /**
     * Expands each product into one DestinationCurrency per linked country, so a currency used in
     * three countries gives three rows. Products with no countries give none.
     */
    @Suppress("UNCHECKED_CAST")
    internal fun arrayDocumentToDestinationCurrencyList(arrayDoc: ArrayDocument<Product>): List<DestinationCurrency> {

        // A new Moshi instance and adapter are built on every call. They decode the meta attached
        // to a country's product links.
        val primaryCurrencyMetaAdapter: JsonAdapter<PrimaryCurrencyMeta> =
            Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
                .adapter(PrimaryCurrencyMeta::class.java)

        val destCurrencies = mutableListOf<DestinationCurrency>()
        arrayDoc.forEach { product ->
            Timber.d("Got a currencyProduct: $product")
            if (product.countries != null) {
                product.countries!!.get(arrayDoc).forEach { country ->
                    Timber.d("Country: $country")
                    // Starts as true and changes only when the country's link for this product's
                    // currency carries meta. A null isPrimary from that meta is mapped back to
                    // true in the constructor call below.
                    var isPrimary: Boolean? = true
                    if (country.products != null) {
                        country.products!!.forEach {
                            // Find primary currency
                            if (it.id == product.currencyCode) {
                                // The unchecked cast assumes the link meta is held as a
                                // JsonBuffer. Decoding it with the adapter yields the isPrimary
                                // flag.
                                val meta = it.meta as JsonBuffer<PrimaryCurrencyMeta>
                                val primaryCurrencyMeta = meta.get(primaryCurrencyMetaAdapter)
                                isPrimary = primaryCurrencyMeta.isPrimary
                                Timber.d("arrayDocumentToDestinationCurrencyList, isPrimary = $isPrimary")
                            }
                        }
                    }
                    // Looks up prefs.market, lowercased, in the product's map. A missing map or
                    // missing key counts as available. For example, market SE reads key se. A null
                    // market throws.
                    var isAvailableForOnlinePurchase = true
                    if (product.availableForOnlinePurchase != null) {
                        isAvailableForOnlinePurchase =
                            product.availableForOnlinePurchase!![prefs.market!!.toLowerCase()] ?: true
                    }
                    // The first argument is empty and the rank is null, unlike the popular rows.
                    // Price estimates come from the country and are null where absent. The last
                    // argument stores the negation, so an available product stores false.
                    val destCurr: DestinationCurrency = DestinationCurrency(
                        "",
                        country.countryCode!!, country.name, country.flagCode!!,
                        product.flagCode!!, product.currencyCode!!, product.name!!,
                        null, product.denominations,
                        country.priceEstimates?.restaurant?.lowerLimit,
                        country.priceEstimates?.restaurant?.upperLimit,
                        country.priceEstimates?.taxi?.lowerLimit,
                        country.priceEstimates?.taxi?.upperLimit,
                        country.priceEstimates?.drink?.lowerLimit,
                        country.priceEstimates?.drink?.upperLimit,
                        country.priceEstimates?.cafe?.lowerLimit,
                        country.priceEstimates?.cafe?.upperLimit,
                        isPrimary ?: true,
                        !isAvailableForOnlinePurchase
                    )
                    Timber.d("Converted to DB destination currency: $destCurr")
                    destCurrencies.add(destCurr)
                }
            }
        }
        return destCurrencies
    }

    /**
     * Turns each market's popular products into DestinationCurrency rows, taking the rank from
     * each link's meta. For every market it also overwrites the reservation and order limits in
     * Prefs. With several markets the last one wins, and a missing amount stores null.
     */
    @Suppress("UNCHECKED_CAST")
    internal fun arrayDocumentToPopularCurrencyList(arrayDoc: ArrayDocument<Market>): List<DestinationCurrency> {

        val popularityRankMetaAdapter: JsonAdapter<PopularityRankMeta> =
            Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
                .adapter(PopularityRankMeta::class.java)

        val popularCurrencies = mutableListOf<DestinationCurrency>()
        arrayDoc.forEach { market ->
            Timber.d("arrayDocumentToPopularCurrencyList: Got a market: $market")
            prefs.maxReservationValue =
                (market.maximumReservationValue?.amount)?.toFloat()
            prefs.maxOrderValue = (market.maximumOrderValue?.amount)?.toFloat()
            prefs.minOrderValue = (market.minimumOrderValue?.amount)?.toFloat()
            Timber.d("arrayDocumentToPopularCurrencyList: Set maxReservationValue to: ${(market.maximumReservationValue?.amount)} prefs = ${prefs.maxReservationValue}")
            Timber.d("arrayDocumentToPopularCurrencyList: Set maxOrderValue to: ${(market.maximumOrderValue?.amount)} prefs = ${prefs.maxOrderValue}")
            Timber.d("arrayDocumentToPopularCurrencyList: Set minOrderValue to: ${(market.minimumOrderValue?.amount)} prefs = ${prefs.minOrderValue}")
            // rank indexes the popularProducts links and advances once per resolved product. The
            // pairing of products with meta therefore assumes get(arrayDoc) returns one product
            // per link, in link order. For example, the third resolved product reads meta from
            // link index 2.
            var rank = 0
            market.popularProducts!!.get(arrayDoc).forEach { product ->
                Timber.d("Got a currencyProduct: $product")
                val meta = market.popularProducts!!.toMutableList()[rank++].meta as JsonBuffer<PopularityRankMeta>
                val popularityRankMeta = meta.get(popularityRankMetaAdapter)
                val popularityRank = popularityRankMeta.popularityRank
                Timber.d("popularityRank = $popularityRank")
                var isAvailableForOnlinePurchase = true
                if (product.availableForOnlinePurchase != null) {
                    isAvailableForOnlinePurchase =
                        product.availableForOnlinePurchase!![prefs.market!!.toLowerCase()] ?: true
                }
                // The country code and country name are empty, and flagCode fills both flag
                // positions. All price estimates are null and isPrimary is fixed to true. The
                // popularity rank comes from the link meta.
                val currency = DestinationCurrency(
                    "", "", "",
                    product.flagCode!!, product.flagCode!!, product.currencyCode!!, product.name!!,
                    popularityRank, product.denominations,
                    null, null, null, null, null, null, null, null, true,
                    !isAvailableForOnlinePurchase
                )
                Timber.d("Converted to DB popular currency: $currency")
                popularCurrencies.add(currency)
            }
        }
        return popularCurrencies
    }

    /**
     * destinationName is unwrapped with !! before the query, so callers must pass a non-null name
     * or the call throws.
     */
    fun getDestinationCurrencyByPrimaryKey(
        currencyCode: String,
        countryCode: String,
        destinationName: String?
    ): Observable<List<DestinationCurrency>> {
        Timber.d("getDestinationCurrencyByPrimaryKey: currencyCode: $currencyCode countryCode: $countryCode destinationName: $destinationName")
        val destCurr = ForexBankApplication.database?.destinationCurrencyDao()
            ?.getDestinationCurrencyByPrimaryKey(currencyCode, countryCode, destinationName!!)
        // The DAO returns a Single, so the Observable emits one list and then completes.
        // An empty list is only logged and reaches the subscriber as an empty list, not as an
        // error.
        return destCurr!!.toObservable().doOnNext { destCurrList ->
            Timber.d("dao.getDestinationCurrencyByPrimaryKey returned destCurrList size ${destCurrList.size}")
            if (destCurrList.isEmpty()) {
                Timber.d("dao.getDestinationCurrencyByPrimaryKey returned null")
            } else {
                for (curr in destCurrList) Timber.d("dao.getDestinationCurrencyByPrimaryKey Got $curr")
            }
        }
    }

    /**
     * The homeCurrency filtering happens in the DAO. The doOnNext only logs, so an empty result
     * passes through unchanged.
     */
    fun getDestinationCurrenciesFromDb(homeCurrency: String): Observable<List<DestinationCurrency>> {
        Timber.d("About to call database")
        val destCurr = ForexBankApplication.database?.destinationCurrencyDao()
            ?.allDestinationCurrencies(homeCurrency)
        return destCurr!!.toObservable()
            .doOnNext { destCurrList ->
                Timber.d("dao.getDestinationCurrencies returned destCurrList size ${destCurrList.size}")
                if (destCurrList.isEmpty()) {
                    Timber.d("dao.getDestinationCurrencies returned null")
                } else {
                    for (curr in destCurrList) Timber.d("dao.getDestinationCurrencies Got $curr")
                }
            }
    }

    /**
     * The home currency comes from prefs.homeCurrency rather than a parameter, so it must be
     * stored before searching or the call throws.
     */
    fun searchDestinationCurrenciesFromDb(searchString: String): Observable<List<DestinationCurrency>> {
        Timber.d("About to call database")
        val destCurr =
            ForexBankApplication.database?.destinationCurrencyDao()?.fuzzySearchDestinationCurrencies(
                searchString,
                prefs.homeCurrency!!
            )
        return destCurr!!.toObservable()
            .doOnNext { searchList ->
                Timber.d("searchDestinationCurrenciesFromDb returned searchList size ${searchList.size}")
                if (searchList.isEmpty()) {
                    Timber.d("searchDestinationCurrenciesFromDb returned null")
                } else {
                    for (curr in searchList) Timber.d("dao.searchDestinationCurrenciesFromDb Got $curr")
                }
            }
    }

    /**
     * Also takes the home currency from Prefs. This overload shares its name with the no-argument
     * version below, which takes no search string and does not use Prefs.
     */
    fun searchSellableCurrenciesFromDb(searchString: String): Observable<List<DestinationCurrency>> {
        Timber.d("About to call database")
        val destCurr =
            ForexBankApplication.database?.destinationCurrencyDao()?.searchSellableCurrencies(
                searchString,
                prefs.homeCurrency!!
            )
        return destCurr!!.toObservable()
            .doOnNext { searchList ->
                Timber.d("searchSellableCurrenciesFromDb returned searchList size ${searchList.size}")
                if (searchList.isEmpty()) {
                    Timber.d("searchSellableCurrenciesFromDb returned null")
                } else {
                    for (curr in searchList) Timber.d("dao.searchSellableirrFromDb Got $curr")
                }
            }
    }

    /**
     * The homeCurrency argument is passed straight to the DAO's getPopularCurrencies. The result
     * is only logged on its way to the subscriber.
     */
    fun searchPopularCurrenciesFromDb(homeCurrency: String): Observable<List<DestinationCurrency>> {
        Timber.d("About to call database")
        val popularCurrs =
            ForexBankApplication.database?.destinationCurrencyDao()?.getPopularCurrencies(
                homeCurrency
            )
        return popularCurrs!!.toObservable()
            .doOnNext { popularList ->
                Timber.d("dao.searchPopularCurrenciesFromDb returned popularList size ${popularList.size}")
                if (popularList.isEmpty()) {
                    Timber.d("dao.searchPopularCurrenciesFromDb returned null")
                } else {
                    for (curr in popularList) Timber.d("dao.searchPopularCurrenciesFromDb Got $curr")
                }
            }
    }

    /**
     * Reads sellable currencies without any search text or home currency, so it does not depend on
     * Prefs being set.
     */
    fun searchSellableCurrenciesFromDb(): Observable<List<DestinationCurrency>> {
        Timber.d("About to call database")
        val sellableDestCurs =
            ForexBankApplication.database?.destinationCurrencyDao()?.getSellableCurrencies()
        return sellableDestCurs!!.toObservable()
            .doOnNext { sellableCurrs ->
                Timber.d("dao.searchSellableCurrencies returned sellableCurrs size ${sellableCurrs.size}")
                if (sellableCurrs.isEmpty()) {
                    Timber.d("dao.searchSellableCurrencies returned null")
                } else {
                    for (curr in sellableCurrs) Timber.d("dao.searchSellableCurrencies Got $curr")
                }
            }
    }

    /**
     * Served from the database only. This method triggers no API refresh.
     */
    fun getCurrencyRate(
        homeCurrencyCode: String,
        outCurrencyCode: String
    ): Observable<CurrencyRate> {
        return getCurrencyRateFromDb(homeCurrencyCode, outCurrencyCode)
    }

    /**
     * The lookup is keyed on the ordered pair of codes, so SEK to EUR and EUR to SEK are separate
     * queries.
     */
    fun getCurrencyRateFromDb(
        homeCurrencyCode: String,
        outCurrencyCode: String
    ): Observable<CurrencyRate> {
        val currencyRate = ForexBankApplication.database?.currencyRateDao()
            ?.getCurrencyRateByPrimaryKey(homeCurrencyCode, outCurrencyCode)

        return currencyRate!!.toObservable()
            .doOnNext { currencyRateFromDb ->
                Timber.d("dao.getCurrencyRate Got $currencyRateFromDb")
            }
    }

    /**
     * The !! applies to the DAO result, so a null database throws when this is called rather than
     * producing an empty Observable.
     */
    fun getOldestUpdateTimeFromDb(): Observable<Long> =
        ForexBankApplication.database?.currencyRateDao()?.getOldestUpdated()!!.toObservable()
            .doOnNext { oldestTimeFromDb ->
                Timber.d("dao.getOldestUpdateTimeFromDb returned oldestTimeFromDb = $oldestTimeFromDb")
            }

    /**
     * Sends the citizenship list together with the JWT and unwraps the single result resource from
     * the returned document.
     */
    fun sendCitizenships(
        jwtToken: String,
        citizenShipList: Citizenships
    ): Observable<CitizenshipsResult> = forexBackendAPI.sendCitizenships(jwtToken, citizenShipList)
        .map { it.get() }
}
