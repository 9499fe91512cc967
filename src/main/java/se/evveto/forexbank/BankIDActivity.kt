/*
 * Runs the checkout step where the customer identifies with BankID, then hands the shopping cart
 * on to the KYC questionnaires, the payment method or the order summary. The cart, questionnaires
 * and update flag are read from the launching intent in onStart. If a token is already present,
 * the screen skips straight ahead; otherwise the button starts a chain of callbacks:
 * initBankIdAuth, then pollBankId, then bankIdDone, then getCustomerInfoStoreBankIdToken, then
 * testForKYC, then identificationCompleted or handleKYCForms. All requests run on the io scheduler
 * and their results are handled on the main thread, with subscriptions held in
 * compositeDisposable. Any failure goes to bankIdError, which resets the screen so the flow can be
 * started again.
 */
package se.evveto.forexbank

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Base64
import android.view.Menu
import android.view.MenuItem
import android.view.View

import androidx.recyclerview.widget.GridLayoutManager

import com.auth0.android.jwt.Claim
import com.auth0.android.jwt.JWT
import com.bumptech.glide.Glide
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.KotlinJsonAdapterFactory
import com.squareup.moshi.Moshi

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers

import java.io.IOException
import java.util.ArrayList
import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.activity_bankid.*

import se.evveto.forexbank.adapters.SlipCurrencyAdapter
import se.evveto.forexbank.data.model.Alternative
import se.evveto.forexbank.data.model.ContactInformation
import se.evveto.forexbank.data.model.CurrencyShoppingCart
import se.evveto.forexbank.data.model.KYCQuestionnaire
import se.evveto.forexbank.data.model.KYCQuestionnaireList
import se.evveto.forexbank.data.model.Question
import se.evveto.forexbank.data.model.SlipItem
import se.evveto.forexbank.data.source.CurrencyRepository
import se.evveto.forexbank.data.source.remote.Customer
import se.evveto.forexbank.data.source.remote.Errors
import se.evveto.forexbank.data.source.remote.KYCForm
import se.evveto.forexbank.extensions.collapse
import se.evveto.forexbank.extensions.expand
import se.evveto.forexbank.util.Analytics
import se.evveto.forexbank.util.DateUtil
import se.evveto.forexbank.util.EnvironmentUtil
import se.evveto.forexbank.util.NumberFormatUtil

import timber.log.Timber

import retrofit2.HttpException

