/*
 * Tests SmartOptUpdateReceiver by sending it explicit broadcasts and then checking the agent's
 * levels and the Profile and SwitchStatus tables. store and read treat each of these URIs as
 * name/status rows, with the name in column 1 and the status in column 2. On boot the receiver
 * reapplies stored levels; on ACTION_REMOVE_ALL_STATE it resets levels and auto-optimize in the PO
 * provider's tables.
 */
package com.velnenor.smartoptimizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.velnenor.smartoptimizer.db.Profile;
import com.velnenor.smartoptimizer.db.SwitchStatus;
import com.velnenor.stubs.Host;

import org.junit.Test;

import java.util.HashMap;
import java.util.Map;

public class SmartOptUpdateReceiverTest extends AppTestBase {
    private final ContentResolver resolver = Host.application().getContentResolver();

    /**
     * Inserts one name/status row into the table behind the given URI.
     */
    private void store(Uri uri, String name, int status) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("status", status);
        resolver.insert(uri, values);
    }

    /**
     * Name to status for every row; a repeated name keeps the last row's status.
     */
    private Map<String, Integer> read(Uri uri) {
        Map<String, Integer> rows = new HashMap<>();
        try (Cursor c = resolver.query(uri, null, null, null, null)) {
            while (c.moveToNext()) {
                rows.put(c.getString(1), c.getInt(2));
            }
        }
        return rows;
    }

    /**
     * The component is set so the broadcast goes straight to this receiver.
     */
    private static void send(String action) {
        Host.application().sendBroadcast(new Intent(action).setComponent(new ComponentName(
                BuildConfig.APPLICATION_ID, SmartOptUpdateReceiver.class.getName())));
    }

    @Test
    public void bootReappliesStoredLevelsAndDropsUninstalledApps() {
        Host.install("com.example.intelligent", "Intelligent", 10001, 0);
        Host.install("com.example.enhanced", "Enhanced", 10002, 0);
        Host.install("com.example.plain", "Plain", 10003, 0);
        store(Profile.CONTENT_URI, "com.example.intelligent", 1);
        store(Profile.CONTENT_URI, "com.example.enhanced", 2);
        store(Profile.CONTENT_URI, "com.example.plain", 0);
        // Stored and set in the agent, but never installed.
        store(Profile.CONTENT_URI, "com.example.removed", 1);
        agent.levels.put("com.example.removed", 1);

        send(Intent.ACTION_BOOT_COMPLETED);
        // Done when the agent holds three entries with the removed app back at 0; Plain, stored at
        // 0, is never set, so the three are Intelligent at 1, Enhanced at 2 and the removed app.
        Host.waitFor(() -> agent.levels.size() == 3 && agent.levels.get("com.example.removed") == 0);
        assertEquals(Integer.valueOf(1), agent.levels.get("com.example.intelligent"));
        assertEquals(Integer.valueOf(2), agent.levels.get("com.example.enhanced"));
        Map<String, Integer> stored = read(Profile.CONTENT_URI);
        // The removed app's row is gone from the store, while Plain's row stays.
        assertEquals(3, stored.size());
        assertTrue(stored.containsKey("com.example.plain"));
    }

    @Test
    public void removeAllStateTurnsAutoOptimizeOffAndReleasesEveryApp() {
        // These writes go to the PO provider's URIs rather than the app's own Profile table.
        Host.installPoProvider(true);
        store(SwitchStatus.POPROVIDER_URI, SwitchStatus.KEY_AUTO_OPTIMIZE, 1);
        store(Profile.POPROVIDER_URI, "com.example.intelligent", 1);
        store(Profile.POPROVIDER_URI, "com.example.enhanced", 2);
        agent.levels.put("com.example.intelligent", 1);
        agent.levels.put("com.example.enhanced", 2);

        send(SmartOptUpdateReceiver.ACTION_REMOVE_ALL_STATE);
        // Waits until every provider level reads 0, after which the agent's levels and the
        // auto-optimize switch must be 0 too.
        Host.waitFor(() -> read(Profile.POPROVIDER_URI).values().stream().allMatch(l -> l == 0));
        assertEquals(Integer.valueOf(0), agent.levels.get("com.example.intelligent"));
        assertEquals(Integer.valueOf(0), agent.levels.get("com.example.enhanced"));
        assertEquals(Integer.valueOf(0), read(SwitchStatus.POPROVIDER_URI)
                .get(SwitchStatus.KEY_AUTO_OPTIMIZE));
    }
}
