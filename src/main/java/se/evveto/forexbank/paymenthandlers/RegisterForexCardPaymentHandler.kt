/*
 * Registers a card payment for one order. The handler builds a request from the order id and the
 * stored language preference, then subscribes to CurrencyRepository.registerPayment. It stores the
 * returned transaction id in the shared TransactionCache and hands the id and URL back to the
 * payment SDK as TransactionInfo.
 */
package se.evveto.forexbank.paymenthandlers

import eu.quamera.pia.RegisterPaymentHandler
import eu.quamera.pia.data.model.TransactionInfo

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo

import timber.log.Timber

import se.evveto.forexbank.ForexBankApplication
import se.evveto.forexbank.data.model.TransactionCache
import se.evveto.forexbank.data.source.CurrencyRepository
import se.evveto.forexbank.data.source.local.Prefs
import se.evveto.forexbank.data.source.remote.RegisterPaymentRequest
import se.evveto.forexbank.data.source.remote.RegisterResult

/**
 * Registers a card payment for the given order with the backend and hands the resulting
 * transaction info to the payment SDK.
 */
class RegisterForexCardPaymentHandler(val orderId: String) : RegisterPaymentHandler {

    val compositeDisposable = CompositeDisposable()
    /**
     * Resolved on first access; the !! throws if the application has not set prefs by then.
     */
    val prefs: Prefs by lazy { ForexBankApplication.prefs!! }
    val transactionCache: TransactionCache by lazy { ForexBankApplication.transactionCache }

    override fun doRegisterPaymentRequest(saveCard: Boolean): TransactionInfo? {
        Timber.d("doRegisterPaymentRequest: saveCard = $saveCard")

        // Only the success callback fills this. The code after subscribe reads it straight away,
        // so it holds a value only if the repository emitted before subscribe returned.
        var registerResult: RegisterResult? = null

        val request = RegisterPaymentRequest(
            orderId = orderId,
            redirectUrl = "https://localhost/redirect.php",
            language = prefs.language!!
        )

        Timber.d("doRegisterPaymentRequest: About to subscribe with request: $request")
        CurrencyRepository
            .registerPayment(request)
            .subscribe(
                { result ->
                    registerResult = result.get()
                    Timber.d("doRegisterPaymentRequest: response = $registerResult")
                },
                { error ->
                    Timber.e(error, "Error from register call")
                }
            ).addTo(compositeDisposable)

        Timber.d("doRegisterPaymentRequest: After subscribe, response = $registerResult")

        // On an error or a missing result the cache gets an empty id, so no earlier id is kept.
        transactionCache.transactionId = registerResult?.transactionId ?: ""

        return registerResult
            ?.let {
                TransactionInfo(
                    registerResult?.transactionId,
                    registerResult?.url
                )
            }
    }
}
