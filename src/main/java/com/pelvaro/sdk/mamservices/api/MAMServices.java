package com.pelvaro.sdk.mamservices.api;

import android.content.Context;

import com.pelvaro.sdk.apputils.model.AppState;
import com.pelvaro.sdk.mamservices.exception.MAMServicesException;

/**
 * The client of the enrolment service at one server. This build holds the enrolment state only;
 * the service calls answer with a failure that says so.
 */
public class MAMServices
{
    private static MAMServices instance;

    private final String serverFqdn;
    private final EnrollmentConfig enrollmentConfig = new EnrollmentConfig();
    private final AppState appState = new AppState();

    private MAMServices(String serverFqdn)
    {
        this.serverFqdn = serverFqdn;
    }

    public static synchronized MAMServices getInstance(Context context, String serverFqdn)
    {
        if (instance == null)
        {
            instance = new MAMServices(serverFqdn);
        }
        return instance;
    }

    public EnrollmentConfig getEnrollmentConfig()
    {
        return enrollmentConfig;
    }

    public AppState getAppState()
    {
        return appState;
    }

    public MAMServicesResponse enroll(Context context, String authToken, String deviceToken, MAMServicesCallback callback)
    {
        return unavailable("enroll", callback);
    }

    public MAMServicesResponse getDeviceCheck(String authToken, String deviceId, String userHint, MAMServicesCallback callback)
    {
        return unavailable("getDeviceCheck", callback);
    }

    public MAMServicesResponse getPoliciesDoc(String authToken, String deviceId, String userHint, MAMServicesCallback callback)
    {
        return unavailable("getPoliciesDoc", callback);
    }

    public MAMServicesResponse getResourcesDoc(String authToken, String deviceId, MAMServicesCallback callback)
    {
        return unavailable("getResourcesDoc", callback);
    }

    public MAMServicesResponse getAccountsDoc(String authToken, MAMServicesCallback callback)
    {
        return unavailable("getAccountsDoc", callback);
    }

    public MAMServicesResponse unenroll(Context context, String authToken, String deviceId, MAMServicesCallback callback)
    {
        return unavailable("unenroll", callback);
    }

    public MAMServicesResponse getSTATicket(String authToken, String deviceId, String userHint, MAMServicesCallback callback)
    {
        return unavailable("getSTATicket", callback);
    }

    public MAMServicesResponse authenticateToOnPremNetscaler(String authToken, String gatewayUrl, MAMServicesCallback callback) throws MAMServicesException
    {
        throw new MAMServicesException("authenticateToOnPremNetscaler: no enrolment service client for " + serverFqdn);
    }

    /**
     * @return true when the app's state changed
     */
    public boolean syncState(Context context)
    {
        return false;
    }

    private MAMServicesResponse unavailable(String call, MAMServicesCallback callback)
    {
        MAMServicesResponse response = new MAMServicesResponse(new MAMServicesException(call + ": no enrolment service client for " + serverFqdn));
        if (callback != null)
        {
            callback.onComplete(response);
        }
        return response;
    }
}
