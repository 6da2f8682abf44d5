/*
 * Hooks RxErrorHandler into RxJava's global error handler and supplies the Koin-injected logger
 * that handler writes to.
 */
package com.pelvaro.authmanagerlite

import com.pelvaro.authmanagerlite.common.logging.Logger2
import io.reactivex.plugins.RxJavaPlugins

object AppErrorHandler : AMLKoinComponent {

    internal val logger: Logger2 by getKoin().rootScope.inject<Logger2>()


    fun installRxErrorHandler() {
        RxJavaPlugins.setErrorHandler(RxErrorHandler::accept)
    }
}
