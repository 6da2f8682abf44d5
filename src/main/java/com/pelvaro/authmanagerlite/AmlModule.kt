/*
 * Registers AesGcmCrypto and AndroidKeyStoreWrapper as Koin singletons; override = true lets each
 * one replace an existing definition of the same type instead of failing.
 */
package com.pelvaro.authmanagerlite

import org.koin.core.module.Module

internal object AmlModule : Function1<Module, Unit> {

    override fun invoke(module: Module) {
        module.declareEncryptionServices()
    }
}

private fun Module.declareEncryptionServices() {
    declareAmlServiceProvider()
    declareAmlHelper()
}

private fun Module.declareAmlServiceProvider() = single(override = true) { AmlServiceDefinition(this, it) }
private fun Module.declareAmlHelper() = single(override = true) { AmlHelperDefinition(this, it) }
