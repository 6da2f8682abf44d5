package com.pelvaro.sdk.appcore.implementation;

import android.content.Context;
import android.os.Bundle;
import android.os.Messenger;

import com.pelvaro.sdk.appcore.model.IMdxDictionary;
import com.pelvaro.sdk.appcore.provider.DictionaryPayload;
import com.pelvaro.sdk.logging.api.Logger;
import com.pelvaro.sdk.securestorage.api.SecureStorageAPI;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/**
 * This class contains a set of dictionary APIs that use SecureStorageAPI.
 */
public class SecureStorageDictionary implements IMdxDictionary {

    private static final Logger logger = Logger.getLogger("SdkDictionary");

    /**
     * Delete the dictionary with the specified name.
     *
     * @param context        The application context of the client app
     * @param dictionaryName The name of the dictionary
     * @return if the operation succeeds, true is returned. Otherwise, false is returned
     */
    @Override
    public boolean deleteDictionary(Context context, String dictionaryName) {

        logger.enter("deleteDictionary", dictionaryName);

        SecureStorageAPI secureStorageApi = SecureStorageAPI.getInstance();

        // Uses the same last argument, 2, as the put and get calls in this class. Changing it in
        // one place alone would make them differ.
        boolean resultBool = secureStorageApi.deleteData(context, dictionaryName, 2);

        logger.exit("deleteDictionary", dictionaryName, resultBool);
        return resultBool;
    }



    /**
     * Store the given MDX dictionary object in secure storage under the dictionary's name.
     *
     * @param context    The application context of the client app
     * @param dictObject An object of MDXDictionary.
     * @return if the operation succeeds, true is returned. Otherwise, false is returned
     */
    @Override
    public boolean editDictionary(Context context, Object dictObject) {

        logger.enter("editDictionary", dictObject);

        boolean resultBool = false;
        // A null payload means nothing is written and false is returned.
        DictionaryPayload payload = DictionaryPayload.fromMdxObject(dictObject);

        if (payload != null) {
            SecureStorageAPI secureStorageApi = SecureStorageAPI.getInstance();

            // Stored under the name that the dictionary object carries, which is the name
            // readDictionary and deleteDictionary look up.
            resultBool = secureStorageApi.putJsonObject(context, payload.getName(),
                    payload, 2);
        }
        logger.exit("editDictionary", dictObject, resultBool);
        return resultBool;
    }

    /**
     * Get the values associated with the given dictionary name from secure storage.
     *
     * @param context        The application context of the client app
     * @param dictionaryName The name of the dictionary
     * @return an object of MDXDictionary, or null if there is no such dictionary or it cannot
     * be created.
     */
    @Override
    public Object readDictionary(Context context, String dictionaryName) {
        logger.enter("readDictionary", dictionaryName);
        Object dictObject = null;
        DictionaryPayload payload = null;
        SecureStorageAPI secureStorageApi = SecureStorageAPI.getInstance();

        // Read back as a DictionaryPayload, the type that editDictionary and saveDictionary store.
        payload = secureStorageApi.getJsonObject(
                context, DictionaryPayload.CREATOR, dictionaryName, 2);

        if (payload != null) {
            try {
                // The object is rebuilt with the requested name and the payload's bundle and
                // version.
                dictObject = createMdxDictObject(context,
                        dictionaryName, payload.getBundle(), payload.getSequence());
            } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException |
                    InvocationTargetException | InstantiationException e) {
                // A reflection failure is logged and gives null, the same result as a missing
                // dictionary.
                logger.error("readDictionary constructor exception", e);
            }
        }
        logger.exit("readDictionary", dictionaryName, dictObject);
        return dictObject;
    }

    /**
     * Builds com.pelvaro.mdx.common.MDXDictionary by reflection through the context's class loader,
     * so this file has no compile-time reference to that class. The class must have a public
     * (String, Bundle, long) constructor, because getConstructor finds only public constructors.
     */
    private Object createMdxDictObject(Context ctxt, String sName, Bundle bundl, long lng) throws
            ClassNotFoundException,
            NoSuchMethodException,
            IllegalAccessException,
            InvocationTargetException,
            InstantiationException {
        ClassLoader loader =
                citrix.android.content.Context.getClassLoader(ctxt);

        Class MdxDictObject =
                loader.loadClass("com.pelvaro.mdx.common.MDXDictionary");

        // long.class matches a primitive long parameter, not Long. newInstance unboxes the boxed
        // version value to fit it.
        Constructor ctor = MdxDictObject.getConstructor(String.class, Bundle.class, long.class);

        Object classObj2 = ctor.newInstance(sName, bundl, lng);

        return classObj2;
    }


    /**
     * Save the given MDX dictionary object in secure storage under the dictionary's name.
     *
     * @param ctxt       The application context of the client app
     * @param dictObject An object of MDXDictionary.
     * @return If the operation succeeds, true is returned. Otherwise, false is returned.
     */
    @Override
    public boolean saveDictionary(Context ctxt, Object dictObject) {
        logger.enter("saveDictionary", dictObject);
        boolean resultBool = false;
        // This is the same write as editDictionary. A null payload leaves storage unchanged and
        // returns false.
        DictionaryPayload payload = DictionaryPayload.fromMdxObject(dictObject);
        if (payload != null) {
            SecureStorageAPI secureStorageApi = SecureStorageAPI.getInstance();

            resultBool = secureStorageApi.putJsonObject(ctxt, payload.getName(),
                    payload, 2);
            logger.exit("saveDictionary", dictObject, resultBool);
        }
        return resultBool;
    }

    /**
     * Register a messenger to the specified dictionary to receive messages when it changes.
     *
     * @param context the application context of the client app
     * @param dictionaryName the name of the dictionary
     * @param dictMessenger the messenger to register for the dictionary
     * @return true
     */
    @Override
    public boolean startNotifyDictionary(Context context, String dictionaryName, Messenger dictMessenger) {
        logger.enter("startNotifyDictionary", dictionaryName);
        SecureStorageAPI secureStorageApi = SecureStorageAPI.getInstance();

        // Registration is keyed by dictionary name, and its outcome is not checked, so true is
        // always returned.
        secureStorageApi.registerSecureStorageMessenger(context, dictionaryName, dictMessenger,
                0);
        return true;
    }

    /**
     * Unregister a messenger to the specified dictionary.
     *
     * @param context the application context of the client app
     * @param dictionaryName the name of the dictionary
     * @return true
     */
    @Override
    public boolean stopNotifyDictionary(Context context, String dictionaryName) {

        logger.enter("stopNotifyDictionary", dictionaryName);

        SecureStorageAPI secureStorageApi = SecureStorageAPI.getInstance();

        // Unregisters by dictionary name alone with a null messenger, and reports true whatever
        // the outcome.
        secureStorageApi.unregisterSecureStorageMessenger(context, dictionaryName, null,
                0);
        return true;
    }
}
