/*
 * Supplies a Koin definition lambda that builds a new AndroidKeyStoreWrapper, ignoring both the
 * scope and any definition parameters passed in.
 */
package com.pelvaro.authmanagerlite

import com.pelvaro.authmanagerlite.crypto.AndroidKeyStoreWrapper
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object AmlHelperDefinition : Function2<Scope, DefinitionParameters, AndroidKeyStoreWrapper> {
    override fun invoke(p1: Scope, p2: DefinitionParameters): AndroidKeyStoreWrapper = AndroidKeyStoreWrapper()
}
