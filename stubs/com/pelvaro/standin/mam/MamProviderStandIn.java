/*
 * Stand-in for the management companion app's MAM provider (authority
 * com.pelvaro.work.MAMProvider), the dictionary store that ProviderClient calls as
 * content://com.pelvaro.work.MAMProvider/p<code>?0=<version>&5=<name>&6=<account>&7=<sequence>.
 * Codes: 6 read (row: "0" name, "1" sequence, "2" encrypted data), 7 update and 8 save
 * (ContentValues "5" = encrypted data), 9 delete, 10 salt of an account (row: "0" salt). It keeps
 * the encrypted blobs as given, in memory, per name and account; it cannot read them.
 */
package com.pelvaro.standin.mam;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

public class MamProviderStandIn extends ContentProvider
{
    private static final class Record
    {
        byte[] data;
        long sequence;
    }

    private final Map<String, Record> dictionaries = new HashMap<>();
    private final Map<String, byte[]> salts = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    @Override
    public boolean onCreate()
    {
        return true;
    }

    private static String key(Uri uri)
    {
        return uri.getQueryParameter("5") + "\n" + uri.getQueryParameter("6");
    }

    private static String code(Uri uri)
    {
        String segment = uri.getLastPathSegment();
        return segment == null ? "" : segment;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        switch (code(uri))
        {
            case "p6":
            {
                MatrixCursor cursor = new MatrixCursor(new String[]{"0", "1", "2"});
                Record record = dictionaries.get(key(uri));
                if (record != null)
                {
                    cursor.addRow(new Object[]{uri.getQueryParameter("5"), record.sequence, record.data});
                }
                return cursor;
            }
            case "p10":
            {
                String account = uri.getQueryParameter("6");
                byte[] salt = salts.get(account);
                if (salt == null)
                {
                    salt = new byte[16];
                    random.nextBytes(salt);
                    salts.put(account, salt);
                }
                MatrixCursor cursor = new MatrixCursor(new String[]{"0"});
                cursor.addRow(new Object[]{salt});
                return cursor;
            }
            default:
                return null;
        }
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        String code = code(uri);
        if (!"p7".equals(code) && !"p8".equals(code) || values == null || values.getAsByteArray("5") == null)
        {
            return 0;
        }
        Record record = new Record();
        record.data = values.getAsByteArray("5");
        try
        {
            record.sequence = Long.parseLong(uri.getQueryParameter("7"));
        }
        catch (NumberFormatException e)
        {
            record.sequence = 0;
        }
        dictionaries.put(key(uri), record);
        return 1;
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs)
    {
        return "p9".equals(code(uri)) && dictionaries.remove(key(uri)) != null ? 1 : 0;
    }

    @Override
    public String getType(Uri uri)
    {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        return null;
    }
}
