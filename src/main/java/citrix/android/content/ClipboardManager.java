package citrix.android.content;

import android.content.ClipData;

import citrix.InterceptMethod;

/**
 * Static counterparts of {@link android.content.ClipboardManager}; thiz must be one.
 */
public class ClipboardManager {

    @InterceptMethod
    public static void setPrimaryClip(Object thiz, ClipData clip) {
        ((android.content.ClipboardManager) thiz).setPrimaryClip(clip);
    }
}
