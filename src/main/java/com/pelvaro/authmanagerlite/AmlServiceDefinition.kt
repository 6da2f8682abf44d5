/*
 * Koin definition lambda that creates a fresh AesGcmCrypto; the scope and definition parameters
 * are unused.
 */
package com.pelvaro.authmanagerlite

import com.pelvaro.authmanagerlite.crypto.AesGcmCrypto
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object AmlServiceDefinition : Function2<Scope, DefinitionParameters, AesGcmCrypto> {
    override fun invoke(p1: Scope, p2: DefinitionParameters): AesGcmCrypto = AesGcmCrypto()
}
