/*
 * Drives the administrator settings end to end through the client interface of a freshly bound
 * AuthenticateService, checking return codes and stored values. setUp stores the user worker,
 * whose setting flag is 0, and then binds. Before any login, the ForSettingUser calls work without
 * an administrator password; once loginWorker has run, they return AUTHENTICATE. Most tests follow
 * that order: they exercise a setting first, then log the worker in and check that the call is
 * refused and the value left alone.
 */
package jp.dradania.ht.activeauthenticate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The administrator's jobs through the bound service; the settings live in AdministratorAccountInfoAccess.
 */
@RunWith(RobolectricTestRunner.class)
public class AdministratorSettingsTest {

    /**
     * The service constants are boxed values, since BootAndBindTest calls intValue on them;
     * unboxing them into int here lets each assertEquals compare plain numbers with the int
     * results of the client calls.
     */
    private static final int SUCCESS = AuthenticateService.ERROR_SUCCESS;
    private static final int AUTHENTICATE = AuthenticateService.ERROR_AUTHENTICATE;
    private static final int PARAMETER = AuthenticateService.ERROR_PARAMETER;
    private static final int ENABLE = AuthenticateService.STATUS_AUTHENTICATIONENABLE;
    private static final int DISABLE = AuthenticateService.STATUS_AUTHENTICATIONDISABLE;
    private static final int LINK_ENABLE = AuthenticateService.STATUS_AUTHENTICATION_LINK_ENABLE;
    private static final int LINK_DISABLE = AuthenticateService.STATUS_AUTHENTICATION_LINK_DISABLE;

    private IAuthenticateService client;

    @Before
    public void setUp() {
        Device.writeUsers(Device.user("worker", "work1", "", "0"));
        client = Device.bind();
    }

    /** Logs in a user without the setting flag: the ForSettingUser calls are refused from then on. */
    private void loginWorker() throws Exception {
        assertEquals(SUCCESS, client.userLogin("work1"));
    }

    @Test
    public void administratorAuthenticationIsSwitchedOnAndOff() throws Exception {
        assertEquals(DISABLE, client.getEnableAdministratorAuthentication());
        // A wrong password is refused and must leave the stored flag untouched. While no
        // administrator password is set, the empty string is what passes.
        assertEquals(AUTHENTICATE, client.setEnableAdministratorAuthentication("wrong", true));
        assertEquals(DISABLE, client.getEnableAdministratorAuthentication());
        assertEquals(SUCCESS, client.setEnableAdministratorAuthentication("", true));
        assertEquals(ENABLE, client.getEnableAdministratorAuthentication());
        // Authentication is on and the ALS link is at its default, off, so the service reports
        // that the administrator password is to be asked for.
        assertEquals(ENABLE, client.getQueryAdministratorPassword());
        assertEquals(SUCCESS, client.setEnableAdministratorAuthenticationForSettingUser(false));
        assertEquals(DISABLE, client.getEnableAdministratorAuthentication());

        loginWorker();
        assertEquals(AUTHENTICATE, client.setEnableAdministratorAuthenticationForSettingUser(true));
        assertEquals(DISABLE, client.getEnableAdministratorAuthentication());
    }

    @Test
    public void administratorPasswordIsSetByRuleAndVerified() throws Exception {
        // This is 32 characters, the longest accepted. One more character, or a space, is refused
        // as PARAMETER before any password check.
        String longest = "Ab3456789012345678901234567890xY";
        assertEquals(PARAMETER, client.setAdministratorPassword("", "with space"));
        assertEquals(PARAMETER, client.setAdministratorPassword("", longest + "z"));
        // The no-password variant still applies the password rule, so an empty password is
        // refused.
        assertEquals(PARAMETER, client.setAdministratorPasswordForSettingUser(""));
        assertEquals(SUCCESS, client.setAdministratorPassword("", longest));
        assertEquals(SUCCESS, client.verifyAdministratorPassword(longest));
        assertEquals(AUTHENTICATE, client.verifyAdministratorPassword(""));
        assertEquals(AUTHENTICATE, client.setAdministratorPassword("wrong", "Admin2"));
        // No user is logged in, so the setting-user path replaces the password without the old
        // one, and the previous password stops verifying.
        assertEquals(SUCCESS, client.setAdministratorPasswordForSettingUser("Admin2"));
        assertEquals(AUTHENTICATE, client.verifyAdministratorPassword(longest));

        loginWorker();
        assertEquals(AUTHENTICATE, client.setAdministratorPasswordForSettingUser("Admin3"));
        assertEquals(SUCCESS, client.verifyAdministratorPassword("Admin2"));
    }

