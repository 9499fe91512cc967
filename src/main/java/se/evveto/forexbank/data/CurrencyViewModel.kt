/*
 * Holds the state behind the currency screens: each loader subscribes to a CurrencyRepository
 * stream and pushes what it emits into MutableLiveData fields, which the UI reads through the
 * read-only accessor functions. All six currency-list loaders share one result, loader and error
 * trio, and rate lookups have their own. Starting a new load of either kind disposes the previous
 * subscription of that kind first. List and rate streams subscribe on a new thread, are observed
 * on the main thread and are debounced by 400 ms. The oldest database update time is fetched
 * separately on the io scheduler and cached in a plain field, and clear() stops the current rate
 * and list subscriptions.
 */
package se.evveto.forexbank.data

import android.content.Context

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.observers.DisposableObserver
import io.reactivex.schedulers.Schedulers

import java.util.Date
import java.util.concurrent.TimeUnit

import se.evveto.forexbank.data.source.CurrencyRepository
import se.evveto.forexbank.data.source.local.CurrencyRate
import se.evveto.forexbank.data.source.local.DestinationCurrency

import timber.log.Timber

class CurrencyViewModel(private val currencyRepository: CurrencyRepository) : ViewModel() {

    /**
     * Holds only the oldest-update subscriptions; each loadOldestUpdateFromDb call adds one more,
     * and clear() does not touch this set.
     */
    val compositeDisposable : CompositeDisposable = CompositeDisposable()
    /**
     * Milliseconds since the epoch, as the Date conversion in the observer treats it; stays 0
     * until the first query delivers a value.
     */
    private var oldestUpdateFromDb : Long = 0
    /**
     * Reassigned on every getCurrencyRate call once the previous one is disposed, so only the most
     * recent rate subscription runs and clear() reaches it.
     */
    lateinit var currencyRateDisposableObserver : DisposableObserver<CurrencyRate>
    /**
     * Shared by every currency-list loader; each call disposes the previous subscription before
     * overwriting it, so only the list started last is delivered and clear() disposes it.
     */
    lateinit var currenciesDisposableObserver : DisposableObserver<List<DestinationCurrency>>


    /**
     * Public vars are written by the observers below; the same-named functions hand out the
     * read-only LiveData view.
     */
    var currenciesResult = MutableLiveData<List<DestinationCurrency>>()
    var currenciesError = MutableLiveData<String>()

    var currencyRateResult = MutableLiveData<CurrencyRate>()
    var currencyRateError = MutableLiveData<String>()

    fun currencyRateResult(): LiveData<CurrencyRate> {
        return this.currencyRateResult
    }

    fun currenciesResult(): LiveData<List<DestinationCurrency>> {
        return this.currenciesResult
    }

    fun currenciesError(): LiveData<String> {
        return this.currenciesError
    }

    /**
     * Every list loader posts false here when its stream delivers a list or fails.
     */
    var currenciesLoader = MutableLiveData<Boolean>()

    fun currenciesLoader(): LiveData<Boolean> {
        return this.currenciesLoader
    }

    /**
     * Posted false by the rate observer after each rate or error.
     */
    var currencyRateLoader = MutableLiveData<Boolean>()

    fun currencyRateError(): LiveData<String> {
        return this.currencyRateError
    }

    /**
     * The isInitialized checks are needed because reading a lateinit property before its first
     * assignment throws; clearing before any load is then a no-op.
     */
    fun clear(){
        Timber.d("----------------------------- clear -----------------------------")
        if (this::currencyRateDisposableObserver.isInitialized && !currencyRateDisposableObserver.isDisposed) {
            currencyRateDisposableObserver.dispose()
        }
        if (this::currenciesDisposableObserver.isInitialized && !currenciesDisposableObserver.isDisposed) {
            currenciesDisposableObserver.dispose()
        }
    }

    /**
     * There is no observeOn, so onNext and onError run on an io thread and write the field from
     * there. Earlier observers are not disposed, so overlapping calls can each write the field,
     * and whichever finishes last wins.
     */
    fun loadOldestUpdateFromDb() {

        val observer = object: DisposableObserver<Long>() {
            override fun onNext(thisDate: Long) {
                Timber.d("onNext")

                // If the source emits more than once, each emission overwrites the cached value.
                oldestUpdateFromDb = thisDate
                Timber.d("Got new oldest date: ${Date(oldestUpdateFromDb).toString()}")
            }

            override fun onComplete() {
                Timber.d("onComplete")
            }

            override fun onError(e: Throwable) {
                Timber.e(e, "onError")
                // A failure resets the cache to 0, the same value it has before any result.
                oldestUpdateFromDb = 0
            }
        }

        currencyRepository.getOldestUpdateTimeFromDb()
                .subscribeOn(Schedulers.io())
                .subscribe(observer)

        compositeDisposable.add(observer)
    }

