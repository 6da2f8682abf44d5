/*
 * Sets up the SDK once per process. It rejects any non-Application context, builds the private
 * Koin and stores the client dependency as a Koin property. It then initializes WHModule, the
 * token provider URIs and the Rx error handler. The flag is set only after every step succeeds, so
 * a call that throws partway lets a later call retry.
 */
package com.pelvaro.authmanagerlite

import android.app.Application
import android.content.Context
import com.pelvaro.authmanagerlite.common.exceptions.AMLException
import com.pelvaro.authmanagerlite.sso.TokenContentProvider
import com.pelvaro.workspace.helper.WHModule
import com.pelvaro.workspace.helper.model.IWHGetClientDependency

object AMLModule {
    private var isInitialized = false

    @JvmStatic
    @Synchronized
    fun init(context: Context, amlClientDependency: IAMLClientDependency) {
        appContextPrecondition(context)
        if (!isInitialized) {
            AMLKoinProvider.initKoinWithContext(context)
            // The !! holds because the call just above either created the wrapper or found an
            // existing one.
            val koin = AMLKoinProvider.getKoin()!!
            koin.setProperty("amlClientDependencyProperty", amlClientDependency)
            WHModule.init(
                context,
                false,
                ClientDependencyProvider as IWHGetClientDependency
            )
            TokenContentProvider.initUris(context)
            AppErrorHandler.installRxErrorHandler()
            isInitialized = true
        }
    }

    private fun appContextPrecondition(context: Context) {
        if (context !is Application) {
            throw AMLException("AML module must be initialized with application context")
        }
    }
}
