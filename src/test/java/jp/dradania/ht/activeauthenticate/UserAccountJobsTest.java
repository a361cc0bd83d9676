package jp.dradania.ht.activeauthenticate;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Process;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import jp.dradania.ht.activeauthenticateuser.UserAccountInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBinder;

/**
 * The user and account jobs through the bound service.
 */
@RunWith(RobolectricTestRunner.class)
public class UserAccountJobsTest {

    private static final int SUCCESS = AuthenticateService.ERROR_SUCCESS;
    private static final int AUTHENTICATE = AuthenticateService.ERROR_AUTHENTICATE;
    private static final int EMPTYPASSWORD = AuthenticateService.ERROR_EMPTYPASSWORD;
    private static final int ERRORCOUNTOVER = AuthenticateService.ERROR_ERRORCOUNTOVER;
    private static final int SETTING_ENABLE = AuthenticateService.STATUS_ENABLESETTINGFLAG_ENABLE;
    private static final int SETTING_DISABLE = AuthenticateService.STATUS_ENABLESETTINGFLAG_DISABLE;

    /** The SD-card path that UserAccountListLoad imports from. */
    static final File IMPORT = new File("/mnt/sdcard/update/accountdata/UserPassword.xml");

    private final UserAccountInfo userA = Device.user("a01", "passA", "nfcA", "1");
    private final UserAccountInfo userB = Device.user("b02", "passB", "", "0");
    private final UserAccountInfo userC = Device.user("c03", "passC", "", "1");
    private IAuthenticateService client;

    @Before
    public void setUp() {
        IMPORT.delete();
        Device.writeUsers(userA, userB);
        client = Device.bind();
    }

    @After
    public void removeImportFile() {
        IMPORT.delete();
    }

    static void writeImport(String xml) throws Exception {
        IMPORT.getParentFile().mkdirs();
        Files.write(IMPORT.toPath(), xml.getBytes(UTF_8));
    }

    private List<String> userIDs(IAuthenticateService service) throws Exception {
        List<String> ids = new ArrayList<>();
        for (UserAccountInfo info : service.getUserAccounts()) {
            ids.add(info.getUserID());
        }
        return ids;
    }

    private List<Intent> broadcasts() {
        return shadowOf(Device.app()).getBroadcastIntents();
    }

    private File securityFile(String name) {
        return new File(Util.getSecurityFolderPath(Device.app()), name);
    }

    @Test
    public void userLoginMatchesEitherPasswordOrTheGuestPasswordAndBroadcastsTheUser() throws Exception {
        assertEquals(EMPTYPASSWORD, client.userLogin(""));
        assertEquals(AUTHENTICATE, client.userLogin("wrong"));
        assertEquals(1, client.getCurrentCountOfUserPassword());
        assertTrue(broadcasts().isEmpty());

        assertEquals(SUCCESS, client.userLogin("passB"));
        assertEquals(0, client.getCurrentCountOfUserPassword());
        Intent changed = broadcasts().get(0);
        assertTrue(changed.getAction().endsWith(".LOGIN_SECURITY_USERCHANGED"));
        assertEquals("name-b02", changed.getStringExtra("UserName"));
        assertEquals("authority-b02", changed.getStringExtra("UserOperationAuthority"));
        assertEquals("b02", changed.getStringExtra("UserID"));
        assertEquals("name-b02", client.getCurrentUserName());
        assertEquals("authority-b02", client.getCurrentUserOperationAuthority());
        assertEquals(SETTING_DISABLE, client.getCurrentUserEnableSettingFlag());

        assertEquals(SUCCESS, client.userLogin("nfcA"));
        assertEquals("a01", client.getCurrentUserID());
        assertEquals(SETTING_ENABLE, client.getCurrentUserEnableSettingFlag());

        assertEquals(SUCCESS, client.userLogin(AuthenticateService.GUEST_PASSWORD));
        assertEquals("guest", client.getCurrentUserID());
        assertEquals("guest", broadcasts().get(2).getStringExtra("UserName"));
        assertEquals(SETTING_DISABLE, client.getCurrentUserEnableSettingFlag());
    }

