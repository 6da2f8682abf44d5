/*
 * Sets up Koin for the helper modules once per process, either by starting the global Koin context
 * or by building the private KoinHolder instance. It then stores the caller's client dependency as
 * a Koin property.
 */
package com.pelvaro.workspace.helper

import android.app.Application
import android.content.Context
import com.pelvaro.workspace.helper.model.IWHGetClientDependency
import org.koin.android.ext.koin.androidContext
import org.koin.core.Koin
import org.koin.core.context.startKoin

/**
 * Helper module initializer
 */
object WHModule {
    private var isInitialized = false

    private fun appContextPrecondition(context: Context) {
        if (context !is Application) {
            throw IllegalArgumentException("WHModule should be initialized with application context")
        }
    }

    /**
     * Initializes Koin with the helper modules.
     *
     * @param context - Application context
     */
    @JvmStatic
    @JvmOverloads
    @Synchronized
    fun init(
        context: Context,
        shouldStartKoin: Boolean = true,
        getClientDependency: IWHGetClientDependency,
    ) {
        // The flag is set only after success, so a call that fails the precondition can be
        // retried. Calls after a success are ignored, along with their new dependency.
        if (!isInitialized) {
            val whKoin : Koin
            appContextPrecondition(context)
            if (shouldStartKoin) {
                whKoin = startKoin {
                    androidContext(context)
                    modules(WHModules.getModules())
                }.koin
            } else {
                // WHKoinComponent classes resolve through KoinHolder first, so they see these
                // modules without any global Koin.
                KoinHolder.initialize(context, WHModules.getModules())
                whKoin = KoinHolder.getKoin()!!
            }

            whKoin.setProperty("whGetClientDependencyProperty", getClientDependency)

            isInitialized = true
        }
    }
}
