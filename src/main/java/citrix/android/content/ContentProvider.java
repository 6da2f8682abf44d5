package citrix.android.content;

import citrix.InterceptMethod;

/**
 * Static counterparts of {@link android.content.ContentProvider}; thiz must be one.
 */
public class ContentProvider {

    @InterceptMethod
    public static android.content.Context getContext(Object thiz) {
        return ((android.content.ContentProvider) thiz).getContext();
    }
}
