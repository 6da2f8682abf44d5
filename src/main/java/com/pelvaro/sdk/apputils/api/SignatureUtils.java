package com.pelvaro.sdk.apputils.api;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;

import com.pelvaro.sdk.apputils.model.Resource;
import com.pelvaro.sdk.logging.api.Logger;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Utility class for determining the signature of an application package.
 */
public class SignatureUtils
{
    /**
     * The logger for SignatureUtils.
     */
    private static final Logger logger = Logger.getLogger("SigUtils");

    /**
     * Hashcodes of known public certificates.
     */
    private static int[] knownSignatureHashes = {-165073, 6409724, 6432821, 2344333, 3149260, 1187513, 749826};

    // Disabling this static class from being constructed
    private SignatureUtils()
    { }

    /**
     * Get the package signatures from PackageInfo.signatures (before API 28).
     *
     * @param context Context providing the PackageManager.
     * @param pkgName The package to get signatures of.
     * @return the signatures, or null if there are none.
     */
    @SuppressLint("PackageManagerGetSignatures")
    @TargetApi(Build.VERSION_CODES.O_MR1)
    private static Signature[] getPackageSignatures(final Context context, final String pkgName)
    {
        PackageInfo pkgFromPm = null;
        PackageManager pm = citrix.android.content.Context.getPackageManager(context);

        if (pm != null)
        {
            try
            {
                pkgFromPm = citrix.android.content.pm.PackageManager.getPackageInfo(pm, pkgName, PackageManager.GET_SIGNATURES);
                if (pkgFromPm != null)
                {
                    if (pkgFromPm.signatures == null ||
                        pkgFromPm.signatures.length == 0)
                    {
                        logger.critical("There are no package signatures at all from " + "PackageManager " + "for " + pkgName);
                    }
                    else
                    {
                        return pkgFromPm.signatures;
                    }
                }
            }
            catch (PackageManager.NameNotFoundException e)
            {
                logger.error("NameNotFoundException for package " + pkgName, e);
            }
        }

        return null;
    }

    /**
     * Iterate through the array of bytes in the argument, generate byte arrays for the
     * certs and add their hashcode to the resulting List.
     */
    private static List<Integer> computeSignatureHashes(final Signature[] signatures)
    {
        List<Integer> hashes = new ArrayList<>();

        try
        {
            CertificateFactory cf = CertificateFactory.getInstance("X509");

            if (cf == null)
            {
                logger.warning("Failed to get CertFactory for x509");
            }
            else
            {
                logger.detail("Found " + signatures.length + " signature(s).");
                for (Signature pkgSig : signatures)
                {
                    byte[] sigByteArray = pkgSig.toByteArray();
                    InputStream inStream = new ByteArrayInputStream(sigByteArray);
                    addCertificateHash(cf, inStream, hashes);
                }
            }
        }
        catch (Exception e)
        {
            // Could be CertificateException, IOException, NullPointerException, NoSuchAlgorithmException
            logger.warning("Exception thrown in getSignatures", e);
        }

        return hashes;
    }

    private static void addCertificateHash(CertificateFactory cf,
                                           InputStream inStream,
                                           List<Integer> hashes)
    {
        try
        {
            X509Certificate cert = (X509Certificate) cf.generateCertificate(inStream);
            byte[] derCert = cert.getEncoded();
            int sigHash = 0;

            for (int idx = 0; idx < derCert.length; idx++)
            {
                sigHash += (derCert[idx] * idx);
            }

            logger.detail("Calculated certificate hashcode = " + sigHash);
            hashes.add(sigHash);
        }
        catch (CertificateException e)
        {
            logger.warning("Exception thrown in getSignatures", e);
        }
    }

    /**
     * Verify the package signature against the given hashcode, or against the
     * known signatures (before API 28).
     *
     * @param context Must have a getPackageManager() defined.
     * @param pkgName Package to verify.
     * @param givenHashcode The hashcode to match against, 0 means just give a thumbs
     *                      up if the package is signed by a known signature.
     * @return true if the app is signed properly, or false if it is not.
     */
    @SuppressLint("PackageManagerGetSignatures")
    @TargetApi(Build.VERSION_CODES.O_MR1)
    private static boolean verifySignatureLegacy(final Context context,
                                                 final String pkgName,
                                                 final int givenHashcode)
    {
        Signature[] pkgSigs = getPackageSignatures(context, pkgName);
        return matchesSignatureHash(pkgSigs, pkgName, givenHashcode);
    }