    @Test
    public void administratorIsLockedOutPastTheFailureLimit() throws Exception {
        assertEquals(0, client.getMaxCountOfAdministratorPassword());
        // 100 and -1 fall outside the accepted range, while 99 is accepted for the user limit in a
        // later test.
        assertEquals(PARAMETER, client.setMaxCountOfAdministratorPassword("", 100));
        assertEquals(PARAMETER, client.setMaxCountOfAdministratorPasswordForSettingUser(-1));
        assertEquals(SUCCESS, client.setAdministratorPassword("", "Admin1"));
        assertEquals(SUCCESS, client.setMaxCountOfAdministratorPassword("Admin1", 2));
        assertEquals(2, client.getMaxCountOfAdministratorPassword());

        // the right password resets the count
        assertEquals(AUTHENTICATE, client.verifyAdministratorPassword("wrong"));
        assertEquals(1, client.getCurrentCountOfAdministratorPassword());
        assertEquals(SUCCESS, client.verifyAdministratorPassword("Admin1"));
        assertEquals(0, client.getCurrentCountOfAdministratorPassword());

        // With limit 2, the first and second failures are tolerated. The third makes the count 3,
        // above the limit, and only then is the delete-data activity started.
        assertEquals(AUTHENTICATE, client.verifyAdministratorPassword("wrong"));
        assertEquals(AUTHENTICATE, client.verifyAdministratorPassword("wrong"));
        // deleteDataAsked takes the next started activity off the queue, so this checks that none
        // was started after the second failure.
        assertFalse(Device.deleteDataAsked());
        assertEquals(AUTHENTICATE, client.verifyAdministratorPassword("wrong"));
        assertTrue(Device.deleteDataAsked());
        // Past the limit even the right password fails, and so does any call that needs it; the
        // count stays at 3 rather than growing.
        assertEquals(AUTHENTICATE, client.verifyAdministratorPassword("Admin1"));
        assertEquals(AUTHENTICATE, client.setEnableAdministratorAuthentication("Admin1", true));
        assertEquals(3, client.getCurrentCountOfAdministratorPassword());

        loginWorker();
        assertEquals(AUTHENTICATE, client.setMaxCountOfAdministratorPasswordForSettingUser(0));
    }

    @Test
    public void userFailureLimitIsSetByTheAdministrator() throws Exception {
        assertEquals(0, client.getMaxCountOfUserPassword());
        // 100 is out of range while 99 is accepted; the empty password works because no
        // administrator password is set in this test.
        assertEquals(PARAMETER, client.setMaxCountOfUserPassword("", 100));
        assertEquals(AUTHENTICATE, client.setMaxCountOfUserPassword("wrong", 1));
        assertEquals(SUCCESS, client.setMaxCountOfUserPasswordForSettingUser(99));
        assertEquals(99, client.getMaxCountOfUserPassword());
        assertEquals(SUCCESS, client.setMaxCountOfUserPassword("", 1));
        assertEquals(1, client.getMaxCountOfUserPassword());

        loginWorker();
        assertEquals(AUTHENTICATE, client.setMaxCountOfUserPasswordForSettingUser(5));
        assertEquals(1, client.getMaxCountOfUserPassword());
    }

