/*
 * Implements Koin's definition signature as an object, building a new
 * UserInfoDbOperationHelperImpl on every invocation.
 */
package com.pelvaro.authmanagerlite

import com.pelvaro.authmanagerlite.userinfo.database.UserInfoDbOperationHelperImpl
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object UserInfoDbHelperFactory : (
    Scope,
    DefinitionParameters
) -> UserInfoDbOperationHelperImpl {
    /**
     * Scope and parameters go unused, so no dependencies are resolved.
     */
    override fun invoke(
        p1: Scope,
        p2: DefinitionParameters,
    ): UserInfoDbOperationHelperImpl {
        return UserInfoDbOperationHelperImpl()
    }
}
