package com.pelvaro.mdx.sdk;

import android.content.Context;
import android.database.Cursor;

import com.pelvaro.sdk.appcore.model.MdxWorx;
import com.pelvaro.sdk.apputils.model.Policies;

/**
 * Reads the device-management (MDM) policies that the management app holds for the app.
 */
public class MDMPolicy
{
    private final Context context;

    public MDMPolicy(Context context)
    {
        this.context = context;
    }

    /**
     * @return the value, or null when the policy is not set or there are no MDM policies
     */
    public String getString(String name)
    {
        Policies policies = new Policies();
        Cursor cursor = MdxWorx.getMDMPoliciesXML(context);
        if (cursor != null)
        {
            int column = cursor.getColumnIndex(MdxWorx.COLUMN_POLICIES_XML);
            if (column >= 0 && cursor.moveToFirst())
            {
                policies.parse(cursor.getString(column));
            }
            cursor.close();
        }
        return policies.getPolicyValue(name);
    }
}
