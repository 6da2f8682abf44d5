package citrix.android.view;

import android.content.Context;

import citrix.InterceptMethod;

/**
 * Static counterparts of {@link android.view.View}; thiz must be a view. The widget counterparts
 * (TextView, ...) extend this class.
 */
public class View {

    @InterceptMethod
    public static android.view.View createObject(Context context) {
        return new android.view.View(context);
    }

    @InterceptMethod
    public static <T extends android.view.View> T findViewById(Object thiz, int id) {
        return ((android.view.View) thiz).findViewById(id);
    }

    @InterceptMethod
    public static boolean hasFocus(Object thiz) {
        return ((android.view.View) thiz).hasFocus();
    }
}
