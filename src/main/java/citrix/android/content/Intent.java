/*
 * Provides static forms of intent construction and access. Creation goes through the createObject
 * overloads, and every instance call takes the intent as thiz. The createObject overloads map
 * one-to-one onto the platform constructors by argument types, and the static factories
 * createChooser and parseUri keep their platform signatures. Builder-style setters such as
 * putExtra, setAction and addFlags return what the platform returns, the same intent, so chained
 * calls keep working on the object passed in as thiz. A thiz of another type fails the cast with a
 * ClassCastException.
 */
package citrix.android.content;

import android.content.ComponentName;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;

import citrix.InterceptMethod;

import java.io.Serializable;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Set;

/**
 * Static counterparts of {@link android.content.Intent}: createObject for its constructors, the
 * static factories as they are, and the instance members with the intent (thiz) first. Each call
 * is passed on to the real intent.
 */
public class Intent {

    /**
     * Maps to the no-argument constructor. The intent has no action, data or component until
     * setters fill them in.
     */
    @InterceptMethod
    public static android.content.Intent createObject() {
        return new android.content.Intent();
    }

    /**
     * Builds a new intent from o through the platform constructor that takes an intent. Which
     * fields carry over is decided there, not here.
     */
    @InterceptMethod
    public static android.content.Intent createObject(android.content.Intent o) {
        return new android.content.Intent(o);
    }

    @InterceptMethod
    public static android.content.Intent createObject(String action) {
        return new android.content.Intent(action);
    }

    @InterceptMethod
    public static android.content.Intent createObject(String action, Uri uri) {
        return new android.content.Intent(action, uri);
    }

    /**
     * Builds an explicit intent: the platform sets the component from packageContext's package and
     * cls, so no resolution by action is involved.
     */
    @InterceptMethod
    public static android.content.Intent createObject(android.content.Context packageContext, Class<?> cls) {
        return new android.content.Intent(packageContext, cls);
    }

    @InterceptMethod
    public static android.content.Intent createChooser(android.content.Intent target, CharSequence title) {
        return android.content.Intent.createChooser(target, title);
    }

    /**
     * A URISyntaxException from a malformed uri string propagates unchanged, and flags are passed
     * straight to the platform parser.
     */
    @InterceptMethod
    public static android.content.Intent parseUri(String uri, int flags) throws URISyntaxException {
        return android.content.Intent.parseUri(uri, flags);
    }

    @InterceptMethod
    public static android.content.Intent addCategory(Object thiz, String category) {
        return ((android.content.Intent) thiz).addCategory(category);
    }

    @InterceptMethod
    public static android.content.Intent addFlags(Object thiz, int flags) {
        return ((android.content.Intent) thiz).addFlags(flags);
    }

    @InterceptMethod
    public static String getAction(Object thiz) {
        return ((android.content.Intent) thiz).getAction();
    }

    /**
     * defaultValue is what the platform returns when the extra is missing; the same holds for
     * getIntExtra and getLongExtra below.
     */
    @InterceptMethod
    public static boolean getBooleanExtra(Object thiz, String name, boolean defaultValue) {
        return ((android.content.Intent) thiz).getBooleanExtra(name, defaultValue);
    }

    @InterceptMethod
    public static byte[] getByteArrayExtra(Object thiz, String name) {
        return ((android.content.Intent) thiz).getByteArrayExtra(name);
    }

    @InterceptMethod
    public static Set<String> getCategories(Object thiz) {
        return ((android.content.Intent) thiz).getCategories();
    }

    @InterceptMethod
    public static ComponentName getComponent(Object thiz) {
        return ((android.content.Intent) thiz).getComponent();
    }

    @InterceptMethod
    public static Uri getData(Object thiz) {
        return ((android.content.Intent) thiz).getData();
    }

    @InterceptMethod
    public static String getDataString(Object thiz) {
        return ((android.content.Intent) thiz).getDataString();
    }

    @InterceptMethod
    public static Bundle getExtras(Object thiz) {
        return ((android.content.Intent) thiz).getExtras();
    }

    @InterceptMethod
    public static int getIntExtra(Object thiz, String name, int defaultValue) {
        return ((android.content.Intent) thiz).getIntExtra(name, defaultValue);
    }

    @InterceptMethod
    public static long getLongExtra(Object thiz, String name, long defaultValue) {
        return ((android.content.Intent) thiz).getLongExtra(name, defaultValue);
    }

    @InterceptMethod
    public static String getPackage(Object thiz) {
        return ((android.content.Intent) thiz).getPackage();
    }

    @InterceptMethod
    public static Parcelable[] getParcelableArrayExtra(Object thiz, String name) {
        return ((android.content.Intent) thiz).getParcelableArrayExtra(name);
    }

    @InterceptMethod
    public static <T extends Parcelable> ArrayList<T> getParcelableArrayListExtra(Object thiz, String name) {
        return ((android.content.Intent) thiz).getParcelableArrayListExtra(name);
    }

    /**
     * T is inferred at the call site, and the platform result is unchecked. A stored extra of
     * another Parcelable type therefore surfaces as a ClassCastException where the caller uses it,
     * not inside this method.
     */
    @InterceptMethod
    public static <T extends Parcelable> T getParcelableExtra(Object thiz, String name) {
        return ((android.content.Intent) thiz).getParcelableExtra(name);
    }

    @InterceptMethod
    public static String getScheme(Object thiz) {
        return ((android.content.Intent) thiz).getScheme();
    }

    @InterceptMethod
    public static Serializable getSerializableExtra(Object thiz, String name) {
        return ((android.content.Intent) thiz).getSerializableExtra(name);
    }

