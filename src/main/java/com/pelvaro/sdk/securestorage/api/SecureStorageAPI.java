package com.pelvaro.sdk.securestorage.api;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Messenger;
import android.os.Parcel;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.pelvaro.sdk.apputils.model.ExtJsonObject;
import com.pelvaro.sdk.logging.api.Logger;
import com.pelvaro.sdk.securestorage.internal.SecureStorageIpc;

import java.io.IOException;

import org.json.JSONException;

/**
 * Wrapper class for the Secure Storage Service.
 */
public class SecureStorageAPI
{
    private static final Logger logger = Logger.getLogger("SecureStorage");

    /**
     * Flag to indicate no flags are used.
     */
    public static final int FLAG_NONE = 0x0000;
    /**
     * Flag to indicate that the data should not be persisted.
     */
    public static final int FLAG_DO_NOT_PERSIST = 0x0001;

    /**
     * Flag to indicate caller is willing to share data with other apps
     * on the device
     */
    public static final int FLAG_SHARE_BETWEEN_APPS = 0x0002;

    /**
     * Used as a result in calls to a data changed notification handler where
     * new data was created.
     */
    public static final int SECURE_DATA_CREATED = 0x00010000;

    /**
     * Used as a result in calls to a data changed notification handler where
     * data was changed (updated).
     */
    public static final int SECURE_DATA_CHANGED = 0x00010001;

    /**
     * Used as a result in calls to a data changed notification handler where
     * data was deleted.
     */
    public static final int SECURE_DATA_DELETED = 0x00010002;

    /**
     * Singleton instance of SecureStorageAPI
     */
    private static SecureStorageAPI instance;

    /**
     * Gets the {@link SecureStorageAPI} instance.
     * @return instance The SecureStorageAPI instance.
     */
    public static synchronized SecureStorageAPI getInstance()
    {
        if (instance == null)
        {
            instance = new SecureStorageAPI();
        }

        return instance;
    }

    protected static synchronized SecureStorageAPI setInstance(SecureStorageAPI testInstance)
    {
        SecureStorageAPI retInstance = instance;
        instance = testInstance;

        // safe operation to make the tag different
        logger.setTag("TEST-" + logger.getTag());

        return retInstance;
    }

    /**
     * Private constructor to enforce Singleton pattern
     */
    private SecureStorageAPI()
    {
    }

    /**
     * Delete the given data.
     *
     * @param context The Context of the caller
     * @param name The name (key) of the data.
     * @param dataFlags One of the flag constants above
     * @return boolean True if successful, false otherwise.
     */
    public boolean deleteData(@NonNull Context context, @NonNull String name, int dataFlags)
    {
        boolean bRet = true;
        int count = SecureStorageIpc.deleteData(context, name, dataFlags);

        if (count == 1)
        {
            logger.warning("Deleted '" + name + "' from SecureStorage");
        }
        else
        {
            bRet = false;
            logger.warning("Failed to delete '" + name + "' from SecureStorage");
        }

        return bRet;
    }

    /**
     * Retrieves the data for the given name.
     *
     * @param context The Context of the caller
     * @param name The name (key) of the data.
     * @param dataFlags the flags passed in originally to @see putByteArray
     * @return byte[] The data with the given name.
     */
    @Nullable
    public byte[] getByteArray(@NonNull Context context, @NonNull String name, int dataFlags)
    {
        byte[] rawData = SecureStorageIpc.readData(context, name, dataFlags);
        logger.exit("getByteArray", name, rawData);
        return rawData;
    }

    /**
     * Retrieves the Integer data for the given name.
     *
     * @param context The Context of the caller
     * @param name The name (key) of the data.
     * @param flags the flags passed in originally to @see putInt
     * @return Integer The Integer data with the given name.
     */
    @Nullable
    public Integer getInt(@NonNull Context context, @NonNull String name, int flags)
    {
        Integer returnValue = null;

        byte[] rawData = SecureStorageIpc.readData(context, name, flags);
        ContentValues values = bytesToValues(rawData);

        if (null != values)
        {
            returnValue = values.getAsInteger(name);
        }

        logger.exit("getInt", name, returnValue);
        return returnValue;
    }

