package com.pelvaro.sdk.ssl.androidnative;

import java.security.Provider;

/**
 * The JSSE provider named "CitrixJSSE" that the FIPS set-up registers first while it builds its
 * socket factory. It registers no algorithms of its own, so lookups fall through to the platform's
 * TLS.
 */
public class CitrixJSSEProvider extends Provider {

    public CitrixJSSEProvider() {
        super("CitrixJSSE", "1.0", "fullsslsdk JSSE provider over the platform TLS");
    }
}
