package com.pelvaro.sdk.appcore.api;

/**
 * Receives the outcome of an asynchronous MAM SDK call.
 */
public interface MamSdkCallback
{
    void onSuccess(MamSdkResults results);

    void onFailure(MamSdkResults results);
}