    @Test
    public void linkWithALSSparesASettingUserTheAdministratorPassword() throws Exception {
        assertEquals(SUCCESS, client.setEnableAdministratorAuthentication("", true));
        // Unset, the link reads as disabled, so with authentication on the administrator password
        // is still asked for.
        assertEquals(LINK_DISABLE, client.getAdministratorAuthenticationLinkWithALS());
        assertEquals(ENABLE, client.getQueryAdministratorPassword());
        assertEquals(AUTHENTICATE, client.setAdministratorAuthenticationLinkWithALS("wrong", true));
        assertEquals(SUCCESS, client.setAdministratorAuthenticationLinkWithALS("", true));
        assertEquals(LINK_ENABLE, client.getAdministratorAuthenticationLinkWithALS());
        // no logged-in user counts as a setting user
        assertEquals(DISABLE, client.getQueryAdministratorPassword());
        assertEquals(SUCCESS, client.setAdministratorAuthenticationLinkWithALSForSettingUser(false));
        assertEquals(LINK_DISABLE, client.getAdministratorAuthenticationLinkWithALS());
        // The link is turned on again before the login so that the refused call after the login
        // would have something to change.
        assertEquals(SUCCESS, client.setAdministratorAuthenticationLinkWithALS("", true));

        loginWorker();
        // The worker is logged in but lacks the setting flag, so the link no longer spares the
        // password.
        assertEquals(ENABLE, client.getQueryAdministratorPassword());
        assertEquals(AUTHENTICATE, client.setAdministratorAuthenticationLinkWithALSForSettingUser(false));
        assertEquals(LINK_ENABLE, client.getAdministratorAuthenticationLinkWithALS());
    }

    @Test
    public void authenticateModeIsSetByTheAdministrator() throws Exception {
        assertEquals(0, client.getAuthenticateMode());
        assertEquals(AUTHENTICATE, client.setAuthenticateMode("wrong", 2));
        assertEquals(SUCCESS, client.setAuthenticateMode("", 2));
        assertEquals(2, client.getAuthenticateMode());
        // With no user logged in, the mode changes without a password.
        assertEquals(SUCCESS, client.setAuthenticateModeForSettingUser(3));
        assertEquals(3, client.getAuthenticateMode());

        loginWorker();
        assertEquals(AUTHENTICATE, client.setAuthenticateModeForSettingUser(1));
        assertEquals(3, client.getAuthenticateMode());
    }

    @Test
    public void loginNFCTechnologiesAreStored() throws Exception {
        assertEquals(0, client.getLoginNFCTechnologies());
        // This call takes no administrator password at all; only the login of a user without the
        // setting flag makes it fail.
        assertEquals(SUCCESS, client.setLoginNFCTechnologies(5));
        assertEquals(5, client.getLoginNFCTechnologies());

        loginWorker();
        assertEquals(AUTHENTICATE, client.setLoginNFCTechnologies(1));
        assertEquals(5, client.getLoginNFCTechnologies());
    }

    @Test
    public void settingsSurviveANewServiceInstanceAndEachWriteKeepsTheOthers() throws Exception {
        assertEquals(SUCCESS, client.setAdministratorPassword("", "Admin1"));
        assertEquals(SUCCESS, client.setEnableAdministratorAuthentication("Admin1", true));
        assertEquals(SUCCESS, client.setMaxCountOfAdministratorPassword("Admin1", 7));
        assertEquals(SUCCESS, client.setMaxCountOfUserPassword("Admin1", 4));
        assertEquals(SUCCESS, client.setAdministratorAuthenticationLinkWithALS("Admin1", true));
        assertEquals(SUCCESS, client.setAuthenticateMode("Admin1", 2));

        // Device.bind starts a new service instance, so this write goes through a second instance
        // and must keep the six values written through the first.
        assertEquals(SUCCESS, Device.bind().setLoginNFCTechnologies(9));
        // A third instance must see all seven settings.
        IAuthenticateService again = Device.bind();
        assertEquals(SUCCESS, again.verifyAdministratorPassword("Admin1"));
        assertEquals(ENABLE, again.getEnableAdministratorAuthentication());
        assertEquals(7, again.getMaxCountOfAdministratorPassword());
        assertEquals(4, again.getMaxCountOfUserPassword());
        assertEquals(LINK_ENABLE, again.getAdministratorAuthenticationLinkWithALS());
        assertEquals(2, again.getAuthenticateMode());
        assertEquals(9, again.getLoginNFCTechnologies());
    }
}
