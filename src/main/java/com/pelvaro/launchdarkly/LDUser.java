/*
 * Builds a user description from a callback-supplied key, an optional display name and custom
 * properties held in nested bundles, and renders those bundles as JSON-like text through a
 * recursive writer.
 */
package com.pelvaro.launchdarkly;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.pelvaro.Log;

import org.json.JSONObject;

/**
 * LaunchDarkly user definition. Custom user properties are supplied by the
 * caller through the callback, which fills the custom bundle.
 */
public class LDUser
{
   private static final String TAG = "LaunchDarkly-User";

   public static final String TAG_KEY = "key";
   public static final String TAG_NAME = "name";
   public static final String TAG_CUSTOM = "custom";

   /**
    * Each LDUser has its own bundles; getBundle and toString return what its constructor wrote.
    */
   private Bundle bundle = new Bundle();
   private Bundle custom = new Bundle();

   public LDUser(Context context, Callback userCallback)
   {
      // The key is stored even if the callback returns null; the name is added only when it is
      // neither null nor empty.
      bundle.putString(TAG_KEY, userCallback.getUniqueKey());

      String name = userCallback.getUserId();
      if(!TextUtils.isEmpty(name))
         bundle.putString(TAG_NAME, name);

      // The callback writes into custom, which is then stored under the custom key as a nested
      // bundle.
      userCallback.addCustomProperties(context, custom);
      bundle.putBundle(TAG_CUSTOM, custom);
      Log.d(TAG, "LaunchDarkly User = " + toString());
   }

   @SuppressWarnings("SameParameterValue")
   private static void appendBundle(StringBuilder sb, Bundle bundle)
   {
      // Entries are joined with ",\n" in keySet order. Nested bundles recurse into objects,
      // strings are quoted and escaped by JSONObject.quote, and other values are appended in their
      // string form, so null prints as null. For example, key u1 with an empty custom bundle
      // yields the entries "key": "u1" and "custom": {}.
      sb.append('{');
      boolean first = true;
      for(String key : bundle.keySet())
      {
         if(!first)
         {
            sb.append(",\n");
         }
         sb.append('"').append(key).append("\": ");
         Object obj = bundle.get(key);
         if(obj instanceof Bundle)
         {
            appendBundle(sb, (Bundle) obj);
         }
         else if(obj instanceof String)
         {
            sb.append(JSONObject.quote((String) obj));
         }
         else
         {
            sb.append(bundle.get(key));
         }
         first = false;
      }
      sb.append('}');
   }

   @Override
   public String toString()
   {
      StringBuilder sb = new StringBuilder();
      appendBundle(sb, bundle);
      return sb.toString();
   }

   public Bundle getBundle() {return bundle;}

   public interface Callback
   {
      String getUniqueKey();

      String getUserId();

      void addCustomProperties(Context context, Bundle props);
   }
}
