/*
 * Reads the device's first locale and derives its country, currency and language from it.
 * setMarketPrefs stores one of four markets into the shared prefs. For that market it writes the
 * home currency, flag, language, GDPR link and country name, then the default destination
 * currency. It writes only when the market differs from the stored one. Every prefs access goes
 * through the getter, so the application's prefs must exist before any method that touches them
 * runs.
 */
package se.evveto.forexbank.util

import android.content.Context

import java.util.Currency
import java.util.Locale

import se.evveto.forexbank.ForexBankApplication
import se.evveto.forexbank.R
import se.evveto.forexbank.data.source.local.Prefs

import timber.log.Timber

object LocaleUtil {
    // ISO 3-letter country codes of supported markets
    val SUPPORTED_MARKETS = listOf( "SWE", "DNK", "NOR", "FIN" )
    // 2-letter codes of supported languages
    val SUPPORTED_LANGUAGES = listOf( "sv", "da", "no", "fi", "en" )

    /**
     * Resolved on each use (a test makes a new Application, and so new prefs, each time), so
     * ForexBankApplication must already have prefs ready or the !! throws.
     */
    val prefs : Prefs  get() = ForexBankApplication.prefs!!

    /**
     * From Android N the configuration holds a ranked list of locales, and index 0 is the user's
     * first choice. Older versions expose a single locale.
     */
    @Suppress("DEPRECATION")
    fun getDefaultLocale(context: Context): Locale {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            return context.resources.configuration.locales[0]
        } else {
            //noinspection deprecation
            return context.resources.configuration.locale
        }
    }

    /**
     * This is an empty string when the locale names no country.
     */
    fun getDefaultCountry2(context: Context): String {
        return getDefaultLocale(context).country
    }

    /**
     * Gives codes in the same form as SUPPORTED_MARKETS, e.g. sv_SE gives "SWE". java.util.Locale
     * returns "" when there is no country and throws MissingResourceException when no three-letter
     * code exists.
     */
    fun getDefaultCountry3(context: Context): String {
        return getDefaultLocale(context).getISO3Country()
    }

    /**
     * The country name comes out in the default locale's own language.
     */
    fun getDefaultCountryName(context: Context): String {
        return getDefaultLocale(context).displayCountry
    }

    /**
     * Currency.getInstance needs a locale whose country is a supported ISO 3166 code and throws
     * IllegalArgumentException otherwise; e.g. fi_FI gives "EUR".
     */
    fun getDefaultCurrencyCode(context: Context): String {
        return Currency.getInstance(getDefaultLocale(context)).currencyCode
    }

    fun getDefaultLanguage(context: Context): String {
        return getDefaultLocale(context).language
    }

    /**
     * Nothing is written when the stored market equals the argument, e.g. stored "SWE" and
     * argument "SWE" leave every pref and marketChanged untouched. A code outside the four matches
     * no branch, so no prefs change.
     */
    fun setMarketPrefs(market: String, context: Context) {
        val phoneLanguage = getDefaultLanguage(context)
        Timber.d("setMarketPrefs, market = $market phoneLanguage = $phoneLanguage")
        // The false argument makes this a case-sensitive comparison, so "swe" counts as a
        // different market from "SWE".
        if (prefs.market.isNullOrEmpty() || !prefs.market.equals(market, false)) {
            Analytics.logChangeMarket(market)
            // Each branch sets homeCurrency before it calls initOutCurrencyPrefs, because that
            // method reads it.
            when (market) {
                "SWE" -> {
                    prefs.market = "SWE"
                    prefs.homeCurrency = "SEK"
                    prefs.homeFlag = "se"
                    Timber.d("About to set GDPR URL, phone language = $phoneLanguage")
                    // A supported phone language is kept even when it isn't the market's own. A
                    // Danish phone in the SWE market stores language "da" and the English GDPR
                    // page. An unsupported language such as "de" stores "sv" and the Swedish page.
                    if (SUPPORTED_LANGUAGES.contains(phoneLanguage)) {
                        // Supported language
                        prefs.language = phoneLanguage
                        if (phoneLanguage.equals("sv")) {
                            prefs.gdprUrl = "https://www.moneyshop-se.example/gdpr"
                        } else {
                            prefs.gdprUrl = "https://www.moneyshop-se.example/en/gdpr"
                        }
                    } else {
                        // default if not supported language
                        prefs.language = "sv"
                        prefs.gdprUrl = "https://beta.moneyshop-se.example/gdpr"
                    }
                    Timber.d("GDPR URL set")
                    prefs.homeCountryName = context.getString(R.string.label_country_SWE)
                    // This resets the destination to the default for the new home currency (SEK
                    // here gives EUR/ESP).
                    initOutCurrencyPrefs()
                    // Raised only inside a branch, so it signals that a real market switch took
                    // place.
                    prefs.marketChanged = true
                }

                "DNK" -> {
                    prefs.market = "DNK"
                    prefs.homeCurrency = "DKK"
                    prefs.homeFlag = "dk"
                    if (SUPPORTED_LANGUAGES.contains(phoneLanguage)) {
                        // Supported language
                        prefs.language = phoneLanguage
                        // Danish gets the Danish page, and any other supported language gets the
                        // English one.
                        if (phoneLanguage.equals("da")) {
                            prefs.gdprUrl = "https://www.moneyshop-dk.example/gdpr"
                        } else {
                            prefs.gdprUrl = "https://www.moneyshop-dk.example/en/gdpr"
                        }
                    } else {
                        // default if not supported language
                        prefs.language = "da"
                        prefs.gdprUrl = "https://www.moneyshop-dk.example/gdpr"
                    }
                    prefs.homeCountryName = context.getString(R.string.label_country_DNK)
                    initOutCurrencyPrefs()
                    prefs.marketChanged = true
                }

                "NOR" -> {
                    prefs.market = "NOR"
                    prefs.homeCurrency = "NOK"
                    prefs.homeFlag = "no"
                    if (SUPPORTED_LANGUAGES.contains(phoneLanguage)) {
                        // Supported language
                        prefs.language = phoneLanguage
                        // Only "no" counts as Norwegian here, so any other supported code gets the
                        // English page.
                        if (phoneLanguage.equals("no")) {
                            prefs.gdprUrl = "https://www.moneyshop-no.example/gdpr"
                        } else {
                            prefs.gdprUrl = "https://www.moneyshop-no.example/en/gdpr"
                        }
                    } else {
                        // default if not supported language
                        prefs.language = "no"
                        prefs.gdprUrl = "https://www.moneyshop-no.example/gdpr"
                    }
                    prefs.homeCountryName = context.getString(R.string.label_country_NOR)
                    initOutCurrencyPrefs()
                    prefs.marketChanged = true
                }

                "FIN" -> {
                    prefs.market = "FIN"
                    prefs.homeCurrency = "EUR"
                    prefs.homeFlag = "fi"
                    if (SUPPORTED_LANGUAGES.contains(phoneLanguage)) {
                        // Supported language
                        prefs.language = phoneLanguage
                        // Finland has three pages: Finnish, Swedish, and English for every other
                        // supported language.
                        if (phoneLanguage.equals("fi")) {
                            prefs.gdprUrl = "https://www.moneyshop-fi.example/gdpr"
                        } else if (phoneLanguage.equals("sv")) {
                            prefs.gdprUrl = "https://www.moneyshop-fi.example/sv/gdpr"
                        } else {
                            prefs.gdprUrl = "https://www.moneyshop-fi.example/en/gdpr"
                        }
                    } else {
                        // default if not supported language
                        prefs.language = "fi"
                        prefs.gdprUrl = "https://www.moneyshop-fi.example/gdpr"
                    }
                    prefs.homeCountryName = context.getString(R.string.label_country_FIN)
                    // The home currency is EUR here, so the destination default becomes USD/USA.
                    initOutCurrencyPrefs()
                    prefs.marketChanged = true
                }
            }
        }
    }

    /**
     * A EUR home market can't use EUR as its foreign currency, so it gets USD and the USA, while
     * every other market gets EUR and Spain. The destination name is cleared in both cases. The
     * comparison is case-sensitive.
     */
    fun initOutCurrencyPrefs() {
        if (prefs.homeCurrency.equals("EUR", false)) {
            prefs.selectedOutCurrency = "USD"
            prefs.selectedCountry = "USA"
            prefs.selectedDestinationName = ""
        } else {
            prefs.selectedOutCurrency = "EUR"
            prefs.selectedCountry = "ESP"
            prefs.selectedDestinationName = ""
        }
    }
}
