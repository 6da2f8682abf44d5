/*
 * Holds a fixed set of package names and gives callers a fresh copy on each request.
 */
package com.pelvaro.authmanagerlite.sso

/**
 * List of trusted packages.
 */
class TrustedAppsList {
    /**
     * Lookups in this set match exact, case-sensitive names.
     */
    private val trustedPackages: HashSet<String> = hashSetOf(
        "com.pelvaro.authmanlitetestapp2",
        "com.pelvaro.mail.droid",
        "com.pelvaro.Receiver",
        "com.pelvaro.Receiver.chrome.beta",
        "com.pelvaro.intelligent_workspace",
        "com.pelvaro.authmanlitetestapp",
        "com.pelvaro.CitrixVPN",
        "com.pelvaro.sharefile",
        "com.pelvaro.sharefile.stetho",
        "com.sharefile.xenmobile",
        "com.pelvaro.worxedit.xenmobile",
        "com.pelvaro.sharefile.cigna"
    )

    /**
     * toHashSet builds a new set on each call, so callers can change the result without altering
     * the stored set.
     */
    fun getTrustedPackages(): HashSet<String> = trustedPackages.toHashSet()
}
