package com.pelvaro.sdk.appcore.api;

import com.pelvaro.sdk.appcore.exception.MamSdkException;
import com.pelvaro.sdk.apputils.model.Policies;
import com.pelvaro.sdk.mamservices.api.EnrollmentConfig;
import com.pelvaro.sdk.mamservices.api.ResourcesDoc;

import java.util.Map;

/**
 * What an SDK call produced. A call failed exactly when mamSdkException is set; the other fields
 * are filled by the calls that produce them.
 */
public class MamSdkResults
{
    public MamSdkException mamSdkException;
    public String staTicket;
    public Policies policies;
    public EnrollmentConfig enrollmentConfig;
    public ResourcesDoc resources;
    public Map<String, String> properties;
    public String gatewayAuthToken;
    public String aaacCookie;
}
