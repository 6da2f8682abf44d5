package com.pelvaro.authmanagerlite.common.logging

/**
 *  The interface for modules to log information. Clients depend only on the interface,
 *  never on the implementation behind it.
 */
interface Logger2 {
    /**
     * Every level takes the tag first, then the message.
     */
    fun logInfo(tag: String, message: String)
    fun logWarning(tag: String, message: String)
    fun logError(tag: String, message: String)
}
