/*
 * Five error kinds, from an unknown error to a missing header, document or record.
 */
package com.pelvaro.workspace.helper.common

enum class ErrorType {
    UNKNOWN_ERROR, HEADER_NOT_FOUND, HEADER_RESPONSE_ERROR, DISCOVERY_DOC_NOT_FOUND, ACCOUNT_RECORD_NOT_FOUND
}
