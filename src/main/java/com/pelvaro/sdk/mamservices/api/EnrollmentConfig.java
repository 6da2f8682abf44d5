package com.pelvaro.sdk.mamservices.api;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * What enrolment with the enrolment service gave: the device id, the store and gateway, the
 * client properties.
 */
public class EnrollmentConfig
{
    private String mamClientName;
    private String deviceToken;
    private String deviceId;
    private String appcUrlString;
    private String athenaAuthDomain;
    private String citrixStoreUrlString;
    private final Map<String, String> clientProperties = new HashMap<>();

    public String getMamClientName()
    {
        return mamClientName;
    }

    public void setMamClientName(String mamClientName)
    {
        this.mamClientName = mamClientName;
    }

    public String getDeviceToken()
    {
        return deviceToken;
    }

    public void setDeviceToken(String deviceToken)
    {
        this.deviceToken = deviceToken;
    }

    /**
     * @return the id the service gave at enrolment, or null when not enrolled
     */
    public String getDeviceId()
    {
        return deviceId;
    }

    public void setDeviceId(String deviceId)
    {
        this.deviceId = deviceId;
    }

    public String getAppcUrlString()
    {
        return appcUrlString;
    }

    public void setAppcUrlString(String appcUrlString)
    {
        this.appcUrlString = appcUrlString;
    }

    public String getAthenaAuthDomain()
    {
        return athenaAuthDomain;
    }

    public void setAthenaAuthDomain(String athenaAuthDomain)
    {
        this.athenaAuthDomain = athenaAuthDomain;
    }

    /**
     * @return the store's URL, or null when there is none or it is malformed
     */
    public URL getCitrixStoreURL()
    {
        try
        {
            return citrixStoreUrlString == null ? null : new URL(citrixStoreUrlString);
        }
        catch (MalformedURLException e)
        {
            return null;
        }
    }

    public void setCitrixStoreURL(String citrixStoreUrlString)
    {
        this.citrixStoreUrlString = citrixStoreUrlString;
    }

    public Map<String, String> getClientProperties()
    {
        return clientProperties;
    }

    /**
     * Forgets what enrolment gave; the device is then not enrolled.
     */
    public void onUnenroll()
    {
        deviceId = null;
        appcUrlString = null;
        athenaAuthDomain = null;
        citrixStoreUrlString = null;
        clientProperties.clear();
    }
}
