/*
 * Decides which installed packages, content providers and calling apps count as trusted by
 * comparing lists of integer signature hashes. The public entry points (getTrustedPackages,
 * isTrustedProvider and isTrustedCaller) first consult the isFeatureDisabled and isExternalStorage
 * flags from buildUtils. When isExternalStorage holds, a package is trusted if it shares a hash
 * with this app's own package. Otherwise it is trusted if one of its hashes is in the set from
 * trustedAppCertHashProvider. Package signature data is requested with GET_SIGNING_CERTIFICATES on
 * Pie or later and with GET_SIGNATURES before that.
 */
package com.pelvaro.authmanagerlite.sso

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import citrix.android.content.Context as CitrixContext
import citrix.android.content.pm.PackageManager as CitrixPackageManager
import com.pelvaro.authmanagerlite.AMLKoinComponent
import com.pelvaro.authmanagerlite.common.SdkVersionChecker
import com.pelvaro.authmanagerlite.common.logging.Logger2
import org.koin.core.inject

class TrustedAppChecker : AMLKoinComponent {

    private val certHashTag = "CertHashUtils"

    private val buildUtils: SdkVersionChecker by inject()

    private val logger: Logger2 by inject()

    /**
     * Read only by getTrustedPackages, and only when isExternalStorage is false and
     * isFeatureDisabled is true.
     */
    private val debugTrustedAppsProvider: TrustedAppsList by inject()

    /**
     * Its toMutableIdSet supplies the hash set that the non-external-storage checks compare
     * against.
     */
    private val trustedAppCertHashProvider: ConstantIds by inject()

    private val appCertHashGenerator : AppCertHashGenerator by inject()

    /**
     * Picks the signature flag by SDK level so that the returned PackageInfo carries signature
     * data on both older and newer platforms.
     */
    private fun getPackageInfoForSignatures(packageManager: PackageManager, packageName: String): PackageInfo {
        var packageInfo: PackageInfo
        packageInfo = if (buildUtils.isPieOrLater()) {
            CitrixPackageManager.getPackageInfo(packageManager, packageName, PackageManager.GET_SIGNING_CERTIFICATES)
        } else {
            CitrixPackageManager.getPackageInfo(packageManager, packageName, PackageManager.GET_SIGNATURES)
        }
        return packageInfo
    }

    /**
     * True when any hash of other also appears among the hashes of info, so one shared hash is
     * enough. For example, info [3, 7] and other [7, 9] match on 7.
     */
    private fun matchesSignatures(info: PackageInfo, other: PackageInfo): Boolean {
        val signatureHashesCallerApp =
            appCertHashGenerator.computeSignatureHashes(info.packageName, info)
        val signatureHashesThisApp =
            appCertHashGenerator.computeSignatureHashes(other.packageName, other)
        return containsMatchingSignature(
            signatureHashesCallerApp,
            signatureHashesThisApp,
            other.packageName
        )
    }

    /**
     * Works from a PackageInfo that is already loaded, so collectTrustedPackages needs no extra
     * lookup per package.
     */
    private fun isSignedByTrustedHash(packageName: String, packageInfo: PackageInfo): Boolean {
        val signatureHashes =
            appCertHashGenerator.computeSignatureHashes(packageName, packageInfo)
        return hasMatchingSignature(
            signatureHashes,
            trustedAppCertHashProvider.toMutableIdSet(),
            packageName
        )
    }

    /**
     * Returns at the first hit. An empty listToCheck, or no overlap, yields false.
     */
    private fun containsMatchingSignature(
        callerAppSignatureHashes: List<Int>,
        listToCheck: List<Int>,
        packageName: String
    ): Boolean {
        for (hashThisApp in listToCheck) {
            if (callerAppSignatureHashes.contains(hashThisApp)) {
                logger.logWarning(certHashTag, "Got matching signature for $packageName")
                return true
            }
        }
        return false
    }

    /**
     * Same first-hit loop as containsMatchingSignature, but membership is tested against a Set.
     */
    private fun hasMatchingSignature(
        listManaged: List<Int>,
        trustedHashList: Set<Int>,
        packageName: String
    ): Boolean {
        for (hashThisApp in listManaged) {
            if (trustedHashList.contains(hashThisApp)) {
                logger.logWarning(certHashTag, "Got matching signature for $packageName")
                return true
            }
        }
        return false
    }

    /**
     * Checks every installed package against the trusted hash set and keeps the names that match.
     */
    private fun collectTrustedPackages(context: Context): HashSet<String> {
        val result = HashSet<String>()
        val allPackageInfoList = getInstalledPackageInfos(context)

        allPackageInfoList.forEach {
            if (isSignedByTrustedHash(
                    it.packageName,
                    it
                )
            ) {
                result.add(it.packageName)
            }
        }

        return result
    }

    /**
     * Unlike isSignedByTrustedHash, obtains the hashes from the context and package name through
     * getSignatureHashes rather than from a PackageInfo.
     */
    private fun isPackageTrusted(context: Context, providerPackageName: String): Boolean {
        val managed =
            appCertHashGenerator.getSignatureHashes(context, providerPackageName)
        val trusted = trustedAppCertHashProvider.toMutableIdSet()
        return hasMatchingSignature(managed, trusted, providerPackageName)
    }

