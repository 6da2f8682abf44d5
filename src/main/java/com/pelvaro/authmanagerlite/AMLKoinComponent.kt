package com.pelvaro.authmanagerlite

import org.koin.core.Koin
import org.koin.core.KoinComponent

interface AMLKoinComponent : KoinComponent {
    override fun getKoin(): Koin {
        // Before AMLKoinProvider is initialized this falls back to the default KoinComponent
        // lookup, so anything resolved that early comes from the global Koin context.
        return AMLKoinProvider.getKoin() ?: super.getKoin()
    }

    fun <T : Any> setProperty(key: String, value: T) {
        getKoin().setProperty(key, value)
    }

    /**
     * Get property
     * @param key - property name
     */
    fun <T> getProperty(key: String): T? {
        return getKoin().getProperty(key)
    }

    /**
     * Get property, or the default value if it is missing
     * @param key - property name
     * @param defaultValue - value returned when the property is missing
     */
    fun <T> getProperty(key: String, defaultValue: T): T {
        return getKoin().getProperty(key, defaultValue)
    }
}
