/*
 * Robolectric tests for the first pager page, which lists stored user apps by label with their
 * bitness and level and lets the user change levels one app at a time or all at once. Each test
 * seeds packages through Host and levels through MainActivityTest.store, then launches with
 * launchAgreed. It checks each result in three places: the agent's levels map, the Profile table
 * as read by storedLevels, and the rows on screen.
 */
package com.velnenor.smartoptimizer;

import static com.velnenor.smartoptimizer.MainActivityTest.store;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.velnenor.smartoptimizer.db.Profile;
import com.velnenor.smartoptimizer.db.SwitchStatus;
import com.velnenor.stubs.Host;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OptimizeFragmentTest extends AppTestBase {
    /**
     * The three user apps that installApps stores, in install order; the screen shows them sorted
     * by label instead.
     */
    private static final List<String> APPS =
            Arrays.asList("com.example.zeta", "com.example.alpha", "com.example.mid");
    /**
     * Suffix appended to "32" or "64" in each row's bitness column.
     */
    private final String bit = Host.application().getString(R.string.bit_string);

    /**
     * Display name for a level ordinal, taken from the po_level_name array so the checks follow
     * the app's own strings; ordinal 1 is the level the optimize-all test calls Intelligent.
     */
    private String level(int ordinal) {
        return Host.application().getResources().getStringArray(R.array.po_level_name)[ordinal];
    }

    /** Three stored user apps, one 64-bit, and apps that must stay out of the list. */
    private void installApps() {
        // Zeta is installed before Alpha, so a label-sorted list cannot come from install order.
        Host.install("com.example.zeta", "Zeta", 10001, 0);
        Host.install("com.example.alpha", "Alpha", 10002, 0);
        Host.install("com.example.mid", "Mid", 10003, 0);
        // The system app is stored too, and the fragment must drop it from both the list and the
        // store.
        Host.install("com.example.system", "System", 10004, ApplicationInfo.FLAG_SYSTEM);
        // Installed but never stored, so it must not appear.
        Host.install("com.example.unstored", "Unstored", 10005, 0);
        // Only Alpha answers true to the agent's 64-bit check; the other rows show 32-bit.
        agent.packages64Bit.add("com.example.alpha");
        store("com.example.zeta", 0);
        store("com.example.alpha", 1);
        store("com.example.mid", 2);
        store("com.example.system", 1);
        // The PO provider's package and this app itself are stored with a level but must stay off
        // the list.
        store(Host.PO_PROVIDER_PACKAGE, 1);
        store(BuildConfig.APPLICATION_ID, 1);
    }

    /**
     * Maps each stored package name to its level, reading column 1 as the name and column 2 as the
     * status; a repeated name keeps the last row's level.
     */
    private static Map<String, Integer> storedLevels() {
        Map<String, Integer> levels = new HashMap<>();
        try (Cursor c = Host.application().getContentResolver()
                .query(Profile.CONTENT_URI, null, null, null, null)) {
            while (c.moveToNext()) {
                levels.put(c.getString(1), c.getInt(2));
            }
        }
        return levels;
    }

    /**
     * Rows are label, bitness and level name, sorted Alpha, Mid, Zeta; the system app, the
     * unstored app, the PO provider package and this app are absent.
     */
    @Test
    public void listsStoredUserAppsByLabelWithBitsAndLevel() {
        installApps();
        launchAgreed();
        assertEquals(Arrays.asList(
                Arrays.asList("Alpha", "64" + bit, level(1)),
                Arrays.asList("Mid", "32" + bit, level(2)),
                Arrays.asList("Zeta", "32" + bit, level(0))), rows(page(0)));
        // The system app's row is dropped from the store by the repair.
        assertFalse(storedLevels().containsKey("com.example.system"));
    }

    /**
     * With nothing stored, the empty text appears once loading ends, and by then the progress bar
     * must be gone.
     */
    @Test
    public void showsTheEmptyTextWithNoStoredApps() {
        launchAgreed();
        View page = page(0).getView();
        // The test waits for the empty view rather than checking it at once, because it only shows
        // after the list has loaded.
        Host.waitFor(() -> page.findViewById(R.id.empty).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, page.findViewById(R.id.processBar).getVisibility());
    }

    @Test
    public void pickingALevelReachesTheAgentTheStoreAndTheRow() {
        installApps();
        launchAgreed();
        rows(page(0));
        ListView list = page(0).getView().findViewById(android.R.id.list);
        // populateItems lays out the rows so performItemClick has a child to click; item 2 is
        // Zeta, last by label.
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(2);

        BottomSheetDialog sheet = (BottomSheetDialog) ShadowDialog.getLatestDialog();
        assertEquals("Zeta", ((TextView) sheet.findViewById(R.id.app_label)).getText().toString());
        ListView levels = sheet.findViewById(R.id.listView);
        // The sheet offers three levels, and row 0 carries the selection mark because Zeta is
        // stored at level 0.
        assertEquals(3, levels.getAdapter().getCount());
        assertEquals(View.VISIBLE, levels.getAdapter().getView(0, null, levels)
                .findViewById(R.id.is_selected).getVisibility());

        // Choosing level 2 must close the sheet and push the level to the agent, the store and
        // Zeta's row.
        shadowOf(levels).performItemClick(2);
        assertFalse(sheet.isShowing());
        assertEquals(Integer.valueOf(2), agent.levels.get("com.example.zeta"));
        assertEquals(Integer.valueOf(2), storedLevels().get("com.example.zeta"));
        assertEquals(level(2), rows(page(0)).get(2).get(2));
    }

    /**
     * Before the switch is used, Alpha is stored at 1, Zeta at 0 and Mid at 2.
     */
    @Test
    public void optimizeAllSetsEveryAppIntelligentAndOffRestoresThem() {
        installApps();
        launchAgreed();
        rows(page(0));
        Switch all = page(0).getView().findViewById(R.id.optimzeAll);

        // Checking the switch opens a confirmation, and its negative button must uncheck the
        // switch again.
        all.setChecked(true);
        press(latestDialog(), AlertDialog.BUTTON_NEGATIVE);
        assertFalse(all.isChecked());

        all.setChecked(true);
        // The positive button starts a ProgressDialog while levels are written, and the test waits
        // for that dialog to close.
        press(latestDialog(), AlertDialog.BUTTON_POSITIVE);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        Host.waitFor(() -> !progress.isShowing());
        // Alpha is Intelligent already, so only the other two reach the agent.
        assertEquals(Integer.valueOf(1), agent.levels.get("com.example.zeta"));
        assertEquals(Integer.valueOf(1), agent.levels.get("com.example.mid"));
        Map<String, Integer> stored = storedLevels();
        for (String app : APPS) {
            assertEquals(Integer.valueOf(1), stored.get(app));
        }

        // A fresh launch must show the switch still checked, so its state outlives the activity.
        launch();
        Switch kept = page(0).getView().findViewById(R.id.optimzeAll);
        assertTrue(kept.isChecked());
        rows(page(0));
        // Unchecking sets all three apps to level 0 in both the agent and the store, Alpha
        // included, although Alpha was at 1 before optimize-all ran.
        kept.setChecked(false);
        Host.waitFor(() -> APPS.stream().allMatch(app -> agent.levels.get(app) == 0
                && storedLevels().get(app) == 0));
    }

    @Test
    public void autoOptimizeSwitchShowsOnlyWithThePoProviderAndWritesIt() {
        // Without the PO provider, the auto-optimize row is hidden.
        launchAgreed();
        assertEquals(View.GONE, page(0).getView().findViewById(R.id.relative_auto_opt)
                .getVisibility());

        // After the provider is installed and the app relaunched, the row shows with its switch
        // checked.
        Host.installPoProvider(true);
        launchAgreed();
        View page = page(0).getView();
        assertEquals(View.VISIBLE, page.findViewById(R.id.relative_auto_opt).getVisibility());
        Switch auto = page.findViewById(R.id.sw_auto_optimize);
        assertTrue(auto.isChecked());
        // Unchecking writes the off status into the provider's switch table, in the row named
        // KEY_AUTO_OPTIMIZE, read back from status column 2.
        auto.setChecked(false);
        try (Cursor c = Host.application().getContentResolver().query(SwitchStatus.POPROVIDER_URI,
                null, "name = ?", new String[] {SwitchStatus.KEY_AUTO_OPTIMIZE}, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(SwitchStatus.AUTO_OPTIMIZE_STATUS_OFF, c.getInt(2));
        }
    }
}