    @Test
    public void verifySameLoginUserAfterLogoutAndLoginOfTheSameUser() throws Exception {
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        assertEquals(SUCCESS, client.userLogin("passA"));
        assertFalse(client.verifySameLoginUser());
        client.logout();
        assertEquals(SUCCESS, client.userLogin("nfcA"));
        assertTrue(client.verifySameLoginUser());
        client.logout();
        assertEquals(SUCCESS, client.userLogin("passB"));
        assertFalse(client.verifySameLoginUser());
    }

    @Test
    public void verifyUserPasswordChecksWithoutLoggingIn() throws Exception {
        assertEquals(SUCCESS, client.userLogin("passB"));
        assertEquals(SUCCESS, client.verifyUserPassword("nfcA"));
        assertEquals(AUTHENTICATE, client.verifyUserPassword("wrong"));
        assertEquals(EMPTYPASSWORD, client.verifyUserPassword(""));
        assertEquals("b02", client.getCurrentUserID());
        assertEquals(1, broadcasts().size());
    }

    @Test
    public void theCurrentUserIsKeptAcrossANewServiceInstance() throws Exception {
        assertEquals(SUCCESS, client.userLogin("passA"));
        IAuthenticateService again = Device.bind();
        assertEquals("a01", again.getCurrentUserID());
        assertEquals("name-a01", again.getCurrentUserName());
        assertEquals("authority-a01", again.getCurrentUserOperationAuthority());
        assertEquals(SETTING_ENABLE, again.getCurrentUserEnableSettingFlag());
    }

    @Test
    public void onlyTheSystemLogsOutAndTheUserBecomesThePreviousUser() throws Exception {
        assertEquals(SUCCESS, client.userLogin("passA"));
        ShadowBinder.setCallingUid(Process.FIRST_APPLICATION_UID + 5);
        client.logout();
        assertEquals("a01", client.getCurrentUserID());
        assertEquals(1, broadcasts().size());

        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        client.logout();
        assertEquals("", client.getCurrentUserID());
        assertEquals("", client.getCurrentUserName());
        assertTrue(broadcasts().get(1).getAction().endsWith(".LOGIN_SECURITY_USERLOGOUT"));
        assertFalse(securityFile(CurrentUserDataFile.CURRENTUSERPASSWORDFILENAME).exists());
        assertEquals("a01", new CurrentUserDataFile(Device.app()).getPreUserXML().getUserID());
    }

    @Test
    public void userIsLockedOutPastTheFailureLimitUntilTheDataIsReloaded() throws Exception {
        assertEquals(SUCCESS, client.setMaxCountOfUserPassword("", 1));
        assertEquals(AUTHENTICATE, client.userLogin("wrong"));
        assertFalse(Device.deleteDataAsked());
        assertEquals(AUTHENTICATE, client.verifyUserPassword("wrong"));
        assertTrue(Device.deleteDataAsked());
        assertEquals(2, client.getCurrentCountOfUserPassword());
        assertEquals(ERRORCOUNTOVER, client.userLogin("passA"));

        client.reloadUserData();
        assertEquals(0, client.getCurrentCountOfUserPassword());
        assertEquals(SUCCESS, client.userLogin("passA"));
    }

    /** Renews the list and returns what the callback was told, or null if it was not called. */
    private Boolean renew(IAuthenticateService service, UserAccountInfo user) throws Exception {
        AtomicReference<Boolean> result = new AtomicReference<>();
        IUpdateResultCallback callback = new IUpdateResultCallback.Stub() {
            @Override
            public void onUpdateResult(boolean updated) {
                result.set(updated);
            }
        };
        assertTrue(service.renewUserAccounts(new ArrayList<>(Arrays.asList(user)), callback));
        for (int i = 0; i < 500 && result.get() == null; i++) {
            Thread.sleep(10);
            Device.idle();
        }
        return result.get();
    }

    @Test
    public void renewUserAccountsWritesTheListAndCallsBack() throws Exception {
        assertEquals(Boolean.TRUE, renew(client, userC));
        assertEquals(Arrays.asList("c03"), userIDs(client));

        IAuthenticateService again = Device.bind();
        assertEquals(Arrays.asList("c03"), userIDs(again));
        assertEquals(SUCCESS, again.userLogin("passC"));
        assertEquals(AUTHENTICATE, again.userLogin("passA"));

        // a name that XML can't hold: the file is kept and the caller is told
        userA.setUserName("name\u0001");
        assertEquals(Boolean.FALSE, renew(again, userA));
        assertEquals(Arrays.asList("c03"), userIDs(Device.bind()));
    }

