package com.pelvaro.sdk.appcore.client;

import com.pelvaro.sdk.mamservices.api.MAMServices;

/**
 * Holds the enrolment-service client that the enrolment client created, for the SDK's other
 * parts.
 */
public class MamServicesHolder {
    private static MAMServices mamServices;

    private MamServicesHolder() {
    }

    public static synchronized void setMamServices(MAMServices services) {
        mamServices = services;
    }

    public static synchronized MAMServices getMamServices() {
        return mamServices;
    }
}
