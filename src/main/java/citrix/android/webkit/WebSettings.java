package citrix.android.webkit;

import citrix.InterceptMethod;

/**
 * Static counterparts of {@link android.webkit.WebSettings}; thiz must be one.
 */
public class WebSettings {

    @InterceptMethod
    public static void setUserAgentString(Object thiz, String ua) {
        ((android.webkit.WebSettings) thiz).setUserAgentString(ua);
    }
}
