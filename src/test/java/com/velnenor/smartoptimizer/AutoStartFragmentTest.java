package com.velnenor.smartoptimizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.Switch;

import androidx.fragment.app.Fragment;

import com.velnenor.stubs.Host;

import org.junit.Test;

import java.util.Arrays;

public class AutoStartFragmentTest extends AppTestBase {
    @Test
    public void listsTheInstalledAppsTheAgentReportsAndTogglesThem() {
        agent.autoStartSupported = true;
        Host.install("com.example.bravo", "Bravo", 10001, 0);
        Host.install("com.example.alpha", "Alpha", 10002, 0);
        agent.autoStart.put("com.example.bravo", 1);
        // Reported by the agent but not installed, so it is expected to be absent from the rows.
        agent.autoStart.put("com.example.gone", 1);
        agent.autoStart.put("com.example.alpha", 0);

        launchAgreed();
        Fragment page = page(2);
        assertTrue(page instanceof AutoStartFragment);
        // Bravo was installed first, yet Alpha comes first, which shows the rows are sorted by
        // label.
        assertEquals(Arrays.asList(Arrays.asList("Alpha"), Arrays.asList("Bravo")), rows(page));
        ListView list = page.getView().findViewById(android.R.id.list);
        Switch alpha = list.getAdapter().getView(0, null, list).findViewById(R.id.switchButton);
        Switch bravo = list.getAdapter().getView(1, null, list).findViewById(R.id.switchButton);
        assertFalse(alpha.isChecked());
        assertTrue(bravo.isChecked());

        // Each flip is expected to reach the agent as 1 for on and 0 for off.
        alpha.setChecked(true);
        bravo.setChecked(false);
        assertEquals(Integer.valueOf(1), agent.autoStart.get("com.example.alpha"));
        assertEquals(Integer.valueOf(0), agent.autoStart.get("com.example.bravo"));
    }
}
