/*
 * Holds event names as string constants in a companion object, so callers read them as
 * EventConstant.NAME without an instance.
 */
package com.pelvaro.authmanagerlite.data

import androidx.annotation.Keep

/**
 * Defines the event name constants.
 */
class EventConstant {
    /**
     * Keep stops shrinking tools from removing or renaming the companion.
     */
    @Keep
    companion object {
        val CONTROL_SWITCH_AUTHTO_SSP = "ControlSwitch_AuthToSSP"
        val PRIMARY_TOKEN_NOT_OBTAINED = "Primary_Token_NotObtained"
        val PRIMARY_TOKEN_OBTAINED = "Primary_Token_Obtained"
        val SECONDARY_TOKEN_NOT_OBTAINED = "Secondary_Token_NotObtained"
        val SECONDARY_TOKEN_OBTAINED = "Secondary_Token_Obtained"
        val ONLINE_AUTH_SUCCEEDED = "Online_Auth_Succeeded"
    }
}