    /**
     * @param pkgName Package name for logging.
     * @param rawHash A raw hash value for this cert.
     * @return true if the hash is known
     */
    private static boolean isKnownSignature(final String pkgName, final int rawHash)
    {
        boolean bFound = false;

        for (int kCert : knownSignatureHashes)
        {
            if (rawHash == kCert)
            {
                bFound = true;
                logger.debug1("Found known signature for " + pkgName);
                break;
            }
        }

        return bFound;
    }

    /**
     * Given a raw public key hash, check if it matches the provided hash or is
     * a known signature.
     *
     * @param pkgName The package name to verify.
     * @param rawHash The raw public key hash. Set this to 0 to do the known hashes check.
     * @return boolean
     */
    private static boolean matchesSignatureHash(final Signature[] signatures, final String pkgName,
                                                final int rawHash)
    {
        boolean bFound = false;

        for (int hashcode : computeSignatureHashes(signatures))
        {
            if (rawHash == 0)   // Calling logic says verify against known signatures
            {
                bFound = isKnownSignature(pkgName, hashcode);
                if (bFound)
                {
                    break;
                }
            }
            else if (hashcode == rawHash)
            {
                bFound = true;
                break;
            }
        }

        if (bFound)
        {
            logger.debug1("Found known signature for " + pkgName);
        }

        return bFound;
    }

    /**
     * Modern implementation of verifySignatureMatches. Requires API 28+ to use.
     */
    @TargetApi(Build.VERSION_CODES.P)
    private static boolean verifySignatureModern(final Context context,
                                                 final String pkgName,
                                                 final int givenHashcode)
    {
        Signature[] pkgSigs = getSigningSignatures(context, pkgName);
        return matchesSignatureHash(pkgSigs, pkgName, givenHashcode);
    }

    /**
     * Uses SigningInfo to get the package signatures.
     *
     * @param context Anything can give you a context.
     * @param pkgName The package to get signatures from.
     * @return A signature array or null.
     */
    @SuppressLint("PackageManagerGetSignatures")
    @TargetApi(Build.VERSION_CODES.P)
    private static Signature[] getSigningSignatures(final Context context,
                                                    final String pkgName)
    {
        PackageInfo pkgFromPm;
        PackageManager pm = citrix.android.content.Context.getPackageManager(context);

        if (pm != null)
        {
            try
            {
                pkgFromPm = citrix.android.content.pm.PackageManager.getPackageInfo(pm,
                                                                                    pkgName,
                                                                                    PackageManager.GET_SIGNING_CERTIFICATES);
                if (pkgFromPm != null)
                {
                    if (pkgFromPm.signingInfo == null)
                    {
                        logger.critical("There are no package signatures at all from " +
                                        "PackageManager " + "for " + pkgName);
                    }
                    else
                    {
                        return pkgFromPm.signingInfo.getApkContentsSigners();
                    }
                }
            }
            catch (PackageManager.NameNotFoundException e)
            {
                logger.error("NameNotFoundException for package " + pkgName, e);
            }
        }

        return null;
    }

    /**
     * Checks whether the given package is signed by a known signature
     * (before API 28).
     *
     * @param context The gateway to verification.
     * @param pkgName The package name to verify.
     *
     * @return true if signed by a known signature, false otherwise.
     */
    @SuppressLint("PackageManagerGetSignatures")
    @TargetApi(Build.VERSION_CODES.O_MR1)
    private static boolean verifyCallingLegacy(final Context context,
                                               final String pkgName)
    {
        Signature[] pkgSigs = getPackageSignatures(context, pkgName);
        return matchesSignatureHash(pkgSigs, pkgName, 0);
    }

