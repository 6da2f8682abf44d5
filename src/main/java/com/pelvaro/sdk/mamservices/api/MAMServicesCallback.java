package com.pelvaro.sdk.mamservices.api;

/**
 * Receives the answer of an asynchronous enrolment-service call.
 */
public interface MAMServicesCallback
{
    void onComplete(MAMServicesResponse response);
}
