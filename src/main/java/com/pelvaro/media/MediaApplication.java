/*
 * On creation, initializes the media server through WorxViewInitializer. It passes a callback that
 * supplies random bytes and the file provider authority. The callback creates the SecureRandom the
 * first time it is asked for bytes and then reuses it for later calls.
 */
package com.pelvaro.media;

import citrix.android.app.Application;

import com.pelvaro.media.server.WorxView;
import com.microsoft.intune.mam.client.app.MAMApplication;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

public class MediaApplication extends MAMApplication {

    protected static final String FILE_PROVIDER_AUTHORITY = "com.pelvaro.media.fileprovider";
    protected SecureRandom sr;
    @Override
    public void onMAMCreate() {
        super.onMAMCreate();

        WorxViewInitializer.initialize(Application.getApplicationContext(this), new WorxView.WorxViewCallback()
        {
            @Override
            public byte[] getRandomBytes()
            {
                // Each call returns a new 32-byte array (16 * 2).
                byte[] randomBytes = new byte[16 * 2];
                if (sr == null)
                {
                    try
                    {
                        // Asks for the SHA1PRNG algorithm first; if no provider offers it, the
                        // catch below uses the default SecureRandom.
                        sr = SecureRandom.getInstance("SHA1PRNG");
                    }
                    catch (NoSuchAlgorithmException e)
                    {
                        sr = new SecureRandom();
                    }
                }
                sr.nextBytes(randomBytes);
                return randomBytes;
            }

            @Override
            public String getFileProviderAuthority()
            {
                // Returns the shared constant, so the server gets the same authority string this
                // class declares.
                return FILE_PROVIDER_AUTHORITY;
            }
        });
    }

    @Override
    public byte[] getADALSecretKey()
    {
        // no ADAL secret key is provided
        return null;
    }
}
