package com.pelvaro.mdx.chooser;

import android.content.Intent;

import com.pelvaro.APIContainment.policies.PolicyProviderConstants.PolicyValue;

/**
 * The system actions (CtxAppChooser.blockedActions) that open-in filtering leaves alone under
 * either policy that filters.
 */
class ActionFilter {

    static boolean isActionBlocked(Intent intent, PolicyValue policy) {
        return CtxAppChooser.blockedActions.contains(intent.getAction());
    }
}
