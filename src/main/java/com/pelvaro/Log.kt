/*
 * A static logging facade. Each method passes its arguments unchanged to the same-named method of
 * com.pelvaro.sdk.logging.api.Log and returns that result, and @JvmStatic lets Java callers use
 * plain static calls. No state or logging level is kept here, so all filtering and formatting
 * happen in the SDK logger.
 */
package com.pelvaro

import android.content.Context

object Log {
    /**
     * Priority levels use the same numbers as android.util.Log, from least to most severe; a
     * caller can pass one as the value argument of isLoggable.
     */
    const val VERBOSE = 2
    const val DEBUG = 3
    const val INFO = 4
    const val WARN = 5
    const val ERROR = 6
    const val ASSERT = 7

    /**
     * The context is never stored; every call below forwards to com.pelvaro.sdk.logging.api.Log
     * whether or not this was called.
     */
    @JvmStatic
    fun initialize(context: Context) {
        // Intentionally a no-op.
    }

    /**
     * Each wtf, e, w, i, d and v overload maps to the matching overload of the SDK logger, so null
     * tags, messages or throwables reach it untouched.
     */
    @JvmStatic
    fun wtf(tag: String?, message: String?) {
        com.pelvaro.sdk.logging.api.Log.wtf(tag, message)
    }

    @JvmStatic
    fun wtf(tag: String?, message: String?, throwable: Throwable?) {
        com.pelvaro.sdk.logging.api.Log.wtf(tag, message, throwable)
    }

    @JvmStatic
    fun wtf(tag: String?, throwable: Throwable?) {
        com.pelvaro.sdk.logging.api.Log.wtf(tag, throwable)
    }

    @JvmStatic
    fun e(tag: String?, message: String?) {
        com.pelvaro.sdk.logging.api.Log.e(tag, message)
    }

    @JvmStatic
    fun e(tag: String?, message: String?, throwable: Throwable?) {
        com.pelvaro.sdk.logging.api.Log.e(tag, message, throwable)
    }

    @JvmStatic
    fun w(tag: String?, message: String?) {
        com.pelvaro.sdk.logging.api.Log.w(tag, message)
    }

    @JvmStatic
    fun w(tag: String?, message: String?, throwable: Throwable?) {
        com.pelvaro.sdk.logging.api.Log.w(tag, message, throwable)
    }

    @JvmStatic
    fun w(tag: String?, throwable: Throwable?) {
        com.pelvaro.sdk.logging.api.Log.w(tag, throwable)
    }

    @JvmStatic
    fun i(tag: String?, message: String?) {
        com.pelvaro.sdk.logging.api.Log.i(tag, message)
    }

    @JvmStatic
    fun i(tag: String?, message: String?, throwable: Throwable?) {
        com.pelvaro.sdk.logging.api.Log.i(tag, message, throwable)
    }

    @JvmStatic
    fun d(tag: String?, message: String?) {
        com.pelvaro.sdk.logging.api.Log.d(tag, message)
    }

    @JvmStatic
    fun d(tag: String?, message: String?, throwable: Throwable?) {
        com.pelvaro.sdk.logging.api.Log.d(tag, message, throwable)
    }

    @JvmStatic
    fun v(tag: String?, message: String?) {
        com.pelvaro.sdk.logging.api.Log.v(tag, message)
    }

    @JvmStatic
    fun v(tag: String?, message: String?, throwable: Throwable?) {
        com.pelvaro.sdk.logging.api.Log.v(tag, message, throwable)
    }

    /**
     * The answer comes only from the SDK logger, because this object keeps no threshold of its
     * own.
     */
    @JvmStatic
    fun isLoggable(tag: String?, value: Int): Boolean {
        return com.pelvaro.sdk.logging.api.Log.isLoggable(tag, value)
    }

    /**
     * The string, including what a null throwable yields, is built by the SDK logger.
     */
    @JvmStatic
    fun getStackTraceString(throwable: Throwable?): String {
        return com.pelvaro.sdk.logging.api.Log.getStackTraceString(throwable)
    }
}
