package com.pelvaro.sdk.mamservices.api;

import java.util.HashMap;
import java.util.Map;

/**
 * The user's account document: the client properties of the account.
 */
public class AccountsDoc
{
    private final Map<String, String> clientProperties = new HashMap<>();

    public Map<String, String> getClientProperties()
    {
        return clientProperties;
    }

    /**
     * Adds this account's properties to the target, replacing values of the same name.
     */
    public void copyClientProperties(Map<String, String> target)
    {
        target.putAll(clientProperties);
    }
}
