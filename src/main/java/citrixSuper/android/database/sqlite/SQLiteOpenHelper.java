package citrixSuper.android.database.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * Stands between the app's database helpers and android.database.sqlite.SQLiteOpenHelper. The
 * subclasses override no ctx_ callback; onCreate and onUpgrade stay the framework's abstract methods.
 */
public abstract class SQLiteOpenHelper extends android.database.sqlite.SQLiteOpenHelper {

    public SQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }
}
