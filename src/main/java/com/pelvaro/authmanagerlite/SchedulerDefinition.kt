/*
 * Koin definition returning RxJava's Schedulers.io(), which is a shared scheduler, so each
 * invocation yields that same instance whatever scope or parameters are given.
 */
package com.pelvaro.authmanagerlite

import io.reactivex.Scheduler
import io.reactivex.schedulers.Schedulers
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * The IO scheduler, bound as "schedulerIO".
 */
internal object SchedulerDefinition : Function2<Scope, DefinitionParameters, Scheduler> {
    override fun invoke(p1: Scope, p2: DefinitionParameters): Scheduler = Schedulers.io()
}