    @InterceptMethod
    public static ArrayList<String> getStringArrayListExtra(Object thiz, String name) {
        return ((android.content.Intent) thiz).getStringArrayListExtra(name);
    }

    @InterceptMethod
    public static String getStringExtra(Object thiz, String name) {
        return ((android.content.Intent) thiz).getStringExtra(name);
    }

    @InterceptMethod
    public static String getType(Object thiz) {
        return ((android.content.Intent) thiz).getType();
    }

    @InterceptMethod
    public static boolean hasExtra(Object thiz, String name) {
        return ((android.content.Intent) thiz).hasExtra(name);
    }

    /**
     * The putExtra overloads are chosen by the static type of value. A String argument picks the
     * String version rather than CharSequence or Serializable, because String is the most
     * specific. An int literal picks int over long. A bare null literal matches several overloads
     * and does not compile without a cast.
     */
    @InterceptMethod
    public static android.content.Intent putExtra(Object thiz, String name, boolean value) {
        return ((android.content.Intent) thiz).putExtra(name, value);
    }

    @InterceptMethod
    public static android.content.Intent putExtra(Object thiz, String name, int value) {
        return ((android.content.Intent) thiz).putExtra(name, value);
    }

    @InterceptMethod
    public static android.content.Intent putExtra(Object thiz, String name, long value) {
        return ((android.content.Intent) thiz).putExtra(name, value);
    }

    @InterceptMethod
    public static android.content.Intent putExtra(Object thiz, String name, String value) {
        return ((android.content.Intent) thiz).putExtra(name, value);
    }

    @InterceptMethod
    public static android.content.Intent putExtra(Object thiz, String name, CharSequence value) {
        return ((android.content.Intent) thiz).putExtra(name, value);
    }

    @InterceptMethod
    public static android.content.Intent putExtra(Object thiz, String name, Parcelable value) {
        return ((android.content.Intent) thiz).putExtra(name, value);
    }

    @InterceptMethod
    public static android.content.Intent putExtra(Object thiz, String name, Parcelable[] value) {
        return ((android.content.Intent) thiz).putExtra(name, value);
    }

    @InterceptMethod
    public static android.content.Intent putExtra(Object thiz, String name, Serializable value) {
        return ((android.content.Intent) thiz).putExtra(name, value);
    }

    @InterceptMethod
    public static android.content.Intent putExtra(Object thiz, String name, byte[] value) {
        return ((android.content.Intent) thiz).putExtra(name, value);
    }

    @InterceptMethod
    public static android.content.Intent putExtra(Object thiz, String name, String[] value) {
        return ((android.content.Intent) thiz).putExtra(name, value);
    }

    @InterceptMethod
    public static android.content.Intent putExtra(Object thiz, String name, Bundle value) {
        return ((android.content.Intent) thiz).putExtra(name, value);
    }

    /**
     * Adds all of the bundle's entries through the platform call and returns the same intent for
     * chaining.
     */
    @InterceptMethod
    public static android.content.Intent putExtras(Object thiz, Bundle extras) {
        return ((android.content.Intent) thiz).putExtras(extras);
    }

    /**
     * Resolution uses the platform PackageManager the caller passes in, so it does not go through
     * the static counterparts in citrix.android.content.pm.
     */
    @InterceptMethod
    public static ActivityInfo resolveActivityInfo(Object thiz, PackageManager pm, int flags) {
        return ((android.content.Intent) thiz).resolveActivityInfo(pm, flags);
    }

    @InterceptMethod
    public static String resolveType(Object thiz, android.content.Context context) {
        return ((android.content.Intent) thiz).resolveType(context);
    }

    @InterceptMethod
    public static android.content.Intent setAction(Object thiz, String action) {
        return ((android.content.Intent) thiz).setAction(action);
    }

    @InterceptMethod
    public static android.content.Intent setClass(Object thiz, android.content.Context packageContext, Class<?> cls) {
        return ((android.content.Intent) thiz).setClass(packageContext, cls);
    }

    @InterceptMethod
    public static android.content.Intent setClassName(Object thiz, String packageName, String className) {
        return ((android.content.Intent) thiz).setClassName(packageName, className);
    }

    @InterceptMethod
    public static android.content.Intent setComponent(Object thiz, ComponentName component) {
        return ((android.content.Intent) thiz).setComponent(component);
    }

    @InterceptMethod
    public static android.content.Intent setData(Object thiz, Uri data) {
        return ((android.content.Intent) thiz).setData(data);
    }

    /**
     * Sets the URI and MIME type together. The platform's setData and setType each clear the other
     * field, so calling them one after the other keeps only the last.
     */
    @InterceptMethod
    public static android.content.Intent setDataAndType(Object thiz, Uri data, String type) {
        return ((android.content.Intent) thiz).setDataAndType(data, type);
    }

    /**
     * setFlags replaces the existing flags, unlike addFlags, which ORs new bits into them. For
     * example, flags 0x4 followed by setFlags(0x1) leaves 0x1, while addFlags(0x1) would leave
     * 0x5.
     */
    @InterceptMethod
    public static android.content.Intent setFlags(Object thiz, int flags) {
        return ((android.content.Intent) thiz).setFlags(flags);
    }

    @InterceptMethod
    public static android.content.Intent setPackage(Object thiz, String packageName) {
        return ((android.content.Intent) thiz).setPackage(packageName);
    }

    @InterceptMethod
    public static android.content.Intent setType(Object thiz, String type) {
        return ((android.content.Intent) thiz).setType(type);
    }

    @InterceptMethod
    public static String toUri(Object thiz, int flags) {
        return ((android.content.Intent) thiz).toUri(flags);
    }
}
