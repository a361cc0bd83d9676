package jp.dradania.ht.activeauthenticate;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (the README's start command, mvn -q test -Dtest=Start): Robolectric plays the device.
 * It boots, starts AuthenticateService with the intent that BootReceiver sent, binds it as a client
 * app does and prints what the service answers.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Device.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Device.idle();
        Intent intent = shadowOf(Device.app()).getNextStartedService();
        AuthenticateService service = Device.start(intent);
        IAuthenticateService client = IAuthenticateService.Stub.asInterface(service.onBind(intent));

        System.out.println("started by: " + intent.getStringExtra("reason"));
        System.out.println("current user name: \"" + client.getCurrentUserName() + "\"");
        System.out.println("accounts: " + client.getUserAccounts().size());
        System.out.println("administrator authentication: "
                + (client.getEnableAdministratorAuthentication() == AuthenticateService.STATUS_AUTHENTICATIONENABLE
                ? "enabled" : "disabled"));
    }
}
