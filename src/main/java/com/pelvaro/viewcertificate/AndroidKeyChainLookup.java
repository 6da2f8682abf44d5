package com.pelvaro.viewcertificate;

import android.app.Activity;
import android.os.AsyncTask;
import android.security.KeyChain;
import android.webkit.ClientCertRequest;

import com.pelvaro.Log;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * Reads the private key and certificate chain of the alias the user chose from the KeyChain (off
 * the main thread) and answers the web view's client certificate request with them.
 */
public class AndroidKeyChainLookup extends AsyncTask<Void, Void, Void> {
    private static final String TAG = "AndroidKeyChainLookup";

    private final Activity mActivity;
    private final ClientCertRequest mRequest;
    private final String mAlias;
    private PrivateKey mPrivateKey;
    private X509Certificate[] mCertificateChain;

    public AndroidKeyChainLookup(Activity activity, ClientCertRequest request, String alias) {
        mActivity = activity;
        mRequest = request;
        mAlias = alias;
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            mPrivateKey = KeyChain.getPrivateKey(mActivity, mAlias);
            mCertificateChain = KeyChain.getCertificateChain(mActivity, mAlias);
        } catch (Exception exception) {
            Log.e(TAG, Log.getStackTraceString(exception));
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        if (mPrivateKey != null && mCertificateChain != null) {
            mRequest.proceed(mPrivateKey, mCertificateChain);
        } else {
            mRequest.cancel();
        }
    }
}
