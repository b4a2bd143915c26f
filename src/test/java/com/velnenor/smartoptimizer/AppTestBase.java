package com.velnenor.smartoptimizer;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.velnenor.cta.util.PowerOptimizerService;
import com.velnenor.stubs.Host;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** Starts the app as its launcher does, against the agent stand-in. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    PowerOptimizerService.Agent agent;
    ActivityController<MainActivity> controller;

    @Before
    public void setUpHost() throws Exception {
        // The app's static state outlives a test under Robolectric.
        Field center = SmartOptCenter.class.getDeclaredField("gSmartOptCenter");
        center.setAccessible(true);
        center.set(null, null);
        agent = Host.installAgent();
    }

    MainActivity launch() {
        controller = Host.launch();
        return controller.get();
    }

    /** Starts the app and presses Agree on the policy dialog. */
    MainActivity launchAgreed() {
        MainActivity activity = launch();
        press(latestDialog(), AlertDialog.BUTTON_POSITIVE);
        return activity;
    }

    /** Presses a dialog button as a user would; the dialog handles it on the main looper. */
    static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        Host.waitFor(() -> true);
    }

    static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    Fragment page(int position) {
        MainActivity activity = controller.get();
        activity.mTabHost.setCurrentTab(position);
        Host.waitFor(() -> true);
        return Host.currentPage(activity);
    }

    /** Waits for the page's list to show and returns the texts of each row. */
    static List<List<String>> rows(Fragment page) {
        return rows((ListView) page.getView().findViewById(android.R.id.list));
    }

    static List<List<String>> rows(ListView list) {
        Host.waitFor(() -> list.getAdapter() != null && !list.getAdapter().isEmpty());
        List<List<String>> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(texts(list.getAdapter().getView(i, null, list)));
        }
        return rows;
    }

    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView && ((TextView) view).length() > 0) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts.addAll(texts(group.getChildAt(i)));
            }
        }
        return texts;
    }
}
