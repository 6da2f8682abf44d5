/*
 * Holds a named dictionary, its Bundle of values and a sequence number. It converts between three
 * forms: JSON through ExtJsonObject, and an external MDXDictionary object reached only through
 * reflection on its public fields and its (String, Bundle, long) constructor. The reflection
 * helpers log failures and return null instead of throwing. createUserDictionary builds the user
 * dictionary from a comma-separated settings string.
 */
package com.pelvaro.sdk.appcore.provider;

import android.os.Bundle;

import com.pelvaro.sdk.apputils.model.ExtJsonObject;
import com.pelvaro.sdk.logging.api.Logger;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

import org.json.JSONException;
import org.json.JSONObject;

public class DictionaryPayload implements ExtJsonObject.IObjectWriter {

    private static final Logger logger = Logger.getLogger("MDXDictionaryRep");

    private String dictName;
    private Bundle extras;
    private long sequence;

    /**
     * Lets ExtJsonObject rebuild an instance from serialized bytes through fromBytes.
     */
    public static final ExtJsonObject.IObjectCreator<DictionaryPayload> CREATOR = bytes -> fromBytes(bytes);

    /**
     * Reads the keys written by toJSONObject; missing entries fall back to the opt* defaults
     * instead of failing.
     */
    public DictionaryPayload(String jsonDictionary) throws JSONException {
        ExtJsonObject obj = new ExtJsonObject(jsonDictionary);
        this.dictName = obj.optString("name");
        this.extras = obj.optBundle("bundle");
        this.sequence = obj.optLong("sequence");
    }

    public DictionaryPayload(String name, Bundle bundle, long sequence) {
        this.dictName = name;
        this.extras = bundle;
        this.sequence = sequence;
    }

    public static DictionaryPayload fromMdxObject(Object rawObject){
        DictionaryPayload result;
        Class clazz;

        try {
            clazz = Class.forName( "com.pelvaro.mdx.common.MDXDictionary" );

            Field nameField = clazz.getField( "name" );
            Field bundleField =  clazz.getField( "bundle" );
            Field sequenceField = clazz.getField( "sequence" );

            // Field.get boxes a primitive long field to Long, so null is possible only when the
            // field is declared as a Long object. Null is then replaced with -1.
            Long sequence = (Long)sequenceField.get(rawObject);

            if (sequence == null) {
                sequence = -1L; // missing sequence number
            }
            
            result = new DictionaryPayload( (String) nameField.get( rawObject ), (Bundle) bundleField.get( rawObject ), sequence );
        } catch ( Exception e ) {
            logger.critical("Failed to create MDXDictionaryRep Object", e);
            result = null;
        }

        return result;
    }

    /**
     * Parses "key=value" pairs separated by commas into the given bundle, which must not be null
     * and is changed in place. Keys are lowercased, and only the text between the first and second
     * '=' is kept: "Foo=bar=baz" stores "foo" to "bar", and "Foo" alone stores "foo" to "". The
     * three fixed entries are put last, so they replace parsed keys with the same name.
     */
    public static DictionaryPayload createUserDictionary(String settings, Bundle data){
        logger.enter("createUserDictionary");

        if(settings != null) {

            String[] settingsArray = settings.split( "," );
            for ( String setting : settingsArray ) {
                String[] settingArray = setting.split( "=" );
                String key = settingArray[0].toLowerCase();

                String value = "";
                if (settingArray.length > 1) {
                    value = settingArray[1];
                }

                data.putString( key, value );
            }
        }

        data.putString( "aadupn", "");
        data.putString( "aadtid", "");
        data.putBoolean( "SharedDeviceEnabled", false);

        DictionaryPayload result = new DictionaryPayload( "MDXUserDictionary", data, -1);
        logger.exit("createUserDictionary", result);
        return result;
    }

    private static DictionaryPayload fromBytes(byte[] bytes) throws JSONException, IOException {
        // Decodes the bytes with the platform default charset before parsing them as JSON.
        return new DictionaryPayload(new String(bytes));
    }

    public static Object newMdxDictionary(String name, Bundle bundle, long sequence){
        Object result = null;

        try {
            Class dictionaryClazz = Class.forName("com.pelvaro.mdx.common.MDXDictionary");
            Constructor constructor = dictionaryClazz.getConstructor(String.class,Bundle.class,long.class);
            // Returns null, not an exception, when the class or the constructor cannot be used.
            result =constructor.newInstance( name, bundle, sequence);
        } catch ( Exception e ) {
            logger.critical("Failed to create MDXDictionaryRep Object", e);
        }

        return result;
    }

    public void incrementSequence() {
        sequence++;
    }

    public Bundle getBundle() {
        return extras;
    }

    public String getName() {
        return dictName;
    }

    public long getSequence() {
        return sequence;
    }

    public Object toMdxDictionary() {
        return newMdxDictionary( dictName, extras, sequence );
    }


    @Override
    public JSONObject toJSONObject() throws JSONException, IOException {
        ExtJsonObject jsonObject = new ExtJsonObject();

        jsonObject.put("name", dictName);
        jsonObject.putBundle("bundle", extras);
        jsonObject.put("sequence", sequence);

        return jsonObject;
    }
}
