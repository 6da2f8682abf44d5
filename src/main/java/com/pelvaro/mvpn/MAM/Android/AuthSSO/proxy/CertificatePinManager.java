/*
 * Keeps one process-wide table that maps each pinned public key, held as a Base64 string, to the
 * host names that key may serve, and checks a server's leaf certificate against that table.
 * setPinnedKeys replaces the whole table and decides whether checks run at all.
 * verifyServerCertificate encodes the first certificate's public key and lowercases the domain,
 * then looks both up in matchPinnedHost under the shared lock. A wildcard match appends the
 * concrete domain to that key's host list, so later checks for it match exactly. Any failure is
 * reported by throwing CertificateException.
 */
package com.pelvaro.mvpn.MAM.Android.AuthSSO.proxy;

import android.util.Base64;

import com.pelvaro.mvpn.c.Logger2;

import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public class CertificatePinManager {
    private static Logger2 logger = Logger2.getInstance();
    private static CertificatePinManager instance;

    /**
     * Guards pinnedKeys for clearing, refilling and lookups, including the host entries that
     * matchPinnedHost appends on a wildcard match.
     */
    private Object lock = new Object();

    /**
     * Starts true, so until setPinnedKeys is called every check looks up an empty table and
     * throws.
     */
    private boolean pinningRequired;
    // Map of <Certificate key pin, List of host CNs>
    private HashMap<String, ArrayList<String>> pinnedKeys;
    private static final String LOG_TAG = "MVPN-MITM-CertPinMgr";
    private static final char WILDCARD_CHAR = '*';

    private CertificatePinManager() {
        pinningRequired = true;
        pinnedKeys = new HashMap<String, ArrayList<String>>();
    }

    public static synchronized CertificatePinManager getInstance() {
        if (instance == null) {
            instance = new CertificatePinManager();
        }
        return instance;
    }

    /**
     * Only lowercases the domain. Pinned host entries are compared exactly as stored, so they must
     * already be lowercase to match.
     */
    private String normalizeHost(String domain) {
        String ret = domain.toLowerCase();
        return ret;
    }

    public void clearPins() {
        synchronized (lock) {
            pinnedKeys.clear();
        }
    }

    /**
     * Replaces the table rather than merging into it. Passing null with required false, as
     * startTunnel does, leaves the table empty and turns checks off.
     */
    public void setPinnedKeys(HashMap<String, ArrayList<String>> pinnedKeys, boolean required) {

        logger.info(LOG_TAG, "Pinned certificate check " + (required ? "" : "NOT") + " required.");
        pinningRequired = required;

        synchronized (lock) {
            if (this.pinnedKeys != null) {
                // clearPins takes the same lock again; Java monitors are reentrant, so this does
                // not block.
                clearPins();
            }

            if (pinnedKeys != null && this.pinnedKeys != null) {
                logger.info(LOG_TAG, "Adding pinned public keys.");
                Set<String> keys = pinnedKeys.keySet();
                for (String key : keys) {
                    ArrayList<String> commonNames = pinnedKeys.get(key);

                    // Each host list must be non-null, or this loop throws before any key is
                    // added.
                    for (String commonName : commonNames) {
                        logger.verbose(LOG_TAG, "Pinned key: " + key + " --> " + commonName);
                    }
                }
                this.pinnedKeys.putAll(pinnedKeys);
            }
        }
    }

    private void verifyPublicKey(String domain, byte[] publicKeyEncoded) throws CertificateException {
        // compare public key against pinned keys
        String pinKey = new String(Base64.encodeToString(publicKeyEncoded, Base64.DEFAULT));
        domain = normalizeHost(domain);


        synchronized (lock) {
            matchPinnedHost(pinKey, domain);
        }

    }

    /**
     * Only certs[0], the leaf, is checked. When pinning is off, the method returns without
     * touching certs.
     */
    public void verifyServerCertificate(String domain, Certificate[] certs) throws CertificateException {

        if (pinningRequired) {
            byte[] publicKeyEncoded = certs[0].getPublicKey().getEncoded();

            if (publicKeyEncoded == null) {
                logger.error(LOG_TAG, "Failed to get encoded public key.");
                throw new CertificateException();
            }

            verifyPublicKey(domain, publicKeyEncoded);
            logger.info(LOG_TAG, "Successfully validated server public key.");
        }
    }

    /**
     * Returns true or throws, never false. For example, the entry "*.example.com" gives the suffix
     * "example.com". It accepts "example.com" and "mail.example.com", but not "badexample.com",
     * because endsWith needs the leading dot.
     */
    private boolean matchPinnedHost(String pinKey, String domain) throws CertificateException {
        ArrayList<String> pinnedHost = pinnedKeys.get(pinKey);

        //No cert is found for the pin
        if (pinnedHost == null) {
            logger.error(LOG_TAG, String.format("No pinned certificate found for %s", domain));
            throw new CertificateException();
        }

        for (String host : pinnedHost) {
            if (host.equals(domain)) {
                logger.info(LOG_TAG, "Found the cert matching with hostname : " + domain);
                return true;
            }
        }
        // check if domain is configured in commonNames
        for (String host : pinnedHost) {
            if (host.charAt(0) == WILDCARD_CHAR) {
                String suffix = host.substring(host.indexOf('.') + 1).toLowerCase();

                if (domain.equals(suffix) || domain.endsWith("." + suffix)) {
                    // Caches the matched domain so the exact-match loop finds it next time.
                    pinnedHost.add(domain);
                    pinnedKeys.put(pinKey, pinnedHost); //Add it now to avoid CN fetching
                    logger.info(LOG_TAG, "Pinned cert found for domain contains CN : " + host + "for hostname :" + domain);
                    return true;
                }
            }
        }

        //Pinned cert is found but certificate CN or SAN-DNS does not match with hostname... should not allow it to pass.
        logger.info(LOG_TAG, "did not get any pinned cert for : " + domain);
        throw new CertificateException();

    }

}
