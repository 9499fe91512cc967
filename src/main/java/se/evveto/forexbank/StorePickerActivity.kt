/*
 * Lets the user choose a pickup store for a currency reservation and attaches it to the shopping
 * cart. onCreate asks CurrencyRepository for the market's pickup stores, and handleStoreApiResult
 * keeps the reservation pickup points in storesMap and searchableStores, the list the adapter
 * filters and shows. If fine location is granted, populateStoreListWithDistances fetches the last
 * known location and handleStoreDistances rebuilds the list with distances. A tap fills the cart's
 * delivery method and allowed payment methods, asks for a pickup date when the store needs one,
 * then returnOk either hands the cart back or opens the contact details step.
 */
package se.evveto.forexbank

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.DatePicker
import android.widget.TextView

import androidx.core.app.ActivityCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.model.LatLng
import com.google.android.material.snackbar.Snackbar
import com.mancj.materialsearchbar.MaterialSearchBar
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers

import java.util.Calendar
import java.util.Date
import java.util.Timer
import java.util.TimerTask

import kotlinx.android.synthetic.main.activity_store_picker.*

import se.evveto.forexbank.adapters.StoreListAdapter
import se.evveto.forexbank.data.model.CurrencyShoppingCart
import se.evveto.forexbank.data.model.DeliveryMethod
import se.evveto.forexbank.data.model.DeliveryPaymentOptions
import se.evveto.forexbank.data.model.SearchableStore
import se.evveto.forexbank.data.source.CurrencyRepository
import se.evveto.forexbank.data.source.remote.Store
import se.evveto.forexbank.extensions.hideKeyboard
import se.evveto.forexbank.util.Analytics
import se.evveto.forexbank.util.DateUtil
import se.evveto.forexbank.util.FlatEarthDist

import timber.log.Timber

class StorePickerActivity : BaseActivity(), DatePickerDialog.OnDateSetListener, MaterialSearchBar.OnSearchActionListener {

    /**
     * Cart and options are only filled from intent extras in onStart, so they stay null if the
     * launching intent lacks those keys.
     */
    var cart: CurrencyShoppingCart? = null
    var deliveryPaymentOptions : DeliveryPaymentOptions? = null
    private var isInfoShown: Boolean = false
    /**
     * When true, returnOk sends the cart back to the caller instead of moving on to
     * ContactDetailsActivity.
     */
    var isUpdating: Boolean = false

    /**
     * Provides access to the Fused Location Provider API.
     */
    var fusedLocationClient: FusedLocationProviderClient? = null

    /**
     * Represents a geographical location.
     */
    var lastLocation: Location? = null

    /**
     * Fragment tag used only by showMaterialDatePicker when it shows its dialog.
     */
    val dialogFragmetTag = "CALDROID_DIALOG_FRAGMENT"

    // Used in checking for runtime permissions.
    private val REQUEST_PERMISSIONS_REQUEST_CODE = 34

    /**
     * Keyed by store id and filled only with stores whose pickUpPointForReservation is true;
     * handleStoreDistances rebuilds the list from these values.
     */
    val storesMap = HashMap<String, Store>()
    /**
     * The adapter holds this same list instance, so every clear and add here must be followed by a
     * re-filter and notifyDataSetChanged to reach the screen.
     */
    val searchableStores = ArrayList<SearchableStore>()

