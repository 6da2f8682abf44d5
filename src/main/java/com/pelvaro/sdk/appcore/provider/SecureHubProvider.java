/*
 * Builds content URIs against the provider authority from AppUtils and queries them through the
 * wrapper ContentResolver and Context helpers. It turns the results into Bundles, Policies,
 * strings or in-memory cursors. Generic queries go through queryProvider, which copies the
 * provider cursor into a MatrixCursor and closes the original. Bundle fetches go through
 * fetchBundle and parseBundle, which read one column of the first row, optionally Base64-decode
 * it, and unmarshall it as a Parcel holding a Bundle. Cursors opened here are closed here, except
 * the copies returned by queryProvider and queryDataSamlToken, which the caller must close;
 * startLogon instead launches an activity for result.
 */
package com.pelvaro.sdk.appcore.provider;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.util.Base64;

import androidx.annotation.VisibleForTesting;

import citrix.android.content.ContentResolver;

import com.pelvaro.MAM.Android.ManagedAppHelper.Interface.MAMAppInfo;
import com.pelvaro.sdk.appcore.exception.MamSdkException;
import com.pelvaro.sdk.apputils.api.AppUtils;
import com.pelvaro.sdk.apputils.model.Policies;
import com.pelvaro.sdk.logging.api.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

class SecureHubProvider
{
   private static Logger logger = Logger.getLogger("SecureHubImpl");

   /**
    * Queries the dataSAMLToken path with no query parameters and passes pkgName in the selection
    * position; the caller must close the returned cursor.
    */
   public static Cursor queryDataSamlToken(Context context, String pkgName)
   {
      return queryProvider(context, "dataSAMLToken", Collections.emptyMap(), pkgName);
   }

   public static Cursor queryProvider(Context context, String path, Map<String, String> params, String pkgName)
   {
      Uri.Builder builder =
            new Uri.Builder().authority(AppUtils.getSHMDXProviderAuthority()).scheme("content")
                  .path(path);
      if (params != null)
      {
         for (Map.Entry<String, String> p : params.entrySet())
         {
            builder.appendQueryParameter(p.getKey(), p.getValue());
         }
      }

      Cursor cursor = ContentResolver.query(citrix.android.content.Context.getContentResolver(context),
            builder.build(), null, pkgName, null, null);

      if (cursor != null)
      {
         // The copy lets the provider cursor be closed here, while the returned MatrixCursor stays
         // readable afterwards.
         return copyCursor(cursor);
      }
      else
      {
         // A cursor with no columns and no rows, so moveToFirst on it returns false.
         return new MatrixCursor(new String [0]);
      }
   }

   @VisibleForTesting
   protected static MatrixCursor copyCursor(Cursor source)
   {
      MatrixCursor cursor = new MatrixCursor(source.getColumnNames());
      while (source.moveToNext())
      {
         MatrixCursor.RowBuilder row = cursor.newRow();

         for (int i = 0; i < source.getColumnCount(); i++)
         {
            Object value = null;
            switch (source.getType(i))
            {
               case Cursor.FIELD_TYPE_BLOB:
                  value = source.getBlob(i);
                  break;
               case Cursor.FIELD_TYPE_STRING:
                  value = source.getString(i);
                  break;
               case Cursor.FIELD_TYPE_FLOAT:
                  value = source.getFloat(i);
                  break;
               case Cursor.FIELD_TYPE_INTEGER:
                  value = source.getLong(i);
                  break;
               default:
                  break;
            }
            // A value is added for every column, null included, so each row's values stay aligned
            // with the column names.
            row.add(value);
         }
      }

      source.close();
      return cursor;
   }

   /**
    * Queries uri with no projection or selection and hands the cursor to parseBundle, which closes
    * it; a null cursor yields a null Bundle.
    */
   private static Bundle fetchBundle(Context context, Uri uri, String column, boolean base64)
   {
      Cursor cursor = ContentResolver.query(citrix.android.content.Context.getContentResolver(context), uri, null, null, null, null);
      return parseBundle(uri, column, base64, cursor);
   }

