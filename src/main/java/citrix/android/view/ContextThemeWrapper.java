package citrix.android.view;

import citrix.InterceptMethod;
import citrix.android.content.Context;

/**
 * Static counterparts of {@link android.view.ContextThemeWrapper}; the context members come from
 * {@link Context}.
 */
public class ContextThemeWrapper extends Context {

    @InterceptMethod
    public static android.view.ContextThemeWrapper createObject(android.content.Context base, int themeResId) {
        return new android.view.ContextThemeWrapper(base, themeResId);
    }
}
