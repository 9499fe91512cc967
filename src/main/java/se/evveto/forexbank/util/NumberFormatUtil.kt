/*
 * Converts between user-typed text and numbers using the device locale's NumberFormat. Input text
 * has its digits passed through washArabicDigits before parsing. Output gets a fixed number of
 * decimals, which can be dropped for whole values. roundToNearest snaps a value to a multiple of a
 * step.
 */
package se.evveto.forexbank.util

import android.content.Context

import java.text.NumberFormat

import se.evveto.forexbank.extensions.washArabicDigits

object NumberFormatUtil {

    /**
     * The locale decides the decimal separator, e.g. sv_SE reads "1,5" as 1.5. Parsing stops at
     * the first unreadable character, so "12abc" gives 12. Empty or unreadable text gives 0.0, the
     * same result as "0".
     */
    fun parseToDouble(string: String, context: Context): Double {
        try {
            return NumberFormat.getNumberInstance(LocaleUtil.getDefaultLocale(context))
                    .parse(washArabicDigits(string))
                    .toDouble()
        } catch (e: Exception) {
            return 0.0
        }
    }

    /**
     * With decimalsOptional, whole values lose their decimals: 5.0 with 2 decimals gives "5"
     * rather than "5.00", while 5.5 gives "5.50".
     */
    fun formatCurrency(f: Float, decimals: Int, context: Context, decimalsOptional: Boolean = false) : String {
        val nf = NumberFormat.getNumberInstance(LocaleUtil.getDefaultLocale(context))
        if (decimalsOptional && f == f.toInt().toFloat()) {
            nf.minimumFractionDigits = 0
            nf.maximumFractionDigits = 0
        } else {
            nf.minimumFractionDigits = decimals
            nf.maximumFractionDigits = decimals
        }
        return nf.format(f)
    }

    fun formatCurrency(d: Double, decimals: Int, context: Context, decimalsOptional: Boolean = false) : String {
        val nf = NumberFormat.getNumberInstance(LocaleUtil.getDefaultLocale(context))
        if (decimalsOptional && d == d.toInt().toDouble()) {
            nf.minimumFractionDigits = 0
            nf.maximumFractionDigits = 0
        } else {
            nf.minimumFractionDigits = decimals
            nf.maximumFractionDigits = decimals
        }
        return nf.format(d)
    }

    /**
     * Rounds double value to nearest fraction value, e.g. if fraction = 0.05, value would round to nearest 5 rappen
     *
     * @param value -> value to rounded off
     * @param fraction -> Minimum fraction to round off to
     * @return -> nearest fractional value
     */
    fun roundToNearest(value: Double, fraction: Float): Float {
        // Divides by the step, rounds to a whole count and multiplies back. For 12.37 with step
        // 0.05, 247.4 rounds to 247 and the result is about 12.35 as a Float.
        val rounded = Math.round(value / fraction)
        return fraction * rounded
    }

}
