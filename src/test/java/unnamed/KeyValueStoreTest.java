/*
 * Checks that KeyValueStore keeps one row per key in the sp table that SpDatabaseHelper opens,
 * that a value can be read back after an update, and that empty keys or values are refused.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.database.DatabaseUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class KeyValueStoreTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void freshSingletons() {
        // Both static fields may hold objects made in an earlier test; nulling them makes
        // getInstance build new ones here.
        ReflectionHelpers.setStaticField(SpDatabaseHelper.class, "instance", null);
        ReflectionHelpers.setStaticField(KeyValueStore.class, "instance", null);
    }

    @Test
    public void putUpdatesOneRowAndTheValueOutlivesTheStore() {
        KeyValueStore store = KeyValueStore.getInstance(context);
        // putValue answers 1 both for the first write and for the update below.
        assertEquals(1, store.putValue("clip", "1000"));
        assertEquals("1000", store.getValue("clip"));
        assertEquals(1, store.putValue("clip", "2000"));
        assertEquals("2000", store.getValue("clip"));
        // Counts rows straight from the table, proving the second put replaced the row instead of
        // adding one.
        assertEquals(1, DatabaseUtils.queryNumEntries(
                SpDatabaseHelper.getInstance(context).getReadableDatabase(), "sp", "sp_key = ?", new String[]{"clip"}));

        // a new store starts with an empty cache, so this comes from the database
        assertEquals("2000", new KeyValueStore(context).getValue("clip"));
    }

    @Test
    public void emptyKeyOrValueIsRefused() {
        KeyValueStore store = KeyValueStore.getInstance(context);
        // An empty key or an empty value gives 0, and the null read below shows that neither was
        // stored.
        assertEquals(0, store.putValue("", "1"));
        assertEquals(0, store.putValue("clip", ""));
        assertNull(store.getValue("clip"));
    }
}
