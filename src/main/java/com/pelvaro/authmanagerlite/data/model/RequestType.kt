/*
 * The HTTP methods a request can use, named by their standard verbs.
 */
package com.pelvaro.authmanagerlite.data.model

enum class RequestType {
    GET, HEAD, POST, PUT, DELETE, OPTIONS, PATCH
}
