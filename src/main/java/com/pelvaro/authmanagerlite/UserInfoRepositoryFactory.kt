/*
 * Private Koin-style definition object returning a new UserInfoRepository per call and ignoring
 * its arguments; only this file can reference it.
 */
package com.pelvaro.authmanagerlite

import com.pelvaro.authmanagerlite.userinfo.database.UserInfoRepository
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

private object UserInfoRepositoryFactory : (Scope, DefinitionParameters) -> UserInfoRepository {
    override fun invoke(
        p1: Scope,
        p2: DefinitionParameters,
    ): UserInfoRepository {
        return UserInfoRepository()
    }
}
