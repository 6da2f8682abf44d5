/*
 * Registers the custom tab dependencies: CustomTabsHelper as a factory, giving a fresh instance on
 * each lookup, and CustomTabActivityHelper as one shared single instance.
 */
package com.pelvaro.authmanagerlite

import org.koin.core.module.Module

internal object CustomTabModule : Function1<Module, Unit> {

    override fun invoke(module: Module) {
        module.declareDefinitions()
    }

    private fun Module.declareDefinitions() {
        declareCustomTabProvider()
        declareCustomTabActivityLauncher()
    }

    private fun Module.declareCustomTabProvider() = factory { CustomTabProviderDefinition(this, it) }
    private fun Module.declareCustomTabActivityLauncher() = single { CustomTabLauncherDefinition(this, it) }
}