    /**
     * The value that the last query delivered; 0 before the first result or after a failure.
     */
    fun getOldestUpdateFromDb() = oldestUpdateFromDb

    /**
     * Starts a new query only; getOldestUpdateFromDb keeps returning the previous value until the
     * new onNext runs.
     */
    fun refreshOldestUpdateFromDb() = loadOldestUpdateFromDb()


    fun getCurrencyRate(market: String, homeCurrencyCode : String, outCurrencyCode: String) {

        Timber.d("getCurrencyRate: $outCurrencyCode")

        // Disposing first stops a slower earlier request from posting a stale rate after the newer
        // one.
        if (this::currencyRateDisposableObserver.isInitialized) currencyRateDisposableObserver.dispose()
        currencyRateDisposableObserver = object : DisposableObserver<CurrencyRate>() {
            override fun onComplete() {
                Timber.d("onComplete")
            }

            override fun onNext(currencyRate: CurrencyRate) {
                Timber.d("onNext")
                // postValue hands the value to the main thread; if two are posted before it runs,
                // observers see only the later one.
                currencyRateResult.postValue(currencyRate)
                currencyRateLoader.postValue(false)
            }

            override fun onError(e: Throwable) {
                Timber.e(e, "onError")
                // e.message can be null, in which case observers of currencyRateError receive
                // null.
                currencyRateError.postValue(e.message)
                currencyRateLoader.postValue(false)
            }
        }

        // A value is delivered only once 400 ms pass with no newer value from the same stream. For
        // example, with emissions at 0 ms and 300 ms, only the second reaches the observer, at
        // about 700 ms. Each call also starts its own new thread.
        currencyRepository.getCurrencyRate(
                homeCurrencyCode,
                outCurrencyCode)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .debounce(400, TimeUnit.MILLISECONDS)
                .subscribe(currencyRateDisposableObserver)

    }


    /**
     * Loads all destination currencies
     */
    fun loadAllCurrencies(
            language : String,
            context : Context,
            homeCurrency : String) {

        Timber.d("Loading destination currencies from repository")

        // The list observers below all push to the same currenciesResult and currenciesLoader; the
        // subscription started last decides what observers of currenciesResult see.
        val observer = object: DisposableObserver<List<DestinationCurrency>>() {
            // Runs on the main thread because of observeOn; the list replaces whatever any other
            // loader posted before.
            override fun onNext(currencies: List<DestinationCurrency>) {
                currenciesResult.postValue(currencies)
                currenciesLoader.postValue(false)
            }

            override fun onError(e: Throwable) {
                currenciesError.postValue(e.message)
                currenciesLoader.postValue(false)
            }

            // Completion without any item leaves currenciesLoader and currenciesResult unchanged.
            override fun onComplete() {

            }
        }

        // The previous list subscription is disposed before the field is overwritten, so a slower
        // earlier request cannot post over this one.
        if (this::currenciesDisposableObserver.isInitialized) currenciesDisposableObserver.dispose()
        currenciesDisposableObserver = observer

        Timber.d("DisposableObserver created, about to call repo")

        // Only homeCurrency reaches the repository; the 400 ms debounce drops any emission
        // followed by another within that window.
        currencyRepository.getDestinationCurrencies(homeCurrency)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .debounce(400, TimeUnit.MILLISECONDS)
                .subscribe(currenciesDisposableObserver)

    }

    /**
     * Same flow as loadAllCurrencies, but the list comes from a search by searchString, and its
     * result replaces any list shown before.
     */
    fun searchCurrencies(
            language : String,
            context : Context,
            searchString : String) {

        Timber.d("Loading from repository")

        val observer = object: DisposableObserver<List<DestinationCurrency>>() {
            override fun onNext(currencies: List<DestinationCurrency>) {
                currenciesResult.postValue(currencies)
                currenciesLoader.postValue(false)
            }

            override fun onError(e: Throwable) {
                currenciesError.postValue(e.message)
                currenciesLoader.postValue(false)
            }

            override fun onComplete() {

            }
        }

        if (this::currenciesDisposableObserver.isInitialized) currenciesDisposableObserver.dispose()
        currenciesDisposableObserver = observer

        Timber.d("DisposableObserver created, about to call repo")

        currencyRepository.searchDestinationCurrencies(searchString)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .debounce(400, TimeUnit.MILLISECONDS)
                .subscribe(currenciesDisposableObserver)

    }


