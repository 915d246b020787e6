/*
 * Stores string key/value pairs in the "sp" table of an SQLite database, with an in-memory
 * ArrayMap cache in front, shared through a lazily created singleton. putValue inserts or updates
 * a row and refreshes the cache only on success. getValue reads the cache first, falls back to the
 * newest matching row and caches what it finds. Both public methods and hasKey lock the same
 * monitor, so reads and writes run one at a time.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

/**
 *
 * 小型键值对数据存储
 */
public class KeyValueStore {
    private static final String logTag= "KeyValueStore";

    /**
     * Zero-length array used only as a monitor; hasKey takes it again while putValue holds it,
     * which Java monitors allow.
     */
    private final byte[] lock = new byte[0];
    // 数据库DB,保证类单例
    private SpDatabaseHelper dbHelper = null;
    private static  ArrayMap<String,String> cache	=	null;
    private static volatile KeyValueStore instance =null;

    // 单例Context要用Application Context
    public KeyValueStore (Context context){
        dbHelper = SpDatabaseHelper.getInstance(context);
        cache = new ArrayMap<String,String>();
    }

    /**
     * Double-checked locking: the volatile field makes the fully built instance visible to other
     * threads, and the application context keeps the singleton from holding an Activity for the
     * life of the process.
     */
    public static KeyValueStore getInstance(Context context)
    {
        if (instance == null) {
            synchronized (KeyValueStore.class) {
                if (instance == null) {
                    instance = new KeyValueStore( context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    // 添加键值对,如果存在,更新,没有则插入;
    public long putValue(String key, String value) {
        // Returns 1 for a new row, the affected row count for an update, and 0 when the key or
        // value is empty, the write fails or an exception is caught.
        synchronized (lock) {
            long rowID = 0;
            try {
                if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
                    SQLiteDatabase sqLiteDatabase = dbHelper.getReadableDatabase();
                    ContentValues contentValues = new ContentValues();
                    if (!hasKey(sqLiteDatabase,key)) {
                        contentValues.put("sp_key",key);
                        contentValues.put("sp_value",value);
                        rowID = sqLiteDatabase.insert("sp",null,contentValues);
                        if(rowID > 0 ) {
                            Logger.debug(logTag, "Key:" + key + " value set to :"+ value);
                            // insert returns the new row id, which can be any positive number; it
                            // is normalized so a successful insert always reports 1.
                            rowID = 1;
                        }else {
                            Logger.debug(logTag, "Key:" + key + " value set fail ");
                            rowID = 0;
                        }

                    }else{
                        contentValues.put("sp_value",value);
                        rowID = sqLiteDatabase.update("sp",contentValues
                                ,"sp_key = ? ",new String[]{key});
                        if(rowID > 0) {
                            Logger.debug(logTag, "Key:" + key + " value update to :"+ value);
                        }else {
                            Logger.debug(logTag, "Key:" + key + " value update fail ");
                        }

                    }
                    // The cache is written after the database, so a failed write never leaves a
                    // value that exists only in memory.
                    if (rowID > 0) cache.put(key, value);
                }else {
                    Logger.debug(logTag, "Key or value is null ");

                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return rowID;
        }
    }

    // 通过键获取值; 先通过cache，cache没有的话，从数据库获取，数据库获取成功后向cache添加一条
    public String getValue(String key) {
        synchronized (lock) {
            String value = cache.get(key);
            // An empty cached value counts as a miss, so the database is queried again.
            if(TextUtils.isEmpty(value)){
                try {
                    SQLiteDatabase sqLiteDatabase = dbHelper.getReadableDatabase();
                    // Ordered by _id descending so that, if several rows share the key, the most
                    // recently inserted one wins; null is returned when neither the cache nor the
                    // table has the key.
                    Cursor cursor = sqLiteDatabase.query("sp",null,
                            "sp_key = ? ",new String[]{key},
                            null,null,"_id DESC ",null);
                    if (cursor != null &&cursor.getCount() > 0 && cursor.moveToFirst()) {
                        value = cursor.getString(cursor.getColumnIndex("sp_value"));
                        cache.put(key,value);
                        Logger.debug(logTag, "Key:" + key + " value:"+ value);

                    }
                    cursor.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }catch (Error error){
                    error.printStackTrace();
                }

            }
            return value;
        }
    }

    private boolean hasKey(SQLiteDatabase sqLiteDatabase,String key) {
        synchronized (lock) {
            boolean hasKey= false;
            try {
                Cursor cursor = sqLiteDatabase.query("sp",null,"sp_key = ? ",
                        new String[]{key},
                        null,null,null,null);
                hasKey = cursor.getCount()>0;
                cursor.close();
            } catch (Exception e) {
                e.printStackTrace();
            }catch (Error error){
                error.printStackTrace();
            }
            return hasKey;
        }

    }

}
