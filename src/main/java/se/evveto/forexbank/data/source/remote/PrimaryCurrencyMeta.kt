/*
 * Holds currency meta: a primary flag, an import/export limit and an import/export ban flag, all
 * nullable.
 */
package se.evveto.forexbank.data.source.remote

import com.squareup.moshi.Json

class PrimaryCurrencyMeta {
    @Json(name = "isPrimary") var isPrimary: Boolean? = null
    @Json(name = "importExportLimitation") var importExportLimitation: Double? = null
    @Json(name = "importExportBan") var importExportBan: Boolean? = null
}
