/*
 * Holds the inputs for a token request: target URL, HTTP method, store URL, optional headers, auth
 * challenge text, user id and request body, plus two mutable flags. The Builder gathers these
 * values through chainable setters. Its build() method validates them and then copies them into a
 * TokenRequestParams, using an empty user id when none was set.
 */
package com.pelvaro.authmanagerlite.data.model

import com.pelvaro.authmanagerlite.common.exceptions.RequestTokenParamException
import okhttp3.RequestBody
import java.net.URL

data class TokenRequestParams @JvmOverloads constructor(
      val url: URL,
      val requestType: RequestType = RequestType.GET,
      val storeUrl: String,
      val headersMap: Map<String, String>? = null,
      val authChallengeHeaderString: String? = null,
      val userId: String = "",
      val requestBody: RequestBody?,
      var useLikelyToken: Boolean = false,
      var showAuthPrompt: Boolean = true
) {
    /**
     * Passes null for the headers, challenge and body, and an empty user id, so useLikelyToken
     * defaults to false and showAuthPrompt to true.
     */
    constructor(url: URL, requestType: RequestType = RequestType.GET, storeUrl: String) :
          this(url, requestType, storeUrl, null, null, "", null)

    data class Builder(
          var url: URL? = null,
          var requestType: RequestType? = null,
          var storeUrl: String? = null,
          var headersMap: Map<String, String>? = null,
          var authChallengeHeaderString: String? = null,
          var userId: String? = null,
          var requestBody: RequestBody? = null
    ) {

        fun build(): TokenRequestParams {
            // If storeUrl was never set, the !! inside validate() throws a NullPointerException
            // before any other check runs.
            validate()
            // The Builder has no setters for useLikelyToken or showAuthPrompt, so they always keep
            // their defaults. An unset url or requestType throws a NullPointerException here.
            return TokenRequestParams(
                  url = url!!,
                  requestType = requestType!!,
                  storeUrl = storeUrl!!, //Store url is mandatory
                  headersMap = headersMap,
                  authChallengeHeaderString = authChallengeHeaderString,
                  userId = userId ?: "",
                  requestBody = requestBody
            )
        }

        fun headersMap(headersMap: Map<String, String>?) = apply {
            this.headersMap = headersMap
        }

        fun requestBody(requestBody : RequestBody) = apply {
            this.requestBody = requestBody
        }

        fun requestType(requestType: RequestType) = apply { this.requestType = requestType }

        // The value passed here is stored as authChallengeHeaderString.
        fun responseBody(responseBody: String?) = apply {
            this.authChallengeHeaderString = responseBody
        }

        fun storeUrl(storeUrl: String) = apply { this.storeUrl = storeUrl }

        fun url(url: URL) = apply { this.url = url }

        fun userId(userId: String?) = apply { this.userId = userId }

        // A blank store URL, whether empty or whitespace only, raises RequestTokenParamException.
        // url and requestType are not checked here.
        fun validate() {
            if (storeUrl!!.isBlank()) { //Store url is mandatory
                throw RequestTokenParamException("Mandatory attribute is empty ")
            }
        }
    }
}
