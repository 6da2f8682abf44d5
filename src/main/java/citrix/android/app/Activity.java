package citrix.android.app;

import android.content.Intent;

import citrix.InterceptMethod;
import citrix.android.view.ContextThemeWrapper;

import com.pelvaro.mdx.chooser.CtxAppChooser;
import com.pelvaro.mdx.hooks.HookConfig;
import com.pelvaro.sdk.appcore.model.MdxWorx;

/**
 * Static counterparts of {@link android.app.Activity}; thiz must be an activity. The context
 * members come from {@link citrix.android.content.Context}.
 */
public class Activity extends ContextThemeWrapper {

    @InterceptMethod
    public static void startActivityForResult(Object thiz, Intent intent, int requestCode) {
        // Open-in containment, as in Context.startActivity.
        intent = HookConfig.hooksDisabled || !MdxWorx.isManaged() ? intent : CtxAppChooser.interceptIntent((android.content.Context) thiz, null, intent);
        if (intent != null) {
            ((android.app.Activity) thiz).startActivityForResult(intent, requestCode);
        }
    }
}
