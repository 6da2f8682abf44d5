/*
 * Holds one private Koin container for the SDK. It is created on the first initKoinWithContext
 * call and kept in a wrapper until destructKoinWrapperForTest clears it. getKoin returns null
 * before that first call, and AMLKoinComponent then falls back to the global Koin.
 */
package com.pelvaro.authmanagerlite

import android.content.Context
import org.koin.android.ext.koin.androidContext
import org.koin.android.ext.koin.androidLogger
import org.koin.core.Koin
import org.koin.core.logger.Level
import org.koin.core.module.Module
import org.koin.dsl.koinApplication

object AMLKoinProvider {
    private var amlKoinWrapper: AMLKoinWrapper? = null

    @Synchronized
    fun initKoinWithContext(context: Context) {
        initKoinWithContext(context, AMLModuleProvider.getModules())
    }

    @Synchronized
    fun initKoinWithContext(context: Context, modules: List<Module>) {
        // Once a wrapper exists, later calls are ignored, including the modules argument they
        // pass.
        if (amlKoinWrapper == null) {
            val koin = koinApplication {
                androidLogger(Level.ERROR)
                androidContext(context)
                modules(modules)
            }.koin
            amlKoinWrapper = AMLKoinWrapper(koin)
        }
    }

    @Synchronized
    fun isInitialized(): Boolean {
        return amlKoinWrapper != null
    }

    fun getKoin(): Koin? {
        return amlKoinWrapper?.getKoin()
    }

    fun destructKoinWrapperForTest() {
        amlKoinWrapper = null
    }

    data class AMLKoinWrapper(private val koin: Koin) {
        fun getKoin(): Koin {
            return koin
        }
    }
}
