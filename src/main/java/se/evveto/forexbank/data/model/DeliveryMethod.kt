/*
 * Records how and when an order is delivered: a store or delivery method, a requested date, a
 * completion flag and a registered name and address. Every property is a constructor var with a
 * default, so an instance can be created empty and filled in step by step. equals, hashCode and
 * toString are written out over all eleven properties, and parceling goes through the CREATOR
 * generated by PaperParcel.
 */
package se.evveto.forexbank.data.model

import android.os.Parcelable
import paperparcel.PaperParcel
import paperparcel.PaperParcelable
import java.util.Date

@PaperParcel
data class DeliveryMethod(var storeId: String? = null,
                          var storeDescription: String? = null,
                          var deliveryMethodId: String? = null,
                          var deliveryMethodName: String? = null,
                          var requestedDate: Date? = null,
                          var isCompleted: Boolean = false,
                          var registeredName: String = "",
                          var registeredStreet: String = "",
                          var registeredCity: String = "",
                          var registeredZip: String = "",
                          var registeredCountryCode: String = "") : PaperParcelable {

    /**
     * Compares all eleven properties. Nullable ones match when both are null, and requestedDate
     * uses Date equality, which means the same millisecond.
     */
    override fun equals(other: Any?): Boolean {
        return when {
            this === other -> true
            other !is DeliveryMethod -> false
            else ->
                storeId == other.storeId &&
                        storeDescription == other.storeDescription &&
                        deliveryMethodId == other.deliveryMethodId &&
                        deliveryMethodName == other.deliveryMethodName &&
                        requestedDate == other.requestedDate &&
                        isCompleted == other.isCompleted &&
                        registeredName == other.registeredName &&
                        registeredStreet == other.registeredStreet &&
                        registeredCity == other.registeredCity &&
                        registeredZip == other.registeredZip &&
                        registeredCountryCode == other.registeredCountryCode

        }
    }

    /**
     * Mixes the same eleven fields that equals compares. Because every property is a var, an
     * instance must not be changed while it is a key in a hash-based set or map, or it will sit in
     * the wrong bucket.
     */
    override fun hashCode(): Int {
        // A null field adds 0 to the running value.
        var result = storeId?.hashCode() ?: 0
        // Each step multiplies the running value by 31 and adds the next field's hash, and Int
        // overflow wraps around silently.
        result = 31 * result + (storeDescription?.hashCode() ?: 0)
        result = 31 * result + (deliveryMethodId?.hashCode() ?: 0)
        result = 31 * result + (deliveryMethodName?.hashCode() ?: 0)
        result = 31 * result + (requestedDate?.hashCode() ?: 0)
        // The flag adds 1 when true and 0 when false.
        result = 31 * result + (if (isCompleted) 1 else 0)
        result = 31 * result + registeredName.hashCode()
        result = 31 * result + registeredStreet.hashCode()
        result = 31 * result + registeredCity.hashCode()
        result = 31 * result + registeredZip.hashCode()
        result = 31 * result + registeredCountryCode.hashCode()
        return result
    }

    override fun toString(): String {
        return "DeliveryMethod(storeId=$storeId, storeDescription=$storeDescription, deliveryMethodId=$deliveryMethodId, deliveryMethodName=$deliveryMethodName, requestedDate=$requestedDate, isCompleted=$isCompleted, registeredName=$registeredName, registeredStreet=$registeredStreet, registeredCity=$registeredCity, registeredZip=$registeredZip, registeredCountryCode=$registeredCountryCode)"
    }

    companion object {
        /**
         * Android reads this static field to rebuild a DeliveryMethod from a Parcel, and it
         * delegates to the class generated by PaperParcel.
         */
        @JvmField val CREATOR: Parcelable.Creator<DeliveryMethod> = PaperParcelDeliveryMethod.CREATOR
    }
}