   /**
    * Sends urlToRewrite, the two flags as the strings true or false, and a fixed
    * certPinningVersion of 2 to the getTransLatedUrl path. For example, sbCapable=false and
    * prefixAG=true give SBCapable=false&prefixAG=true. The translatedtoken column of the reply is
    * read as a Base64 string.
    */
   public static Bundle getTranslatedUrl(Context context, String urlToRewrite, boolean sbCapable, boolean prefixAG)
   {
      Uri uri =
            new Uri.Builder().scheme("content").path("getTransLatedUrl")
                  .authority(AppUtils.getSHMDXProviderAuthority())
                  .appendQueryParameter("urltorewrite", urlToRewrite)
                  .appendQueryParameter("SBCapable", Boolean.toString(sbCapable))
                  .appendQueryParameter("prefixAG", Boolean.toString(prefixAG))
                  .appendQueryParameter("certPinningVersion", "2")
                  .build();

      return fetchBundle(context, uri, "translatedtoken", true);
   }

   public static Bundle getCert(Context context, boolean isAgCert)
   {
      // isAgCert picks between the two certificate paths; the cert column is read as raw blob
      // bytes, not Base64.
      String path = isAgCert ? "getAGCert" : "getAppCert";
      Uri.Builder builder = new Uri.Builder().scheme("content").path(path).authority(AppUtils.getSHMDXProviderAuthority());
      return fetchBundle(context, builder.build(), "cert", false);
   }

   /**
    * Asks the appRefresh path for this app's info, identifying the caller by its own package name
    * and, when given, packageId. The AppInfoBundle column of the first row is Base64-decoded with
    * DEFAULT flags and read with MAMAppInfo's class loader, so classes stored in the Bundle can be
    * resolved. Returns null after logging an error when the cursor is null or has no rows.
    */
   public static Bundle getAppInfo(Context context, boolean firstTimeUseOnly, String packageId) throws MamSdkException
   {
      logger.enter("getAppInfo", firstTimeUseOnly, packageId);

      Uri.Builder builder =
            new Uri.Builder().scheme("content").path("appRefresh")
                  .authority(AppUtils.getSHMDXProviderAuthority());

      builder.appendQueryParameter("pkgName", citrix.android.content.Context.getPackageName(context));
      if (packageId != null)
      {
         builder.appendQueryParameter("pkgId", packageId);
      }
      // firstTimeUseOnly travels as policyRefresh, and appType is always PREMIUM.
      builder.appendQueryParameter("policyRefresh", firstTimeUseOnly ? "true" : "false");
      builder.appendQueryParameter("appType", "PREMIUM");

      Uri uri = builder.build();
      Cursor cursor = ContentResolver.query(citrix.android.content.Context.getContentResolver(context), uri, null, null, null, null);

      String bundleName = "AppInfoBundle";
      Bundle result = null;

      if (cursor != null)
      {
         if (cursor.moveToFirst())
         {
            byte[] arr = Base64.decode(getStringColumn(cursor, bundleName), Base64.DEFAULT);

            // Parcel.obtain hands out a pooled parcel, so recycle must follow the read. unmarshall
            // leaves the data position at the end of the bytes, so setDataPosition(0) is needed
            // before readBundle can read from the start.
            Parcel parcel = Parcel.obtain();
            parcel.unmarshall(arr, 0, arr.length);
            parcel.setDataPosition(0);
            result = parcel.readBundle(MAMAppInfo.class.getClassLoader());
            parcel.recycle();
         }
         else
         {
            logger.error("Failed to get any results from call to getAppInfo");
         }

         cursor.close();
      }
      else
      {
         logger.error("Failed to read any results from call to getAppInfo");
      }

      logger.exit("getAppInfo");
      return result;
   }

   /**
    * Reads a Base64 string from columnIndex of the first row and unmarshalls it into a Bundle
    * without a class loader. A null cursor, no rows, a null cell or a null parsed bundle each log
    * a warning and yield null. The cursor is closed whenever it is non-null.
    */
   public static Bundle readBundleColumn(Cursor cursor, int columnIndex)
   {
      Bundle result = null;

      if (cursor != null)
      {
         if (cursor.moveToFirst())
         {
            String data = cursor.getString(columnIndex);
            if (data != null)
            {
               byte[] arr = Base64.decode(data, Base64.NO_PADDING);
               Parcel parcel = Parcel.obtain();
               parcel.unmarshall(arr, 0, arr.length);
               parcel.setDataPosition(0);
               result = parcel.readBundle();
               parcel.recycle();

               if (result == null)
               {
                  logger.warning("Read a null bundle from column data");
               }
            }
            else
            {
               logger.warning("Column " + columnIndex + " was empty");
            }

         }
         else
         {
            logger.warning("Cursor was empty");
         }
         cursor.close();
      }
      else
      {
         logger.warning("Cursor was null");
      }

      return result;
   }

