/*
 * Declares a storage contract for key/value records that may be grouped by a nullable scope. It
 * covers insertion, counting, lookup, deletion and key listing, plus accessors for a session id, a
 * stored token response and preference values.
 */
package com.pelvaro.authmanagerlite.userinfo.contracts

import com.pelvaro.authmanagerlite.data.model.RequestTokenResponse

import java.util.ArrayList

interface AuthStorage {
    fun insertRecord(scope: String?, key: String, value: String): Int
    fun getSessionId(): String?
    fun setSessionId(storeUrl: String)
    fun getRecordCount(): Int
    fun countRecords(key: String): Int
    fun findRecord(scope: String, key: String, value: String): String?
    fun deleteRecords(key: String): Int
    fun listKeys(key: String): ArrayList<String>
    fun getStoredValue(key: String): String?
    fun getTokenResponse(key: String):RequestTokenResponse?
    fun getPreferenceValue(key: String): String?
}
