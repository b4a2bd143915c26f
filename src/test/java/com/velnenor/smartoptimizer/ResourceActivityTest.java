/*
 * Tests the per-app resource screen, which is started with an intent carrying a package, a user
 * id, a total and one amount per resource. It shows each nonzero amount as a percentage share of
 * the total. Rows that match one of the agent's permission groups for the package get a switch,
 * and that switch grants or revokes the group through the agent.
 */
package com.velnenor.smartoptimizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.velnenor.cta.util.AppPermissionGroupPO;
import com.velnenor.stubs.Host;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;

public class ResourceActivityTest extends AppTestBase {
    @Test
    public void showsTheSharesOfTotalAndSwitchesPermissionGroups() {
        // The label "Example" becomes the screen title.
        Host.install("com.example.app", "Example", 10001, 0);
        AppPermissionGroupPO camera =
                new AppPermissionGroupPO(Manifest.permission_group.CAMERA, "Camera", 0, false);
        AppPermissionGroupPO network =
                new AppPermissionGroupPO(ResourceActivity.NETWORK, "Network", 0, true);
        // Camera and Network are kept in variables so their grant flags can be checked after the
        // switches act on them.
        agent.permissions.put("com.example.app", Arrays.asList(camera,
                new AppPermissionGroupPO(Manifest.permission_group.LOCATION, "Location", 0, true),
                network));
        launch();

        // Each share is the amount divided by TOTAL: CPU 10/20 gives 50%, Camera 4/20 gives 20%,
        // Network 15%, Wi-Fi 10%, Sensor 5%; Location, at 0, gets no row.
        Intent intent = new Intent(Host.application(), ResourceActivity.class)
                .putExtra(ResourceActivity.PACKAGE_NAME, "com.example.app")
                .putExtra(ResourceActivity.USER_ID, 0)
                .putExtra(ResourceActivity.TOTAL, 20d)
                .putExtra(ResourceActivity.CPU, 10d)
                .putExtra(Manifest.permission_group.CAMERA, 4d)
                .putExtra(ResourceActivity.NETWORK, 3d)
                .putExtra(ResourceActivity.WIFI, 2d)
                .putExtra(ResourceActivity.SENSOR, 1d)
                .putExtra(Manifest.permission_group.LOCATION, 0d);
        ResourceActivity activity =
                Robolectric.buildActivity(ResourceActivity.class, intent).setup().get();
        assertEquals("Example", ((TextView) activity.findViewById(R.id.title)).getText());

        ListView list = activity.getListView();
        assertEquals(Arrays.asList(Arrays.asList("CPU", "50%"), Arrays.asList("Camera", "20%"),
                Arrays.asList("Network", "15%"), Arrays.asList("Wi-Fi", "10%"),
                Arrays.asList("Sensor", "5%")), rows(list));
        // Row 1 is Camera, a group the agent lists, so its switch is shown; row 3, Wi-Fi, is not a
        // listed group and has none.
        Switch cameraSwitch = list.getAdapter().getView(1, null, list)
                .findViewById(R.id.switchButton);
        assertEquals(View.VISIBLE, cameraSwitch.getVisibility());
        assertEquals(View.GONE, list.getAdapter().getView(3, null, list)
                .findViewById(R.id.switchButton).getVisibility());
        // Checking the switch must reach the agent and set Camera's grant flag.
        cameraSwitch.setChecked(true);
        assertTrue(camera.mGranted);
        // The list recycles the Network row's view for the Camera row.
        list.getAdapter().getView(1, list.getAdapter().getView(2, null, list), list);
        // Binding the Camera row onto the recycled Network view must leave Network's grant at
        // true.
        assertTrue(network.mGranted);

        // The Up button finishes the activity.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }
}