    private fun isTrustedByFallback(
        context: Context?,
        callingPackageUri: Uri?,
        callingPackageName: String?
    ): Boolean {
        // The && chain short-circuits, so a null uri, context or name returns false before any
        // hashing. The uri is only tested for null. Any exception is logged and reported as false.
        return try {
            callingPackageUri != null && context != null && callingPackageName != null && isPackageTrusted(
                context,
                callingPackageName
            )
        } catch (ex: Exception) {
            logger.logError(certHashTag, ex.message + "  error? $ex")
            false
        }
    }

    /**
     * Keeps every installed package that shares a hash with this app. The app's own package can
     * land in this set as well, which getTrustedPackages later removes.
     */
    private fun collectSignedPackages(context: Context): HashSet<String> {
        val allPackageInfoList = getInstalledPackageInfos(context)
        val result = HashSet<String>()
        allPackageInfoList.forEach {
            // Own package info is passed first, so each installed package's hashes are looked up
            // among this app's hashes.
            if (matchesSignatures(getOwnPackageInfo(context), it)) {
                result.add(it.packageName)
            }
        }
        return result
    }

    private fun matchesCallerSignature(
        context: Context?,
        callingPackageUri: Uri?,
        callingPackageName: String?
    ): Boolean {
        // Same null short-circuit and exception-to-false handling as isTrustedByFallback, but the
        // caller is compared with this app's own signatures.
        return try {
            callingPackageUri != null && context != null && callingPackageName != null && matchesSignatures(
                getOwnPackageInfo(context),
                getPackageInfoForSignatures(CitrixContext.getPackageManager(context), callingPackageName)
            )
        } catch (ex: Exception) {
            logger.logError(certHashTag, ex.message + "  error? $ex")
            false
        }
    }


    private fun getInstalledPackageInfos(context: Context): Set<PackageInfo> {
        val packageManager = CitrixContext.getPackageManager(context)
        val allPackageInfoList = if (buildUtils.isPieOrLater()) {
            CitrixPackageManager.getInstalledPackages(packageManager, PackageManager.GET_SIGNING_CERTIFICATES)
        } else {
            CitrixPackageManager.getInstalledPackages(packageManager, PackageManager.GET_SIGNATURES)
        }
        // Converting to a Set drops duplicate PackageInfo entries before the callers iterate.
        return allPackageInfoList.toSet()
    }


    private fun getOwnPackageInfo(context: Context): PackageInfo {
        val packageManager = CitrixContext.getPackageManager(context)
        val packageName = CitrixContext.getPackageName(context)
        val ownPackageInfo: PackageInfo = getPackageInfoForSignatures(packageManager, packageName)

        return ownPackageInfo
    }

    fun getTrustedPackages(context: Context): Set<String> {
        val packageName = CitrixContext.getPackageName(context)
        // isExternalStorage is checked before isFeatureDisabled, so the debug list is used only
        // when the first flag is false.
        val result: HashSet<String> = if (buildUtils.isExternalStorage())
            collectSignedPackages(context) else if (buildUtils.isFeatureDisabled())
            debugTrustedAppsProvider.getTrustedPackages() else collectTrustedPackages(context)

        // The app's own name is removed whichever branch produced the set.
        result.remove(packageName)
        return result
    }

    fun isTrustedProvider(context: Context, uri: Uri): Boolean {
        val pm = CitrixContext.getPackageManager(context)
        // MATCH_ALL is used on Marshmallow or later, and MATCH_DEFAULT_ONLY below that.
        val packageProviderFlag = if (buildUtils.isMarshmallowOrLater()) {
            PackageManager.MATCH_ALL
        } else {
            PackageManager.MATCH_DEFAULT_ONLY
        }
        val info =
            CitrixPackageManager.resolveContentProvider(pm, uri.authority, packageProviderFlag)
        logger.logWarning(certHashTag, "!@ provider package?  " + info?.packageName)
        // An unresolved authority is always false. Here isExternalStorage denies before
        // isFeatureDisabled can grant, which is the reverse of the precedence in isTrustedCaller.
        return when {
            info == null -> false
            buildUtils.isExternalStorage() -> false
            buildUtils.isFeatureDisabled() -> true
            else -> isPackageTrusted(context, info.packageName)
        }
    }

    fun isTrustedCaller(
        context: Context?,
        callingPackageUri: Uri?,
        callingPackageName: String?
    ): Boolean {

        var result = false
        // Branches are tried in order: isFeatureDisabled grants trust, then the app's own package,
        // then the signature comparison under isExternalStorage, then the trusted-hash check.
        when {
            buildUtils.isFeatureDisabled() -> result = true
            isOwnPackage(context, callingPackageName) -> result = true
            buildUtils.isExternalStorage() -> result = matchesCallerSignature(
                context,
                callingPackageUri,
                callingPackageName
            )
            !buildUtils.isExternalStorage() -> result =
                isTrustedByFallback(context, callingPackageUri, callingPackageName)
        }
        return result
    }

    /**
     * A null name returns false. A null context makes the right side null, so the comparison is
     * false.
     */
    fun isOwnPackage(context: Context?, callingPackageName: String?): Boolean {
        if (callingPackageName == null) {
            return false
        }
        return callingPackageName == context?.let { CitrixContext.getPackageName(it) }
    }
}
