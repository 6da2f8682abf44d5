/*
 * Stores named dictionaries for an account in a content provider and reads them back, encrypting
 * each one with DictionaryEncryption. A write marshals the dictionary's Bundle into a Parcel,
 * encrypts the bytes and sends them through ProviderClient with the name, account and sequence as
 * query arguments. A read sends the name, account and a key derived from the package name, then
 * decrypts the first row's blob and unmarshals the Bundle. Per-account salts come from the
 * provider and are cached in a static map shared by all calls.
 */
package com.pelvaro.sdk.appcore.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Messenger;
import android.os.Parcel;
import android.util.Base64;

import androidx.annotation.VisibleForTesting;

import com.pelvaro.sdk.logging.api.Logger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MdxDictionaryStore {
    private static final Logger logger = Logger.getLogger("MAMProviderDictionary");
    /**
     * Never cleared in this class. Because ConcurrentHashMap rejects null keys, getSalt with a
     * null account throws NullPointerException.
     */
    private static Map<String, byte[]> saltCache = new ConcurrentHashMap<String, byte[]>();

    @VisibleForTesting 
    public static Bundle decryptBundle(Context context, String account, byte[] groupKey,
            byte[] cryptedBundle){

        // Key material is group key, then account, then the account's salt; DictionaryEncryption
        // hashes it in its constructor.
        byte[] userSalt = getSalt(context, account);
        byte[] key = DictionaryEncryption.deriveUnhashedKey(groupKey,userSalt,account);
        Bundle result = null;

        try {
            DictionaryEncryption dictEncryption = new DictionaryEncryption(context,key);
            byte[] bytes = dictEncryption.decrypt(cryptedBundle);
            if (bytes != null) {
                Parcel temp = Parcel.obtain();
                temp.unmarshall(bytes, 0, bytes.length);
                // unmarshall leaves the position at the end of the data, so it must be reset to 0
                // before readBundle or nothing would be read.
                temp.setDataPosition(0);
                result = temp.readBundle();
                temp.recycle();
            } else {
                logger.error("Unable to decrypt dictionary.");
            }
        } catch( Exception e ){
            logger.error("Reading dictionary bundle failed! " + e.getMessage() );
        }

        return result;
    }

    /**
     * Reads only the first row. The sequence comes from the column named "1" and the blob from the
     * given column index. The cursor is closed here once it is non-null, so callers must not reuse
     * it.
     */
    private static ReadResult readDictionaryRecord(Context context, Cursor cur, int encryptedDataColumn, String account, byte []groupKey){

        ReadResult result = new ReadResult();

        if (cur != null) {
            if(cur.moveToFirst()){
                byte[] cryptedBundle = cur.getBlob(encryptedDataColumn);
                if (cryptedBundle != null) {
                    result.sequence =  SecureHubProvider.getLongColumn(cur,String.valueOf( 1 ));
                    result.bundle = decryptBundle(context, account, groupKey, cryptedBundle);
                    if (result.bundle == null) {
                        logger.warning( "getDictionary: Bundle is null" );
                    }
                } else {
                    logger.info("Unable to retrieve binary blob for dictionary.");
                }
            }
            cur.close();
        }

        return result;
    }

    private static boolean writeDictionary(Context context, int code, Object rawDictionary, String account){
        boolean result = false;
        DictionaryPayload dictionary = DictionaryPayload.fromMdxObject( rawDictionary );

        if (dictionary == null) {
            logger.critical("Failed to convert MDXDictionaryRep object to local Class");
        } else {
            logger.info("write dictionary = " + dictionary.getName());

            //write user dictionary is forbidden
            if( "MDXUserDictionary".equals( dictionary.getName()) || "MDXCredentialsDictionary".equals( dictionary.getName())){
                logger.error("Attempt to write to read-only dictionary = "+dictionary.getName());
            } else {
                Parcel temp = Parcel.obtain();
                temp.writeBundle(dictionary.getBundle());
                byte[] bytes = temp.marshall();

                byte[] key;
                // The key depends on the MAM state. With MAM enabled, only the name-derived key
                // from the package name is used. Otherwise the key is account plus salt with no
                // group key.
                if( SecureHubMamClient.isMamEnabled() ) {
                    key = DictionaryEncryption.deriveKeyFromName( citrix.android.content.Context.getPackageName( context ) );
                } else {
                    byte[] userSalt = getSalt( context, account );
                    key = DictionaryEncryption.deriveUnhashedKey( null, userSalt, account );
                }
                DictionaryEncryption dictEncryption = new DictionaryEncryption(context,key);

                byte[] cryptedData = dictEncryption.encrypt(bytes);

                if (cryptedData != null) {
                    Bundle methodData = new Bundle();
                    methodData.putString( String.valueOf( 5 ),
                        dictionary.getName());
                    methodData.putString( String.valueOf( 6 ),
                        account );
                    methodData.putString( String.valueOf( 7 ), Long.toString( dictionary.getSequence() ) );
                    ContentValues data = new ContentValues();
                    data.put( String.valueOf( 5 ), cryptedData );
                    int updated = ProviderClient.update(context, code,
                        ProviderClient.queryVersion, methodData, data);
                    // Success means exactly one row updated. Only then is the sequence of the
                    // converted copy incremented.
                    if (updated == 1) {
                        result = true;
                        dictionary.incrementSequence();
                    }
                } else {
                    logger.error("Unable to encrypt dictionary.");
                }

                temp.recycle();
            }
        }
        return result;
    }

    public static boolean saveDictionary(Context context, Object mdxDictionary, String account) {
        // Differs from updateDictionary only in the function code passed to writeDictionary.
        return writeDictionary(context, 8, mdxDictionary, account);
    }

    public static boolean deleteDictionary(Context mContext, String name, String account){
        logger.info("deleteDictionary = " + name);
        //delete user dictionary is forbidden
        if("MDXUserDictionary".equals(name) || "MDXCredentialsDictionary".equals(name)){
            logger.error("Attempt to delete read-only dictionary = " + name);
        } else {
            Bundle bundle = new Bundle();
            bundle.putString( String.valueOf( 5 ), name );
            bundle.putString( String.valueOf( 6 ), account );

            int updated = ProviderClient.delete( mContext, 9,
                    ProviderClient.queryVersion, bundle, null, null );
            // True only if exactly one row was deleted.
            return (updated == 1);
        }

        return false;
    }

    public static boolean stopNotifyDictionary(Context mContext, String name, String userName, String password ){
        // Only logs; both notify methods always return false and never register anything.
        logger.warning("stopNotifyDictionary = " + citrix.android.content.Context.getPackageName(mContext) + ":"+ userName +", notifications not supported");
        //notifications are not supported
        return false;
    }

    public static boolean startNotifyDictionary(Context mContext, String sProvider, String name, String password, Messenger messenger ){
        logger.warning("startNotifyDictionary = " + citrix.android.content.Context.getPackageName(mContext) + ":"+ name +", notifications not supported");
        //notifications are not supported
        return false;
    }

    @VisibleForTesting
    public static byte[] getSalt( Context context, String account){
        logger.enter("getSalt");

        // The cache is checked first. On a miss, the salt is read from column "0" of the first row
        // and cached. When the provider returns no row, null is returned and nothing is cached, so
        // the next call queries again.
        byte[] result = saltCache.get(account);

        if ( result == null ) {
            Bundle bundle = new Bundle();
            bundle.putString( String.valueOf( 6 ),
                    account );
            Cursor cur = ProviderClient.query( context, 10,
                    ProviderClient.queryVersion, bundle );
            if ( cur != null ) {
                if ( cur.moveToFirst() ) {
                    result = SecureHubProvider.getBlobColumn(cur,String.valueOf(0));
                    saltCache.put( account, result );
                }
                cur.close();
            }
        }
        logger.exit("getSalt", result);
        return result;
    }

    private static class ReadResult {
        private Bundle bundle;
        private long sequence;
    }

    private static ReadResult queryDictionary( Context context, String name, String account ) {
        Bundle bundle = new Bundle();
        // The same name-derived key is sent Base64-encoded as a query argument and is also used
        // locally as the group key for decryption.
        byte[] key = DictionaryEncryption.deriveKeyFromName( citrix.android.content.Context.getPackageName( context ) );
        String groupKey = Base64.encodeToString( key, Base64.DEFAULT );
        bundle.putString( String.valueOf( 8 ), groupKey );
        bundle.putString( String.valueOf( 5 ), name );
        bundle.putString( String.valueOf( 6 ), account );
        Cursor cur = ProviderClient.query( context, 6,
                ProviderClient.queryVersion, bundle );
        ReadResult readDictionary = readDictionaryRecord(context, cur, 2, account, key);
        return readDictionary;
    }

    public static boolean updateDictionary(Context context, Object mdxDictionary, String account) {
        return writeDictionary(context, 7, mdxDictionary, account);
    }

    public static Object readDictionary(Context context, String name, String account) {
        logger.info("readDictionary = " + name + ":"+ account);
        Object result = null;

        ReadResult readDictionary = queryDictionary( context, name, account );

        if (readDictionary.bundle != null) {
            // Returns null when the record is missing or could not be decrypted.
            result = DictionaryPayload.newMdxDictionary( name, readDictionary.bundle, readDictionary.sequence );
        }

        return result;
    }

    public static Bundle readDictionaryBundle(Context context, String name, String account) {
        logger.info("readDictionaryBundle = " + name + ":"+ account);
        return queryDictionary( context, name, account ).bundle;
    }
}
