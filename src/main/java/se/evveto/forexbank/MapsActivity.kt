/*
 * Shows stores as markers on a Google map, lets the user find them through a search list, and
 * opens an info pane with a store's details and opening hours. onCreate wires up the map fragment,
 * bottom navigation, search bar and result list. When the map is ready, onMapReady loads stores on
 * an io thread, and plotStores adds the markers, fills searchableStores and zooms to fit them all.
 * If fine location is granted, setLocationBasedZoom recomputes distances from the last known
 * location and zooms to the user and the nearest store; otherwise the permission flow runs first
 * and continues in onRequestPermissionsResult. Each marker's tag holds its Store, which every
 * click path reads back, and isInfoShown tracks whether the pane is open.
 */
package se.evveto.forexbank

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.ImageButton
import android.widget.ListView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.snackbar.Snackbar
import com.mancj.materialsearchbar.MaterialSearchBar

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers

import java.util.Timer
import java.util.TimerTask

import se.evveto.forexbank.adapters.StoreHoursAdapter
import se.evveto.forexbank.adapters.StoreListAdapter
import se.evveto.forexbank.data.model.SearchableStore
import se.evveto.forexbank.data.model.StoreHours
import se.evveto.forexbank.data.source.CurrencyRepository
import se.evveto.forexbank.data.source.remote.Store
import se.evveto.forexbank.extensions.hideKeyboard
import se.evveto.forexbank.util.Analytics
import se.evveto.forexbank.util.FlatEarthDist
import se.evveto.forexbank.util.ImageUtil

import timber.log.Timber

/**
 * Implements the map, marker, info-window and search-bar callbacks itself, so it registers this
 * with the search bar in onCreate and with the map in plotStores.
 */
