/*
 * Sets up process-wide services once when the app process starts: analytics, shared preferences,
 * logging, default fonts for inflated views, the Stetho debug bridge (in a debuggable build), the
 * Room database and the look of the Nets payment screens. The results are kept in companion-object
 * fields so other code can reach them statically, which means prefs and database stay null until
 * onCreate has run.
 */
package se.evveto.forexbank

import android.app.Application
import android.content.pm.ApplicationInfo
import android.graphics.drawable.ColorDrawable

import androidx.room.Room

import com.facebook.stetho.Stetho

import eu.quamera.pia.PiaInterfaceConfiguration

import io.github.inflationx.calligraphy3.CalligraphyConfig
import io.github.inflationx.calligraphy3.CalligraphyInterceptor
import io.github.inflationx.viewpump.ViewPump
import io.reactivex.plugins.RxJavaPlugins

import se.evveto.forexbank.data.model.TransactionCache
import se.evveto.forexbank.data.source.local.ForexBankDatabase
import se.evveto.forexbank.data.source.local.Prefs
import se.evveto.forexbank.util.Analytics

import timber.log.Timber

class ForexBankApplication : Application() {
    override fun onCreate() {
        super.onCreate()

        Analytics.init(this)
        prefs = Prefs(applicationContext)

        // ReleaseTree drops every message, so Timber calls made anywhere in the app produce no
        // output.
        Timber.plant(ReleaseTree())

        // Calligraphy(Font handling) library configuration
        val config = CalligraphyConfig.Builder()
            .setDefaultFontPath("fonts/Futura-Med.otf")
            .setFontAttrId(R.attr.fontPath)
            .build()
        ViewPump.init(ViewPump.builder()
            .addInterceptor(CalligraphyInterceptor(config))
            .build())

        // The debug bridge opens the database and prefs to desktop tools, so a release build has none.
        if (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0) {
            Stetho.initializeWithDefaults(this)
        }

        // If the stored schema version differs and no migration is supplied, Room deletes and
        // recreates the tables, losing their rows.
        database = Room.databaseBuilder(
            this,
            ForexBankDatabase::class.java, "forex_bank.db")
            .fallbackToDestructiveMigration()
            .build()

        customizeNetsSDK()
    }

    private fun customizeNetsSDK() {
        PiaInterfaceConfiguration.getInstance().logoDrawable = getDrawable(R.drawable.forex_logo_in_yellow_rect)
        // Context.getColor needs API 23, so on older devices only the logo is customized and the
        // SDK keeps its default colors.
        if(android.os.Build.VERSION.SDK_INT >= 23) {
            PiaInterfaceConfiguration.getInstance().toolbarBackgroundColor = getColor(R.color.colorPrimary)
            PiaInterfaceConfiguration.getInstance().bodyBackgroundColor = getColor(R.color.bgr_gray)
            PiaInterfaceConfiguration.getInstance().mainButtonBackgroundSelector = ColorDrawable(getColor(R.color.colorPrimary))
            PiaInterfaceConfiguration.getInstance().buttonTextColor = getColor(R.color.text_black)
        }
    }

    companion object {
        var prefs: Prefs? = null
        var database: ForexBankDatabase? = null
        var transactionCache: TransactionCache = TransactionCache

        init {
            // Registered when the class loads, before any onCreate, so RxJava errors that reach no
            // subscriber are logged through Timber instead of being rethrown.
            RxJavaPlugins.setErrorHandler { e ->
                Timber.e(e)
            }
        }
    }

    private class ReleaseTree : Timber.Tree() {
        override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
            return
        }
    }
}
