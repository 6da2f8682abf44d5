/*
 * Supplies the OkHttp cookie jar used when no other is given.
 */
package com.pelvaro.workspace.helper.common

import okhttp3.CookieJar

interface CookieJarProvider {
    val cookieJar: CookieJar
}
