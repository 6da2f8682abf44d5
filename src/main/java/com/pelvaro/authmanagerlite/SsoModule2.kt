package com.pelvaro.authmanagerlite

import com.pelvaro.authmanagerlite.sso.SsoContentClient
import com.google.gson.Gson
import org.koin.core.module.Module

// Here is where we add our own classes which we want Koin to take care of for us
object SsoModule2 : (Module) -> Unit {
    override fun invoke(p1: Module) {
        with(p1) {
            // Single, so Gson and SsoContentClient are each built once and shared.
            single { Gson() }
            single { SsoContentClient() }
        }
    }
}
