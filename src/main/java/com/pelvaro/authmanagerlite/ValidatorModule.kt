/*
 * Binds two named StoreInfoSource factories; callers choose the database or IPC source by
 * qualifier, getting a new instance each time.
 */
package com.pelvaro.authmanagerlite

import com.pelvaro.authmanagerlite.userinfo.contracts.StoreInfoSource
import com.pelvaro.authmanagerlite.userinfo.database.UserInfoDbSource
import com.pelvaro.authmanagerlite.userinfo.database.UserInfoIpcDataSource
import org.koin.core.qualifier.named
import org.koin.dsl.module

internal val ValidatorModule = module {
    // override lets these replace same-name definitions loaded earlier.
    factory<StoreInfoSource>(named("userInfoDbDataSourceName"), override = true) {
        UserInfoDbSource()
    }

    factory<StoreInfoSource>(named("userInfoIpcDataSourceName"), override = true) {
        UserInfoIpcDataSource()
    }
}
