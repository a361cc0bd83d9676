package jp.dradania.ht.activeauthenticate;

import jp.dradania.ht.activeauthenticate.IUpdateResultCallback;
import jp.dradania.ht.activeauthenticateuser.UserAccountInfo;

interface IAuthenticateService {
    int setEnableAdministratorAuthentication(String administratorPassword, boolean enable);
    int setEnableAdministratorAuthenticationForSettingUser(boolean enable);
    int getEnableAdministratorAuthentication();
    int getQueryAdministratorPassword();
    int setAdministratorPassword(String oldPassword, String newPassword);
    int setAdministratorPasswordForSettingUser(String newPassword);
    int verifyAdministratorPassword(String administratorPassword);
    int setMaxCountOfAdministratorPassword(String administratorPassword, int maxCount);
    int setMaxCountOfAdministratorPasswordForSettingUser(int maxCount);
    int getMaxCountOfAdministratorPassword();
    int userLogin(String userPassword);
    int verifyUserPassword(String userPassword);
    String getCurrentUserName();
    String getCurrentUserID();
    String getCurrentUserOperationAuthority();
    int getCurrentUserEnableSettingFlag();
    int reloadUserData();
    int getMaxCountOfUserPassword();
    int getCurrentCountOfUserPassword();
    int getCurrentCountOfAdministratorPassword();
    int resetCurrentCountOfAdministratorPassword();
    int resetCurrentCountOfUserPassword();
    boolean existAdministratorUserWithNFC();
    boolean existAdministratorUserWithPassword();
    boolean verifySameLoginUser();
    int setAdministratorAuthenticationLinkWithALSForSettingUser(boolean enable);
    int setAdministratorAuthenticationLinkWithALS(String administratorPassword, boolean enable);
    int getAdministratorAuthenticationLinkWithALS();
    void logout();
    boolean renewUserAccounts(in List<UserAccountInfo> accounts, IUpdateResultCallback callback);
    List<UserAccountInfo> getUserAccounts();
    int setMaxCountOfUserPassword(String administratorPassword, int maxCount);
    int setMaxCountOfUserPasswordForSettingUser(int maxCount);
    int setAuthenticateMode(String administratorPassword, int authMode);
    int setAuthenticateModeForSettingUser(int authMode);
    int getAuthenticateMode();
    int setLoginNFCTechnologies(int techFlags);
    int getLoginNFCTechnologies();
}
