/*
 * Holds one stored feature row (name, value and bit flags) and maps it to and from the feature
 * table behind the provider's feature URI. A value is a Boolean or a String; a Boolean is stored
 * as one of two marker strings and turned back into a Boolean by restore. Callers read all
 * features into a map keyed by name, or list the disabled UI features, then change them with the
 * setters and queue writes with addSaveOps. An insert's index in the operation batch is kept as a
 * back reference, so later operations in the same batch can point at the new row.
 */
package com.pelvaro.browser.database;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import citrix.android.content.ContentResolver;

import com.pelvaro.Log;
import com.pelvaro.browser.contentprovider.BookmarkAndFeatureContentProvider;
import com.google.common.base.Objects;

import java.util.ArrayList;
import java.util.HashMap;

public class Feature {

    static final String TAG = "Feature";

    /**
     * Marker strings that stand for Boolean values in the text value column; any stored string
     * equal to one of them reads back as a Boolean.
     */
    private static final String BOOLEAN_TRUE = "LaunchDarkly.Boolean.True";
    private static final String BOOLEAN_FALSE = "LaunchDarkly.Boolean.False";

    /**
     * Id of a Feature not yet in the table; isSaved and addSaveOps use it to choose an insert over
     * an update.
     */
    private static final int NOT_SAVED = -1;

    public static final String FEATURE_VALUE = "value";
    public static final String FEATURE_FLAGS = "flags";
    /**
     * These bits combine in the flags column; a UI feature that was enabled stores 1 | 2 = 3.
     */
    public static final int FLAG_UI_FEATURE = 1;
    public static final int FLAG_WAS_ENABLED = 1 << 1;

    /**
     * Matches rows with both the UI bit and the was-enabled bit set. Flags 3 or 7 match; 1 and 2
     * do not.
     */
    private static final String DISABLED_FEATURES_SELECTION = FEATURE_FLAGS
            + " & " + FLAG_UI_FEATURE + " != 0"
            + " AND "
            + FEATURE_FLAGS
            + " & " + FLAG_WAS_ENABLED + " != 0";

    // Marks a feature whose value change requires additional handling.
    public static final int FLAG_REQUIRE_FEATURE_CHANGE_HANDLING = 1 << 2;

    /**
     * Feature rows live under the provider's URI with "/feature" appended.
     */
    public static final Uri CONTENT_URI
            = Uri.parse(BookmarkAndFeatureContentProvider.CONTENT_URI + "/feature");

    public static final String TABLE_NAME = "Feature";
    public static final String ID = "_id";
    public static final String FEATURE_NAME = "feature_name";

    // Column index after query
    public static final int ID_COLUMN_INDEX = 0;
    public static final int NAME_COLUMN_INDEX = 1;
    public static final int VALUE_COLUMN_INDEX = 2;
    public static final int FLAGS_COLUMN_INDEX = 3;

    /**
     * The order here must match the index constants above, because restore reads by position.
     * Cursors queried with another projection restore wrongly.
     */
    private static final String[] CONTENT_PROJECTION = new String[]{
            ID,
            FEATURE_NAME,
            FEATURE_VALUE,
            FEATURE_FLAGS
    };

    public static final int DEFAULT_BACK_REFERENCE = -1;

    /**
     * This statement has no "if not exists", so it must only run when the table is absent: on
     * create, and on upgrade from a version below 7.
     */
    private static final String CREATE_FEATURE_TABLE = "create table " + TABLE_NAME
            + " (" + ID + " integer primary key autoincrement, " + FEATURE_NAME + " text, "
            + FEATURE_VALUE + " text, " + FEATURE_FLAGS + " integer );";

    public static void onCreate(final SQLiteDatabase database) {
        database.execSQL(CREATE_FEATURE_TABLE);
    }

    /**
     * The feature table first appears in version 7, so older databases get it created. Later
     * versions need no change.
     */
    public static void onUpgrade(final SQLiteDatabase database, int oldVersion, int newVersion, Context context) {
        if (oldVersion < 7) {
            onCreate(database);
        }
    }

    private long mId;
    private String mFeatureName;
    private Object mFeatureValue;
    private int mFlags;

    /**
     * This variable is set to the back reference value after adding save operation. it can be used
     * while creating update operation for a associated feature.
     */
    private transient int mBackReference = DEFAULT_BACK_REFERENCE;

    /**
     * A new Feature starts unsaved, so its first save is an insert.
     */
    public Feature() {
        mId = NOT_SAVED;
    }

    public boolean isSaved() {
        return (mId != NOT_SAVED);
    }

    /**
     * A Boolean value becomes a marker string and a String is stored as is. A null value stores
     * null and logs a warning, and any other type throws IllegalArgumentException.
     */
    public ContentValues toContentValues() {
        ContentValues contentValues = new ContentValues();

        contentValues.put(FEATURE_NAME, mFeatureName);

        String value = null;
        if (mFeatureValue != null) {
            if (mFeatureValue instanceof Boolean) {
                value = ((Boolean) mFeatureValue) ? BOOLEAN_TRUE : BOOLEAN_FALSE;
            } else if (mFeatureValue instanceof String) {
                value = ((String) mFeatureValue);
            } else {
                throw new IllegalArgumentException("mFeatureValue is neither Boolean nor String");
            }
        } else {
            Log.w(TAG, "mFeatureValue is null for Feature : " + mFeatureName);
        }
        contentValues.put(FEATURE_VALUE, value);

        contentValues.put(FEATURE_FLAGS, mFlags);

        return contentValues;
    }

