package com.pelvaro.authmanagerlite.sso

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import androidx.annotation.VisibleForTesting
import com.pelvaro.authmanagerlite.AMLKoinComponent
import com.pelvaro.authmanagerlite.common.SdkVersionChecker
import com.pelvaro.authmanagerlite.common.logging.Logger2
import org.koin.core.inject
import java.io.ByteArrayInputStream
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate

class AppCertHashGenerator : AMLKoinComponent {
    private val tag = "AppCertHashGenerator"
    private val logger by inject<Logger2>()
    private val buildUtils by inject<SdkVersionChecker>()

    /**
     * Get signature hashes given a context and a package name
     *
     * @param context Context of the process making the request
     * @param packageName Package name of the process we are trying to validate
     * @return list of signature hashes
     */
    fun getSignatureHashes(context: Context, packageName: String?): List<Int> {
        val packageManager = citrix.android.content.Context.getPackageManager(context)
        val packageInfo = if (buildUtils.isPieOrLater()) {
            citrix.android.content.pm.PackageManager.getPackageInfo(
                packageManager, packageName,
                PackageManager.GET_SIGNING_CERTIFICATES
            )
        } else {
            @Suppress("DEPRECATION")
            citrix.android.content.pm.PackageManager.getPackageInfo(
                packageManager, packageName,
                PackageManager.GET_SIGNATURES
            )
        }

        return computeSignatureHashes(packageInfo.packageName, packageInfo)
    }

    /**
     * Compute hashes of the signer certificates in the package info object
     *
     * @param packageName package name of the process we are trying to validate
     * @param packageInfo info of the package
     * @return list of signature hashes
     */
    fun computeSignatureHashes(packageName: String?, packageInfo: PackageInfo): List<Int> {
        val list = ArrayList<Int>()
        try {
            val signatures = getSignatures(packageInfo)
            if (signatures != null && signatures.isNotEmpty()) {
                val cf = CertificateFactory.getInstance("X509")
                logger.logInfo(tag, "Found ${signatures.size} signature(s).")

                for (signature in signatures) {
                    val raw = signature.toByteArray()
                    val stream = ByteArrayInputStream(raw)
                    try {
                        val cert = cf.generateCertificate(stream) as X509Certificate
                        // Legacy hash: sum of every encoded byte multiplied by its index
                        var hashCodeLegacy = 0
                        val encoded = cert.encoded
                        val encodedArray = encoded.size
                        for (index in 0 until encodedArray) {
                            hashCodeLegacy += encoded[index] * index
                        }
                        list.add(hashCodeLegacy)
                    } catch (ce: CertificateException) {
                        logger.logError(tag, "Exception thrown in getSignatures $ce")
                    }
                }
            } else {
                logger.logError(tag, "Got no signatures for $packageName")
            }
        } catch (e: PackageManager.NameNotFoundException) {
            logger.logError(tag, "Received NameNotFoundException for package: $packageName  $e")
        } catch (e: Exception) {
            logger.logError(tag, "Exception thrown in getSignatures $e")
        }
        return list
    }

    /**
     * Get signature from package info object
     * SDK 28+ requires to fetch the signature via signing info
     *
     * @param packageInfo info of the package
     * @return signature
     */
    @VisibleForTesting
    fun getSignatures(packageInfo: PackageInfo): Array<Signature>? {
        return if (buildUtils.isPieOrLater()) {
            packageInfo.signingInfo.apkContentsSigners
        } else {
            @Suppress("DEPRECATION")
            packageInfo.signatures
        }
    }
}