class MapsActivity : BaseActivity(), OnMapReadyCallback, GoogleMap.OnMarkerClickListener,
        GoogleMap.OnMapClickListener, GoogleMap.OnInfoWindowClickListener, MaterialSearchBar.OnSearchActionListener {


  /**
   * Assigned only in onMapReady; every other use of map comes from callbacks that start after the
   * map is ready.
   */
  private lateinit var map: GoogleMap
  /**
   * Matched in onRequestPermissionsResult to recognise the answer to this activity's location
   * request.
   */
  private val REQUEST_PERMISSIONS_REQUEST_CODE = 34

  /**
   * Keyed by store id so a SearchableStore picked from the list can find its marker. A duplicate
   * id replaces the earlier map entry, although both markers stay drawn on the map.
   */
  val markers: HashMap<String, Marker> = HashMap()
  val storesMap: HashMap<String, Store> = HashMap()
  /**
   * This exact instance is handed to StoreListAdapter, so plotStores and handleStoreDistances
   * clear and refill it in place rather than replacing it.
   */
  val searchableStores: ArrayList<SearchableStore> = ArrayList()

  /**
   * Mirrors the visibility of info_layout and is written only by showInfoPane and hideInfoPane.
   */
  private var isInfoShown = false

  var fusedLocationClient: FusedLocationProviderClient? = null
  var currLocationMarker: Marker? = null
  /**
   * Set only by the success listener in setLocationBasedZoom; until then plotStores leaves every
   * distance null.
   */
  var lastLocation: Location? = null


  /**
   * Choosing the calculator replaces this screen and finishes it. Settings opens on top, so Back
   * returns here. The store finder item is this screen and only confirms the selection. Returning
   * false for any other id leaves the selection unchanged.
   */
  private val mOnNavigationItemSelectedListener = BottomNavigationView.OnNavigationItemSelectedListener { item ->
    when (item.itemId) {
      R.id.navigation_currency_calculator -> {
        startActivity(Intent(this, MainActivity::class.java))
        finish()
        return@OnNavigationItemSelectedListener true
      }

      R.id.navigation_store_finder -> {
        return@OnNavigationItemSelectedListener true
      }

      R.id.navigation_settings -> {
        startActivity(Intent(this, SettingsActivity::class.java))
        return@OnNavigationItemSelectedListener true
      }
    }
    false
  }


  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_maps)
    // Obtain the SupportMapFragment and get notified when the map is ready to be used.
    val mapFragment = supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
    // onMapReady is called later, once the map exists; store loading starts from there.
    mapFragment.getMapAsync(this)

    fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)

    // Starts with the pane closed so the view and isInfoShown agree.
    hideInfoPane()


    // Bottom navigation
    findViewById<BottomNavigationView>(R.id.bottom_nav).selectedItemId = R.id.navigation_store_finder
    // The listener is attached after the programmatic selection above, so that selection does not
    // run it.
    findViewById<BottomNavigationView>(R.id.bottom_nav).setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener)

    // Search
    val adapter = StoreListAdapter(searchableStores, true) { storeListItemClicked(it) }
    // The layout manager must be in place before the list is shown; the list stays hidden until
    // the user types.
    initializeRecycler()
    findViewById<RecyclerView>(R.id.store_recycler).adapter = adapter
    hideSearchResults()

    findViewById<MaterialSearchBar>(R.id.search_bar).addTextChangeListener(object : TextWatcher {
      // A cancelled Timer cannot schedule again, which is why afterTextChanged creates a new one
      // for each edit; none exists before the first.
      var timer: Timer? = null
      val delay = Constants.typingFinishedMillis

      // Analytics debounce. Each edit schedules a log for one second later, and the next
      // keystroke's onTextChanged cancels it. Typing "abc" quickly therefore logs only "abc". The
      // text is read here, on the main thread, and the Timer ends its thread once the task ran.
      override fun afterTextChanged(editable: Editable) {
        Timber.d("afterTextChanged")

        Timber.d("afterTextChanged, scheduling timer...")
        val text = editable.toString()
        val thisTimer = Timer()
        timer = thisTimer
        thisTimer.schedule(object : TimerTask() {
          override fun run() {
            if (!text.isNullOrEmpty())  {
              Timber.d("afterTextChanged, timer.run, invoking logSearchStore()")
              Analytics.logSearchStore(text)
            }
            thisTimer.cancel()
          }
        }, delay)

      }

      override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {
        Timber.d("beforeTextChanged")
        // Every edit first hides the list and the pane; onTextChanged shows the list again only
        // when text remains, so clearing the field leaves it hidden.
        hideSearchResults()
        hideInfoPane()
      }

      override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
        Timber.d("onTextChanged Searching for $charSequence")
        timer?.cancel()

        // Checks the search bar's current text. When it is empty, the list stays hidden from
        // beforeTextChanged.
        if (!findViewById<MaterialSearchBar>(R.id.search_bar).text.isNullOrEmpty()) {
          adapter.filter.filter(charSequence)
          showSearchResults()
        }
      }

    })

    // Of the search actions, only confirming does anything: it hides the keyboard.
    findViewById<MaterialSearchBar>(R.id.search_bar).setOnSearchActionListener(this)


    findViewById<ImageButton>(R.id.close_info_button).setOnClickListener {
      hideInfoPane()
    }
  }

  private fun showSearchResults() {
    findViewById<RecyclerView>(R.id.store_recycler).visibility = View.VISIBLE
  }

  private fun hideSearchResults() {
    findViewById<RecyclerView>(R.id.store_recycler).visibility = View.GONE
  }

  private fun initializeRecycler() {
    // A grid with one span behaves as a single-column vertical list, with a divider between rows.
    val layoutManager = GridLayoutManager(this, 1)
    layoutManager.orientation = RecyclerView.VERTICAL
    findViewById<RecyclerView>(R.id.store_recycler).addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))

    findViewById<RecyclerView>(R.id.store_recycler).layoutManager = layoutManager
  }

  override fun onSearchStateChanged(enabled: Boolean) {
  }

  override fun onSearchConfirmed(text: CharSequence?) {
    hideKeyboard()
  }

  override fun onButtonClicked(buttonCode: Int) {
  }

  private fun storeListItemClicked(searchableStore: SearchableStore) {
    // Clearing the text runs the text watcher, which hides the results and the pane. This happens
    // before simulateMarkerClick, so the pane it opens stays visible.
    findViewById<MaterialSearchBar>(R.id.search_bar).text = null
    hideSearchResults()

    val marker = markers[searchableStore.id]
    simulateMarkerClick(marker)
  }


  override fun onPause() {
    super.onPause()
  }


  override fun onMapReady(googleMap: GoogleMap) {
    map = googleMap
    // The built-in location button is hidden, although setLocationBasedZoom later turns on the
    // location layer.
    map.uiSettings.isMyLocationButtonEnabled = false
    val scandinavia = LatLng(61.0, 18.80)
    // Shows a fixed wide view at zoom 4 until the stores arrive and the camera is fitted to them.
    map?.moveCamera(CameraUpdateFactory.newLatLngZoom(scandinavia, 4f))
    showProgressSnackbar(getString(R.string.message_fetching_stores))
    // The request runs on an io thread, and results are delivered on the main thread, because
    // plotStores touches the map and views. Both success and error paths hide the progress
    // snackbar.
    val disposable = CurrencyRepository.getStoresFromApi()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                    { stores ->
                      Timber.d("Got: $stores, size: ${stores.size}")

                      hideProgressSnackbar()
                      plotStores(stores.toList())
                    },
                    { error ->
                      hideProgressSnackbar()
                      showErrorSnackbar(getString(R.string.error_fetching_stores))

                      Timber.e(error, "Got error!!")
                    }
            )
    // Added to compositeDisposable from BaseActivity so the subscription is held alongside the
    // activity's others.
    disposable.addTo(compositeDisposable)

    Timber.d("Stores requested")
  }



  override fun onMapClick(pos: LatLng?) {
    // Tapping empty map closes the pane.
    if (isInfoShown) hideInfoPane()
  }


  /**
   * Stores without latLng are skipped entirely: they get no marker and no search entry. Map
   * listeners are set only after all markers exist. The camera then fits all stores, and
   * afterwards either zooms by location or asks for permission.
   */
  private fun plotStores(stores: List<Store>) {

    // Cleared so a repeated call does not duplicate search entries. markers is not cleared;
    // entries with the same id are overwritten.
    searchableStores.clear()


    stores.forEach { store ->

      if (store.latLng != null) {
        val marker = map.addMarker(MarkerOptions()
                .position(store.latLng!!)
                .title(store.locationName)
                .snippet(store.address?.addressLines?.firstOrNull())
                .icon(ImageUtil.getMarkerIcon("#FFCF00")))

        // The tag carries the Store so the click handlers can recover it from the Marker.
        marker.tag = store
        markers[store.id] = marker

        // Concatenate all address lines in string to be searchable
        var addressAllLines = ""
        if (store.address != null) {
          // Each line is prefixed by a space, so ["Main St 1", "City"] becomes " Main St 1 City".
          store.address?.addressLines?.forEach { line ->
            addressAllLines = "$addressAllLines $line"
          }
        }

        // Distance is only known once a location has been received
        var dist: Double? = null
        if (lastLocation != null && store != null) {
          dist = FlatEarthDist.distance(startPos = store.latLng,
                  endPos = LatLng(lastLocation!!.latitude, lastLocation!!.longitude))
        }

        // Missing name, phone and locality become empty strings, so the search entry never holds
        // null text.
        searchableStores.add(SearchableStore(store.id, store.locationName
                ?: "", store.primaryPhone
                ?: "", addressAllLines, store.address?.locality
                ?: "", dist, store))

      }
    }

    // Set listener for marker clicks
    map.setOnMarkerClickListener(this)

    // Set listener for marker window clicks
    map.setOnInfoWindowClickListener(this)

    // Set listener for map clicks
    map.setOnMapClickListener(this)

    // Camera goes to the fit-all view first. A later location zoom animates over it, and it
    // remains if there is no location.
    setRelevantZoom()





    if (checkPermissions()) {
      setLocationBasedZoom()
    } else {
      requestPermissions()
    }


  }



  override fun onBackPressed() {
    // The first Back closes an open pane; otherwise the activity finishes without calling super.
    if (isInfoShown) {
      hideInfoPane()
    } else finish()
  }


  override fun onMarkerClick(marker: Marker?): Boolean {
    // Get store info from the marker
    val store = marker?.tag as Store

    // Show the info pane
    showInfoPane(store)

    // Logs the selection as coming from the map, as opposed to FROM_LIST in simulateMarkerClick.
    Analytics.selectStoreDetails(store.id, Analytics.StoreSource.FROM_MAP)

    // Returning false keeps the map's default behaviour, which centres the camera on the marker
    // and opens its info window.
    return false
  }

  override fun onInfoWindowClick(marker: Marker?) {
    // Get store info from the marker
    val store = (marker?.tag as Store)

    // Reopens the pane if it was closed while the info window stayed visible.
    showInfoPane(store)
  }

  private fun showInfoPane(store: Store) {
    findViewById<ConstraintLayout>(R.id.info_layout).visibility = View.VISIBLE

    // Populate the information pane with store data
    populateStoreData(store)
    populateBusinessHours(store)
    populateSpecialHours(store)

    // Drops focus from the search bar so the pane is not competing with an active search field.
    findViewById<MaterialSearchBar>(R.id.search_bar).clearFocus()

    isInfoShown = true
  }


  private fun hideInfoPane() {
    findViewById<ConstraintLayout>(R.id.info_layout).visibility = View.GONE

    isInfoShown = false
  }


  /**
   * Reproduces what a real marker tap does for a store chosen from the list: it opens the info
   * window and pane, then animates to zoom 12 over 250 ms.
   */
  private fun simulateMarkerClick(marker: Marker?) {
    hideKeyboard()

    // Get store info from the marker
    val store = (marker?.tag as Store)

    marker?.showInfoWindow()
    showInfoPane(store)
    map.animateCamera(CameraUpdateFactory.newLatLngZoom(marker?.position, 12f), 250, null)

    Analytics.selectStoreDetails(store.id, Analytics.StoreSource.FROM_LIST)
  }


  private fun populateStoreData(store: Store) {
    findViewById<TextView>(R.id.location_name).text = store.locationName

    // Emptied when the store has no address line, so no earlier store's address stays.
    findViewById<TextView>(R.id.address_line1).text = store.address?.addressLines?.firstOrNull()
    findViewById<TextView>(R.id.phone).text = store.primaryPhone
    findViewById<TextView>(R.id.locality).text = store.address?.locality
  }

  private fun populateBusinessHours(store: Store) {
    // When every workday has the same hours, the Monday row is relabelled as workdays and shows
    // the shared workdayHours, and the Tuesday to Friday rows are hidden; otherwise they are shown
    // again. The loop below then fills every day's row, so none keeps an earlier store's hours.
    if (store.regularHours?.periods != null) {
      val allWorkdaysEqual = store.regularHours!!.areAllWorkdaysEqual()
      findViewById<TextView>(R.id.label_MONDAY).text = getString(if (allWorkdaysEqual) R.string.label_workdays else R.string.label_monday)
      findViewById<TextView>(R.id.hours_MONDAY).text = "${store.regularHours!!.getWorkdayHours()?.openTime} - ${store.regularHours!!.getWorkdayHours()?.closeTime}"


      if (allWorkdaysEqual) hideOtherWeekdays() else Constants.workingDays.forEach { day ->
        findViewById<TextView>(resources.getIdentifier("label_$day", "id", packageName)).visibility = View.VISIBLE
        findViewById<TextView>(resources.getIdentifier("hours_$day", "id", packageName)).visibility = View.VISIBLE
      }

      store.regularHours?.periods!!.forEach {
        // A period without a day cannot be mapped to a row and is skipped.
        if (it.day == null) return@forEach

        // Resolves the row by name from the day, so a SATURDAY period writes to
        // R.id.hours_SATURDAY. Day names must match the layout ids.
        val textView: TextView = findViewById(resources.getIdentifier("hours_${it.day}", "id", packageName))
        // Red is set for closed days and black otherwise, because the same views are reused for
        // every store and must lose a previous store's red.
        if (it.isClosed!!) {
          textView.text = getString(R.string.label_closed)
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            textView.setTextColor(resources.getColor(R.color.text_red, null))           // Red color
          } else {
            @Suppress("DEPRECATION")
            textView.setTextColor(resources.getColor(R.color.text_red))
          }
        } else {
          textView.text = "${it.openTime} - ${it.closeTime}"

          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            textView.setTextColor(resources.getColor(R.color.text_black, null))
          } else {
            @Suppress("DEPRECATION")
            textView.setTextColor(resources.getColor(R.color.text_black))
          }
        }
      }

    }
  }

  /**
   * The Monday row stands for all workdays, so the separate Tuesday to Friday rows are removed
   * from the layout.
   */
  private fun hideOtherWeekdays() {
    findViewById<TextView>(R.id.label_TUESDAY).visibility = View.GONE
    findViewById<TextView>(R.id.hours_TUESDAY).visibility = View.GONE
    findViewById<TextView>(R.id.label_WEDNESDAY).visibility = View.GONE
    findViewById<TextView>(R.id.hours_WEDNESDAY).visibility = View.GONE
    findViewById<TextView>(R.id.label_THURSDAY).visibility = View.GONE
    findViewById<TextView>(R.id.hours_THURSDAY).visibility = View.GONE
    findViewById<TextView>(R.id.label_FRIDAY).visibility = View.GONE
    findViewById<TextView>(R.id.hours_FRIDAY).visibility = View.GONE
  }

  /**
   * Builds one row per special period that has not passed, each with a date label, hours text and
   * colour, and gives them to a new StoreHoursAdapter.
   */
  private fun populateSpecialHours(store: Store) {
    // TODO check if list is empty
    if (store.specialHours?.specialHourPeriods != null) {
      val periodsList = ArrayList<StoreHours>()

      // The user's language picks the localized event name below.
      val language = prefs.language

      store?.specialHours?.specialHourPeriods?.forEach {
        if (it.hasPassed()) return@forEach // continue


        @Suppress("DEPRECATION")
        resources.getColor(R.color.text_black)
        var date: String
        // Label choice: a localized event name for the current language wins. Otherwise a
        // multi-day span shows "start end", and a single day shows its start date. A present key
        // with a null value gives an empty label.
        if (it.localizedEvents != null && it.localizedEvents!!.containsKey(language)) {
          date = it.localizedEvents!![language] ?: ""
        } else if (!it.isSingleDay()) {  // Day span range
          date = "${it.startDate?.toString()} ${it.endDate?.toString()}"
        } else {
          // Single day special hours
          date = it.startDate?.toString() ?: ""
        }


        var hours: String
        val color: Int
        // Only an explicit true counts as closed; null or false shows the open and close times.
        if (it.isClosed == true) {
          hours = getString(R.string.label_closed)
          color = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            resources.getColor(R.color.text_red, null)           // Red color
          } else {
            @Suppress("DEPRECATION")
            resources.getColor(R.color.text_red)
          }
        } else {
          hours = "${it.openTime} - ${it.closeTime}"
          color = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            resources.getColor(R.color.text_black, null)
          } else {
            @Suppress("DEPRECATION")
            resources.getColor(R.color.text_black)
          }

        }


        periodsList.add(StoreHours(date, hours, color))
      }


      // Set an adapter on the listView
      val adapter = StoreHoursAdapter(this, periodsList)
      findViewById<ListView>(R.id.special_hours_list).adapter = adapter
    } else {
      // A store without special hours shows none, not the previous store's.
      findViewById<ListView>(R.id.special_hours_list).adapter = null
    }
  }


  /**
   * Fits the camera around every marker. Without a marker it leaves the camera as it is, since
   * LatLngBounds.Builder.build() throws when nothing was included.
   */
  private fun setRelevantZoom() {
    if (markers.isEmpty()) return
    val builder = LatLngBounds.Builder()
    // Build LatLngBounds for all markers
    for (m in markers.values) {
      builder.include(m.position)
    }
    val bounds = builder.build()
    Timber.d("setRelevantZoom: after setting LatLngBounds = $bounds")

    val width = resources.displayMetrics.widthPixels
    val height = resources.displayMetrics.heightPixels
    // Padding is 12% of the screen height, so a 2000 px tall screen keeps the markers 240 px from
    // the edges. The full display size is passed instead of the map view's size.
    val padding = (height * 0.12).toInt() // offset from edges of the map 12% of screen
    val update = CameraUpdateFactory.newLatLngBounds(bounds, width, height, padding)
    map?.animateCamera(update)
  }


  /**
   * Requires lastLocation to be set; its only caller assigns it first. Rebuilds searchableStores
   * from the plotted markers with each distance filled in, and returns the nearest marker. With
   * distances 1200 and 800, the 800 one is returned. List order follows HashMap iteration, not
   * distance.
   */
  @SuppressLint("MissingPermission")
  private fun handleStoreDistances(): Marker? {
    // Go over the stores and find distance
    var shortestDistanceInMeters = Double.MAX_VALUE // Set to the biggest possible value

    // Stays null if there are no markers or no distance was computed.
    var closestMarker: Marker? = null
    searchableStores.clear()

    markers.values.forEach { marker ->

      val dist = FlatEarthDist.distance(startPos = marker.position,

              endPos = LatLng(lastLocation!!.latitude, lastLocation!!.longitude))

      // Concatenate all address lines in string to be searchable
      var addressAllLines = ""
      // Store data comes from the marker tag, so only stores that received a marker get a search
      // entry here.
      val thisStore = marker.tag as Store
      thisStore.address?.addressLines?.forEach { line ->
        addressAllLines = "$addressAllLines $line"
      }

      searchableStores.add(SearchableStore(thisStore.id, thisStore.locationName
              ?: "", thisStore.primaryPhone
              ?: "", addressAllLines, thisStore.address?.locality
              ?: "", dist, thisStore))

      if (dist != null && dist < shortestDistanceInMeters) {
        shortestDistanceInMeters = dist
        closestMarker = marker
      }

    }

    return closestMarker
  }


  @SuppressLint("MissingPermission")
  private fun setLocationBasedZoom() {
    // Callers check the fine location permission before calling, so the location layer can be
    // enabled here.
    map.isMyLocationEnabled = true

    // The last known location can be null when there is no recent fix; the fit-all view from
    // setRelevantZoom then stays. The listener is scoped to this activity.
    fusedLocationClient?.lastLocation?.addOnSuccessListener(this, { location ->
      // GPS location received
      if (location != null && markers.size > 0) {

        lastLocation = location
        val currentLatLng = LatLng(location.latitude, location.longitude)

        // Find the store which is closest distance wise
        val closestMarker = handleStoreDistances()

        // Frames both the user and the nearest store in one view.
        val bounds = LatLngBounds.Builder()
                .include(closestMarker?.position)
                .include(currentLatLng).build()

        // and move camera
        val width = resources.displayMetrics.widthPixels
        val height = resources.displayMetrics.heightPixels
        // Padding is 20% of the screen height, for example 400 px on a 2000 px tall screen,
        // leaving room around the two points.
        val padding = (height * 0.20).toInt() // offset from edges of the map 20% of screen
        val update = CameraUpdateFactory.newLatLngBounds(bounds, width, height, padding)
        map?.animateCamera(update)
      }
    })
  }


  private fun checkPermissions(): Boolean {
    val permissionState = ActivityCompat.checkSelfPermission(this,
            Manifest.permission.ACCESS_FINE_LOCATION)
    // Only fine location is checked, the same permission that requestPermissions asks for.
    return permissionState == PackageManager.PERMISSION_GRANTED
  }

  private fun requestPermissions() {
    val shouldProvideRationale = ActivityCompat.shouldShowRequestPermissionRationale(this,
            Manifest.permission.ACCESS_FINE_LOCATION)

    // Provide an additional rationale to the user. This would happen if the user denied the
    // request previously, but didn't check the "Don't ask again" checkbox.
    if (shouldProvideRationale) {
      Timber.i("Displaying permission rationale to provide additional context.")

      // The request is made only after the user taps OK on the rationale snackbar.
      showSnackbar(R.string.permission_rationale, android.R.string.ok, View.OnClickListener {
        // Request permission
        ActivityCompat.requestPermissions(this@MapsActivity,
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                REQUEST_PERMISSIONS_REQUEST_CODE)
      })

    } else {
      Timber.i("Requesting permission")
      // Request permission. It's possible this can be auto answered if device policy
      // sets the permission in a given state or the user denied the request
      // previously and checked "Never ask again".
      ActivityCompat.requestPermissions(this,
              arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
              REQUEST_PERMISSIONS_REQUEST_CODE)
    }
  }


  /**
   * An empty result means the dialog was interrupted, and nothing changes. A grant continues to
   * the location zoom. A denial offers a settings shortcut and keeps the fit-all view.
   */
  override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>,
                                          grantResults: IntArray) {
    Timber.i("onRequestPermissionResult")

    if (requestCode == REQUEST_PERMISSIONS_REQUEST_CODE) {
      when {
        grantResults.size <= 0 -> // If user interaction was interrupted, the permission request is cancelled and ...
          // an empty array is returned.
          Timber.i("User interaction was cancelled.")

        grantResults[0] == PackageManager.PERMISSION_GRANTED -> {
          // Permission was granted.
          Timber.i("Permission granted.")
          setLocationBasedZoom()
        }
        else -> {
          // Permission denied.

          // Notify the user via a SnackBar that they have rejected the permission and offer
          // a shortcut to the app settings, then show all stores instead.
          showSnackbar(R.string.permission_denied_explanation, R.string.settings,
                  View.OnClickListener {
                    // Build intent that displays the App settings screen.
                    val intent = Intent()
                    intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                    // Opens this app's own details screen, where the user can grant location after
                    // a denial.
                    val uri = Uri.fromParts("package",
                            "se.evveto.forexbank", null)
                    intent.data = uri
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    startActivity(intent)
                  })
          // Re-applies the fit-all view of every store, since no location-based zoom will follow.
          setRelevantZoom()
        }
      }
    }
  }


  private fun showSnackbar(mainTextStringId: Int, actionStringId: Int,
                           listener: View.OnClickListener) {
    // Anchored to the content root and indefinite, so it stays until the action is tapped or it is
    // replaced.
    Snackbar.make(findViewById<View>(android.R.id.content),
            getString(mainTextStringId),
            Snackbar.LENGTH_INDEFINITE)
            .setAction(getString(actionStringId), listener).show()
  }
}
