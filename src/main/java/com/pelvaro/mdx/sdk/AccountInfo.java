package com.pelvaro.mdx.sdk;

/**
 * The kind of account the app is managed under.
 */
public class AccountInfo
{
    public enum ACCOUNT_TYPE
    {
        Unknown, MDM, MDX, MDM_MDX
    }

    public ACCOUNT_TYPE m_AccountType = ACCOUNT_TYPE.Unknown;
    public String m_AccountAuthType;

    /**
     * @return the type of that name, or Unknown
     */
    public static ACCOUNT_TYPE parseAccountType(String name)
    {
        for (ACCOUNT_TYPE type : ACCOUNT_TYPE.values())
        {
            if (type.name().equals(name))
            {
                return type;
            }
        }
        return ACCOUNT_TYPE.Unknown;
    }
}