    @Test
    public void reloadUserDataImportsAValidFileFromTheSdCard() throws Exception {
        Device.writeUsers(userC);
        assertEquals(UserAccountListLoad.STATUS_ERROR_IMPORT_FILE_EXIST, client.reloadUserData());
        assertEquals(Arrays.asList("c03"), userIDs(client));

        writeImport(UserAccountListXMLFileUtility.createXml(Arrays.asList(userA, userB)));
        assertEquals(0, client.reloadUserData());
        assertFalse(IMPORT.exists());
        assertEquals(Arrays.asList("a01", "b02"), userIDs(client));
        assertEquals(Arrays.asList("a01", "b02"), userIDs(Device.bind()));
    }

    @Test
    public void aBadImportFileLeavesTheListAndAnswersItsErrorBits() throws Exception {
        String valid = UserAccountListXMLFileUtility.createXml(Arrays.asList(userC));
        writeImport(valid.replace("<EnableSetting>1</EnableSetting>", ""));
        assertEquals(UserAccountListLoad.STATUS_ERROR_IMPORT_FILE_FORMAT, client.reloadUserData());
        assertTrue(IMPORT.exists());

        writeImport("<Authenticate><UserInfo /></Authenticate>");
        assertEquals(UserAccountListLoad.STATUS_ERROR_IMPORT_FILE_NODATA, client.reloadUserData());
        writeImport("<Authenticate><User></Authenticate>");
        assertEquals(UserAccountListLoad.STATUS_ERROR_IMPORT_FILE_PARSE, client.reloadUserData());
        writeImport("");
        assertEquals(UserAccountListLoad.STATUS_ERROR_IMPORT_FILE_EXIST, client.reloadUserData());
        assertEquals(Arrays.asList("a01", "b02"), userIDs(client));
    }

    @Test
    public void existAdministratorUserWithNFCOrWithPassword() throws Exception {
        assertTrue(client.existAdministratorUserWithNFC());
        assertTrue(client.existAdministratorUserWithPassword());

        Device.writeUsers(userB, userC, Device.user("d04", "passD", "nfcD", "0"));
        client.reloadUserData();
        assertFalse(client.existAdministratorUserWithNFC());
        assertTrue(client.existAdministratorUserWithPassword());

        Device.writeUsers(userB);
        client.reloadUserData();
        assertFalse(client.existAdministratorUserWithNFC());
        assertFalse(client.existAdministratorUserWithPassword());
    }

    @Test
    public void screenOnAndOffAskForTheLocalSecurityServiceAndShutdownClearsTheUsers() throws Exception {
        for (String action : new String[] {Intent.ACTION_SCREEN_ON, Intent.ACTION_SCREEN_OFF}) {
            Device.app().sendBroadcast(new Intent(action));
            Device.idle();
            Intent started = shadowOf(Device.app()).getNextStartedService();
            assertTrue(started.getComponent().getClassName().endsWith(".LocalSecurityService"));
        }

        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        assertEquals(SUCCESS, client.userLogin("passB"));
        client.logout();
        assertTrue(securityFile(CurrentUserDataFile.PREUSERPASSWORDFILENAME).exists());
        shutdown();
        assertTrue(client.getUserAccounts().isEmpty());
        assertFalse(securityFile(CurrentUserDataFile.PREUSERPASSWORDFILENAME).exists());

        client.reloadUserData();
        assertEquals(SUCCESS, client.userLogin("passA"));
        assertTrue(securityFile(CurrentUserDataFile.CURRENTUSERPASSWORDFILENAME).exists());
        shutdown();
        assertTrue(client.getUserAccounts().isEmpty());
        assertFalse(securityFile(CurrentUserDataFile.CURRENTUSERPASSWORDFILENAME).exists());
    }

    private void shutdown() {
        Device.app().sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
        Device.idle();
    }
}
