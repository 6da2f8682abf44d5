/*
 * Turns the secondary-token outcome callbacks it overrides from TokenDbDataSource into
 * primary-token events passed to amlClientDependecy.onEvent.
 */
package com.pelvaro.authmanagerlite.authtoken.datasource

import com.pelvaro.authmanagerlite.AMLKoinComponent
import com.pelvaro.authmanagerlite.data.EventConstant

class PrimaryTokenEventPublisher: TokenDbDataSource(), AMLKoinComponent {
    override fun onSecondaryTokenNotObtained() {
        amlClientDependecy.onEvent(EventConstant.PRIMARY_TOKEN_NOT_OBTAINED)
    }

    override fun onSecondaryTokenObtained() {
        amlClientDependecy.onEvent(EventConstant.PRIMARY_TOKEN_OBTAINED)
    }
}
