/*
 * Returns the library's Koin modules, from KoinModules.modules, for loading into Koin.
 */
package com.pelvaro.authmanagerlite

import org.koin.core.module.Module

object AMLModuleProvider {

    fun getModules(): List<Module> = KoinModules.modules
}
