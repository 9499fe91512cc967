/*
 * Shows the settings screen where the user picks one of four markets (SWE, DNK, NOR or FIN) and
 * stores the choice through LocaleUtil.setMarketPrefs. Each radio button has a listener that
 * unchecks the other three when it becomes checked. Each row layout passes a click on to its
 * button, so every way of selecting a market ends in the listener that writes the preference.
 * populateUI runs after all listeners are attached, so restoring the saved market also runs that
 * listener. The bottom navigation switches to the calculator or the store finder and closes this
 * screen, and the online and offline hooks enable or dim the market rows.
 */
package se.evveto.forexbank

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.CompoundButton
import android.widget.RadioButton

import com.google.android.material.bottomnavigation.BottomNavigationView

import kotlinx.android.synthetic.main.activity_settings.*

import se.evveto.forexbank.util.LocaleUtil

class SettingsActivity : BaseActivity() {

    /**
     * The calculator and store-finder items open their activity, finish this one and return true
     * so the item shows as selected. Any other item, including settings itself, returns false.
     */
    private val mOnNavigationItemSelectedListener = object : BottomNavigationView.OnNavigationItemSelectedListener {
        override fun onNavigationItemSelected(item: MenuItem): Boolean {
            when (item.itemId) {
                R.id.navigation_currency_calculator -> {
                    val intent = Intent(this@SettingsActivity, MainActivity::class.java)
                    // A negative request code means no result comes back, so this works as a plain
                    // start; on API 16 and up the overload with an options Bundle is used, with
                    // null passed.
                    if (Build.VERSION.SDK_INT >= 16) {
                        startActivityForResult(intent, -1, null)
                    } else {
                        startActivityForResult(intent, -1)
                    }
                    // Finishing removes this settings screen from the back stack, so Back from the
                    // new screen does not return here.
                    finish()
                    return true
                }
                R.id.navigation_store_finder -> {
                    val intent = Intent(this@SettingsActivity, MapsActivity::class.java)
                    if (Build.VERSION.SDK_INT >= 16) {
                        startActivityForResult(intent, -1, null)
                    } else {
                        startActivityForResult(intent, -1)
                    }
                    finish()
                    return true
                }
            }
            return false
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_settings)
        setSupportActionBar(toolbar)
        setToolBarStyle(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)

        // The settings item is selected before the listener is attached, so this assignment does
        // not trigger any navigation.
        navigation.selectedItemId = R.id.navigation_settings
        findViewById<BottomNavigationView>(R.id.navigation).setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener)


        // keep exactly one market radio button checked and store the selected market

        radio_SWE.setOnCheckedChangeListener(
                object : CompoundButton.OnCheckedChangeListener {
                    override fun onCheckedChanged(compoundButton: CompoundButton, isChecked: Boolean) {
                        // Only the change to checked does anything. Unchecking the other three
                        // buttons re-enters their listeners with false, which do nothing, so the
                        // updates never cascade.
                        if (isChecked) {
                            radio_DNK.isChecked = false
                            radio_NOR.isChecked = false
                            radio_FIN.isChecked = false
                            // For example, a click on the Sweden row checks radio_SWE, which lands
                            // here and stores SWE.
                            LocaleUtil.setMarketPrefs("SWE", this@SettingsActivity)
                        }
                    }
                }
        )

        // Same pattern as the Swedish listener: uncheck the other three, then store DNK.
        radio_DNK.setOnCheckedChangeListener(
                object : CompoundButton.OnCheckedChangeListener {
                    override fun onCheckedChanged(compoundButton: CompoundButton, isChecked: Boolean) {
                        if (isChecked) {
                            radio_SWE.isChecked = false
                            radio_NOR.isChecked = false
                            radio_FIN.isChecked = false
                            LocaleUtil.setMarketPrefs("DNK", this@SettingsActivity)
                        }
                    }
                }
        )

