package com.velnenor.smartoptimizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.TextView;

import com.velnenor.smartoptimizer.db.Profile;
import com.velnenor.stubs.Host;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class MainActivityTest extends AppTestBase {
    /**
     * The agent's service component, used to simulate a disconnect and to make binding fail.
     */
    private static final ComponentName AGENT =
            new ComponentName(Host.AGENT_PACKAGE, Host.AGENT_SERVICE);

    @Test
    public void opensBoundWithTabsAndRestoresTheSavedTab() {
        agent.version = 4;
        MainActivity activity = launch();
        assertNotNull(activity.mSmartOptCenter.mSmartOptService);
        // With version 4 only two tabs are expected.
        assertEquals(2, activity.mTabsAdapter.getCount());
        activity.mTabHost.setCurrentTab(1);

        Bundle state = new Bundle();
        // The saved Bundle is passed to a fresh controller, which is expected to reopen on the
        // "running" tab, index 1.
        controller.saveInstanceState(state).pause().stop().destroy();
        controller = Robolectric.buildActivity(MainActivity.class).setup(state);
        assertEquals("running", controller.get().mTabHost.getCurrentTabTag());
    }

    @Test
    public void addsTheAutoStartTabOnlyWithVersion5AndSupport() {
        agent.version = 5;
        agent.autoStartSupported = true;
        MainActivity activity = launch();
        assertEquals(3, activity.mTabsAdapter.getCount());
        assertTrue(activity.mTabsAdapter.getItem(2) instanceof AutoStartFragment);
        // After a disconnect, onStart binds again and the reconnect finds the tab there.
        activity.mServiceConnection.onServiceDisconnected(AGENT);
        // Restarting runs onStart again, which rebinds after the simulated disconnect.
        controller.pause().stop().restart().start().resume();
        Host.waitFor(() -> activity.mSmartOptCenter.mSmartOptService != null);
        assertEquals(3, activity.mTabsAdapter.getCount());

        // Without support, or with version 4, the tab count is expected to stay at two.
        agent.autoStartSupported = false;
        assertEquals(2, launch().mTabsAdapter.getCount());
        agent.autoStartSupported = true;
        agent.version = 4;
        assertEquals(2, launch().mTabsAdapter.getCount());
    }

    @Test
    public void finishesWithoutTheAgentPackageOrWithAnOldAgent() {
        // Without the agent's package the activity is expected to finish during create and show
        // the no-service toast.
        shadowOf(Host.application().getPackageManager()).removePackage(Host.AGENT_PACKAGE);
        ActivityController<MainActivity> noAgent = Robolectric.buildActivity(MainActivity.class)
                .create();
        assertTrue(noAgent.get().isFinishing());
        assertEquals(Host.application().getString(R.string.toast_no_cta_service),
                ShadowToast.getTextOfLatestToast());

        // An agent reporting version 2 is expected to finish the activity with the
        // connection-failed toast.
        Host.installAgent().version = 2;
        assertTrue(launch().isFinishing());
        assertEquals(Host.application().getString(R.string.toast_conn_failed),
                ShadowToast.getTextOfLatestToast());

        // A failed rebind in onStart releases the connection once; onDestroy leaves it.
        Host.installAgent();
        MainActivity activity = launch();
        activity.mServiceConnection.onServiceDisconnected(AGENT);
        // Makes the rebind in onStart fail, so the activity is expected to finish.
        shadowOf(Host.application()).declareComponentUnbindable(AGENT);
        controller.pause().stop().restart().start();
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
        // After destroy, the connection is expected to appear exactly once among the unbound
        // connections.
        assertEquals(1, Collections.frequency(shadowOf(Host.application())
                .getUnboundServiceConnections(), activity.mServiceConnection));
    }

    @Test
    public void agreeingIsStoredAndStartsEveryPageLoading() {
        MainActivity activity = launch();
        AlertDialog dialog = latestDialog();
        assertEquals(activity.getString(R.string.system_msg),
                ((TextView) dialog.findViewById(R.id.message_text)).getText().toString());
        // Before agreement the optimize page is expected to have no loader.
        assertNull(((OptimizeFragment) page(0)).mListLoader);

        press(dialog, AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.mSmartOptCenter.isPolicyAgreed());
        assertNotNull(((OptimizeFragment) page(0)).mListLoader);
        assertNotNull(((RunningFragment) page(1)).mListLoader);

        launch();
        // A second launch after agreeing is not expected to show a new policy dialog.
        assertFalse(latestDialog() != dialog && latestDialog().isShowing());
    }

    @Test
    public void refusingClosesTheApp() {
        MainActivity activity = launch();
        press(latestDialog(), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void refusingWithAutoOptimizeOnRemindsThenRemovesAllState() {
        // With this provider setup, refusing is expected to show a reminder rather than finish.
        Host.installPoProvider(true);
        MainActivity activity = launch();
        AlertDialog agreement = latestDialog();
        press(agreement, AlertDialog.BUTTON_NEGATIVE);
        AlertDialog reminder = latestDialog();
        assertFalse(activity.isFinishing());
        assertEquals(activity.getString(R.string.decline_reminder_for_auto_optimize),
                shadowOf(reminder).getMessage().toString());

        // Pressing positive on the reminder is expected to show another dialog.
        press(reminder, AlertDialog.BUTTON_POSITIVE);
        assertTrue(latestDialog() != reminder && latestDialog().isShowing());

        press(latestDialog(), AlertDialog.BUTTON_NEGATIVE);
        // Refusing again and then pressing negative on the reminder is expected to finish the
        // activity and send ACTION_REMOVE_ALL_STATE to SmartOptUpdateReceiver.
        press(reminder, AlertDialog.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
        Intent sent = shadowOf(Host.application()).getBroadcastIntents().get(0);
        assertEquals(SmartOptUpdateReceiver.ACTION_REMOVE_ALL_STATE, sent.getAction());
        assertEquals(SmartOptUpdateReceiver.class.getName(), sent.getComponent().getClassName());
    }

    @Test
    public void disabledPoProviderSendsTheUserToItsSettings() {
        Host.installPoProvider(false);
        MainActivity activity = launch();
        AlertDialog dialog = latestDialog();
        assertEquals(activity.getString(R.string.po_provider_disabled),
                shadowOf(dialog).getMessage().toString());

        // The provider is enabled while the activity is stopped, and on restart the dialog is
        // expected to close.
        controller.pause().stop();
        Host.installPoProvider(true);
        controller.restart().resume();
        Host.waitFor(() -> !dialog.isShowing());

        Host.installPoProvider(false);
        activity = launch();
        // The positive button is expected to open the provider's app-details settings and finish
        // the activity.
        press(latestDialog(), AlertDialog.BUTTON_POSITIVE);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(Uri.fromParts("package", Host.PO_PROVIDER_PACKAGE, null), settings.getData());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anAddedPackageAppearsWhenTheOptimizePageStartsAgain() {
        // A profile row is stored before the package is installed, and only installed packages are
        // expected as rows.
        store("com.example.alpha", 0);
        Host.install("com.example.alpha", "Alpha", 10001, 0);
        launchAgreed();
        assertEquals(1, rows(page(0)).size());

        store("com.example.beta", 1);
        Host.install("com.example.beta", "Beta", 10002, 0);
        Host.application().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED,
                Uri.parse("package:com.example.beta")));
        // The new row is expected only after the page starts again.
        controller.pause().stop().restart().start().resume();
        Host.waitFor(() -> rows(page(0)).size() == 2);
        List<String> beta = rows(page(0)).get(1);
        // Expected texts for Beta: its label, the "32" bit string and the text for level 1 from
        // its stored profile row.
        assertEquals(Arrays.asList("Beta", "32" + Host.application().getString(R.string.bit_string),
                Host.application().getString(R.string.po_level_1)), beta);
    }

    /**
     * Inserts a profile row of package name and level through Profile.CONTENT_URI.
     */
    static void store(String packageName, int level) {
        ContentValues values = new ContentValues();
        values.put(Profile.COLUMN_NAME, packageName);
        values.put(Profile.COLUMN_STATUS, level);
        Host.application().getContentResolver().insert(Profile.CONTENT_URI, values);
    }
}
