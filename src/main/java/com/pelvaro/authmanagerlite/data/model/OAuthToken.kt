/*
 * Gson model of an OAuth token response, with a validity check.
 */
package com.pelvaro.authmanagerlite.data.model

import com.google.gson.annotations.SerializedName

data class OAuthToken(
    @SerializedName("access_token")
    val accessToken: String,
    @SerializedName("expires_in")
    val expiresIn: Long,
    @SerializedName("token_type")
    val tokenType: String,
    @SerializedName("refresh_token")
    val refreshToken: String,
    var tokenExpiryMillis: Long = 0L) {

    private fun isExpired(): Boolean {
        val currentTimeMillis = System.currentTimeMillis()
        return tokenExpiryMillis < currentTimeMillis
    }

    fun isValid(): Boolean {
        return accessToken.isNotEmpty() && !isExpired()
    }

}
