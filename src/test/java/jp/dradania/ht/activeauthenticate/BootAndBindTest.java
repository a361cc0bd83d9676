/*
 * Checks that each of the two system broadcasts starts AuthenticateService with its own reason
 * extra and that the started service asks to be sticky. It then checks that a bound client gets a
 * working interface.
 */
package jp.dradania.ht.activeauthenticate;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BootAndBindTest {

    @Test
    public void bootAndPackageReplacedStartTheServiceWithTheirReason() {
        assertStartedBy(Intent.ACTION_BOOT_COMPLETED, "boot");
        assertStartedBy(Intent.ACTION_MY_PACKAGE_REPLACED, "update");
    }

    private void assertStartedBy(String action, String reason) {
        Device.app().sendBroadcast(new Intent(action));
        Device.idle();
        Intent intent = shadowOf(Device.app()).getNextStartedService();
        assertEquals(AuthenticateService.class.getName(), intent.getComponent().getClassName());
        assertEquals(reason, intent.getStringExtra("reason"));
        // Device.start already ran startCommand with startId 1, so this second call uses 2.
        assertEquals(Service.START_STICKY, Device.start(intent).onStartCommand(intent, 0, 2));
    }

    @Test
    public void aClientGetsAWorkingInterfaceFromOnBind() throws Exception {
        IAuthenticateService client = Device.bind();
        // intValue unboxes the constants so the comparison is numeric. The empty password passes
        // because no administrator password is stored.
        assertEquals(AuthenticateService.ERROR_SUCCESS.intValue(), client.verifyAdministratorPassword(""));
        assertEquals(AuthenticateService.ERROR_AUTHENTICATE.intValue(), client.verifyAdministratorPassword("x"));
    }
}