    /**
     * Built at construction with a reference to storeListItemClicked, so taps go straight into the
     * cart logic below.
     */
    val storeAdapter = StoreListAdapter(searchableStores, false, this::storeListItemClicked)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_store_picker)

        // Replaces the toolbar overflow icon with an information icon, since the overflow menu
        // holds the info entries from menu_info.
        val drawable = getDrawable(R.drawable.information);
        toolbar.overflowIcon = drawable;
        toolbar.showOverflowMenu();

        setSupportActionBar(toolbar)
        setToolBarStyle(toolbar)
        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)
        actionBar?.setHomeButtonEnabled(true)

        // Created before any list work so populateStoreListWithDistances can use it once stores
        // and permission are in place.
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)

        initializeRecycler()

        store_recycler.adapter = storeAdapter

        // Each keystroke filters the adapter right away, so the search needs no confirm step.
        search_bar.addTextChangeListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) = Timber.d( "beforeTextChanged" )

            // One Timer per edit, none before the first; afterTextChanged replaces it so only the
            // last edit's task is still pending.
            var timer: Timer? = null
            val delay = Constants.typingFinishedMillis // milliseconds

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                Timber.d( "onTextChanged Searching for $s")
                // Cancels the task scheduled by the previous edit; a cancelled java.util.Timer
                // cannot schedule again, which is why afterTextChanged makes a new one.
                timer?.cancel()

                storeAdapter.filter.filter(s)
                showSearchResults()
            }

            override fun afterTextChanged(s: Editable) {
                Timber.d("afterTextChanged")

                Timber.d("afterTextChanged, scheduling timer...")
                val text = s.toString()
                val thisTimer = Timer()
                this.timer = thisTimer
                thisTimer.schedule(object : TimerTask() {
                    override fun run() {
                        // Runs on the Timer's own thread one second after the last edit and only
                        // logs, and only when text, read on the main thread, is present; then the
                        // Timer ends its thread.
                        if (text.length > 0) {
                            Timber.d("afterTextChanged, timer.run, invoking logSearchStore()")
                        }
                        thisTimer.cancel()
                    }
                }, delay)

            }
        })

        search_bar.setOnSearchActionListener(this)

        val snackMessage = getString(R.string.message_fetching_stores)
        showProgressSnackbar(snackMessage)

        // prefs.market is asserted non-null; with no market set this throws before any request is
        // made.
        CurrencyRepository.getReservationPickupStoresFromApi(prefs.market!!)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                               stores -> Timber.d("Got: $stores, size: ${stores.size}")
                               hideProgressSnackbar()
                               // The snackbar is hidden before the list is built so it does not
                               // cover the results.
                               handleStoreApiResult(stores.toList())
                           }, {
                               // show error
                               error -> hideProgressSnackbar()
                               val errorMessage = getString(R.string.error_fetching_stores)
                               showErrorSnackbar(errorMessage)
                               Timber.e(error, "Got error!!")
                
                           })
                .addTo(compositeDisposable)

        Timber.d("Pickup stores requested")
    }

    override fun onStart() {
        super.onStart()

        // Extras are read on every onStart, not only the first; a missing key leaves the current
        // value unchanged.
        if (intent.hasExtra("shopping_cart")) {
            cart = intent.extras?.getParcelable("shopping_cart")
            Timber.d("onStart: shopping cart = ${cart}")
        }

        if (intent.hasExtra("delivery_payment_options")) {
            deliveryPaymentOptions = intent.extras?.getParcelable("delivery_payment_options")
            Timber.d("onStart: deliveryPaymentOptions = ${deliveryPaymentOptions}")
        }

        if (intent.hasExtra("is_updating")) {
            // A present key whose value cannot be read falls back to false, meaning the forward
            // flow to contact details.
            isUpdating = intent.extras?.getBoolean("is_updating") ?: false
            Timber.d("onStart: is updating = ${isUpdating}")
        }
    }

    private fun returnOk() {
        // Marks the delivery step done before the cart is passed on in either branch.
        cart?.deliveryMethod?.isCompleted = true

        // Analytics are sent only when a store id is set; the casts assume the currency code and
        // total are present.
        if (cart?.deliveryMethod?.storeId != null) {
            Analytics.logSelectPickupStore(cart?.deliveryMethod?.storeId as String,
                                           cart?.homeCurrencyCode as String,
                                           cart?.totalWithShipping as Double)
        }

        // Editing an existing reservation returns the updated cart as the result; a new
        // reservation continues forward and this activity stays on the stack.
        if (isUpdating) {
            val resultIntent = Intent()
            resultIntent.putExtra("shopping_cart", cart)
            setResult(Activity.RESULT_OK, resultIntent)
            finish()
        } else {
            // a delivery method has been selected, go on to the contact details page
            val intent = Intent(this, ContactDetailsActivity::class.java)
            intent.putExtra("shopping_cart", cart)
            // The three-argument overload with an options Bundle needs API 16, so older versions
            // use the two-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                startActivityForResult(intent, Activity.RESULT_OK, null)
            } else {
                startActivityForResult(intent, Activity.RESULT_OK)
            }
        }
    }

    private fun returnCancel() {
        // Back and the home arrow both come here, so leaving always logs the step return and
        // reports RESULT_CANCELED.
        Analytics.logReturnToEarlierReservationStep(cart?.homeCurrencyCode as String,
                                                    cart?.totalWithShipping as Double)
        setResult(Activity.RESULT_CANCELED)
        finish()
    }

    override fun onBackPressed() {
        returnCancel()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // inflate menu
        menuInflater.inflate(R.menu.menu_info, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        var rVal: Boolean
        when (item.itemId) {
            // Consumed without any action; unknown ids are left to the base class.
            R.id.action_settings -> rVal = true
            android.R.id.home -> {
                returnCancel()
                rVal = true
            }
            R.id.action_about_gdpr -> {
                rVal = launchAboutGDPR()
            }
            R.id.action_about_reservations -> {
                rVal = launchAboutReservations()
            }
            else -> rVal = super.onOptionsItemSelected(item)
        }
        return rVal
    }

    /**
     * Returns true so the menu selection counts as handled.
     */
    private fun launchAboutGDPR(): Boolean {
        val intent = Intent(this, GDPRActivity::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            startActivityForResult(intent, Activity.RESULT_OK, null)
        } else {
            startActivityForResult(intent, Activity.RESULT_OK)
        }
        return true
    }

    private fun launchAboutReservations(): Boolean {

        val intent = Intent(this, AboutReservationsActivity::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            startActivityForResult(intent, Activity.RESULT_OK, null)
        } else {
            startActivityForResult(intent, Activity.RESULT_OK)
        }
        return true
    }

    // Called when the searchbar is enabled or disabled.
    override fun onSearchStateChanged(enabled: Boolean) {
    }

    // Called when the user hits the search button on the keyboard
    override fun onSearchConfirmed(text: CharSequence?) {

        // Filtering already happened on each keystroke, so confirming only hides the keyboard.
        hideKeyboard()
    }

    override fun onButtonClicked(buttonCode: Int) {
        // Button code may be MaterialSearchBar.BUTTON_SPEECH or MaterialSearchBar.BUTTON_BACK
    }

    private fun showSearchResults() {
        store_recycler.visibility = View.VISIBLE
    }

    private fun hideSearchResults() {
        store_recycler.visibility = View.GONE
    }

    /**
     * Payment methods are set before the date check, so they are already in the cart whether
     * returnOk runs now or after a date is picked.
     */
    private fun storeListItemClicked(searchableStore: SearchableStore) {

        // The display address joins the street part and locality with a comma, e.g. "Main St 1"
        // and "Town" give "Main St 1, Town".
        var deliveryMethod = DeliveryMethod(storeId = searchableStore.id,
                                            storeDescription = searchableStore.address + ", " + searchableStore.locality,
                                            deliveryMethodId = "deliveryStore",
                                            deliveryMethodName = "Store")
        cart?.deliveryMethod = deliveryMethod

        // Cleared first so methods from a store tapped earlier do not carry over.
        cart?.paymentMethodsAvailable?.clear()

        // check if payment card is supported for pickup
        searchableStore.store.pickUpPointForOnlinePurchase?.let {
            if (it) {
                // Card payment is offered only when the store is an online purchase pickup point
                // and the market is "SWE".
                if (paymentCardOnlySupportedInSweden()) {
                    val pick = deliveryPaymentOptions
                            ?.deliveryPaymentMethods?.get("deliveryStore")
                            ?.childOptions?.get("paymentCard")

                    Timber.d("storeListItemClicked: pickUpPointForOnlinePurchase")
                    // Options lacking deliveryStore/paymentCard (none come with a change from the
                    // reservation summary) add nothing.
                    pick?.let { cart?.paymentMethodsAvailable?.put("paymentCard", it) }
                }
            }
        }

        // check if store supports reservation
        searchableStore.store.pickUpPointForReservation?.let {
            if (it) {

                Timber.d("storeListItemClicked: pickUpPointForReservation")
                val pick = deliveryPaymentOptions
                        ?.deliveryPaymentMethods?.get("deliveryStore")
                        ?.childOptions?.get("paymentStore")

                // Likewise only when deliveryStore/paymentStore exists in the options.
                pick?.let { cart?.paymentMethodsAvailable?.put("paymentStore", it) }
            }
        }

        // check if we should pick up a date
        searchableStore.store.pickUpDateRequired?.let {
            if (it) {

                showDatePickerDialog(searchableStore.store)
            } else {
                // A store with false or null pickUpDateRequired finishes at once, with no
                // requested date.
                returnOk()
            }
        } ?: kotlin.run {
            returnOk()
        }



    }

    private fun paymentCardOnlySupportedInSweden(): Boolean {
        // A null market gives false, so card payment is then never offered.
        return (prefs.market?.equals("SWE")?:false)
    }

    override fun onDateSet(view: DatePickerDialog?, year: Int, monthOfYear: Int, dayOfMonth: Int) {

        val calendar = Calendar.getInstance()
        // Month is zero-based as in Calendar; the time of day stays at the current time, only the
        // date changes.
        calendar.set(year, monthOfYear, dayOfMonth)

        cart?.deliveryMethod?.requestedDate = calendar.time

        returnOk()
    }

    /**
     * Limits the selectable range to 3 through 30 days from today, counted in calendar days with
     * no bank day check.
     */
    private fun showMaterialDatePicker() {

        val calendar = Calendar.getInstance()
        val datePickerDialog = com.wdullaer.materialdatetimepicker.date.DatePickerDialog.newInstance(this, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH))

        // get default minimum date - current date + 3 days
        val minCalendar = Calendar.getInstance()
        minCalendar.add(Calendar.DAY_OF_YEAR, 3)

        // get default max date - current date + 30 days
        var maxCalendar = Calendar.getInstance()
        maxCalendar.add(Calendar.DAY_OF_YEAR, 30)


        datePickerDialog.setTitle("Hejsan")
        datePickerDialog.setMinDate(minCalendar)
        datePickerDialog.setMaxDate(maxCalendar)
        datePickerDialog.setThemeDark(false)
        // set style for the dialog
        datePickerDialog.setStyle(R.style.ForexDatePickerStyle, R.style.ForexDatePickerDialogTheme)

        datePickerDialog.setOkColor(resources.getColor(R.color.text_black))
        datePickerDialog.setCancelColor(resources.getColor(R.color.text_black))

        datePickerDialog.show(supportFragmentManager, dialogFragmetTag)
    }

    /**
     * Builds an AlertDialog around a platform DatePicker whose earliest date lies after two bank
     * days of the store, with the OK button completing the selection.
     */
    private fun showDatePickerDialog(store: Store) {
        val picker = DatePicker(this)

        // min date is tomorrow
        var minDate = Date(System.currentTimeMillis() + (24 * 60 * 60 * 1000))

        Timber.d("showDatePickerDialog, minDate = $minDate")

        // move the min date forward, one day at a time, until two bank days have been passed
        var i = 1
        // Counts bank days from tomorrow and always advances one day, so the minimum ends up the
        // day after the second bank day. Asked on a Thursday, with Friday and Monday as bank days
        // and the weekend not: Friday counts (i=2), Saturday and Sunday are skipped, Monday counts
        // (i=3), giving Tuesday.
        while (i < 3) {
            Timber.d("showDatePickerDialog, too early or not a bank day, adding one Day")
            val cal = Calendar.getInstance()
            cal.time = minDate
            cal.add(Calendar.DAY_OF_YEAR, 1)

            // The day is tested before advancing, so the date checked is the one the loop has just
            // reached, not the next one.
            if (DateUtil.isBankDay(store, minDate)) {
                i++
            }
            minDate = cal.time
            Timber.d("showDatePickerDialog, new minDate = $minDate")
        }
        picker.setMinDate(minDate.time)

        // 2592000000 ms is 30 × 86400000, so the window is 30 days from the computed minimum, not
        // from today.
        val maxDate = minDate.time + 2592000000L
        picker.setMaxDate(maxDate) // set to 30 days in millis

        val title = TextView(this)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            title.setTextAppearance(R.style.MediumText)
        } else {
            title.setTextAppearance(this, R.style.MediumText)
        }

        
        title.text = getString(R.string.title_dialog_datepicker_reservation)
        title.gravity = Gravity.CENTER
        // Padding is in raw pixels, so its visible size varies with screen density.
        title.setPadding(64,32,64,32)
        title.background = getDrawable(R.color.colorPrimary)


        val builder = androidx.appcompat.app.AlertDialog.Builder(this, R.style.AlertDialogCustom)
        builder.setCustomTitle(title)
        builder.setView(picker)
        builder.setPositiveButton(getText(R.string.button_datepicker_ok), DialogInterface.OnClickListener { dialogInterface, i ->
            Timber.d("PositiveButton pressed: year = ${picker.year}, month = ${picker.month}, day = ${picker.dayOfMonth}")

            val calendar = Calendar.getInstance()
            // Same conversion as onDateSet: zero-based month and the current time of day.
            calendar.set(picker.year, picker.month, picker.dayOfMonth)

            cart?.deliveryMethod?.requestedDate = calendar.time

            returnOk()
        })
        // Cancel only closes the dialog; the delivery method stays on the cart uncompleted, and
        // another store can be tapped.
        builder.setNegativeButton(getText(R.string.button_datepicker_cancel), DialogInterface.OnClickListener { dialogInterface, i ->
            Timber.d("PositiveButton pressed")

        })

        var datePickerDialog = builder.create()
        datePickerDialog.show();
    }

    private fun initializeRecycler() {
        // A grid with one span acts as a plain vertical list; the divider takes the same
        // orientation.
        val mLayoutManager = GridLayoutManager(this, 1)
        mLayoutManager.orientation = LinearLayoutManager.VERTICAL
        val dividerItemDecoration = DividerItemDecoration(this,
                                                          mLayoutManager.orientation)
        this.store_recycler.addItemDecoration(dividerItemDecoration)
        this.store_recycler.layoutManager = mLayoutManager
    }

    public override fun onPause() {
        super.onPause()
    }

    /**
     * Replaces the list contents with the API result; stores whose pickUpPointForReservation is
     * null or false are left out.
     */
    private fun handleStoreApiResult(stores: List<Store>) {
        searchableStores.clear()

        for (store in stores) {
            store.pickUpPointForReservation?.let { if (it) {
                storesMap[store.id] = store


                //read the address of the store
                var address = ""

                val addressLines = store.address?.addressLines
                if (addressLines != null && !addressLines.isEmpty()) {
                    var isFirstLine = true
                    // Address lines are joined with single spaces, e.g. ["Main St 1", "Floor 2"]
                    // becomes "Main St 1 Floor 2"; no lines gives an empty address.
                    for (addressLine in addressLines) {
                        if (!isFirstLine) {
                            address += " "
                        }
                        address += addressLine
                        isFirstLine = false
                    }
                }

                // Distance starts as null; it is filled in only once handleStoreDistances runs
                // with a known location.
                searchableStores.add(SearchableStore(id = store.id,
                                                     locationName = store.locationName ?: "",
                                                     phoneNumber = store.primaryPhone ?: "",
                                                     address = address,
                                                     locality = store.address?.locality ?: "",
                                                     distance = null,
                                                     store = store))
            }
            }
        }

        // Without permission the list shows without distances, and onRequestPermissionsResult
        // starts the distance pass if permission is granted.
        if (!checkPermissions()) {
            requestPermissions()

        } else {

            populateStoreListWithDistances()
        }
        // An empty filter resets any earlier search so every kept store is shown.
        storeAdapter.filter.filter("")
        storeAdapter.notifyDataSetChanged()
    }

    private fun handleStoreDistances() {
        // Rebuilt from storesMap values, so the order follows HashMap iteration rather than the
        // order the API returned.
        searchableStores.clear()

        for (store in storesMap.values) {

            //read the address of the store
            var address = ""

            val addressLines = store.address?.addressLines
            if (addressLines != null && !addressLines.isEmpty()) {
                var isFirstLine = true
                for (addressLine in addressLines) {
                    if (!isFirstLine) {
                        address += " "
                    }
                    address += addressLine
                    isFirstLine = false
                }
            }

            var distance: Double? = null
            // With no location the distance stays null, the same as before the pass.
            lastLocation?.let {
                val currentLocation = LatLng(it.latitude, it.longitude)

                // FlatEarthDist computes the distance from the store's coordinates to the device.
                distance = FlatEarthDist.distance(store.latLng, currentLocation)
            }
            Timber.d("Found distance of $address to $distance")
            searchableStores.add(SearchableStore(id = store.id,
                                                 locationName = store.locationName ?: "",
                                                 phoneNumber = store.primaryPhone ?: "",
                                                 address = address,
                                                 locality = store.address?.locality ?: "",
                                                 distance = distance,
                                                 store = store))


        }

        storeAdapter.filter.filter("")
        storeAdapter.notifyDataSetChanged()

        Timber.d("*************************************************************************** handleStoreDistances done")
    }

    /**
     * Lint is silenced because both callers run this only after the fine location permission check
     * or grant.
     */
    @SuppressLint("MissingPermission")
    private fun populateStoreListWithDistances() {
        // The listener is tied to this activity, so it runs on the main thread and is dropped when
        // the activity stops.
        fusedLocationClient?.lastLocation?.addOnSuccessListener(this) { location ->
            // Got last known location. In some rare situations this can be null.

            if (location != null && storesMap.size > 0) {
                lastLocation = location

                handleStoreDistances()
            }
        }
    }

    /**
     * Return the current state of the permissions needed.
     */
    private fun checkPermissions(): Boolean {
        val permissionState = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
        return permissionState == PackageManager.PERMISSION_GRANTED
    }

    private fun requestPermissions() {
        // True when the user refused before without choosing never to be asked again.
        val shouldProvideRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)
        // Provide an additional rationale to the user. This would happen if the user denied the
        // request previously, but didn't check the "Don't ask again" checkbox.
        if (shouldProvideRationale) {
            Timber.i("Displaying permission rationale to provide additional context.")
            showSnackbar(R.string.permission_rationale, android.R.string.ok,
                         View.OnClickListener { // Request permission
                             // The result comes back in onRequestPermissionsResult with
                             // REQUEST_PERMISSIONS_REQUEST_CODE.
                             ActivityCompat.requestPermissions(this@StorePickerActivity,
                                                               arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                                                               REQUEST_PERMISSIONS_REQUEST_CODE)
                         })
        } else {
            Timber.i(javaClass.getSimpleName(), "Requesting permission")
            // Request permission. It's possible this can be auto answered if device policy
            // sets the permission in a given state or the user denied the request
            // previously and checked "Never ask again".
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                                              REQUEST_PERMISSIONS_REQUEST_CODE)

        }
    }

    override fun onRequestPermissionsResult(requestCode: Int,
                                            permissions: Array<String>,
                                            grantResults: IntArray) {
        Timber.i("onRequestPermissionResult")
        // Only fine location is requested, so the first grant result is the one that matters.
        if (requestCode == REQUEST_PERMISSIONS_REQUEST_CODE) {
            if (grantResults.size <= 0) {
                // If user interaction was interrupted, the permission request is cancelled and you
                // receive empty arrays.
                Timber.i("User interaction was cancelled.")
            } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission was granted.
                Timber.i("Permission granted.")
                // Runs the distance pass that handleStoreApiResult skipped for lack of permission.
                populateStoreListWithDistances()

            } else {
                // Permission denied.

                // Notify the user via a SnackBar, with an action that opens the app settings.
                showSnackbar(R.string.permission_denied_explanation, R.string.settings,
                             View.OnClickListener {
                                 // Build intent that displays the App settings screen.
                                 val intent = Intent()
                                 intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                                 // A package: URI for this app's id opens its details page in
                                 // system settings, where location can be allowed.
                                 val uri = Uri.fromParts("package",
                                                         "se.evveto.forexbank", null)
                                 intent.data = uri
                                 // NEW_TASK opens the settings screen as its own task, outside
                                 // this app's back stack.
                                 intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                                 startActivity(intent)
                             })
            }
        }
    }

    /**
     * Shows a [Snackbar].
     *
     * @param mainTextStringId The id for the string resource for the Snackbar text.
     * @param actionStringId   The text of the action item.
     * @param listener         The listener associated with the Snackbar action.
     */
    private fun showSnackbar(mainTextStringId: Int, actionStringId: Int, listener: View.OnClickListener) {
        // LENGTH_INDEFINITE keeps the message up until the action is tapped or it is swiped away,
        // so the user has to respond to it.
        Snackbar.make(findViewById(android.R.id.content), getString(mainTextStringId), Snackbar.LENGTH_INDEFINITE)
                .setAction(getString(actionStringId), listener).show()
    }
}