    /**
     * Retrieves the float data for the given name.
     *
     * @param context The Context of the caller
     * @param name The name (key) of the data.
     * @param flags the flags passed in originally to @see putFloat
     * @return Float The float data with the given name.
     */
    @Nullable
    public Float getFloat(@NonNull Context context, @NonNull String name, int flags)
    {
        Float returnValue = null;

        byte[] rawData = SecureStorageIpc.readData(context, name, flags);

        if ((rawData != null) && (rawData.length > 0))
        {
            ContentValues values = bytesToValues(rawData);

            if (null != values)
            {
                returnValue = values.getAsFloat(name);
            }
        }

        logger.exit("getFloat", name, returnValue);

        return returnValue;
    }

    /**
     * Retrieves the JSON data for the given name.
     *
     * @param context The Context of the caller
     * @param creator The creator which can create a type of T object from byte[]
     * @param name The name (key) of the data.
     * @param flags The flags passed in originally to @see putJsonObject
     * @return A JSON object created by the creator with the given name.
     */
    @Nullable
    public <T> T getJsonObject(@NonNull Context context, ExtJsonObject.IObjectCreator<T> creator, @NonNull String name, int flags)
    {
        T returnValue = null;
        byte[] rawData = SecureStorageIpc.readData(context, name, flags);

        if ((rawData != null) && (rawData.length > 0))
        {
            try
            {
                returnValue = creator.create(rawData);
            } catch (IOException | JSONException e)
            {
                logger.critical("Exception thrown creating JSONObject for " + name, e);
            }
        }

        logger.exit("getJsonObject", returnValue == null ? "null" : returnValue.getClass().getName());

        return returnValue;
    }

    /**
     * Get the SecureStorageLog table.
     *
     * @param context The Context of the caller
     * @param flags One of the flags constants above
     * @return A Cursor for use in enumerating SecureStorage local storage contents.
     * null, if an error occurred.
     */
    public Cursor getSecureStorageLog(@NonNull Context context, int flags)
    {
        return SecureStorageIpc.getSecureStorageLog(context, flags);
    }

    /**
     * Retrieves the String data for the given name.
     *
     * @param context The Context of the caller
     * @param name The name (key) of the data.
     * @param flags the flags passed in originally to @see putString
     * @return String The String data with the given name, or null
     * if a data with that name cannot be found.
     */
    @Nullable
    public String getString(@NonNull Context context, @NonNull String name, int flags)
    {
        ContentValues values = bytesToValues(SecureStorageIpc.readData(context, name, flags));

        String stringValue = (values != null) ? values.getAsString(name) : null;

        logger.exit("getString", name, (stringValue == null) ? "null" : "{" + stringValue.length() + " chars}");

        return stringValue;
    }

    /**
     * Save the byte array data, and associate it with the given name.
     *
     * @param context The Context of the caller
     * @param name The name (key) of the data.
     * @param buffer the byte[] data to write
     * @param dataFlags One of the flags constants above.
     * @return boolean True if successful, false otherwise.
     */
    public boolean putByteArray(@NonNull Context context, @NonNull String name, byte[] buffer, int dataFlags)
    {
        int count = SecureStorageIpc.writeData(context, name, buffer, dataFlags);
        logger.exit("putByteArray", name, count);

        return (count == 1);
    }

    /**
     * Save the int data, and associate it with the given name.
     *
     * @param context The Context of the caller
     * @param name The name (key) of the data.
     * @param value the int to write
     * @param flags One of the flags constants above.
     * @return boolean True if successful, false otherwise.
     */
    public boolean putInt(@NonNull Context context, @NonNull String name, int value, int flags)
    {
        ContentValues values = new ContentValues(1);
        values.put(name, value);

        byte[] buffer = valuesToBytes(values);
        int count = 0;

        if ((buffer != null) && (buffer.length > 0))
        {
            count = SecureStorageIpc.writeData(context, name, buffer, flags);
        }

        logger.exit("putInt", name, count);

        return (count == 1);
    }

    /**
     * Save the float data, and associate it with the given name.
     *
     * @param context The Context of the caller
     * @param name The name (key) of the data.
     * @param value the float to write
     * @param flags One of the flags constants above.
     * @return boolean True if successful, false otherwise.
     */
    public boolean putFloat(@NonNull Context context, @NonNull String name, float value, int flags)
    {
        ContentValues values = new ContentValues();
        values.put(name, value);

        byte[] buffer = valuesToBytes(values);
        int count = 0;

        if ((buffer != null) && (buffer.length > 0))
        {
            count = SecureStorageIpc.writeData(context, name, buffer, flags);
        }

        logger.exit("putFloat", name, count);

        return (count == 1);
    }

