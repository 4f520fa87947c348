/*
 * Checks that ConfigContentProvider stores each row as a string with a declared type and returns
 * it as that type. It also checks that rows are replaced by key, that unparsable and absent keys
 * are dropped, and that bad types and empty keys are refused. ConfigDbHelper reads and deletes the
 * same rows.
 */
package com.zalteza.zapr.datasdk.db;

import static com.zalteza.zapr.basesdk.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.net.Uri;
import android.os.Bundle;

import com.zalteza.zapr.basesdk.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConfigContentProviderTest {

    @Before
    public void setUp() throws Exception {
        // Clearing the cached ConfigDbHelper ensures a helper from an earlier test is not reused.
        TestSupport.setStatic(ConfigDbHelper.class, "INSTANCE", null);
    }

    private static Uri put(String key, Object value, String type) {
        ContentValues row = new ContentValues();
        row.put("key", key);
        // Every value is stored as its String.valueOf text, and the data_type tells the provider
        // how to parse it back.
        row.put("value", String.valueOf(value));
        row.put("data_type", type);
        return app().getContentResolver().insert(ConfigContentProvider.getContentUri(app()), row);
    }

    @Test
    public void rowsComeBackAsTheirStoredTypes() {
        put("i", 7, "INT");
        // 1L << 40 exceeds the int range, so it round-trips only as a LONG.
        put("l", 1L << 40, "LONG");
        put("f", 1.5f, "FLOAT");
        put("d", 2.25, "DOUBLE");
        put("b", true, "BOOLEAN");
        put("s", "text", "STRING");
        put("s", "replaced", "STRING");
        // Text that does not parse as its declared type is left out of the result instead of
        // failing the query.
        put("bad", "seven", "INT");

        Bundle bundle = ConfigContentProvider.getRecordsFromConfigContentProvider(app(), app().getContentResolver(),
                new String[]{"i", "l", "f", "d", "b", "s", "bad", "absent"});
        assertEquals(7, bundle.get("i"));
        assertEquals(1L << 40, bundle.get("l"));
        assertEquals(1.5f, bundle.get("f"));
        assertEquals(2.25, bundle.get("d"));
        assertEquals(true, bundle.get("b"));
        assertEquals("replaced", bundle.get("s"));
        assertFalse(bundle.containsKey("bad"));
        assertFalse(bundle.containsKey("absent"));
        // The helper reads what the provider wrote.
        assertEquals(7, ConfigDbHelper.getInstance(app()).optInt("i", 0));
    }

    @Test
    public void unknownTypesAndEmptyKeysAreRefused() {
        // Type names are case-sensitive: lowercase int is refused, and insert returns null.
        assertNull(put("x", 1, "int"));
        assertNull(put("", 1, "INT"));
        // A stored row's URI ends with its key.
        assertTrue(put("n", 7, "INT").toString().endsWith("/n"));

        assertTrue(ConfigDbHelper.getInstance(app()).deleteRecordFromDb("n"));
        assertEquals(0, app().getContentResolver().query(ConfigContentProvider.getContentUri(app()), null, null, null,
                null).getCount());
    }
}
