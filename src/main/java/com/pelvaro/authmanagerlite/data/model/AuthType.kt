/*
 * Lists the two authentication kinds, DSAUTH and OAUTH.
 */
package com.pelvaro.authmanagerlite.data.model

enum class AuthType {
    DSAUTH, OAUTH
}
