/*
 * Models a JSON:API questionForm resource as nested types, where a form holds questions and each
 * question holds its alternatives. Moshi maps each field by its JSON key.
 */
package se.evveto.forexbank.data.source.remote

import com.squareup.moshi.Json
import moe.banana.jsonapi2.JsonApi
import moe.banana.jsonapi2.Resource

/**
 * represents the KYC question form object
 */
@JsonApi(type = "questionForm")
data class KYCForm(
        @Json(name = "questions") var questions: List<Question> = ArrayList(),
        @Json(name = "formId") var formId: String=  "",
        @Json(name = "productId") var productId: String = "",
        @Json(name = "productType") var productType: String = ""): Resource() {

    /**
     * Id defaults to -1, text to empty, and alternatives to an empty list.
     */
    data class Question(
            @Json(name = "id") var id: Int = -1,
            @Json(name = "text") var text: String = "",
            @Json(name = "alternatives") var alternatives: List<Alternative> = ArrayList())


    /**
     * Alternative ids are Int, like KYCAnswers.Answer.alternativeId.
     */
    data class Alternative(@Json(name = "id") var id: Int = -1,
                  @Json(name = "text") var text: String = "")

}
