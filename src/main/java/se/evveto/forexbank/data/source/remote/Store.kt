/*
 * Models a store resource read from a JSON:API payload of type "store", with nested classes for
 * regular hours, dated special-hour periods, calendar dates and the address, each property bound
 * to its JSON key. Regular hours are a list of per-day periods that can be checked for five
 * identical workday schedules. Special hours are dated periods whose BusinessDate bounds are
 * turned into java Date values to tell whether a period covers one day or is already over.
 */
package se.evveto.forexbank.data.source.remote

import com.google.android.gms.maps.model.LatLng
import com.squareup.moshi.Json

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

import moe.banana.jsonapi2.JsonApi
import moe.banana.jsonapi2.Resource

import se.evveto.forexbank.Constants

@JsonApi(type = "store")
class Store : Resource() {

    @Json(name = "locationName")
    var locationName: String? = null

    @Json(name = "primaryPhone")
    var primaryPhone: String? = null

    @Json(name = "latLng")
    var latLng: LatLng? = null

    @Json(name = "regularHours")
    var regularHours: Periods? = null

    @Json(name = "specialHours")
    var specialHours: SpecialHoursPeriods? = null

    @Json(name = "pickUpPointForReservation")
    var pickUpPointForReservation: Boolean? = null

    @Json(name = "pickUpPointForOnlinePurchase")
    var pickUpPointForOnlinePurchase: Boolean? = null

    @Json(name = "pickUpDateRequired")
    var pickUpDateRequired: Boolean? = null

    @Json(name = "address")
    var address: Address? = null

    @Json(name = "market")
    var market: String? = null

    class BusinessDate {

        @Json(name = "day")
        var day: Int? = null

        @Json(name = "month")
        var month: Int? = null

        @Json(name = "year")
        var year: Int? = null

        /**
         * Starts from the current instant and overwrites only the non-null parts, so a missing
         * year, month or day keeps today's value and the time of day is always the current time.
         */
        fun toDate(): Date {
            val calendar = Calendar.getInstance()
            year?.let { calendar.set(Calendar.YEAR, it) }
            month?.let { calendar.set(Calendar.MONTH, it - 1) }  // Calendar months start with 0
            day?.let { calendar.set(Calendar.DAY_OF_MONTH, it) }
            return calendar.time
        }

        /**
         * Uses the default locale; an invalid pattern makes SimpleDateFormat throw.
         */
        fun toFormattedDate(date: Date, dateFormat: String): String =
                SimpleDateFormat(dateFormat).format(date)

        /**
         * An all-null BusinessDate prints today's date, since toDate fills missing parts from now.
         */
        override fun toString() = toFormattedDate(toDate(), "yyyy-MM-dd")

        /**
         * Compares the raw fields rather than the converted Date, so two all-null dates are equal
         * even though each would resolve to a different instant.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false

            other as BusinessDate

            if (year != other.year) return false
            if (month != other.month) return false
            return day == other.day
        }

        /**
         * Null parts hash as 0, so a null month and a month of 0 collide without being equal.
         */
        override fun hashCode(): Int {
            var result = year ?: 0
            result = 31 * result + (month ?: 0)
            result = 31 * result + (day ?: 0)
            return result
        }
    }

    class SpecialHoursPeriod {

        @Json(name = "startDate")
        var startDate: BusinessDate? = null

        @Json(name = "endDate")
        var endDate: BusinessDate? = null

        @Json(name = "isClosed")
        var isClosed: Boolean? = null

        @Json(name = "openTime")
        var openTime: String? = null

        @Json(name = "closeTime")
        var closeTime: String? = null

        @Json(name = "localizedEvents")
        var localizedEvents: Map<String, String>? = null

        /**
         * False when startDate is null, and also when only endDate is null.
         */
        fun isSingleDay() = startDate?.equals(endDate) ?: false

        fun hasPassed(): Boolean {
            val date = endDate?.toDate()
            // Compared with the start of today, so a period ending today counts as passed only
            // from tomorrow on, whatever time of day endDate keeps; a null endDate is never passed.
            val startOfToday = Calendar.getInstance().apply {
                set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
            }
            return date?.before(startOfToday.time) ?: false
        }
    }

    class Periods {

        @Json(name = "periods")
        var periods: List<Period> = ArrayList()

        /**
         * Needs exactly five periods whose day counts as a working day; duplicate days each count.
         * Each of the other four is compared with the first. Because hoursEqualTo fails on blank
         * times, five closed workdays without times give false.
         */
        fun areAllWorkdaysEqual(): Boolean {
            if (periods.isEmpty()) return false

            val workdayPeriods = periods.filter { it.isWorkingDay() }
            if (workdayPeriods.size != 5) return false

            val firstDay = workdayPeriods[0]
            for (i in 1..4) {
                if (!firstDay.hoursEqualTo(workdayPeriods[i])) {
                    return false
                }
            }

            return true
        }

        /**
         * Takes the first workday in list order as the representative, so it is most meaningful
         * after areAllWorkdaysEqual returns true.
         */
        fun getWorkdayHours(): Period? {
            if (periods.isEmpty()) return null
            return periods.firstOrNull { it.isWorkingDay() }
        }
    }

    class SpecialHoursPeriods {

        @Json(name = "specialHourPeriods")
        var specialHourPeriods: List<SpecialHoursPeriod> = ArrayList()
    }

    class Period {

        @Json(name = "day")
        var day: String? = null

        @Json(name = "isClosed")
        var isClosed: Boolean? = null

        @Json(name = "openTime")
        var openTime: String? = null

        @Json(name = "closeTime")
        var closeTime: String? = null

        /**
         * The day string must match an entry in Constants.workingDays exactly; a null day is never
         * a working day.
         */
        fun isWorkingDay() = day?.let { Constants.workingDays.contains(it) } ?: false

        /**
         * Compares only the time strings, ignoring day and isClosed. Any null or empty time on
         * either side gives false, even when both sides are blank.
         */
        fun hoursEqualTo(other: Store.Period): Boolean {
            if (openTime.isNullOrEmpty() || closeTime.isNullOrEmpty()) return false
            if (other.openTime.isNullOrEmpty() || other.closeTime.isNullOrEmpty()) return false
            return openTime == other.openTime && closeTime == other.closeTime
        }
    }

    class Address {

        @Json(name = "locality")
        var locality: String? = null

        @Json(name = "addressLines")
        var addressLines: List<String> = ArrayList()

        @Json(name = "postalCode")
        var postalCode: String? = null
    }

    /**
     * Periods, SpecialHoursPeriods and Address do not override toString, so those properties print
     * in the default Object form.
     */
    override fun toString(): String {
        return "Store(locationName=$locationName, primaryPhone=$primaryPhone, " +
                "latLng=$latLng, regularHours=$regularHours, " +
                "specialHours=$specialHours, " +
                "pickUpPointForReservation=$pickUpPointForReservation, " +
                "pickUpPointForOnlinePurchase=$pickUpPointForOnlinePurchase, " +
                "pickUpDateRequired=$pickUpDateRequired, address=$address, " +
                "market=$market)"
    }
}
