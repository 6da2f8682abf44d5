/*
 * Gson model of a JSON error body with one "error" string field.
 */
package com.pelvaro.authmanagerlite.data.model

import com.google.gson.annotations.SerializedName

data class ErrorBody(
    @SerializedName("error")
    val error: String
)