   @VisibleForTesting
   protected static Bundle parseBundle(Uri uri, String column, boolean base64, Cursor cursor)
   {
      Bundle result = null;
      if (cursor != null)
      {
         if (cursor.moveToFirst())
         {
            byte[] arr;
            if (base64)
            {
               arr = Base64.decode(getStringColumn(cursor, column), Base64.NO_WRAP);
            }
            else
            {
               arr = getBlobColumn(cursor, column);
            }

            Parcel parcel = Parcel.obtain();
            parcel.unmarshall(arr, 0, arr.length);
            parcel.setDataPosition(0);
            result = parcel.readBundle(MAMAppInfo.class.getClassLoader());
            parcel.recycle();
         }
         else
         {
            logger.error("Failed to get any results from call to " + uri);
         }
         cursor.close();
      }
      else
      {
         logger.error("Failed to read any results from call to " + uri);
      }
      return result;
   }

   /**
    * Returns null for a null bundle or a missing Policies key. Any exception in the try is caught
    * and logged by its message. If that exception comes from parse, the Policies object already
    * created is still returned.
    */
   public static Policies parsePolicies(Bundle bundle) throws MamSdkException
   {
      Policies xmsPolicies = null;
      if (bundle != null)
      {
         try
         {
            String policies = bundle.getString("Policies");
            if (policies != null)
            {
               xmsPolicies = new Policies();
               xmsPolicies.parse(policies);
            }
            else
            {
               logger.error("Bundle did not contain XMS policies");
            }
         }
         catch (Exception e)
         {
            logger.error(e.getMessage());
         }
      }

      return xmsPolicies;
   }

   /**
    * Reads a Base64 Bundle from the AG_FQDN column of the getAGFQDN reply and returns its
    * AG_FQDN_LIST entry, or null when no bundle was read.
    */
   public static ArrayList<String> getAgFqdnList(Context context)
   {
      Uri.Builder builder =
            new Uri.Builder().scheme("content").path("getAGFQDN").authority(AppUtils.getSHMDXProviderAuthority());
      Bundle bundle = fetchBundle(context, builder.build(), "AG_FQDN", true);
      return bundle != null ? bundle.getStringArrayList("AG_FQDN_LIST") : null;
   }

   /**
    * Starts the activity named by AppUtils' package and class name for result, with
    * FLAG_ACTIVITY_SINGLE_TOP. Only Refresh, GetPolicies, DoDeviceCheck and GetSTATicket are
    * copied from the incoming intent, each defaulting to false; every other extra is a fixed
    * value. The result returns to the activity's onActivityResult under the request code given
    * here.
    */
   public static void startLogon(Activity activity, Intent intent)
   {
      String packageName = AppUtils.getSHPackageName();
      String className = AppUtils.getSHAuthActivityClassName();
      Intent intent2 = citrix.android.content.Intent.setFlags(citrix.android.content.Intent.setClassName(citrix.android.content.Intent.createObject(), packageName, className), Intent.FLAG_ACTIVITY_SINGLE_TOP);
      Bundle bundle = new Bundle();
      boolean refresh = citrix.android.content.Intent.getBooleanExtra(intent, "Refresh", false);
      boolean getPolicies = citrix.android.content.Intent.getBooleanExtra(intent, "GetPolicies", false);
      boolean doDeviceCheck = citrix.android.content.Intent.getBooleanExtra(intent, "DoDeviceCheck", false);
      boolean getSTATicket = citrix.android.content.Intent.getBooleanExtra(intent, "GetSTATicket", false);
      bundle.putBoolean("Force", true);
      bundle.putBoolean("Refresh", refresh);
      bundle.putBoolean("GetPolicies", getPolicies);
      bundle.putBoolean("GetDataSAMLToken", false);
      bundle.putBoolean("GetSTATicket", getSTATicket);
      bundle.putBoolean("DoDeviceCheck", doDeviceCheck);
      bundle.putInt("RequestCode", 11);
      bundle.putBoolean("BlockDnsFromUnmanagedAppsInFullVpn", true);
      bundle.putBoolean("GetEncryptionKeys", false);
      bundle.putLong("wrapperversion", 1);
      bundle.putInt("LogonAttempts", 1);
      bundle.putString("LogonReason", "Logon Reason: { online = NoReason }");
      citrix.android.content.Intent.putExtras(intent2, bundle);
      citrix.android.app.Activity.startActivityForResult(activity, intent2, 49425);
   }

