package com.pelvaro.workspace.helper

import org.koin.core.module.Module

/**
 * Both Koin start paths in WHModule load the same HelperModules list.
 */
object WHModules {
    /**
     * Get all helper modules
     */
    fun getModules(): List<Module> = modules
}
