/*
 * Builds and keeps a private Koin instance from the given modules, separate from the global Koin
 * context. getKoin returns null until initialize has run.
 */
package com.pelvaro.workspace.helper

import android.content.Context
import org.koin.android.ext.koin.androidContext
import org.koin.android.ext.koin.androidLogger
import org.koin.core.Koin
import org.koin.core.logger.Level
import org.koin.core.module.Module
import org.koin.dsl.koinApplication

object KoinHolder {
    private var koinWrapper: WHKoinWrapper? = null

    fun getKoin(): Koin? {
        return koinWrapper?.koin
    }

    /**
     * The null check under the lock lets only the first call build an instance, so later calls
     * ignore their context and modules.
     */
    @Synchronized fun initialize(context: Context, modules: List<Module>) {
        if (koinWrapper == null) {
            val koinInstance: Koin
            val app = koinApplication {
                androidLogger(Level.DEBUG)
                androidContext(context)
                modules(modules)
            }
            koinInstance = app.koin
            koinWrapper = WHKoinWrapper(koinInstance)
        }
    }

    data class WHKoinWrapper(
        val koin: Koin
    )
}
