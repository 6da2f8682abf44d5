/*
 * Data class holding sign-on values as plain strings, with generated equality, hashing and copy.
 */
package com.pelvaro.authmanagerlite.data.model

data class SSOTokens (

    val authDomain    : String,
    val userId        : String,
    val storeUrl      : String,
    val displayName   : String,
    val realm         : String,
    val serviceUrl    : String,
    val challenge     : String,
    val primaryToken  : String,
    val clientId      : String,
    val scope         : String,
    val oauthToken    : String
)
