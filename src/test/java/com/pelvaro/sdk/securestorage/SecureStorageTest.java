package com.pelvaro.sdk.securestorage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import org.robolectric.RuntimeEnvironment;

import com.pelvaro.sdk.SdkTestState;
import com.pelvaro.sdk.securestorage.api.SecureStorageAPI;
import com.pelvaro.sdk.securestorage.api.SecureStorageProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBinder;

import java.util.ArrayList;
import java.util.List;

/** Values kept by SecureStorageAPI through the app's SecureStorageProvider. */
@RunWith(RobolectricTestRunner.class)
public class SecureStorageTest
{
    private Context context;
    private final SecureStorageAPI storage = SecureStorageAPI.getInstance();

    @Before
    public void setUp()
    {
        SdkTestState.reset();
        context = RuntimeEnvironment.getApplication();
    }

    /** The next test's Application starts the provider before its own reset: leave it nothing stale. */
    @After
    public void tearDown()
    {
        SdkTestState.reset();
    }

    @Test
    public void valueIsStoredReadBackAndDeleted()
    {
        assertTrue(storage.putString(context, "token", "s3cret", SecureStorageAPI.FLAG_NONE));
        assertEquals("s3cret", storage.getString(context, "token", SecureStorageAPI.FLAG_NONE));
        assertTrue(storage.putInt(context, "count", 7, SecureStorageAPI.FLAG_NONE));
        assertEquals(Integer.valueOf(7), storage.getInt(context, "count", SecureStorageAPI.FLAG_NONE));

        assertTrue(storage.deleteData(context, "token", SecureStorageAPI.FLAG_NONE));
        assertNull(storage.getString(context, "token", SecureStorageAPI.FLAG_NONE));
        assertFalse(storage.deleteData(context, "token", SecureStorageAPI.FLAG_NONE));
    }

    @Test
    public void storedBytesAreEncrypted()
    {
        storage.putString(context, "token", "plain-marker", SecureStorageAPI.FLAG_NONE);
        byte[] database = readFile(context.getDatabasePath("SecureStorage.db"));
        assertFalse(new String(database, java.nio.charset.StandardCharsets.ISO_8859_1).contains("plain-marker"));
    }

    @Test
    public void unpersistedValueStaysOutOfTheDatabase()
    {
        assertTrue(storage.putString(context, "session", "one", SecureStorageAPI.FLAG_DO_NOT_PERSIST));
        assertEquals("one", storage.getString(context, "session", SecureStorageAPI.FLAG_DO_NOT_PERSIST));
        assertNull(storage.getString(context, "session", SecureStorageAPI.FLAG_NONE));
    }

    @Test
    public void registeredMessengerHearsOfChanges()
    {
        List<Integer> events = new ArrayList<>();
        Messenger messenger = new Messenger(new Handler(Looper.getMainLooper())
        {
            @Override
            public void handleMessage(Message msg)
            {
                events.add(msg.what);
            }
        });
        storage.registerSecureStorageMessenger(context, "watched", messenger, SecureStorageAPI.FLAG_NONE);

        storage.putString(context, "watched", "a", SecureStorageAPI.FLAG_NONE);
        storage.putString(context, "watched", "b", SecureStorageAPI.FLAG_NONE);
        storage.deleteData(context, "watched", SecureStorageAPI.FLAG_NONE);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of(SecureStorageAPI.SECURE_DATA_CREATED, SecureStorageAPI.SECURE_DATA_CHANGED,
                SecureStorageAPI.SECURE_DATA_DELETED), events);

        assertTrue(storage.unregisterSecureStorageMessenger(context, "watched", messenger, SecureStorageAPI.FLAG_NONE));
        try (android.database.Cursor names = context.getContentResolver().query(
                Uri.parse("content://" + context.getPackageName() + ".SecureStorageProvider/nn"), null, "watched", null, null))
        {
            assertEquals(0, names.getCount());
        }
    }

    @Test
    public void exportedProviderRefusesAnUnknownCaller()
    {
        ProviderInfo info = new ProviderInfo();
        info.authority = "com.pelvaro.sdk.shared.SecureStorageProvider";
        info.exported = true;
        SecureStorageProvider provider = Robolectric.buildContentProvider(SecureStorageProvider.class).create(info).get();
        Uri values = Uri.parse("content://com.pelvaro.sdk.shared.SecureStorageProvider/nv");
        ContentValues data = new ContentValues();
        data.put("name", new byte[]{1, 2, 3});

        int otherUid = 12345;
        shadowOf(context.getPackageManager()).setNameForUid(otherUid, "com.example.unknown");
        ShadowBinder.setCallingUid(otherUid);
        try
        {
            assertEquals(-1, provider.update(values, data, "name", null));
            assertNull(provider.query(values, null, "name", null, null));
            assertEquals(-1, provider.delete(values, "name", null));
        }
        finally
        {
            ShadowBinder.reset();
        }

        shadowOf(context.getPackageManager()).setNameForUid(android.os.Process.myUid(), context.getPackageName());
        ShadowBinder.setCallingUid(android.os.Process.myUid());
        assertEquals(1, provider.update(values, data, "name", null));
    }

    private static byte[] readFile(java.io.File file)
    {
        try
        {
            return java.nio.file.Files.readAllBytes(file.toPath());
        }
        catch (java.io.IOException e)
        {
            throw new IllegalStateException(e);
        }
    }
}