    /**
     * Same flow as searchCurrencies, querying the repository's sellable-currency search instead.
     */
    fun searchSellableCurrencies(
            language : String,
            context : Context,
            searchString : String) {

        Timber.d("Loading from repository")

        val observer = object: DisposableObserver<List<DestinationCurrency>>() {
            override fun onNext(currencies: List<DestinationCurrency>) {
                currenciesResult.postValue(currencies)
                currenciesLoader.postValue(false)
            }

            override fun onError(e: Throwable) {
                currenciesError.postValue(e.message)
                currenciesLoader.postValue(false)
            }

            override fun onComplete() {

            }
        }

        if (this::currenciesDisposableObserver.isInitialized) currenciesDisposableObserver.dispose()
        currenciesDisposableObserver = observer

        Timber.d("DisposableObserver created, about to call repo")

        currencyRepository.searchSellableCurrencies(searchString)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .debounce(400, TimeUnit.MILLISECONDS)
                .subscribe(currenciesDisposableObserver)

    }

    /**
     * Same single-subscription flow; the repository receives homeCurrency to pick the popular
     * list.
     */
    fun getPopularCurrencies(
            language : String,
            context : Context,
            homeCurrency : String) {

        Timber.d("Loading from repository")

        val observer = object: DisposableObserver<List<DestinationCurrency>>() {
            override fun onNext(currencies: List<DestinationCurrency>) {
                currenciesResult.postValue(currencies)
                currenciesLoader.postValue(false)
            }

            override fun onError(e: Throwable) {
                currenciesError.postValue(e.message)
                currenciesLoader.postValue(false)
            }

            override fun onComplete() {

            }
        }

        if (this::currenciesDisposableObserver.isInitialized) currenciesDisposableObserver.dispose()
        currenciesDisposableObserver = observer

        Timber.d("DisposableObserver created, about to call repo")

        currencyRepository.getPopularCurrencies(homeCurrency)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .debounce(400, TimeUnit.MILLISECONDS)
                .subscribe(currenciesDisposableObserver)
    }


    /**
     * Same flow with a repository call that takes no arguments, so repeated calls request the same
     * list.
     */
    fun getSellableCurrencies(
            language : String,
            context : Context) {

        Timber.d("Loading from repository")

        val observer = object: DisposableObserver<List<DestinationCurrency>>() {
            override fun onNext(currencies: List<DestinationCurrency>) {
                currenciesResult.postValue(currencies)
                currenciesLoader.postValue(false)
            }

            override fun onError(e: Throwable) {
                currenciesError.postValue(e.message)
                currenciesLoader.postValue(false)
            }

            override fun onComplete() {

            }
        }

        if (this::currenciesDisposableObserver.isInitialized) currenciesDisposableObserver.dispose()
        currenciesDisposableObserver = observer

        Timber.d("DisposableObserver created, about to call repo")

        currencyRepository.getSellableCurrencies()
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .debounce(400, TimeUnit.MILLISECONDS)
                .subscribe(currenciesDisposableObserver)

    }

    /**
     * The three keys go to the repository unchanged, and the matches are posted as a list through
     * the same currenciesResult as the other loaders.
     */
    fun getDestinationCurrencyByPrimaryKey(currency_code : String, country_code : String, destination_name : String){

        val observer = object: DisposableObserver<List<DestinationCurrency>>() {
            override fun onNext(currencies: List<DestinationCurrency>) {
                currenciesResult.postValue(currencies)
                currenciesLoader.postValue(false)
            }

            override fun onError(e: Throwable) {
                currenciesError.postValue(e.message)
                currenciesLoader.postValue(false)
            }

            override fun onComplete() {

            }
        }

        // Like the other list loaders, this cancels whichever list request is still running, even
        // one of another kind, such as a pending search.
        if (this::currenciesDisposableObserver.isInitialized) currenciesDisposableObserver.dispose()
        currenciesDisposableObserver = observer

        Timber.d("DisposableObserver created, about to call repo")

        currencyRepository.getDestinationCurrencyByPrimaryKey(currency_code, country_code, destination_name)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .debounce(400, TimeUnit.MILLISECONDS)
                .subscribe(currenciesDisposableObserver)

    }

}
