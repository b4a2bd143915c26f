package com.velnenor.smartoptimizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MainActivityTest extends AppTestBase {
    @Test
    public void opensWithOptimizeAndRunningTabs() {
        agent.version = 4;
        MainActivity activity = launch();
        assertEquals("optimize", activity.mTabHost.getCurrentTabTag());
        assertEquals(2, activity.mTabsAdapter.getCount());
        assertTrue(latestDialog().isShowing());
    }
}