    /**
     * Checks whether the given package is signed by a known signature,
     * using SigningInfo.getApkContentsSigners() (API 28+).
     *
     * @param context The gateway to verification.
     * @param pkgName The package name to verify.
     *
     * @return true if signed by a known signature, false otherwise.
     */
    @TargetApi(Build.VERSION_CODES.P)
    private static boolean verifyCallingModern(final Context context,
                                               final String pkgName)
    {
        Signature[] pkgSigs = getSigningSignatures(context, pkgName);
        return matchesSignatureHash(pkgSigs, pkgName, 0);
    }

    /**
     * Calculate the signature for a given package and return the generated
     * hashcode for that signature.
     *
     * @param context The context for any package related stuff.
     * @param packageName The name of the package to get the signature for.
     * @return The generated signature hashcode, or -1 if there is none.
     */
    public static int getSignatureHashForPackage(final Context context,
                                                 final String packageName)
    {
        int hashcode = -1;
        Signature[] signatures = getSignaturesForPackage(context, packageName);
        List<Integer> hashCodes = computeSignatureHashes(signatures);

        if (hashCodes.size() > 0)
        {
            hashcode = hashCodes.get(0);
        }

        return hashcode;
    }

    /**
     * Retrieve the public key hash hashcode from a given resource.
     *
     * @param r A resource with an optional property value.
     * @return The property value for the hashcode or -1 -- caller is expected to check for -1
     */
    public static int getSignatureHashFromResource(final Resource r)
    {
        int cIndex = -1;
        final String publicKeyStr = r.properties.get("MamPublicKeyHash");

        if (publicKeyStr != null &&
            publicKeyStr.length() != 0)
        {
            try
            {
                cIndex = Integer.parseInt(publicKeyStr);
            }
            catch (NumberFormatException e)
            {
                logger.error("Resource " + r.properties.get("MamBundleID") +
                             " had invalid public key hash = " +
                             publicKeyStr);
            }
        }
        else
        {
            logger.error("Resource " + r.properties.get("MamBundleID") +
                         " does not have property key = MamPublicKeyHash");
        }

        return cIndex;
    }

    /**
     * Generate an array of Signature objects from the given package.
     *
     * @param context Any Context.
     * @param packageName The package.
     * @return A signature array, an empty array on invalid parameters, or null
     */
    public static Signature[] getSignaturesForPackage(final Context context,
                                                      final String packageName)
    {
        Signature[] signatures = new Signature[0];

        if (context == null ||
            packageName == null ||
            packageName.length() == 0)
        {
            logger.warning("Invalid parameters passed to getSignaturesForPackage "
                           + packageName);
        }
        else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P)
        {
            signatures = getPackageSignatures(context, packageName);
        }
        else
        {
            signatures = getSigningSignatures(context, packageName);
        }

        return signatures;
    }

    /**
     * Check whether the given package is signed by a known signature, using the
     * legacy or the SigningInfo implementation depending on the Android version.
     *
     * @param context A context.
     * @param packageName A non-null packagename of an app we care about.
     * @return boolean true if valid, false if invalid.
     */
    public static boolean verifyCallingPackageSignature(final Context context,
                                                        final String packageName)
    {

        boolean isWhiteListed = false;

        if (context == null ||
            packageName == null ||
            packageName.length() == 0)
        {
            logger.warning("Invalid parameters passed to verifyCallingPackageSignature "
                           + packageName);
        }
        else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P)
        {
            isWhiteListed = verifyCallingLegacy(context, packageName);
        }
        else
        {
                isWhiteListed = verifyCallingModern(context, packageName);
        }

        return isWhiteListed;
    }

    /**
     * Checks the signature of this package to that of a known company, or one specified by rawHash.
     *
     * @param context Any context
     * @param pkgName A package name
     * @param rawHash A raw hash
     * @return true if it is signed by rawHash or a known company
     */
    public static boolean verifySignatureMatches(final Context context,
                                                 final String pkgName,
                                                 final int rawHash)
    {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P)
        {
            return verifySignatureLegacy(context, pkgName, rawHash);
        }
        else
        {
            return verifySignatureModern(context, pkgName, rawHash);
        }
    }
}
