/*
 * Gates GoogleMap.setMyLocationEnabled behind the HalAspect feature hook for location. The public
 * method goes straight to the advice. The advice logs, asks the handler about "Location" access,
 * and then either calls the real map method or returns the handler's returnValue, which the void
 * caller drops.
 */
package citrix.com.google.android.gms.maps;

import citrix.InterceptMethod;

import com.pelvaro.APIContainment.aspects.AspectLogger;
import com.pelvaro.APIContainment.aspects.HalAspect;
import com.pelvaro.mdx.hooks.HookConfig;
import com.pelvaro.mdx.hooks.HookHandler;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;

import org.aspectj.runtime.internal.AroundClosure;

public final class GoogleMap {
	
    public static final int MAP_TYPE_NORMAL = 1;
    
    public static final int MAP_TYPE_SATELLITE = 2;
    
    public static final int MAP_TYPE_TERRAIN = 3;
    
    public static final int MAP_TYPE_HYBRID = 4;
    
    public static final int MAP_TYPE_NONE = 0;

    private IGoogleMapDelegate mapDelegate;
    private UiSettings uiSettings;
    
    @InterceptMethod
    public final static void setMyLocationEnabled(Object thiz, boolean enabled) {    	
    	HalAspect aspectOf = HalAspect.aspectOf();
    	setMyLocationEnabledAdvice(thiz, enabled, aspectOf, null);
    }
    
    private final static void setMyLocationEnabledBody(Object thiz, boolean enabled) {
    	((com.google.android.gms.maps.GoogleMap)thiz).setMyLocationEnabled(enabled);
    }
    
    private final static Object setMyLocationEnabledAdvice(Object thiz, boolean enabled, HalAspect aspectOf, AroundClosure ajc$aroundClosure) {
        AspectLogger.info("MDX-HALAspect", "location");
        // The request names only the feature, not the enabled flag, so turning location off is
        // checked the same way as turning it on.
        HookHandler.HookResult hookResult = (HalAspect.getHandler() == null || HookConfig.hooksDisabled) ? null : HalAspect.getHandler().onFeatureAccess("Location", null);
        // A missing handler, disabled hooks or a null result all let the real call run.
        if (hookResult == null || hookResult.proceed) {
            setMyLocationEnabledBody(thiz, enabled);
            return null;
        }
        return hookResult.returnValue;
    }
    
}
