/*
 * Stores, reads, edits and deletes named dictionaries, and registers a Messenger for one of them
 * by name. Dictionaries travel as Object, so each caller must pass the type the implementation
 * expects.
 */
package com.pelvaro.sdk.appcore.model;

import android.content.Context;
import android.os.Messenger;

/**
 * Named dictionaries (com.pelvaro.mdx.common.MDXDictionary objects) kept for the app.
 */
public interface IMdxDictionary
{
    boolean deleteDictionary(Context context, String dictionaryName);

    boolean editDictionary(Context context, Object dictionary);

    Object readDictionary(Context context, String dictionaryName);

    boolean saveDictionary(Context context, Object dictionary);

    boolean startNotifyDictionary(Context context, String dictionaryName, Messenger messenger);

    boolean stopNotifyDictionary(Context context, String dictionaryName);
}
