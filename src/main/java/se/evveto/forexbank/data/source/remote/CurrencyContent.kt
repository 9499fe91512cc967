/*
 * Maps a JSON:API "content" resource of order and reservation texts. Both orderContent and
 * reservationContent use Content, which splits pickup text into with-date and without-date
 * PickupInfo variants, each with title, preamble and post-order text. Link pairs display text with
 * a URL for the gdprLink field.
 */
package se.evveto.forexbank.data.source.remote

import com.squareup.moshi.Json

import moe.banana.jsonapi2.JsonApi
import moe.banana.jsonapi2.Resource

@JsonApi(type = "content")
class CurrencyContent : Resource() {

  @Json(name = "gdprLink") var gdprLink: Link? = null
  @Json(name = "orderContent") var orderContent: Content? = null
  @Json(name = "orderInfo") var orderInfo: String? = null
  @Json(name = "orderInfoSecond") var orderInfoSecond: String? = null
  /**
   * Postal title and description are separate plain strings, not nested content.
   */
  @Json(name = "postalDescription") var postalDescription: String? = null
  @Json(name = "postalTitle") var postalTitle: String? = null
  @Json(name = "reservationContent") var reservationContent: Content? = null

  /**
   * Omits gdprLink and the postal fields from the output.
   */
  override fun toString(): String {
    return "CurrencyContent(orderInfo=$orderInfo, orderInfoSecond=$orderInfoSecond, orderContent=$orderContent, reservationContent=$reservationContent)"
  }

  class Link {
    @Json(name = "text") var text: String? = null
    @Json(name = "url") var url: String? = null
  }

  class Content {
    @Json(name = "pickUpWithDate") var pickUpWithDate: PickupInfo? = null
    @Json(name = "pickUpWithoutDate") var pickUpWithoutDate: PickupInfo? = null

    override fun toString(): String {
      return "Content(pickUpWithDate=$pickUpWithDate, pickUpWithoutDate=$pickUpWithoutDate)"
    }
  }

  /**
   * All three texts are nullable and null when missing.
   */
  class PickupInfo {
    @Json(name = "title") var title: String? = null
    @Json(name = "preamble") var preamble: String? = null
    @Json(name = "postOrderInfo") var postOrderInfo: String? = null

    override fun toString(): String {
      return "PickupInfo(title=$title, preamble=$preamble, postOrderInfo=$postOrderInfo)"
    }
  }
}
