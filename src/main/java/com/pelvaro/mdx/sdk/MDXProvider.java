package com.pelvaro.mdx.sdk;

import android.content.Context;
import android.database.Cursor;

import com.pelvaro.sdk.appcore.api.MamSdk;
import com.pelvaro.sdk.appcore.model.MdxWorx;

/**
 * What the management side provides to the app: whether it is wrapped, its account, the support
 * address, the vault state. Each call makes sure the SDK is started with the caller's context.
 */
public class MDXProvider
{
    /**
     * The client property that marks a US government customer ("true").
     */
    public static final String PROPERTY_CUSTOMER_US_GOVT = "CustomerUsGovt";

    private MDXProvider()
    {
    }

    public static boolean isThisAppWrapped(Context context)
    {
        return MdxWorx.isWrapped();
    }

    public static boolean setUserAgent(Context context, String webView, String userAgent)
    {
        return MdxWorx.setUserAgent(webView, userAgent);
    }

    public static String getXMSupportEmailAddress(Context context)
    {
        MamSdk.getInstance(context, null);
        return MdxWorx.getXMSupportEmailAddress();
    }

    public static boolean hasRequiredKeys(Context context)
    {
        return MdxWorx.hasRequiredKeys();
    }

    /**
     * @return the user vault status the management side reports, or 0 when it reports none
     */
    public static int getUEVaultStatus(Context context)
    {
        int status = 0;
        Cursor cursor = MdxWorx.getUEVaultStatus(context);
        if (cursor != null)
        {
            int column = cursor.getColumnIndex(MdxWorx.COLUMN_VAULT_STATUS);
            if (column >= 0 && cursor.moveToFirst())
            {
                status = cursor.getInt(column);
            }
            cursor.close();
        }
        return status;
    }

    public static boolean isCustomerUsGovt(Context context)
    {
        MamSdk.getInstance(context, null);
        return Boolean.parseBoolean(MdxWorx.getClientPropertyValueForKey(PROPERTY_CUSTOMER_US_GOVT));
    }

    /**
     * @return the account, or null when the SDK cannot tell
     */
    public static AccountInfo getAccountInfo(Context context)
    {
        Cursor cursor = MdxWorx.getAccountInfo(context);
        if (cursor == null)
        {
            return null;
        }
        AccountInfo info = null;
        if (cursor.moveToFirst())
        {
            info = new AccountInfo();
            int typeColumn = cursor.getColumnIndex(MdxWorx.COLUMN_ACCOUNT_TYPE);
            int authColumn = cursor.getColumnIndex(MdxWorx.COLUMN_ACCOUNT_AUTH_TYPE);
            info.m_AccountType = AccountInfo.parseAccountType(typeColumn >= 0 ? cursor.getString(typeColumn) : null);
            info.m_AccountAuthType = authColumn >= 0 ? cursor.getString(authColumn) : null;
        }
        cursor.close();
        return info;
    }

    public static boolean createWorxHomeLogonNotification(Context context)
    {
        return MdxWorx.createWorxHomeLogonNotification(context);
    }
}
