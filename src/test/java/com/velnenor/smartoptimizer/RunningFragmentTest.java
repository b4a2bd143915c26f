/*
 * Tests the second pager page, which lists running user apps one row per package with summed
 * memory and a process count. From that page the user kills them all, or only the checked ones,
 * through the agent. runApps seeds installed apps and the agent's processes with PSS values, and
 * each test opens the page with runningPage. A kill removes processes from agent.processes, so the
 * count left there shows which apps were spared; the tests wait for the list to reload after each
 * kill.
 */
package com.velnenor.smartoptimizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.pm.ApplicationInfo;
import android.provider.Settings;
import android.view.ActionMode;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.velnenor.smartoptimizer.view.ControlScrollingViewPager;
import com.velnenor.stubs.Host;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RunningFragmentTest extends AppTestBase {
    /**
     * Prefixes of the memory and process-count columns.
     */
    private final String mem = Host.application().getString(R.string.app_mem);
    private final String procs = Host.application().getString(R.string.app_process_num);

    /** Bravo runs two processes, Alpha one; a system app and a system uid run too. */
    private void runApps() {
        // Bravo is installed before Alpha, so a label-sorted list cannot come from install order.
        Host.install("com.example.bravo", "Bravo", 10001, 0);
        Host.install("com.example.alpha", "Alpha", 10002, 0);
        // A system app runs but must not be listed.
        Host.install("com.example.system", "System", 10003, ApplicationInfo.FLAG_SYSTEM);
        agent.addProcess(101, 10001, "com.example.bravo", "com.example.bravo");
        agent.addProcess(102, 10001, "com.example.bravo:remote", "com.example.bravo");
        agent.addProcess(103, 10002, "com.example.alpha", "com.example.alpha");
        agent.addProcess(104, 10003, "com.example.system", "com.example.system");
        // Pid 105 runs under Alpha's package with system uid 1000; the page leaves it out, so
        // Alpha shows one process and none of its 4096.
        agent.addProcess(105, 1000, "com.example.alpha:sys", "com.example.alpha");
        // PSS in kilobytes per pid; pid 104 has no entry and reads as 0.
        agent.pssByPid.put(101, 1024L);
        agent.pssByPid.put(102, 2048L);
        agent.pssByPid.put(103, 512L);
        agent.pssByPid.put(105, 4096L);
    }

    /**
     * Page 1 of the pager holds the running list.
     */
    private Fragment runningPage() {
        launchAgreed();
        return page(1);
    }

    private List<String> labels(Fragment page) {
        List<String> labels = new ArrayList<>();
        for (List<String> row : rows(page)) {
            labels.add(row.get(0));
        }
        return labels;
    }

    /**
     * Done once the list is empty: the empty text shows and the kill button is still visible.
     */
    private static void awaitEmpty(Fragment page) {
        Host.waitFor(() -> page.getView().findViewById(R.id.empty).getVisibility() == View.VISIBLE
                && page.getView().findViewById(R.id.dragImgButton).getVisibility() == View.VISIBLE);
    }

    /**
     * Bravo's 1024 + 2048 = 3072 KB shows as 3.00MB over 2 processes, and Alpha's 512 KB as 0.50MB
     * over 1.
     */
    @Test
    public void listsRunningUserAppsPerPackageWithMemoryAndProcesses() {
        runApps();
        assertEquals(Arrays.asList(
                Arrays.asList("Alpha", mem + " : 0.50MB", procs + " : 1"),
                Arrays.asList("Bravo", mem + " : 3.00MB", procs + " : 2")), rows(runningPage()));
    }

    @Test
    public void killAllConfirmsOnceThenKillsEveryListedApp() {
        runApps();
        Fragment page = runningPage();
        assertEquals(Arrays.asList("Alpha", "Bravo"), labels(page));
        View killButton = page.getView().findViewById(R.id.dragImgButton);
        // The first kill-all asks for confirmation; ticking the checkbox stops that dialog from
        // showing again.
        killButton.performClick();
        AlertDialog confirm = latestDialog();
        ((CheckBox) confirm.findViewById(R.id.is_show_confirm_diag)).setChecked(true);
        // Charlie starts after the list was read, so this kill spares it.
        Host.install("com.example.charlie", "Charlie", 10005, 0);
        agent.addProcess(106, 10005, "com.example.charlie", "com.example.charlie");
        // Confirming kills Alpha and Bravo, and the agent matches a process by its first package,
        // so pid 105 goes too; 104 and Charlie's 106 are left, 2 in all.
        press(confirm, AlertDialog.BUTTON_POSITIVE);
        Host.waitFor(() -> labels(page).equals(Arrays.asList("Charlie")));
        assertEquals(2, agent.processes.size());

        // No new dialog opens this time, and the kill takes Charlie, leaving only the system
        // process.
        killButton.performClick();
        assertTrue(latestDialog() == confirm);
        awaitEmpty(page);
        assertEquals(1, agent.processes.size());
        // With the list empty, kill-all only shows the no_need_clear toast.
        killButton.performClick();
        assertEquals(Host.application().getString(R.string.no_need_clear),
                ShadowToast.getTextOfLatestToast());
    }

    /**
     * Bravo owns the default input method, so kill-all asks a second, cautionary question naming
     * it.
     */
    @Test
    public void theDefaultInputMethodIsKeptOrKilledAsTheUserSays() {
        runApps();
        Settings.Secure.putString(Host.application().getContentResolver(),
                Settings.Secure.DEFAULT_INPUT_METHOD, "com.example.bravo/.Keyboard");
        Fragment page = runningPage();
        rows(page);
        View killButton = page.getView().findViewById(R.id.dragImgButton);
        killButton.performClick();
        press(latestDialog(), AlertDialog.BUTTON_POSITIVE);
        AlertDialog caution = latestDialog();
        assertTrue(shadowOf(caution).getMessage().toString().contains("Bravo"));
        // The negative button keeps Bravo running while the rest are killed.
        press(caution, AlertDialog.BUTTON_NEGATIVE);
        Host.waitFor(() -> labels(page).equals(Arrays.asList("Bravo")));

        // The checkbox was never ticked in this test, so confirmation and a fresh caution dialog
        // both appear again; the positive button on the latter kills Bravo too.
        killButton.performClick();
        press(latestDialog(), AlertDialog.BUTTON_POSITIVE);
        assertNotSame(caution, latestDialog());
        press(latestDialog(), AlertDialog.BUTTON_POSITIVE);
        awaitEmpty(page);
    }

    @Test
    public void forceStopKillsOnlyTheCheckedAppsAndLocksSwiping() {
        runApps();
        Fragment page = runningPage();
        rows(page);
        ListView list = page.getView().findViewById(android.R.id.list);
        // Checking row 1, Bravo, starts the list's action mode, read from ListView's private
        // field, whose title counts the checked rows.
        list.setItemChecked(1, true);
        ControlScrollingViewPager pager = controller.get().findViewById(R.id.view_pager);
        ActionMode mode = ReflectionHelpers.getField(list, "mChoiceActionMode");
        assertEquals("1", ((TextView) mode.getCustomView().findViewById(R.id.title))
                .getText().toString());
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0);
        // While the action mode is open, the pager refuses touch, so pages cannot be swiped.
        assertFalse(pager.onTouchEvent(down));

        // The cancel item force-stops the checked apps, after which the pager accepts touch again.
        mode.getMenu().performIdentifierAction(R.id.cancel, 0);
        assertTrue(pager.onTouchEvent(down));
        Host.waitFor(() -> labels(page).equals(Arrays.asList("Alpha")));
        assertEquals(View.VISIBLE, page.getView().findViewById(R.id.dragImgButton).getVisibility());
        // Bravo's two processes are gone; Alpha's and the left-out ones run on.
        assertEquals(3, agent.processes.size());
    }
}
