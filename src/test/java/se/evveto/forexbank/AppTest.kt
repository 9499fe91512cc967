package se.evveto.forexbank

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.os.Parcel
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import standin.backend.BackendServer
import java.time.Duration

/** The stand-in backend, started once per JVM on a free port; the app's setting points at it. */
object Backend {
    val server: BackendServer by lazy {
        BackendServer.start(0).also { System.setProperty("forexbank.backend.url", it.url()) }
    }

    fun admin(path: String): BackendServer.Reply = server.call("POST", path, null, "")
}

/** Base of the app's tests: a Swedish phone, a fresh stand-in backend, and helpers to let the app run. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "sv-rSE")
abstract class AppTest {

    @Before
    fun resetBackend() {
        Backend.admin("/admin/reset")
    }

    /** Runs the main looper, while the app's background work goes on, until [done] holds. */
    fun waitFor(what: String, seconds: Long = 20, done: () -> Boolean) {
        if (!runLooper(seconds * 1000, done)) fail("Timed out waiting for $what")
    }

    /** Lets the app run for [millis], as a user would wait for the screen to settle. */
    fun settle(millis: Long = 1000) {
        runLooper(millis) { false }
    }

    private fun runLooper(millis: Long, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (done()) return true
            Thread.sleep(20)
        }
        return false
    }

    /** Sends the connectivity broadcast that the system would send, and waits until the screen is online. */
    fun goOnline(activity: BaseActivity) {
        activity.sendBroadcast(Intent("android.net.conn.CONNECTIVITY_CHANGE"))
        waitFor("online") { activity.isOnline }
    }

    /** The activity that [activity] started last, as Robolectric recorded it. */
    fun startedBy(activity: Activity): Intent? = shadowOf(activity).peekNextStartedActivity()

    /** The intent as the system hands it over: parcelled, so that the screens share no objects. */
    fun parcelled(intent: Intent?): Intent? = intent?.let {
        val parcel = Parcel.obtain()
        it.writeToParcel(parcel, 0)
        parcel.setDataPosition(0)
        Intent.CREATOR.createFromParcel(parcel).also { parcel.recycle() }
    }

    /** The texts that [view] shows, in order; with [hints], an empty field's hint as "[hint]". */
    fun texts(view: View, hints: Boolean = false): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() } ?: view.hint?.toString()?.takeIf { hints }?.let { "[$it]" })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it), hints) }
        else -> emptyList()
    }

    /** The row of [list] that shows [text], once it is there. */
    fun row(list: RecyclerView, text: String): View {
        val row = { (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull { r -> texts(r).any { it.contains(text) } } }
        waitFor("a row with $text") { row() != null }
        return row()!!
    }

    /** Hands [child]'s result to [parent], parcelled as the system would. */
    fun returnTo(parent: Activity, child: Activity) =
        shadowOf(parent).receiveResult(child.intent, shadowOf(child).resultCode, parcelled(shadowOf(child).resultIntent))
}
