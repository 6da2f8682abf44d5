package com.pelvaro.workspace.helper

import org.koin.core.Koin
import org.koin.core.KoinComponent

interface WHKoinComponent : KoinComponent {
    // Prefers the helper's own Koin instance, falling back to the global one
    override fun getKoin(): Koin = KoinHolder.getKoin() ?: super.getKoin()

    /**
     * Provide a safe get from properties
     *
     * @param key - property key
     * @param defaultValue - default value if the key not found
     * @return instance of Any
     */
    fun <T> getProperty(key: String, defaultValue: T): T = getKoin().getProperty(key, defaultValue)

    /**
     * Get property by key
     *
     * @param key - property key
     * @return instance of Any / null
     */
    fun <T> getProperty(key : String) : T? = getKoin().getProperty<T>(key)

    /**
     * Set properties
     *
     * @param key - property key
     * @param value - instance of Any
     */
    fun <T : Any> setProperty(key: String, value: T) {
        // Writes to whichever Koin getKoin resolves. Before KoinHolder is initialized, that is the
        // global instance.
        getKoin().setProperty(key, value)
    }
}
