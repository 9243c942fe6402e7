/*
 * Checks the first start: without a stored account the policy screen shows and no service starts;
 * with one the dialer shows and the service runs in the foreground. The accept path continues to
 * the permission request, and once all are granted to the intent that opens Settings; decline
 * finishes the activity.
 */
package eu.obdenex.talk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/** Jobs 1 and 2: the start and the policy screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @After
    public void tearDown() {
        if (Host.service != null) Host.service.onDestroy();
        Host.service = null;
    }

    @Test
    public void firstRunShowsPolicyAndNoService() {
        MainActivity a = Host.launch().get();
        assertTrue(Host.screen(a).toString(), Host.screen(a).contains("Accept"));
        // No account is stored in this test, so no service may have been started.
        assertEquals(null, shadowOf(Host.app()).getNextStartedService());
    }

    @Test
    public void storedAccountOpensDialerAndStartsService() {
        Host.account("alice", "secret");
        Host.createService();
        ActivityController<MainActivity> c = Host.launch();
        assertNotNull(c.get().findViewById(MainActivity.CLICK_ID_TARIF));
        // The activity has to bind to the service, and the service must have posted its foreground
        // notification.
        assertTrue(shadowOf(Host.app()).getBoundServiceConnections().size() > 0);
        assertNotNull(shadowOf(Host.service).getLastForegroundNotification());
    }

    @Test
    public void acceptLeadsToDialerPermissionsAndSettings() {
        MainActivity a = Host.launch().get();
        a.findViewById(MainActivity.CLICK_ID_POLICY_ACCEPT).performClick();
        assertNotNull(a.findViewById(MainActivity.CLICK_ID_SETUP));
        assertEquals(Manifest.permission.INTERNET, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(Host.app()).grantPermissions(MainActivity.perms);
        // A new int array is all zeros, which is PERMISSION_GRANTED, so each requested permission
        // reads as granted.
        a.onRequestPermissionsResult(1357, MainActivity.perms, new int[MainActivity.perms.length]);
        Intent next = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(PrefActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void declineClosesTheApp() {
        MainActivity a = Host.launch().get();
        a.findViewById(MainActivity.CLICK_ID_POLICY_DECLINE).performClick();
        assertTrue(a.isFinishing());
    }
}
