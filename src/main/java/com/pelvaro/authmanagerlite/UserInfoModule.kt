/*
 * When invoked as a function, registers the user-info storage bindings into the given Koin module.
 * Lookups must use the same string qualifiers to resolve them.
 */
package com.pelvaro.authmanagerlite

import com.pelvaro.authmanagerlite.userinfo.contracts.AuthStorage
import com.pelvaro.authmanagerlite.userinfo.contracts.StoreInfoProvider
import com.pelvaro.authmanagerlite.userinfo.database.UserInfoDbOperationHelperImpl
import com.pelvaro.authmanagerlite.userinfo.database.UserInfoRepository
import org.koin.core.qualifier.named

object UserInfoModule : (org.koin.core.module.Module) -> Unit {
    override fun invoke(module: org.koin.core.module.Module) {
        module.defineModule()
    }

    private fun org.koin.core.module.Module.defineModule() {
        // Creates one shared instance per Koin container.
        single<AuthStorage>(named("userInfoDBHelperName")) {
            UserInfoDbOperationHelperImpl()
        }

        // Creates a new repository on every lookup.
        factory<StoreInfoProvider>(named("userInfoRepositoryName")) {
            UserInfoRepository()
        }
    }
}