   /**
    * True only when the server type is MDM_TYPE; calling equals on the literal makes a null type
    * give false.
    */
   public static boolean isMdmType()
   {
      String type = SecureHubMamClient.getServerType();
      return "MDM_TYPE".equals(type);
   }

   /**
    * An absent column yields an empty array rather than null; a present column returns whatever
    * getBlob gives.
    */
   public static byte[] getBlobColumn(Cursor cursor, String columnName)
   {
      int columnIndex = cursor.getColumnIndex(columnName);
      if (columnIndex >= 0)
      {
         return cursor.getBlob(columnIndex);
      }

      return new byte[0];
   }

   /**
    * An absent column gives 0, which cannot be told apart from a stored 0.
    */
   public static long getLongColumn(Cursor cursor, String columnName)
   {
      long result = 0L;
      int columnIndex = cursor.getColumnIndex(columnName);
      if (columnIndex >= 0)
      {
         result = cursor.getLong(columnIndex);
      }
      return result;
   }

   /**
    * Runs SecureHubCommands query 15 with its default arguments and reads column 0 of the first
    * row as a Base64 Bundle. readBundleColumn handles a null cursor and closes the cursor.
    */
   public static Bundle getSettingsBundle(Context context)
   {
      Cursor cursor = SecureHubCommands.query(context, 15, SecureHubCommands.defaultArguments, null);
      return readBundleColumn(cursor, 0);
   }

   /**
    * certId is sent as idOfAGCertToRevoke for both paths, and the reply is parsed as a blob
    * Bundle, as in getCert.
    */
   public static Bundle revokeCert(Context context, boolean isAgCert, String certId)
   {
      String path = isAgCert ? "revokeAGCert" : "revokeAppCert";
      Uri.Builder builder = new Uri.Builder().scheme("content").path(path).authority(AppUtils.getSHMDXProviderAuthority());
      builder.appendQueryParameter("idOfAGCertToRevoke", certId);
      return fetchBundle(context, builder.build(), "cert", false);
   }

   /**
    * queryProvider never returns null, so no null check precedes moveToFirst. Returns the empty
    * string when there are no rows. getColumnIndexOrThrow throws IllegalArgumentException if a row
    * exists but the STATicket column does not.
    */
   public static String getStaTicket(Context context)
   {
      Map<String, String> params = Collections.emptyMap();
      Cursor cursor = queryProvider(context, "staTicket", params, null);
      String ticket = "";

      if (cursor.moveToFirst())
      {
         int index = cursor.getColumnIndexOrThrow("STATicket");
         ticket = cursor.getString(index);
      }

      cursor.close();
      return ticket;
   }

   @VisibleForTesting
   protected static String getStringColumn(Cursor cursor, String columnName)
   {
      String result = null;
      int idx = cursor.getColumnIndex(columnName);
      if (idx >= 0)
      {
         result = cursor.getString(idx);
      }

      return result;
   }

   /**
    * Reuses getTranslatedUrl with a fixed path, SBCapable false and prefixAG true.
    */
   public static Bundle getRewriteMode(Context context)
   {
      return getTranslatedUrl(context, "/AGServices/rewriteMode", false, true);
   }

   /**
    * Sends this app's package name as the pkgName query parameter. Returns null when there are no
    * rows or no userName column.
    */
   public static String getUsername(Context context)
   {
      Map<String, String> params = new HashMap<>();
      params.put("pkgName", citrix.android.content.Context.getPackageName(context));
      String username = null;
      Cursor cursor = queryProvider(context, "getUsername", params, null);
      if (cursor.moveToFirst())
      {
         int idx = cursor.getColumnIndex("userName");
         if (idx >= 0)
         {
            username = cursor.getString(idx);
         }
      }
      cursor.close();
      return username;
   }

}
