/*
 * Base for Gson-backed parsers: subclasses supply parse and validate, and parseValidated runs them
 * in that order, so a validation exception escapes before any result is returned.
 */
package com.pelvaro.authmanagerlite.data.parser

import com.pelvaro.authmanagerlite.AMLKoinComponent
import com.pelvaro.authmanagerlite.common.logging.Logger2
import com.google.gson.Gson

abstract class JsonParser<T> : AMLKoinComponent {
    private val logger: Logger2 by getKoin().rootScope.inject<Logger2>()
    protected val jsonParser: Gson by getKoin().rootScope.inject<Gson>()

    abstract fun parse(): T
    abstract fun validate(t: T)

    fun parseValidated(): T {
        val result = parse()
        validate(result)
        return result
    }
}