    /**
     * Reads by fixed position. A value equal to neither marker, including null, is kept as a
     * String or null.
     */
    public void restore(Cursor cursor) {
        // usual order in query
        //      ID, FEATURE_NAME, FEATURE_VALUE, FEATURE_FLAGS
        mId             = cursor.getLong(ID_COLUMN_INDEX);
        mFeatureName    = cursor.getString(NAME_COLUMN_INDEX);
        String value    = cursor.getString(VALUE_COLUMN_INDEX);
        if (BOOLEAN_TRUE.equals(value)) {
            mFeatureValue = true;
        } else if (BOOLEAN_FALSE.equals(value)) {
            mFeatureValue = false;
        } else {
            mFeatureValue = value;
        }
        mFlags = cursor.getInt(FLAGS_COLUMN_INDEX);
    }

    /**
     * On duplicate names, the later row in cursor order replaces the earlier one in the map. An
     * empty table or a null cursor gives an empty map, and the finally block closes the cursor
     * even if restore throws.
     */
    public static HashMap<String, Feature> getFeatures(Context context) {
        Cursor cursor = null;
        HashMap<String, Feature> featureMap = new HashMap<>();
        try {
            android.content.ContentResolver contentResolver = citrix.android.content.Context.getContentResolver(context);
            cursor = ContentResolver.query(contentResolver, CONTENT_URI, CONTENT_PROJECTION,
                    null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    Feature feature = new Feature();
                    feature.restore(cursor);
                    featureMap.put(feature.mFeatureName, feature);
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return featureMap;
    }

    // Add update operation if this feature is already present in persist
    // Add insert operation if this feature is not yet saved in the db
    public void addSaveOps(ArrayList<ContentProviderOperation> operations, boolean isBackRefRequired) {

        // The update selection binds this feature's id, so only its own row changes.
        boolean insert = !isSaved();
        ContentProviderOperation.Builder builder = insert
                ? ContentProviderOperation.newInsert(CONTENT_URI)
                : ContentProviderOperation.newUpdate(CONTENT_URI)
                .withSelection(Feature.ID + "= ?", new String[]{Long.toString(mId)});

        builder.withValues(this.toContentValues());

        operations.add(builder.build());

        // The back reference is the index this insert will have in the batch: with two operations
        // already queued, it becomes 2. Updates, and inserts that need no reference, reset it to
        // -1.
        if (insert && isBackRefRequired) {
            mBackReference = (operations.size() - 1);
        } else {
            mBackReference = DEFAULT_BACK_REFERENCE;
        }
    }

    public boolean isUIFeature() {
        return (mFlags & FLAG_UI_FEATURE) != 0;
    }

    public void setFlagUiFeature(boolean uiFeature) {
        if (uiFeature) {
            mFlags |= FLAG_UI_FEATURE;
        } else {
            mFlags &= ~FLAG_UI_FEATURE;
        }
    }

    /**
     * Together with the UI bit, this bit makes getDisabledFeatureList return the feature.
     */
    public void setWasEnabled(boolean wasEnabled) {
        if (wasEnabled) {
            mFlags |= FLAG_WAS_ENABLED;
        } else {
            mFlags &= ~FLAG_WAS_ENABLED;
        }
    }

    public void setRequireFeatureChangeHandling(boolean requireHandling) {
        if (requireHandling) {
            mFlags |= FLAG_REQUIRE_FEATURE_CHANGE_HANDLING;
        } else {
            mFlags &= ~FLAG_REQUIRE_FEATURE_CHANGE_HANDLING;
        }
    }

    public boolean requireFeatureChangeHandling() {
        return ((mFlags & FLAG_REQUIRE_FEATURE_CHANGE_HANDLING) != 0);
    }

    /**
     * Returns, in cursor order, the features that have both the UI bit and the was-enabled bit;
     * the list is empty when none match.
     */
    public static ArrayList<Feature> getDisabledFeatureList(Context context) {
        Cursor cursor = null;
        ArrayList<Feature> featureList = new ArrayList<>();
        try {
            android.content.ContentResolver contentResolver = citrix.android.content.Context.getContentResolver(context);
            cursor = ContentResolver.query(contentResolver, CONTENT_URI, CONTENT_PROJECTION,
                    DISABLED_FEATURES_SELECTION, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    Feature feature = new Feature();
                    feature.restore(cursor);
                    featureList.add(feature);
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return featureList;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Feature)) {
            return false;
        }
        Feature feature = (Feature) obj;
        // Compares id, name, value and flags. The receiver's name must be non-null, since equals
        // is called on it.
        return (mId == feature.mId)
                && mFeatureName.equals(feature.mFeatureName)
                && Objects.equal(mFeatureValue, feature.mFeatureValue) /* Handles null equality */
                && (mFlags == feature.mFlags);
    }

    public Uri getUri() {
        // For an unsaved feature this appends -1.
        return ContentUris.withAppendedId(CONTENT_URI, mId);
    }

    public int getBackReference() {
        // Only meaningful after addSaveOps; it is -1 before that and after any update.
        return mBackReference;
    }

    public String getFeatureName() {
        return mFeatureName;
    }

    public void setFeatureName(String featureName) {
        this.mFeatureName = featureName;
    }

    public Object getFeatureValue() {
        return mFeatureValue;
    }

    public void setFeatureValue(Object featureValue) {
        this.mFeatureValue = featureValue;
    }

    public int getFlags() {
        return mFlags;
    }

    public void setFlags(int flags) {
        this.mFlags = flags;
    }

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        this.mId = id;
    }
}