class BankIDActivity : BaseActivity() {
    /**
     * Read from the "shopping_cart" extra in onStart and passed on with every next screen; most
     * methods throw NullPointerException when it is null.
     */
    var cart: CurrencyShoppingCart? = null
    /**
     * Rebuilt from scratch on every updateUI call.
     */
    var slipAdapter: SlipCurrencyAdapter? = null
    /**
     * Whether the slip detail section is open; false at creation, which makes rotateExpander point
     * the arrow at 180°.
     */
    var isSlipExpanded: Boolean = false
    /**
     * Milliseconds between status polls, used both for the first poll and for every re-poll after
     * "pending".
     */
    val BANKID_POLLING_DELAY: Long = 1500
    /**
     * Defaults to an empty KYCQuestionnaireList in onStart when no extra is given; handleKYCForms
     * appends the converted forms to it.
     */
    var questionnaires: KYCQuestionnaireList? = null
    /**
     * True when onStart found a logged-in session, which makes handleKYCForms go straight to
     * launchNextActivity instead of identificationCompleted.
     */
    var returningInLoggedInState: Boolean = false
    var isUpdating = false
    /**
     * Index of the questionnaire last sent to KYCIntroActivity; it starts at -1 and is
     * pre-incremented, so the first launch sends 0.
     */
    var quetionnaireNo = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bankid)

        val drawable = getDrawable(R.drawable.information)
        toolbar.overflowIcon = drawable
        toolbar.showOverflowMenu()
        setSupportActionBar(toolbar)
        setToolBarStyle(this.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)

        expander.setOnClickListener {
            toggleSlip()
        }
        continue_button.setOnClickListener {
            if (isCompleted()) {
                launchNextActivity()
            }
        }

        // The slip starts collapsed, and continue stays disabled until identification finishes;
        // only the identification button acts at first.
        detail_section.visibility = View.GONE
        reservation_info_layout.visibility = View.GONE
        rotateExpander()
        initializeRecycler()
        setContinueButtonEnabledState(false)
        bankid_button.setOnClickListener {
            startBankIDRequest()
        }
    }

    /**
     * Picks the next screen in this order: unanswered KYC questions first, then none when updating
     * (the cart only goes back to the caller), then the order summary if a payment method is
     * chosen, else the payment method screen. A null cart throws at the third check.
     */
    private fun launchNextActivity() {
        if (!isKYCQueriesDone()) {
            launchNextKYCQuestionnaire()
        } else if (isUpdating) {
            Timber.d("launchNextActivity updating, returning cart = " + cart)
        } else if (cart?.isPaymentMethodSelected ?: throw NullPointerException()) {
            Timber.d("launchNextActivity payment type is selected, cart = " + cart)
            val intent = Intent(this@BankIDActivity, OrderSummaryActivity::class.java).apply {
                putExtra("shopping_cart", cart)
            }
            // A negative request code means no result comes back to this activity; the same -1
            // pattern is used for every launch here.
            if (Build.VERSION.SDK_INT >= 16)
                startActivityForResult(intent, -1, null)
            else
                startActivityForResult(intent, -1)
        } else {
            Timber.d("launchNextActivity payment type NOT selected, cart = " + cart)
            val intent = Intent(this@BankIDActivity, PaymentMethodActivity::class.java).apply {
                putExtra("shopping_cart", cart)
            }
            if (Build.VERSION.SDK_INT >= 16)
                startActivityForResult(intent, -1, null)
            else
                startActivityForResult(intent, -1)
        }
        // Runs after every branch, the KYC one included, so this activity leaves the back stack
        // once it has moved on, handing the identified cart back to a caller that waits for it
        // (the delivery method screen's request 6).
        setResult(Activity.RESULT_OK, Intent().putExtra("shopping_cart", cart))
        finish()
    }

    /**
     * Sends the whole questionnaire list plus the cart, so the next screen can both show the
     * questionnaire at the given index and carry the cart forward.
     */
    private fun launchNextKYCQuestionnaire() {
        Timber.d("launchNextKYCQuestionnaire")
        val intent = Intent(this@BankIDActivity, KYCIntroActivity::class.java).apply {
            putExtra("questionnaires", questionnaires)
            putExtra("shopping_cart", cart)
            putExtra("questionnaire_no", ++quetionnaireNo)
        }
        if (Build.VERSION.SDK_INT >= 16)
            startActivityForResult(intent, -1, null)
        else
            startActivityForResult(intent, -1)
    }

    /**
     * A null or empty list counts as done. Otherwise it returns false at the first question whose
     * selectedAnswerId is still null. Freshly created questionnaires always have null answers, so
     * right after handleKYCForms this returns false.
     */
    private fun isKYCQueriesDone(): Boolean {
        Timber.d("isKYCQueriesDone: questionnaires " + questionnaires)
        if (!questionnaires?.questionnaireList.isNullOrEmpty()) {
            Timber.d("isKYCQueriesDone: KYC Queries exist")
            for (questionnaire in questionnaires?.questionnaireList
                ?: throw NullPointerException()) {
                for (question in questionnaire.questions) {
                    Timber.d("isKYCQueriesDone: Checking question " + question.text)
                    if (question.selectedAnswerId == null) {
                        Timber.d("isKYCQueriesDone: Question " + question.text + " is unanswered, returning false")
                        return false
                    }
                }
            }
        }
        return true
    }

    /**
     * A disabled button is dimmed to 20% opacity rather than hidden; the same rule is used for the
     * identification button below.
     */
    private fun setContinueButtonEnabledState(enabled: Boolean) {
        continue_button.isEnabled = enabled
        if (enabled) {
            continue_button.alpha = 1f
        } else {
            continue_button.alpha = 0.2f
        }
    }

    private fun setBankIdButtonEnabledState(enabled: Boolean) {
        bankid_button.isEnabled = enabled
        if (enabled) {
            bankid_button.alpha = 1f
        } else {
            bankid_button.alpha = 0.2f
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_info, menu)
        return true
    }

    /**
     * Home/up is treated as a cancel and returns the cart to the caller; the settings item is
     * consumed without any action.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_about_reservations -> launchAboutReservations()
            R.id.action_about_gdpr -> launchAboutGDPR()
            R.id.action_settings -> true // Do nothing
            android.R.id.home -> {
                returnCancel()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun launchAboutGDPR(): Boolean {
        val intent = Intent(this@BankIDActivity, GDPRActivity::class.java).apply {

        }
        if (Build.VERSION.SDK_INT >= 16)
            startActivityForResult(intent, -1, null)
        else
            startActivityForResult(intent, -1)
        return true
    }

    private fun launchAboutReservations(): Boolean {
        val intent = Intent(this@BankIDActivity, AboutReservationsActivity::class.java).apply {

        }
        if (Build.VERSION.SDK_INT >= 16)
            startActivityForResult(intent, -1, null)
        else
            startActivityForResult(intent, -1)
        return true
    }

    /**
     * Returns the cart with RESULT_CANCELED, so the caller can keep its current state of the
     * order.
     */
    private fun returnCancel() {
        val intent = Intent()
        intent.putExtra("shopping_cart", cart)
        setResult(Activity.RESULT_CANCELED, intent)
        finish()
    }

    /**
     * Runs on every start, not only on creation, so the extras are re-read and the logged-in check
     * is repeated each time the screen becomes visible.
     */
    override fun onStart() {
        super.onStart()
        if (intent.hasExtra("shopping_cart")) {
            cart = intent.extras?.getParcelable("shopping_cart")
            Timber.d("onStart: shopping cart = " + cart)
        }
        if (intent.hasExtra("questionnaires")) {
            questionnaires = intent.extras?.getParcelable("questionnaires")
            Timber.d("onStart: questionnaires = " + questionnaires)
        }
        if (intent.hasExtra("is_updating")) {
            isUpdating = intent.extras?.getBoolean("is_updating") ?: false
            Timber.d("onStart: is updating = " + isUpdating)
        }

        // Makes sure handleKYCForms always has a list object to append to.
        if (questionnaires == null) {
            questionnaires = KYCQuestionnaireList()
        }
        // Questionnaires that were passed in mean identification already happened earlier, so the
        // flow moves on at once, and only once.
        if (!questionnaires?.questionnaireList.isNullOrEmpty()) {
            Timber.d("onStart: !questionnaires?.questionnaireList.isNullOrEmpty(), launching next activity")
            launchNextActivity()
            return
        }

        // An existing session skips the identification button: contact details are rebuilt from
        // the saved prefs, with "" for missing fields, and KYC is checked again with the stored
        // token; its answer launches the next screen.
        if (isLoggedIn) {
            Timber.d("You are logged in")
            returningInLoggedInState = true
            val contactInformation = ContactInformation(
                prefs.sparName ?: "",
                prefs.sparStreetAddress ?: "",
                prefs.sparZip ?: "",
                prefs.sparCity ?: ""
            )
            cart?.contactInformation = contactInformation
            testForKYC(transactionCache.jwtToken)
        } else {
            Timber.d("You are NOT logged in")
            returningInLoggedInState = false
        }
        updateUI()
    }

    /**
     * Builds one slip row per order item, then an exchange-fee row of 0.0 and, if present, a
     * shipping-fee row. For example, two order items plus shipping give four rows. Order-item rows
     * show the amount with 0 decimals followed by the currency code, priced in the home currency.
     * A missing cart or home currency throws.
     */
    private fun updateUI() {
        val items = ArrayList<SlipItem>()

        for (orderItem in cart?.orderItems ?: throw NullPointerException()) {
            items.add(
                SlipItem(
                    String.format(
                        "%s %s",
                        NumberFormatUtil.formatCurrency(orderItem.amount, 0, this),
                        orderItem.currencyCode
                    ),
                    orderItem.estimatedPrice,
                    prefs.homeCurrency ?: throw NullPointerException()
                )
            )
        }
        items.add(
            SlipItem(
                getString(R.string.slip_label_exchange_fee),
                0.0,
                prefs.homeCurrency ?: throw NullPointerException()
            )
        )

        if (cart?.shippingFee != null) {
            items.add(
                SlipItem(
                    getString(R.string.slip_label_shipping_fee),
                    cart?.shippingFee?.amount ?: throw NullPointerException(),
                    cart?.shippingFee?.currencyCode ?: throw NullPointerException()
                )
            )
        }
        slipAdapter = SlipCurrencyAdapter(items)
        slip_recycler.adapter = slipAdapter
        slipAdapter?.notifyDataSetChanged()

        // Unlike the item rows, the total is formatted with 2 decimals.
        total_amount.text = NumberFormatUtil.formatCurrency(
            cart?.totalWithShipping ?: throw NullPointerException(),
            2,
            this
        )
    }

    /**
     * A one-column vertical grid, which lays the slip out as a simple list.
     */
    private fun initializeRecycler() {
        val gridLayoutManager = GridLayoutManager(this, 1)
        gridLayoutManager.orientation = GridLayoutManager.VERTICAL
        slip_recycler.layoutManager = gridLayoutManager
    }

    /**
     * Both buttons are disabled while the request runs, so it cannot be started twice; bankIdError
     * re-enables the identification button on failure.
     */
    private fun startBankIDRequest() {
        Timber.d("startBankIDRequest: starting...")
        setBankIdButtonEnabledState(false)
        setContinueButtonEnabledState(false)
        showProgressSnackbar(getString(R.string.message_bankid_starting))
        CurrencyRepository.initBankIdAuth()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { bankIdInitResponse ->
                    Timber.d("startBankIDRequest: Got bankid init response")
                    hideProgressSnackbar()
                    // Starts the app on this device when it is installed; otherwise shows the QR
                    // code for scanning from another device. Polling starts in both cases.
                    if (EnvironmentUtil.isBankIdInstalled(this)) {
                        Timber.d("BankId found on device")
                        launchBankIDApp(bankIdInitResponse.autoStartToken)
                    } else {
                        Timber.d("BankId not found on device, using QR code")
                        showQRCode(bankIdInitResponse.qrCode)
                    }
                    pollBankId(bankIdInitResponse.orderId, BANKID_POLLING_DELAY)
                    showProgressSnackbar(getString(R.string.status_waiting_for_bankid))
                },
                { error ->
                    Timber.e(error, "startBankIDRequest: Could not init BankID flow")
                    hideProgressSnackbar()
                    bankIdError()
                }
            )
            .addTo(compositeDisposable)
    }

    /**
     * Calls itself again after every "pending", so polling continues until "complete" or "failed"
     * arrives or an error occurs. An unknown status is only logged and schedules no further poll.
     * The delay postpones each emitted status by delayMillis, spacing the results out by 1500 ms.
     */
    private fun pollBankId(orderId: String, delayMillis: Long = 0) {
        Timber.d("pollBankId: orderId = " + orderId)
        CurrencyRepository.pollBankIdStatus(orderId)
            .delay(delayMillis, TimeUnit.MILLISECONDS)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { bankIdStatus ->
                    Timber.d("pollBankId: Got: " + bankIdStatus.status)
                    when (bankIdStatus.status) {
                        "pending" -> {
                            pollBankId(orderId, BANKID_POLLING_DELAY)
                        }
                        "complete" -> {
                            bankIdDone(bankIdStatus.completionDataId)
                        }
                        "failed" -> {
                            bankIdError()
                        }
                        else -> {
                            Timber.d("pollBankId: Unhandled status: " + bankIdStatus.status)
                        }
                    }
                },
                { error ->
                    Timber.e(error, "pollBankId: Could not poll BankID status")
                    bankIdError()
                }
            )
            .addTo(compositeDisposable)
    }

    /**
     * The id passed in is the completionDataId from the poll. The fetched token gets the "Bearer "
     * prefix before the customer lookup, which also stores it.
     */
    private fun bankIdDone(orderId: String) {
        CurrencyRepository.getJwtToken(orderId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { jwtToken ->

                    val bearerToken = "Bearer " + jwtToken.token
                    getCustomerInfoStoreBankIdToken(bearerToken)

                },
                { error ->
                    Timber.e(error, "Could not fetch jwt token")
                    bankIdError()
                }
            )
            .addTo(compositeDisposable)
    }

    /**
     * Stores the token with its "Bearer " prefix in transactionCache, then strips the prefix only
     * to decode the JWT and log its claims and its expireDate claim. Analytics needs a non-null
     * cart.
     */
    private fun storeBankIdToken(token: String) {
        Analytics.logSuccessfulIdentification(
            cart?.homeCurrencyCode ?: throw NullPointerException(),
            cart?.totalWithShipping ?: throw NullPointerException()
        )
        transactionCache.jwtToken = token
        val jwt = JWT(transactionCache.jwtToken.replace("Bearer ", ""))
        val claims: MutableMap<String, Claim> = jwt.claims

        for (claim in claims.entries) {
            Timber.d("bankIdDone: Found claim, key = ${claim.key}, value = ${claim.value}")
        }
        Timber.d("bankIdDone: predefined expiresAt: " + jwt.expiresAt)
        Timber.d("bankIdDone: expireDate: " + DateUtil.parseISODate(jwt.getClaim("expireDate").asString()))
    }

    /**
     * Clears the session token before opening the main screen, so the next visit starts without a
     * logged-in session.
     */
    internal fun clearBankIdSessionAndReturnToHome() {
        Timber.d("customer error, removing bankid and starting main activity")
        transactionCache.jwtToken = ""
        val intent = Intent(this@BankIDActivity, MainActivity::class.java)
        if (Build.VERSION.SDK_INT >= 16)
            startActivityForResult(intent, -1, null)
        else
            startActivityForResult(intent, -1)
    }

    /**
     * Resets the screen so the user can retry: the token is cleared, the QR code is hidden and the
     * identification button is shown and enabled again.
     */
    private fun bankIdError() {
        showErrorSnackbar(getString(R.string.error_bankid_generic))
        transactionCache.jwtToken = ""
        bankid_qr_code.visibility = View.GONE
        bankid_button.visibility = View.VISIBLE
        setBankIdButtonEnabledState(true)
    }

    /**
     * On success, prefs are written before testForKYC runs, because identificationCompleted builds
     * the contact information and label from those prefs.
     */
    private fun getCustomerInfoStoreBankIdToken(token: String) {
        CurrencyRepository.getCustomer(token)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { customer ->
                    Timber.d("Got customer: " + customer)
                    saveCustomerToPrefs(customer)
                    storeBankIdToken(token)
                    testForKYC(token)
                },
                { exception ->
                    Timber.d(exception, "Could not get customer info")
                    // Only an HTTP 400 whose exit code is in HANDLE_EXIT_CODES gets a specific
                    // message and a return home from the snackbar callback. Every other failure
                    // goes to bankIdError.
                    if (exception is HttpException) {
                        if (exception.code() == 400) {
                            val errorBody = exception.response()?.errorBody()
                            val responseString = errorBody?.string()
                            Timber.d("sendOrder: responseString = " + responseString)

                            val exitCode = getErrorCode(responseString)

                            if (Constants.HANDLE_EXIT_CODES.any { it == exitCode }) {
                                // Checked in order: the too-young codes, then the not-found codes,
                                // then EXIT_CODE_103, then a generic message for any other handled
                                // code.
                                val errorMsg = when {
                                    Constants.EXIT_CODES_TOO_YOUNG.any { it == exitCode } -> {
                                        getString(R.string.online_order_not_allowed_too_young)
                                    }
                                    Constants.EXIT_CODES_NOT_FOUND.any { it == exitCode } -> {
                                        getString(R.string.online_order_not_allowed_missing_adress_try_store)
                                    }
                                    exitCode == "EXIT_CODE_103" -> {
                                        getString(R.string.online_order_not_allowed)
                                    }
                                    else -> {
                                        getString(R.string.online_order_not_allowed_try_store)
                                    }
                                }
                                hideProgressSnackbar()
                                showErrorSnackbar(errorMsg) {
                                    clearBankIdSessionAndReturnToHome()
                                }
                            } else {
                                bankIdError()
                            }

                        } else {
                            bankIdError()
                        }
                    } else {
                        bankIdError()
                    }
                }
            )
            .addTo(compositeDisposable)
    }

    /**
     * Parses the error body as Errors and returns the code of its first entry. A null or empty
     * body, or a body that doesn't parse as Errors, gives ""; an empty errors list gives null.
     */
    private fun getErrorCode(responseString: String?): String? {
        if (!responseString.isNullOrEmpty()) {
            try {
                val moshi = Moshi.Builder()
                    .add(KotlinJsonAdapterFactory())
                    .build()

                val adapter: JsonAdapter<Errors> = moshi.adapter(Errors::class.java)
                val errors = adapter.fromJson(responseString)

                Timber.d("getCustomerInfoStoreBankIdToken: errors = %s", errors)
                return errors?.errors?.firstOrNull()?.code
            } catch (exception: IOException) {
                // Malformed JSON: fall through and return an empty code
            } catch (exception: JsonDataException) {
                // JSON of another shape: likewise an empty code
            }
        }
        return ""
    }

    /**
     * An empty form list means no questionnaire is needed, so identification completes directly.
     */
    private fun testForKYC(token: String) {
        CurrencyRepository.getKYC(token)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { forms ->
                    Timber.d("Got KYC list: " + forms)
                    if (forms.size > 0) {
                        handleKYCForms(forms)
                    } else {
                        identificationCompleted()
                    }
                },
                { throwable ->
                    Timber.e(throwable, "Could not get KYC list")
                    bankIdError()
                }

            )
            .addTo(compositeDisposable)
    }

    /**
     * Missing address parts are stored as null; readers of these prefs substitute "" for them.
     */
    private fun saveCustomerToPrefs(customer: Customer) {
        prefs.sparName = customer.name
        prefs.sparStreetAddress = customer.address?.street
        prefs.sparZip = customer.address?.zipCode
        prefs.sparCity = customer.address?.city

    }

    /**
     * Appends one questionnaire per form. A logged-in return skips identificationCompleted because
     * onStart already set the contact information.
     */
    private fun handleKYCForms(forms: List<KYCForm>) {
        for (form in forms) {
            questionnaires?.questionnaireList?.add(createKYCQuestionnaire(form))
        }
        if (returningInLoggedInState) {
            launchNextActivity()
        } else {
            identificationCompleted()
        }
    }

    /**
     * Copies each question and its alternatives into model objects with no selected answer. These
     * null answers are what make isKYCQueriesDone send the user to the questionnaires.
     */
    private fun createKYCQuestionnaire(form: KYCForm): KYCQuestionnaire {
        val questions = ArrayList<Question>()
        for (question in form.questions) {
            val alternatives = ArrayList<Alternative>()
            for (alternative in question.alternatives) {
                alternatives.add(Alternative(alternative.id, alternative.text))
            }
            questions.add(Question(question.id, question.text, alternatives, null))
        }
        val questionnaire =
            KYCQuestionnaire(questions, form.formId, form.productId, form.productType)
        Timber.d("createKYCQuestionnaire: Created " + questionnaire)
        return questionnaire
    }

    /**
     * Both buttons are disabled once identification is complete, and the label shows the saved
     * name before the flow moves to the next screen.
     */
    private fun identificationCompleted() {
        hideProgressSnackbar()
        val contactInformation = ContactInformation(
            prefs.sparName ?: "",
            prefs.sparStreetAddress ?: "",
            prefs.sparZip ?: "",
            prefs.sparCity ?: ""
        )
        cart?.contactInformation = contactInformation
        Timber.d("cart = " + cart)
        setContinueButtonEnabledState(false)
        setBankIdButtonEnabledState(false)
        label_bankid.text = String.format(
            getString(R.string.label_bankid_identification_done),
            prefs.sparName
        )
        launchNextActivity()
    }

    /**
     * Opens the bankid: URI with the auto-start token, restricted to the package set on the
     * intent.
     */
    private fun launchBankIDApp(autoStartToken: String) {
        val intent = Intent()
        intent.setPackage("com.bankid.bus")
        intent.action = Intent.ACTION_VIEW
        intent.data =
            Uri.parse("bankid:///?autostarttoken=" + autoStartToken + "&redirect=" + ("null "))
        startActivity(intent)
    }

    /**
     * The QR code arrives Base64-encoded; the decoded bytes are loaded as a bitmap, and it
     * replaces the button while the other device is used.
     */
    private fun showQRCode(qrCode: String) {
        val imageAsBytes = Base64.decode(qrCode, Base64.DEFAULT)

        Glide.with(this)
            .asBitmap()
            .load(imageAsBytes)
            .into(bankid_qr_code)

        bankid_button.visibility = View.GONE
        bankid_qr_code.visibility = View.VISIBLE

        label_bankid.text = getString(R.string.label_bankid_other_device)
    }

    private fun hideQRCode() {
        bankid_button.visibility = View.VISIBLE
        bankid_qr_code.visibility = View.GONE
    }

    /**
     * The flag is flipped right after the animation starts, and rotateExpander reads the flag
     * whenever the animation listener runs.
     */
    private fun toggleSlip() {
        Timber.d("toggleSlip")
        if (isSlipExpanded) {
            detail_section.collapse(withAnimationListener = {
                rotateExpander()
            })
        } else {
            detail_section.expand(withAnimationListener = {
                rotateExpander()
            })
        }
        isSlipExpanded = !isSlipExpanded
    }

    /**
     * Open shows the arrow at 0° and closed at 180°.
     */
    private fun rotateExpander() {
        if (isSlipExpanded) {
            expander.rotation = 0f
        } else {
            expander.rotation = 180f
        }
    }
    /**
     * Always returns true, so the continue click is limited only by the button's enabled state.
     */
    private fun isCompleted(): Boolean {
        return true
    }

}
