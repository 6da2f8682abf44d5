/*
 * Koin definition lambda returning a new JobSchedulerHelper; neither the scope nor the definition
 * parameters are consulted.
 */
package com.pelvaro.authmanagerlite

import com.pelvaro.authmanagerlite.common.scheduling.JobSchedulerHelper
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object CommonComponentDefinition : Function2<Scope, DefinitionParameters, JobSchedulerHelper> {
    override fun invoke(p1: Scope, p2: DefinitionParameters): JobSchedulerHelper = JobSchedulerHelper()
}
