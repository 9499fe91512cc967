/*
 * JSON:API resource of type Answers that carries the chosen alternative for each question of a
 * form, tagged with form and product ids.
 */
package se.evveto.forexbank.data.source.remote

import com.squareup.moshi.Json
import moe.banana.jsonapi2.JsonApi
import moe.banana.jsonapi2.Resource

@JsonApi(type = "Answers")
data class KYCAnswers(@Json(name = "answers") val answers: List<Answer> = ArrayList(), @Json(name = "formId") val formId: String= "", @Json(name = "productId")val productId: String = "", @Json(name = "productType") val productType: String = ""): Resource() {

    /**
     * Both ids default to -1 when omitted.
     */
    data class Answer(@Json(name = "questionId")val questionId: Int = -1,@Json(name = "alternativeId")val alternativeId: Int =  -1)


}
