package se.evveto.forexbank.util

import android.app.DatePickerDialog
import android.content.Context
import android.widget.DatePicker

/**
 * Version of the android.app.DatePickerDialog whose title stays visible when the date changes.
 */
class TitledDatePickerDialog(context: Context, callBack: DatePickerDialog.OnDateSetListener, year: Int, monthOfYear: Int,
                             dayOfMonth: Int) :
        DatePickerDialog(context, callBack, year, monthOfYear, dayOfMonth) {

    /**
     * Null until setPermanentTitle is called, so date changes before that clear the title.
     */
    private var heading: CharSequence? = null

    // Sets a title that is kept when the date changes.
    fun setPermanentTitle(title: CharSequence) {
        heading = title
        setTitle(heading)
    }

    // Ensure the title stays the same.
    override fun onDateChanged(view: DatePicker, year: Int, month: Int, day: Int) {
        super.onDateChanged(view, year, month, day)
        // Reapplied after super because the base dialog replaces the title with the chosen date.
        setTitle(heading)
    }
}
