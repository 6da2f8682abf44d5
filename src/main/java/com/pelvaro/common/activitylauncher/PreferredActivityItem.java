/*
 * Value object that pairs a component name string, a CtxIntentFilter and an int match value, with
 * equality and hashing over all three.
 */
package com.pelvaro.common.activitylauncher;

import android.text.TextUtils;

/**
 * Holds all the information related to preferred activities that are needed in
 * order to re implement the Android behavior.
 * 
 */
public class PreferredActivityItem {

    private String mComponent;
    private CtxIntentFilter mFilter;
    private int mMatch;
    
    public PreferredActivityItem(String componentName, CtxIntentFilter intentFilter, int match) {
        mComponent = componentName;
        mFilter = intentFilter;
        mMatch = match;
    }

    public String getComponentName() {
        return mComponent;
    }

    public CtxIntentFilter getFilter() {
        return mFilter;
    }

    public int getMatch() {
        return mMatch;
    }
    
    @Override
    public boolean equals(Object object) {
        boolean isEqual = false;

        if (object != null && object.getClass() == this.getClass()) {
            if(this == object) {
                isEqual = true;
                return isEqual;
            }
            PreferredActivityItem rhs = (PreferredActivityItem) object;
            // TextUtils.equals treats two null component names as equal. The filter comparison
            // uses CtxIntentFilter.equals, so only its actions and categories count.
            isEqual = TextUtils.equals(mComponent, rhs.getComponentName()) && mMatch == rhs.getMatch()
                    && mFilter.equals(rhs.getFilter());
        }
        
        return isEqual;
    }
    
    @Override
    public int hashCode() {
        int hashCode = 7;
        hashCode = 31 * hashCode
                + mMatch;
        hashCode = 31 * hashCode
                + (TextUtils.isEmpty(mComponent) ? 0 : mComponent.hashCode());
        hashCode = 31 * hashCode
                + (mFilter == null ? 0 : mFilter.hashCode());
        
        return hashCode;
    }
}
