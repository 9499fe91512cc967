package se.evveto.forexbank.util

import android.content.Context

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import se.evveto.forexbank.Constants
import se.evveto.forexbank.R
import se.evveto.forexbank.data.source.remote.Store

object DateUtil {

    /**
     * openText is shown as it is; color is a colour resource id.
     */
    class OpenStatus(val openText: String, val color: Int)

    /**
     * Reads an ISO 8601 date and time such as 2026-12-18T10:00:00Z, with an offset like +01:00 in
     * place of Z, or with milliseconds. Null for a null or unreadable text.
     */
    fun parseISODate(iso: String?): Date? {
        // SimpleDateFormat's Z reads +0100, so Z and +01:00 are rewritten to that form first
        val text = iso?.replace(Regex("Z$"), "+0000")?.replace(Regex("([+-]\\d\\d):(\\d\\d)$"), "$1$2") ?: return null
        for (pattern in listOf("yyyy-MM-dd'T'HH:mm:ss.SSSZ", "yyyy-MM-dd'T'HH:mm:ssZ")) {
            try {
                return SimpleDateFormat(pattern, Locale.US).parse(text)
            } catch (e: ParseException) {
            }
        }
        return null
    }

    /**
     * A working day (Constants.workingDays) on which the store is open: neither its regular hours
     * for that weekday nor a special period covering the date say closed.
     */
    fun isBankDay(store: Store, date: Date) =
        Constants.workingDays.contains(weekday(date)) && hoursOn(store, date)?.second != true

    /**
     * Today's opening hours, e.g. "10:00 - 18:00" in black, or closed in red.
     */
    fun storeOpenStatus(store: Store, ctx: Context): OpenStatus {
        val hours = hoursOn(store, Date())
        return if (hours?.second == true) OpenStatus(ctx.getString(R.string.label_closed), R.color.text_red)
        else OpenStatus(hours?.first ?: "", R.color.text_black)
    }

    private fun weekday(date: Date) = SimpleDateFormat("EEEE", Locale.US).format(date).toUpperCase(Locale.US)

    /**
     * The hours text and closed flag that hold for the date: a special period covering it wins
     * over the regular hours of its weekday. Null when the store has neither.
     */
    private fun hoursOn(store: Store, date: Date): Pair<String, Boolean>? {
        val day = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date)
        store.specialHours?.specialHourPeriods?.firstOrNull {
            // BusinessDate.toString gives yyyy-MM-dd, which compares in date order
            it.startDate != null && day >= it.startDate.toString() && day <= (it.endDate ?: it.startDate).toString()
        }?.let { return Pair("${it.openTime} - ${it.closeTime}", it.isClosed == true) }
        return store.regularHours?.periods?.firstOrNull { it.day == weekday(date) }
            ?.let { Pair("${it.openTime} - ${it.closeTime}", it.isClosed == true) }
    }
}
