package com.pelvaro.authmanagerlite.sso

class ConstantIds {

    private val sendOTPAuth = -165073
    private val sendOTPReAuth = 6409724
    private val submitOTPAuth = 6432821
    private val submitOTPReAuth = 1769105
    private val resendOTP = 2344333

    /**
     * The values must stay distinct, because setOf would merge duplicates and the set would
     * shrink.
     */
    private val ids: Set<Int> = setOf(
        sendOTPAuth, sendOTPReAuth, submitOTPAuth,
        submitOTPReAuth, resendOTP
    )

    // Returns a fresh mutable copy so callers cannot alter the shared set
    fun toMutableIdSet(): MutableSet<Int> {
        return ids.toMutableSet()
    }

}
