package jp.dradania.ht.activeauthenticate;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import java.util.Arrays;

import jp.dradania.ht.activeauthenticateuser.UserAccountInfo;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Test helper: does the device's part for the service under Robolectric.
 */
final class Device {

    private Device() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Creates and starts the service from the intent as Android does, with external storage mounted. */
    static AuthenticateService start(Intent intent) {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        return Robolectric.buildService(AuthenticateService.class, intent).create().startCommand(0, 1).get();
    }

    /** Starts a new service instance and binds it as a client app does. */
    static IAuthenticateService bind() {
        Intent intent = new Intent(app(), AuthenticateService.class);
        return IAuthenticateService.Stub.asInterface(start(intent).onBind(intent));
    }

    /** A user as the list stores it: the passwords are hashes. */
    static UserAccountInfo user(String id, String password1, String password2, String enableSetting) {
        return new UserAccountInfo("name-" + id, id, MessageDigestEncryptor.encode(password1),
                password2.isEmpty() ? "" : MessageDigestEncryptor.encode(password2), "authority-" + id, enableSetting);
    }

    /** Writes UserPassword.xml into the security folder. */
    static void writeUsers(UserAccountInfo... users) {
        UserAccountListXMLFileUtility.overwriteUserPasswordFile(Util.getSecurityFolderPath(app()),
                UserAccountListXMLFileUtility.createXml(Arrays.asList(users)));
    }

    /** Whether the service asked for the delete-data activity since the last call. */
    static boolean deleteDataAsked() {
        Intent intent = shadowOf(app()).getNextStartedActivity();
        return intent != null && intent.getComponent().getClassName().endsWith(".ActiveDeleteDataActivity")
                && "true".equals(intent.getStringExtra("authdataclear"));
    }
}
