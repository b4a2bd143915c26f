/*
 * The start: with the stand-ins and a few example user apps, starts MainActivity through its
 * launcher intent under Robolectric, prints the agreement dialog, presses Agree, then prints each
 * tab of the pager's adapter with its title and the rows its page shows. Run by the README's start
 * command, not by the tests.
 */
package com.velnenor.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.velnenor.cta.util.PowerOptimizerService;
import com.velnenor.smartoptimizer.MainActivity;
import com.velnenor.smartoptimizer.R;
import com.velnenor.smartoptimizer.db.Profile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() {
        PowerOptimizerService.Agent agent = Host.installAgent();
        agent.autoStartSupported = true;
        String[][] apps = {
                {"com.example.mail", "Mail", "1"},
                {"com.example.maps", "Maps", "0"},
                {"com.example.notes", "Notes", "2"},
                {"com.example.game", "Game", null}};
        for (int i = 0; i < apps.length; i++) {
            Host.install(apps[i][0], apps[i][1], 10001 + i, 0);
            if (apps[i][2] != null) {
                ContentValues values = new ContentValues();
                values.put(Profile.COLUMN_NAME, apps[i][0]);
                values.put(Profile.COLUMN_STATUS, Integer.parseInt(apps[i][2]));
                Host.application().getContentResolver().insert(Profile.CONTENT_URI, values);
            }
            agent.autoStart.put(apps[i][0], i % 2);
        }
        agent.packages64Bit.add("com.example.mail");
        agent.addProcess(201, 10001, "com.example.mail", "com.example.mail");
        agent.addProcess(202, 10001, "com.example.mail:sync", "com.example.mail");
        agent.addProcess(203, 10004, "com.example.game", "com.example.game");
        agent.pssByPid.put(201, 40960L);
        agent.pssByPid.put(202, 10240L);
        agent.pssByPid.put(203, 153600L);

        MainActivity activity = Host.launch().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        System.out.println("== " + shadowOf(dialog).getTitle());
        System.out.println(text(dialog.findViewById(R.id.message_text)));
        System.out.println("[" + dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText() + "] ["
                + dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText() + "]");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        TabHost tabs = activity.findViewById(R.id.tabhost);
        ViewPager pager = activity.findViewById(R.id.view_pager);
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            tabs.setCurrentTab(i);
            Host.waitFor(() -> true);
            ListView list = Host.currentPage(activity).getView().findViewById(android.R.id.list);
            Host.waitFor(() -> list.getAdapter() != null && !list.getAdapter().isEmpty());
            System.out.println("== "
                    + shadowOf(shadowOf(tabs).getCurrentTabSpec()).getIndicatorLabel());
            for (int row = 0; row < list.getAdapter().getCount(); row++) {
                System.out.println(text(list.getAdapter().getView(row, null, list)));
            }
        }
    }

    /** The texts a view shows, with a switch's state. */
    private static String text(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        } else if (view instanceof CompoundButton) {
            return ((CompoundButton) view).isChecked() ? " [on]" : " [off]";
        } else if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        } else if (view instanceof ViewGroup) {
            StringBuilder text = new StringBuilder();
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String child = text(((ViewGroup) view).getChildAt(i));
                if (!child.isEmpty()) {
                    text.append(text.length() > 0 && !child.startsWith(" ") ? "  " : "")
                            .append(child);
                }
            }
            return text.toString();
        }
        return "";
    }
}
