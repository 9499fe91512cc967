package se.evveto.forexbank

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The README's start command (not one of the tests): does the host's part. It starts the stand-in backend,
 * creates the app and launches the manifest's launcher activity on a phone of the given country and language
 * (-Dcountry=SE -Dlanguage=sv by default), sends the connectivity broadcast, lets the screen settle, then prints
 * the texts that are visible and saves a picture of the screen as target/screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp : AppTest() {

    @Test
    fun start() {
        RuntimeEnvironment.setQualifiers(System.getProperty("language", "sv") + "-r" + System.getProperty("country", "SE") + "-w411dp-h891dp")
        val app = RuntimeEnvironment.getApplication()
        val launcher = app.packageManager.queryIntentActivities(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName), 0)[0]
        var activity = Robolectric.buildActivity(Class.forName(launcher.activityInfo.name) as Class<out BaseActivity>).setup().get()
        goOnline(activity)
        // A first start outside the four markets goes on to Settings: follow it, as the phone would.
        val settings = startedBy(activity)
        // Else the catalogue loads behind a progress snackbar: wait until it is gone.
        if (settings == null) waitFor("the catalogue to load", 60) { activity.progressSnackbar?.isShown == false }
        settle()
        settings?.let {
            activity = Robolectric.buildActivity(Class.forName(it.component!!.className) as Class<out BaseActivity>, it).setup().get()
            goOnline(activity)
            settle(3000)
        }
        println("Screen: " + activity.javaClass.simpleName)
        texts(activity.window.decorView, hints = true).forEach { println("  $it") }
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Saved target/screen.png")
    }
}
