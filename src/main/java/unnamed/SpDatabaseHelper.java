/*
 * Process-wide SQLite helper for the database "firefly_db", version 1, which holds one key-value
 * table, sp. getInstance builds a single instance on first use. onCreate makes the table and its
 * key index, and onUpgrade runs the upgrade statements for each version in turn.
 */
package unnamed;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class SpDatabaseHelper extends SQLiteOpenHelper {

    private static final String TAG = "SpDatabaseHelper";

    private static volatile SpDatabaseHelper instance;

    public static SpDatabaseHelper getInstance(Context context) {

        // Double-checked locking on a volatile field means only the first caller constructs the
        // instance. It stores the application context, so the singleton never holds the caller's
        // context.
        if (instance == null) {
            synchronized (SpDatabaseHelper.class) {
                if (instance == null) {
                    instance = new SpDatabaseHelper(context.getApplicationContext());
                }
            }

        }
        return instance;

    }

    private SpDatabaseHelper(Context context) {
        super(context, "firefly_db",
                null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // sp_create_time defaults to epoch milliseconds: SQLite's strftime('%s') gives seconds,
        // which are multiplied by 1000.
        db.execSQL("CREATE TABLE IF NOT EXISTS sp(_id INTEGER PRIMARY KEY AUTOINCREMENT,sp_key VARCHAR,sp_value VARCHAR,sp_create_time INTEGER DEFAULT (strftime('%s','now')*1000))");
        db.execSQL("CREATE INDEX IF NOT EXISTS  sp_key_index  on sp ( sp_key ) ");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Steps through one version at a time, so going from 1 to 3 runs the statements for
        // version 2 and then version 3. A failing statement is logged, and the rest still run.
        for (int i = oldVersion; i < newVersion; i++) {

            for (String sql : getUpgradeSql(i + 1)) {
                try {
                    db.execSQL(sql);
                } catch (Exception e) {
                    Logger.error(TAG,
                            "catch SQLException in onUpgrade() method", e);
                    e.printStackTrace();
                }
            }
        }
    }

    private List<String> getUpgradeSql(int version) {
        List<String> sqlList = new ArrayList<String>();

        return sqlList;
    }
}
