/*
 * Koin definition that ignores its scope and parameters and constructs a CommonLogger with no
 * arguments on each invocation.
 */
package com.pelvaro.authmanagerlite

import com.pelvaro.authmanagerlite.common.scheduling.CommonLogger
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * The library logger.
 */
internal object CommonLoggerDefinition : Function2<Scope, DefinitionParameters, CommonLogger> {
    override fun invoke(p1: Scope, p2: DefinitionParameters): CommonLogger = CommonLogger()
}