        // Same pattern again, storing NOR.
        radio_NOR.setOnCheckedChangeListener(
                object : CompoundButton.OnCheckedChangeListener {
                    override fun onCheckedChanged(compoundButton: CompoundButton, isChecked: Boolean) {
                        if (isChecked) {
                            radio_DNK.isChecked = false
                            radio_SWE.isChecked = false
                            radio_FIN.isChecked = false

                            LocaleUtil.setMarketPrefs("NOR", this@SettingsActivity)
                        }
                    }
                }
        )

        // Same pattern again, storing FIN.
        radio_FIN.setOnCheckedChangeListener(
                object : CompoundButton.OnCheckedChangeListener {
                    override fun onCheckedChanged(compoundButton: CompoundButton, isChecked: Boolean) {
                        if (isChecked) {
                            radio_DNK.isChecked = false
                            radio_NOR.isChecked = false
                            radio_SWE.isChecked = false

                            LocaleUtil.setMarketPrefs("FIN", this@SettingsActivity)
                        }
                    }
                }
        )

        // the layout of the whole row is clickable and radio_X will react accordingly
        layout_SWE.setOnClickListener(
                object : View.OnClickListener {
                    // Checking the button fires its change listener, which unchecks the others and
                    // stores the market; a row that is already checked is left alone.
                    override fun onClick(view: View) {
                        if (!radio_SWE.isChecked) {
                            radio_SWE.isChecked = true
                        }
                    }
                }
        )

        layout_DNK.setOnClickListener(
                object : View.OnClickListener {
                    override fun onClick(view: View) {
                        if (!radio_DNK.isChecked) {
                            radio_DNK.isChecked = true
                        }
                    }
                }
        )

        layout_NOR.setOnClickListener(
                object : View.OnClickListener {
                    override fun onClick(view: View) {
                        if (!radio_NOR.isChecked) {
                            radio_NOR.isChecked = true
                        }
                    }
                }
        )

        layout_FIN.setOnClickListener(
                object : View.OnClickListener {
                    override fun onClick(view: View) {
                        if (!radio_FIN.isChecked) {
                            radio_FIN.isChecked = true
                        }
                    }
                }
        )

        // This runs last, so the listeners already exist; checking the saved button therefore runs
        // its listener, which stores the same market again.
        populateUI()
    }

    /**
     * Both the row and its button are switched, because a row click and a direct tap on the button
     * are separate ways to change the market. Disabled rows are dimmed to 0.2 alpha.
     */
    private fun setUIEnabled(enabled: Boolean) {
        layout_SWE.isEnabled = enabled
        layout_DNK.isEnabled = enabled
        layout_NOR.isEnabled = enabled
        layout_FIN.isEnabled = enabled
        radio_SWE.isEnabled = enabled
        radio_DNK.isEnabled = enabled
        radio_NOR.isEnabled = enabled
        radio_FIN.isEnabled = enabled
        layout_SWE.alpha = if (enabled) 1.0f else 0.2f
        layout_DNK.alpha = if (enabled) 1.0f else 0.2f
        layout_NOR.alpha = if (enabled) 1.0f else 0.2f
        layout_FIN.alpha = if (enabled) 1.0f else 0.2f
    }

    /**
     * This override re-enables the rows and buttons so the market can be changed again.
     */
    override fun onOnline() {
        setUIEnabled(true)
    }

    override fun onOffline() {
        setUIEnabled(false)
        // Besides the dimmed rows, a snackbar tells the user that the market cannot be changed
        // while offline.
        showErrorSnackbar(getString(R.string.error_market_change_disabled_on_offline))
    }

    private fun populateUI() {
        // The saved market is a code such as NOR that is mapped to a view id by name: NOR becomes
        // radio_NOR, looked up with getIdentifier in this package. A null or empty market leaves
        // every button unchecked.
        val market = prefs.market
        if (!market.isNullOrEmpty()) {
            val checkedRadioButton = findViewById<RadioButton>(resources.getIdentifier("radio_" + market!!, "id", packageName))
            checkedRadioButton.isChecked = true
        }
    }
}
