/*
 * Tells about reservations: the text is in the layout. Both the close button and the toolbar's up
 * arrow leave the screen.
 */
package se.evveto.forexbank

import android.os.Bundle
import android.view.MenuItem

import kotlinx.android.synthetic.main.activity_about_reservations.*

class AboutReservationsActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about_reservations)
        setSupportActionBar(findViewById(R.id.toolbar))

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)

        setToolBarStyle(findViewById(R.id.toolbar))

        close_button.setOnClickListener {
            this.finish()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}
