/*
 * Turns each context instance call into a static one that takes the context as thiz, casts it to
 * the platform context and forwards the call. Subclass counterparts inherit these statics, so a
 * call written against an activity or application resolves here. Members that only an activity
 * has, such as startActivityForResult, live in the subclass. startActivity is the one member here
 * that consults HookConfig and MdxWorx before forwarding; the rest never alter arguments or
 * results. A thiz that is not a context fails with a ClassCastException, and a null thiz fails
 * with a NullPointerException.
 */
package citrix.android.content;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;

import citrix.InterceptMethod;

import com.pelvaro.mdx.chooser.CtxAppChooser;
import com.pelvaro.mdx.hooks.HookConfig;
import com.pelvaro.sdk.appcore.model.MdxWorx;

import java.io.File;

/**
 * Static counterparts of {@link android.content.Context}; thiz must be a context. Each call is
 * passed on to it. The counterparts of its subclasses (Activity, Application, ...) extend this
 * class, so their callers reach these members through them.
 */
public class Context {

    @InterceptMethod
    public static int checkSelfPermission(Object thiz, String permission) {
        return ((android.content.Context) thiz).checkSelfPermission(permission);
    }

    @InterceptMethod
    public static android.content.Context createConfigurationContext(Object thiz, Configuration overrideConfiguration) {
        return ((android.content.Context) thiz).createConfigurationContext(overrideConfiguration);
    }

    /**
     * PackageManager.NameNotFoundException from the platform propagates unchanged, so callers
     * handle it exactly as they would with the direct call.
     */
    @InterceptMethod
    public static android.content.Context createPackageContext(Object thiz, String packageName, int flags) throws PackageManager.NameNotFoundException {
        return ((android.content.Context) thiz).createPackageContext(packageName, flags);
    }

    @InterceptMethod
    public static android.content.Context getApplicationContext(Object thiz) {
        return ((android.content.Context) thiz).getApplicationContext();
    }

    @InterceptMethod
    public static ApplicationInfo getApplicationInfo(Object thiz) {
        return ((android.content.Context) thiz).getApplicationInfo();
    }

    @InterceptMethod
    public static AssetManager getAssets(Object thiz) {
        return ((android.content.Context) thiz).getAssets();
    }

    @InterceptMethod
    public static File getCacheDir(Object thiz) {
        return ((android.content.Context) thiz).getCacheDir();
    }

    @InterceptMethod
    public static ClassLoader getClassLoader(Object thiz) {
        return ((android.content.Context) thiz).getClassLoader();
    }

    @InterceptMethod
    public static ContentResolver getContentResolver(Object thiz) {
        return ((android.content.Context) thiz).getContentResolver();
    }

    @InterceptMethod
    public static File getDir(Object thiz, String name, int mode) {
        return ((android.content.Context) thiz).getDir(name, mode);
    }

    @InterceptMethod
    public static Drawable getDrawable(Object thiz, int id) {
        return ((android.content.Context) thiz).getDrawable(id);
    }

    @InterceptMethod
    public static File getExternalFilesDir(Object thiz, String type) {
        return ((android.content.Context) thiz).getExternalFilesDir(type);
    }

    @InterceptMethod
    public static File getFilesDir(Object thiz) {
        return ((android.content.Context) thiz).getFilesDir();
    }

    @InterceptMethod
    public static Looper getMainLooper(Object thiz) {
        return ((android.content.Context) thiz).getMainLooper();
    }

    @InterceptMethod
    public static PackageManager getPackageManager(Object thiz) {
        return ((android.content.Context) thiz).getPackageManager();
    }

    @InterceptMethod
    public static String getPackageName(Object thiz) {
        return ((android.content.Context) thiz).getPackageName();
    }

    @InterceptMethod
    public static Resources getResources(Object thiz) {
        return ((android.content.Context) thiz).getResources();
    }

    @InterceptMethod
    public static SharedPreferences getSharedPreferences(Object thiz, String name, int mode) {
        return ((android.content.Context) thiz).getSharedPreferences(name, mode);
    }

    @InterceptMethod
    public static String getString(Object thiz, int resId) {
        return ((android.content.Context) thiz).getString(resId);
    }

    /**
     * This is the varargs overload. A call with no format arguments binds to the two-argument
     * getString above, because Java tries non-varargs overloads first. This one runs only when at
     * least one format argument or an explicit array is given.
     */
    @InterceptMethod
    public static String getString(Object thiz, int resId, Object... formatArgs) {
        return ((android.content.Context) thiz).getString(resId, formatArgs);
    }

    /**
     * Returns Object and leaves the cast to the caller, whereas the Class-typed overload below
     * returns the service already typed as T.
     */
    @InterceptMethod
    public static Object getSystemService(Object thiz, String name) {
        return ((android.content.Context) thiz).getSystemService(name);
    }

    @InterceptMethod
    public static <T> T getSystemService(Object thiz, Class<T> serviceClass) {
        return ((android.content.Context) thiz).getSystemService(serviceClass);
    }

    @InterceptMethod
    public static Resources.Theme getTheme(Object thiz) {
        return ((android.content.Context) thiz).getTheme();
    }

    @InterceptMethod
    public static void grantUriPermission(Object thiz, String toPackage, Uri uri, int modeFlags) {
        ((android.content.Context) thiz).grantUriPermission(toPackage, uri, modeFlags);
    }

    @InterceptMethod
    public static Intent registerReceiver(Object thiz, BroadcastReceiver receiver, IntentFilter filter) {
        return ((android.content.Context) thiz).registerReceiver(receiver, filter);
    }

    @InterceptMethod
    public static void setTheme(Object thiz, int resid) {
        ((android.content.Context) thiz).setTheme(resid);
    }

    /**
     * The short-circuit order matters. When HookConfig.hooksDisabled is true, MdxWorx.isManaged()
     * is not called and the intent goes through untouched. Only when hooks are enabled and the app
     * is managed does CtxAppChooser.interceptIntent receive the context, a null second argument
     * and the intent; its return value then replaces the caller's intent.
     */
    @InterceptMethod
    public static void startActivity(Object thiz, Intent intent) {
        // Open-in containment of a managed app: the intent the policies allow, or none.
        intent = HookConfig.hooksDisabled || !MdxWorx.isManaged() ? intent : CtxAppChooser.interceptIntent((android.content.Context) thiz, null, intent);
        // A null from interceptIntent means nothing is started. Because the method returns void,
        // the caller gets no sign that the launch was dropped.
        if (intent != null) {
            ((android.content.Context) thiz).startActivity(intent);
        }
    }

    /**
     * Service starts are not filtered. Unlike startActivity, the intent reaches the platform as
     * given, whatever HookConfig or MdxWorx report; the same holds for startService below.
     */
    @InterceptMethod
    public static android.content.ComponentName startForegroundService(Object thiz, Intent service) {
        return ((android.content.Context) thiz).startForegroundService(service);
    }

    @InterceptMethod
    public static android.content.ComponentName startService(Object thiz, Intent service) {
        return ((android.content.Context) thiz).startService(service);
    }
}