    /**
     * Save the JSON data, and associate it with the given name.
     *
     * @param context The Context of the caller
     * @param name The name (key) of the data.
     * @param writer The writer which can write a JSON type object out as a byte array.
     * @param flags One of the flags constants above.
     * @return boolean True if successful, false otherwise.
     */
    public boolean putJsonObject(@NonNull Context context, @NonNull String name, @NonNull ExtJsonObject.IObjectWriter writer, int flags)
    {
        boolean bRet;

        try
        {
            String writerStr = writer.toJSONObject().toString();
            bRet = (SecureStorageIpc.writeData(context, name, writerStr.getBytes(), flags) == 1);
        } catch (IOException | JSONException e)
        {
            bRet = false;
            logger.critical("IOException thrown writing Json Object " + name);
        }

        logger.exit("putJsonObject", name, bRet);
        return bRet;
    }

    /**
     * Save the String data, and associate it with the given name.
     *
     * @param context The Context of the caller
     * @param name The name (key) of the data.
     * @param value the String to write
     * @param flags One of the flags constants above.
     * @return boolean True if successful, false otherwise.
     */
    public boolean putString(@NonNull Context context, @NonNull String name, String value, int flags)
    {
        ContentValues values = new ContentValues(1);
        values.put(name, value);

        byte[] buffer = valuesToBytes(values);
        int count = 0;

        if ((buffer != null) && (buffer.length > 0))
        {
            count = SecureStorageIpc.writeData(context, name, buffer, flags);
        }

        logger.exit("putString", name, count);

        return (count == 1);
    }

    /**
     * Register a named Messenger to be notified when a SecureStorage notification
     * occurs.
     *
     * @param context The Context of the caller
     * @param name the user defined string we used to associate to the Messenger to be notified.
     * @param messenger the Messenger
     * @param flags One of the flags constants above.
     */
    public void registerSecureStorageMessenger(Context context, String name, final Messenger messenger, int flags)
    {
        if (name == null || messenger == null)
        {
            throw new IllegalArgumentException("Invalid null arguments");
        }

        SecureStorageReceiver.registerForNotification(name, messenger);
        SecureStorageIpc.registerNotifyName(context, name, flags);
    }

    /**
     * Unregister a Messenger that has previously been registered via @see registerSecureStorageMessenger
     *
     * @param context The Context of the caller
     * @param name the user defined string we used to associate to the Messenger to unregister.
     *        this should be the same value passed into @see registerSecureStorageMessenger
     * @param messenger the Messenger to unregister. This should be the same value passed into
     *        @see registerSecureStorageMessenger
     * @param flags the flags passed to @see registerSecureStorageMessenger
     * @return true if a match was found and the listener unregistered; false otherwise
     */
    public boolean unregisterSecureStorageMessenger(Context context, String name, Messenger messenger, int flags)
    {
        if (name == null)
        {
            throw new IllegalArgumentException("Invalid null argument 'name'");
        }

        boolean found = SecureStorageReceiver.unregisterForNotification(name, messenger);

        // If there are no listeners for that name then
        // we can let SecureStorageProvider know that there's no more
        // listeners.
        if (SecureStorageReceiver.countNotificationsForName(name) == 0)
        {
            SecureStorageIpc.unregisterNotifyName(context, name, flags);
        }

        return found;
    }

    @VisibleForTesting
    private ContentValues bytesToValues(byte[] byteArray)
    {
        ContentValues cv = null;
        // Invalid data
        if (byteArray != null && byteArray.length > 0)
        {
            Parcel parcel = Parcel.obtain();
            parcel.unmarshall(byteArray, 0, byteArray.length);
            parcel.setDataPosition(0);
            cv = parcel.readParcelable(ContentValues.class.getClassLoader());
            parcel.recycle();
        }
        return cv;
    }

    @VisibleForTesting
    private byte[] valuesToBytes(ContentValues values)
    {
        byte[] byteArray = null;

        // Invalid data
        if (values != null && values.size() > 0)
        {
            Parcel parcel = Parcel.obtain();
            parcel.writeParcelable(values, 0);
            byteArray = parcel.marshall();
            parcel.recycle();
        }
        return byteArray;
    }

}
