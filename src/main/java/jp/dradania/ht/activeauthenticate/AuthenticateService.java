/*
 * Runs a bound Android service that checks users and an administrator by encoded password, keeps
 * the logged-in user, and protects settings behind either the administrator password or the
 * current user's setting right. Clients call the binder stub serviceIf, whose methods hand off to
 * the private verifiers and to AdministratorAccountInfoAccess for stored settings. The verifiers
 * count failures and launch a data-deletion activity once a non-zero limit is passed. onCreate
 * must run first: it waits for external storage, initialises the application's preferences, builds
 * the UserAccountManager with ASHandler and loads accounts. ASHandler passes asynchronous
 * account-renewal results to the client callback, and ActiveBroadcastReceiver reacts to screen and
 * shutdown events.
 */
package jp.dradania.ht.activeauthenticate;

import android.app.ActivityManager;
import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Process;
import android.os.RemoteException;
import android.util.Log;

import java.util.Iterator;
import java.util.List;

import jp.dradania.ht.activeauthenticateuser.UserAccountInfo;

public class AuthenticateService extends Service
{
    private final String TAG = "ActiveAService";

    /**
     * 正常終了
     * successfully completed
     */
    public static final Integer	ERROR_SUCCESS			= 0 ;
    /**
     * 認証エラー
     * Authentication Error
     */
    public static final Integer ERROR_AUTHENTICATE		= 1001;
    /**
     * 引数エラー(空文字列)
     * Wrong argument password
     */
    public static final Integer	ERROR_EMPTYPASSWORD		= 1002;
    /**
     * 引数エラー(最大入力回数超え)
     * exceeded maximum number of input trials
     */
    public static final Integer	ERROR_ERRORCOUNTOVER	= 1003;
    /**
     * 引数エラー
     * Wrong argument
     */
    public static final Integer	ERROR_PARAMETER		    = 1004;
    /**
     * エラー事象の発生を受けて何かしらのデータ処理が行われている場合に返される。
     * Error returned when some data processing has occurred in response to the occurrence of an error event.
     */
    public static final Integer	ERROR_USERDATANOTREADY	= 1005;
    /**
     * Error code for error existing some of storage data
     */
    public static final Integer	ERROR_EMMACCESSERROR    = 1006;
    /**
     * アプリケーションで処理要求な動作が無い。
     */
    public static final Integer	ERROR_NOOPERATION    = 1100;

    /**
     * 有効化状態を意味する。
     * ActiveAuthentication is enabled.
     */
    public static final Integer	STATUS_AUTHENTICATIONENABLE = 1 ;
    /**
     * 無効化状態を意味する。
     * ActiveAuthentication is disabled.
     */
    public static final Integer	STATUS_AUTHENTICATIONDISABLE = ERROR_SUCCESS ;

    /**
     * getCurrentUserEnableSettingFlag()にて、設定権限がある場合の返り値を定義している。
     */
    public static final Integer	STATUS_ENABLESETTINGFLAG_ENABLE = STATUS_AUTHENTICATIONDISABLE ;

    /**
     * getCurrentUserEnableSettingFlag()にて、設定権限がない場合の返り値を定義している。
     */
    public static final Integer	STATUS_ENABLESETTINGFLAG_DISABLE = STATUS_AUTHENTICATIONENABLE ;

    /**
     * ALSとの連動フラグの設定値を意味する。(有効)
     * Authentication Link with ALS is enabled.
     */
    public static final Integer	STATUS_AUTHENTICATION_LINK_ENABLE = STATUS_ENABLESETTINGFLAG_ENABLE ;

    /**
     * ALSとの連動フラグの設定値を意味する。(無効)
     * Authentication Link with ALS is disabled.
     */
    public static final Integer	STATUS_AUTHENTICATION_LINK_DISABLE = STATUS_ENABLESETTINGFLAG_DISABLE ;

    /**
     * When typed as a login password, this exact string skips the account list and logs in a
     * guest; checkPassword rejects it as a new administrator password because dashes fail the
     * pattern.
     */
    public static final String GUEST_PASSWORD = "--------------------------------";
    
    /**
     * Upper length bound used by checkPassword; a 33-character password is rejected.
     */
    public static final Integer	MAX_PASSWORD_LENGTH = 32 ;

    /**
     * Allows only ASCII letters and digits, at least one character; anchored at both ends so the
     * whole string must match.
     */
    public static final String PASSWORD_REGULAREXPRESSION = "^[a-zA-Z0-9]+$" ;
    
    /**
     * 起動時にSDカードのマウント待ち時間
     */
    private static final int SD_MOUNT_TIME_EXIT = 10000 ;
    /**
     * Poll step for the storage wait in onCreate; with the 10000 ms exit value this gives at most
     * 100 sleeps.
     */
    private static final int SD_MOUNT_TIME_WAIT = 100 ;

    /**
     * Static, so the logged-in user is shared by every instance of this class in the process and
     * outlives a recreated service object; null means no user, and the getters then return empty
     * strings.
     */
    private static UserAccountInfo mCurrentUserinfo = null;

    /**
     * Consecutive failed user-password checks, held only in memory; reset on a successful check,
     * by reloadUserData, by setMaxCountOfUserPasswordForSettingUser and by resetErrorCount.
     */
    private int mVerifyUserErrorCount = 0;
    
    /**
     * Consecutive failed administrator-password checks; reset on success and whenever a setting
     * user changes administrator settings without the password.
     */
    private int mVerifyAdministratorErrorCount = 0;

    private BroadcastReceiver mReceiver = null;

    /**
     * Registered in onCreate and unregistered in onDestroy.
     */
    private ActiveBroadcastReceiver activeBroadcastReceiver = null;

    /**
     * Set to the service itself in onCreate, so every settings read and write goes through the
     * service context.
     */
    private Context authenticateContext = null;

    /**
     * Result of comparing the just-logged-in user with the previous user; set on login and cleared
     * to false by logoutImpl.
     */
    private boolean mVerifySameUserAccount = false;
    
    /**
     * The instance of UserAccountList Manager.
     */
    public UserAccountManager userAccountManager;

    /**
     * Created in onCreate on the thread running it, so the no-argument Handler binds to that
     * thread's looper and account messages are handled there.
     */
    public ASHandler asHandler = null;

    /**
     * Callback of the latest renewUserAccounts call; ASHandler calls it once and then clears it.
     */
    public IUpdateResultCallback iUpdateResultCallback = null;

    @Override
    public void onCreate() {
        Log.i(TAG, "onCreate");
        super.onCreate();

        // Must be set before the settings reads below and before any binder call reaches
        // AdministratorAccountInfoAccess.
        authenticateContext = this;

        // SDカードがマウントされるまで待つ。
        long mountWaitTime = 0 ;
        // Polls until storage reports mounted or 10000 ms have been waited; after the limit it
        // breaks out and startup continues even if storage is still not mounted.
        while( !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ){
        	if( mountWaitTime < SD_MOUNT_TIME_EXIT ){
        		try {
        			Log.d(TAG, "Wait SdCard mount:" + mountWaitTime);
					Thread.sleep(SD_MOUNT_TIME_WAIT);
				} catch (InterruptedException e) {
					// An interrupt only logs; the wait time still advances below, so the loop
					// keeps its bound.
					e.printStackTrace();
				}
        		mountWaitTime = mountWaitTime + SD_MOUNT_TIME_WAIT ;
        		
        	}else{
        		break;
        	}
        }
        ((AuthenticateApp)getApplicationContext()).initSP();

        // initSP has already run on the application object; the handler is attached before
        // loadAccounts so any message the load posts finds a receiver.
        userAccountManager = new UserAccountManager(this.getApplicationContext());
        asHandler = new ASHandler();
        userAccountManager.setHandler(asHandler);

        // The stored user failure limit is pushed into the manager before any user check, since
        // VerifyAndSecurityUserPassword reads the limit from the manager, not from storage.
        int userErrorLimitCount = AdministratorAccountInfoAccess.ReadUserErrorLimitCount(authenticateContext);
        userAccountManager.setErrorLimitCount( userErrorLimitCount );

        // The load result is only logged; the service starts whether or not loading succeeded.
        int errCode = userAccountManager.loadAccounts();
        Log.d(TAG, "ReadUserList result = " + errCode);
        
        // Restores the current user the manager holds, so the user getters answer right after a
        // restart.
        mCurrentUserinfo = userAccountManager.getCurrentUser();

        // Screen on and off broadcasts are only delivered to receivers registered at runtime,
        // which is why this receiver is added in code rather than declared.
        activeBroadcastReceiver = new ActiveBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        intentFilter.addAction(Intent.ACTION_SHUTDOWN);
        registerReceiver(activeBroadcastReceiver, intentFilter);

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand");
        super.onStartCommand(intent, flags, startId);

        // The intent is null when the service is restarted by the system.
        String startBy = (intent != null) ? intent.getStringExtra("reason") : null;
        if (startBy != null) {
            Log.i(TAG, "start by " + startBy);
        }

        // START_STICKY asks the system to recreate the service after it is killed and call this
        // with a null intent, which the check above handles.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.i(TAG, "onBind");
        // Every bind receives the same stub instance, so all clients share one set of counters and
        // one current user.
        return serviceIf;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mReceiver != null) {
            try{
                unregisterReceiver(mReceiver);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            mReceiver=null;
        }
        try{
            // Wrapped in try because unregisterReceiver throws IllegalArgumentException when the
            // receiver is not registered.
            unregisterReceiver(activeBroadcastReceiver);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Binder stub handed to clients; remote calls run on binder threads. Setters taking a password
     * verify the administrator password first, while the ForSettingUser variants instead require
     * getCurrentUserEnableSettingFlag to return 0, the setting-right value. Every settings write
     * that returns false becomes ERROR_EMMACCESSERROR (1006).
     */
    private IAuthenticateService.Stub serviceIf = new IAuthenticateService.Stub() {

        /* (非 Javadoc)
         * @see jp.dradania.ht.activeauthenticate.IAuthenticateService#setEnableAdministratorAuthentication(java.lang.String, boolean)
         */
        @Override
        public int setEnableAdministratorAuthentication(String administratorPassword,
                boolean enable) throws RemoteException {

            // Any verifier failure, including a lock-out (1003) or a storage read error (1006),
            // reaches the caller as ERROR_AUTHENTICATE.
            Integer result = VerifyAndSecurityAdministratorPassword(administratorPassword) ;
            if(result != ERROR_SUCCESS){
                return	ERROR_AUTHENTICATE;
            }

            //Update Enable Flag.
            if(!AdministratorAccountInfoAccess.WriteEnableAuthenticate(authenticateContext, enable)){
            	return ERROR_EMMACCESSERROR;
            } 
            
            return ERROR_SUCCESS;
        }

        /* (非 Javadoc)
         * @see jp.dradania.ht.activeauthenticate.IAuthenticateService#setEnableAdministratorAuthenticationForSettingUser(boolean)
         */
        @Override
        public int setEnableAdministratorAuthenticationForSettingUser(
                boolean enable) throws RemoteException {

            // No password is asked here; the current user's setting right stands in for it.
            if(getCurrentUserEnableSettingFlag() != STATUS_ENABLESETTINGFLAG_ENABLE){
                return	ERROR_AUTHENTICATE;
            }

            // A permitted setting user clears earlier administrator failures, which also lifts an
            // administrator lock-out.
            mVerifyAdministratorErrorCount = 0;

            //Update Enable Flag.
            if(!AdministratorAccountInfoAccess.WriteEnableAuthenticate(authenticateContext, enable)){
            	return ERROR_EMMACCESSERROR;
            }
            return ERROR_SUCCESS;
        }

        /* (非 Javadoc)
         * @see jp.dradania.ht.activeauthenticate.IAuthenticateService#getEnableAdministratorAuthentication()
         */
        @Override
        public int getEnableAdministratorAuthentication() throws RemoteException {
            // Stored 1 maps to enabled; -1, the read-error value, and any other value map to
            // disabled, so a failed read reports authentication as off.
            int mode = AdministratorAccountInfoAccess.ReadEnableAuthenticate(authenticateContext) ;
            if(mode == -1){
            	Log.e(TAG, "ReadEnableAuthenticateError" );
            	return STATUS_AUTHENTICATIONDISABLE ;
            }else{
            	if(mode == 1){
            		return STATUS_AUTHENTICATIONENABLE ;
            	}else{
            		return STATUS_AUTHENTICATIONDISABLE ;
            	}
            }
        }

        /*
         *  (非 Javadoc)
         * @see jp.dradania.ht.activeauthenticate.IAuthenticateService#getQueryAdministratorPassword()
         */
        @Override
        public int getQueryAdministratorPassword() throws RemoteException {
            // With the link enabled and a current user holding the setting right, it reports
            // disabled so no administrator password is asked; in all other cases it returns the
            // stored enable flag.
            if (getAdministratorAuthenticationLinkWithALS() == STATUS_AUTHENTICATION_LINK_ENABLE) {
                if (getCurrentUserEnableSettingFlag() == STATUS_ENABLESETTINGFLAG_ENABLE) {
                    return STATUS_AUTHENTICATIONDISABLE;
                }
            }
        	return getEnableAdministratorAuthentication();
        }

        /* (非 Javadoc)
         * @see jp.dradania.ht.activeauthenticate.IAuthenticateService#setAdministratorPassword(java.lang.String, java.lang.String)
         */
        @Override
        public int setAdministratorPassword(String oldPassword,
                String newPassword) throws RemoteException {

        	// The new password is validated before the old one is verified, so a malformed new
        	// password never adds to the administrator failure count.
        	if( !checkPassword( newPassword ) ){
        		return ERROR_PARAMETER ;
        	}
        	
            Integer result = VerifyAndSecurityAdministratorPassword(oldPassword) ;
            if(result != ERROR_SUCCESS){
                return	ERROR_AUTHENTICATE ;
            }

            //Update Password Data.
            if( !AdministratorAccountInfoAccess.WriteAdministratorPassword(authenticateContext, newPassword)) {
            	return ERROR_EMMACCESSERROR;
            }
            return ERROR_SUCCESS;
        }

        /* (非 Javadoc)
         * @see jp.dradania.ht.activeauthenticate.IAuthenticateService#setAdministratorPasswordForSettingUser(java.lang.String)
         */
        @Override
        public int setAdministratorPasswordForSettingUser(String newPassword)
                throws RemoteException {
        	
        	// The format check runs before the right check; both return without touching any
        	// counter.
        	if( !checkPassword(newPassword) ){
        		return ERROR_PARAMETER ;
        	}
        	
        	
            if(getCurrentUserEnableSettingFlag() != STATUS_ENABLESETTINGFLAG_ENABLE){
                return	ERROR_AUTHENTICATE;
            }
            mVerifyAdministratorErrorCount = 0;

            //Update Password Data.
            if(!AdministratorAccountInfoAccess.WriteAdministratorPassword(authenticateContext, newPassword)){
            	return ERROR_EMMACCESSERROR;
            }
            return ERROR_SUCCESS;
        }

        /* (非 Javadoc)
         * @see jp.dradania.ht.activeauthenticate.IAuthenticateService#verifyAdministratorPassword(java.lang.String)
         */
        @Override
        public int verifyAdministratorPassword(String administratorPassword)
                throws RemoteException {
            Integer result = VerifyAndSecurityAdministratorPassword(administratorPassword) ;
            // intValue compares by value; the verifier's distinct codes all collapse to
            // ERROR_AUTHENTICATE here.
            if(result.intValue() != ERROR_SUCCESS){
                return	ERROR_AUTHENTICATE ;
            }
            return ERROR_SUCCESS;
        }

        /* (非 Javadoc)
         * @see jp.dradania.ht.activeauthenticate.IAuthenticateService#setMaxCountOfAdministratorPassword(java.lang.String, int)
         */
        @Override
        public int setMaxCountOfAdministratorPassword(
                String administratorPassword, int maxCount)
                throws RemoteException {

        	// Limits 0 to 99 are accepted and 0 turns the lock-out off in the verifier; for
        	// example 100 or -1 return ERROR_PARAMETER before the password is checked, so no
        	// failure is counted.
        	if( maxCount < 0 || maxCount > 99 ){
        		return ERROR_PARAMETER ;
        	}
        	
            Integer result = VerifyAndSecurityAdministratorPassword(administratorPassword) ;
            if(result != ERROR_SUCCESS){
                return	ERROR_AUTHENTICATE ;
            }

            if(!AdministratorAccountInfoAccess.WriteErrorLimitCount(authenticateContext, maxCount)){
            	return ERROR_EMMACCESSERROR;
            }
            return ERROR_SUCCESS;
        }

        /* (非 Javadoc)
         * @see jp.dradania.ht.activeauthenticate.IAuthenticateService#setMaxCountOfAdministratorPasswordForSettingUser(int)
         */
        @Override
        public int setMaxCountOfAdministratorPasswordForSettingUser(
                int maxCount) throws RemoteException {

        	if( maxCount < 0 || maxCount > 99 ){
        		return ERROR_PARAMETER ;
        	}

        	if(getCurrentUserEnableSettingFlag() != STATUS_ENABLESETTINGFLAG_ENABLE){
                return	ERROR_AUTHENTICATE;
            }
            // Clearing the counter here means lowering the limit below the current failure count
            // does not lock the administrator out at once.
            mVerifyAdministratorErrorCount = 0;

            if(!AdministratorAccountInfoAccess.WriteErrorLimitCount(authenticateContext, maxCount)){
            	return ERROR_EMMACCESSERROR;
            }
            return ERROR_SUCCESS;
        }

        /* (非 Javadoc)
         * @see jp.dradania.ht.activeauthenticate.IAuthenticateService#getMaxCountOfAdministratorPassword()
         */
        @Override
        public int getMaxCountOfAdministratorPassword() throws RemoteException {
            // Valid limits are 0 to 99, so the error code 1006 returned for a negative read cannot
            // be mistaken for a stored limit.
            int ret = AdministratorAccountInfoAccess.ReadErrorLimitCount(authenticateContext) ;
            
            if( ret < 0 ){
            	return ERROR_EMMACCESSERROR ;
            }else{
            	return ret ;
            }
        }

        /* (非 Javadoc)
         * @see jp.dradania.ht.activeauthenticate.IAuthenticateService#userLogin(java.lang.String)
         */
        @Override
        public int userLogin(String userPassword) throws RemoteException {
            // Passing true makes a matching account the current user and broadcasts the change.
            return VerifyAndSecurityUserPassword(userPassword, true);
        }

        /* (非 Javadoc)
         * @see jp.dradania.ht.activeauthenticate.IAuthenticateService#verifyUserPassword(java.lang.String)
         */
        @Override
        public int verifyUserPassword(String userPassword)
                throws RemoteException {
            // Passing false checks the password and counts failures without changing the current
            // user.
            return VerifyAndSecurityUserPassword(userPassword, false);
        }

        /* (非 Javadoc)
         * @see jp.dradania.ht.activeauthenticate.IAuthenticateService#getCurrentUserName()
         */
        @Override
        public String getCurrentUserName() throws RemoteException {
            // Empty string when no user is logged in; the next two getters follow the same rule.
            return (mCurrentUserinfo != null) ? mCurrentUserinfo.getUserName() : "";
        }

        /* (非 Javadoc)
         * @see jp.dradania.ht.activeauthenticate.IAuthenticateService#getCurrentUserID()
         */
        @Override
        public String getCurrentUserID() throws RemoteException {
            return (mCurrentUserinfo != null) ? mCurrentUserinfo.getUserID() : "";
        }

        /* (非 Javadoc)
         * @see jp.dradania.ht.activeauthenticate.IAuthenticateService#getCurrentUserOperationAuthority()
         */
        @Override
        public String getCurrentUserOperationAuthority() throws RemoteException {
            return (mCurrentUserinfo != null) ? mCurrentUserinfo.getOperationAuthority() : "";
        }

        /* (非 Javadoc)
         * @see jp.dradania.ht.activeauthenticate.IAuthenticateService#getCurrentUserEnableSettingFlag()
         */
        @Override
        public int getCurrentUserEnableSettingFlag() throws RemoteException {
            // Returns 0 (setting right) when the current user's flag parses to 1 or the user has
            // no ID, and 1 otherwise, including when there is no current user. Example: flag "1"
            // with ID "u1" gives 0; flag "0" with ID "u1" gives 1; flag "" with an empty ID gives
            // 0.
            boolean result = false;
            if(mCurrentUserinfo != null) {
                String settingFlag = mCurrentUserinfo.getEnableSettingFlag();

                if( settingFlag != null && settingFlag.length() > 0) {
                    if(Integer.valueOf(mCurrentUserinfo.getEnableSettingFlag())==1){
                    	result = true;
                    }
                }

                String userID = mCurrentUserinfo.getUserID();
                // A user with a null or empty ID gets the setting right whatever its flag says.
                if( userID == null || userID.isEmpty() ){
                	result = true ;
                }
            }

            if(result){                
                return STATUS_ENABLESETTINGFLAG_ENABLE; 
            }else{
            	return STATUS_ENABLESETTINGFLAG_DISABLE;
            }
        }

        /* (非 Javadoc)
         * @see jp.dradania.ht.activeauthenticate.IAuthenticateService#reloadUserData()
         */
        @Override
        public int reloadUserData() throws RemoteException {
            // Reloads accounts and clears the user failure counter, which also lifts a user
            // lock-out; the load result code is passed back unchanged.
            int errCode = userAccountManager.loadAccounts();
            mVerifyUserErrorCount = 0;
            return errCode;
        }

        /* (非 Javadoc)
         * @see jp.dradania.ht.activeauthenticate.IAuthenticateService#getMaxCountOfUserPassword()
         */
        @Override
        public int getMaxCountOfUserPassword() throws RemoteException {
            // A negative limit from the manager is reported as 1006.
            int ret = userAccountManager.getErrorLimitCount();
            if( ret < 0 ){
            	return ERROR_EMMACCESSERROR ;
            }else{
            	return ret ;
            }
        }

        /* (非 Javadoc)
         * @see jp.dradania.ht.activeauthenticate.IAuthenticateService#getCurrentCountOfUserPassword()
         */
        @Override
        public int getCurrentCountOfUserPassword() throws RemoteException {
            // In-memory value; it starts at 0 after the service process restarts.
            return mVerifyUserErrorCount;
        }

        /* (非 Javadoc)
         * @see jp.dradania.ht.activeauthenticate.IAuthenticateService#getCurrentCountOfAdministratorPassword()
         */
        @Override
        public int getCurrentCountOfAdministratorPassword()	throws RemoteException {
            return mVerifyAdministratorErrorCount;
        }

        /* (非 Javadoc)
         * @see jp.dradania.ht.activeauthenticate.IAuthenticateService#resetCurrentCountOfAdministratorPassword()
         */
        @Override
        public int resetCurrentCountOfAdministratorPassword() throws RemoteException {
            // Do nothing
        	return ERROR_NOOPERATION	;
        }

        /* (非 Javadoc)
         * @see jp.dradania.ht.activeauthenticate.IAuthenticateService#resetCurrentCountOfUserPassword()
         */
        @Override
        public int resetCurrentCountOfUserPassword() throws RemoteException {
        	// Do nothing
        	return ERROR_NOOPERATION	;
        }

        /* (非 Javadoc)
         * @see jp.dradania.ht.activeauthenticate.IAuthenticateService#existAdministratorUserWithNFC()
         */
        @Override
        public boolean existAdministratorUserWithNFC() throws RemoteException {
            // if nfc administrator exist, return true
            return userAccountManager.existNFCAdministrator();
        }

        /* (非 Javadoc)
         * @see jp.dradania.ht.activeauthenticate.IAuthenticateService#existAdministratorUserWithPassword()
         */
        @Override
        public boolean existAdministratorUserWithPassword()	throws RemoteException {
            // if password administrator exist, return true
            return userAccountManager.existPasswordAdministrator();
        }

        /* (非 Javadoc)
         * @see jp.dradania.ht.activeauthenticate.IAuthenticateService#verifySameLoginUser()
         */
        @Override
        public boolean verifySameLoginUser() throws RemoteException {
            // Check same user
            return mVerifySameUserAccount;
        }

        /* (非 Javadoc)
         * @see jp.dradania.ht.activeauthenticate.IAuthenticateService#setAdministratorAuthenticationLinkWithALSForSettingUser(boolean)
         */
        @Override
        public int setAdministratorAuthenticationLinkWithALSForSettingUser(
                boolean enable) throws RemoteException {
        	
            if(getCurrentUserEnableSettingFlag() != STATUS_ENABLESETTINGFLAG_ENABLE){
                return	ERROR_AUTHENTICATE;
            }

            //Update Enable Flag.
            if( !AdministratorAccountInfoAccess.WriteLinkAuthenticationLinkWithALS(authenticateContext, enable) ){
            	return ERROR_EMMACCESSERROR ;
            }
            return ERROR_SUCCESS;
        }

        /* (非 Javadoc)
         * @see jp.dradania.ht.activeauthenticate.IAuthenticateService#setAdministratorAuthenticationLinkWithALS(java.lang.String, boolean)
         */
        @Override
        public int setAdministratorAuthenticationLinkWithALS(
                String administratorPassword, boolean enable)
                throws RemoteException {
            Integer result = VerifyAndSecurityAdministratorPassword(administratorPassword) ;
            if(result != ERROR_SUCCESS){
                return	ERROR_AUTHENTICATE ;
            }

            //Update Enable Flag.
            if(!AdministratorAccountInfoAccess.WriteLinkAuthenticationLinkWithALS(authenticateContext, enable)){
            	return ERROR_EMMACCESSERROR ;
            } 
            return ERROR_SUCCESS;
        }

        /* (非 Javadoc)
         * @see jp.dradania.ht.activeauthenticate.IAuthenticateService#getAdministratorAuthenticationLinkWithALS()
         */
        @Override
        public int getAdministratorAuthenticationLinkWithALS()
                throws RemoteException {

            int mode = AdministratorAccountInfoAccess.ReadLinkAuthenticationLinkWithALS(authenticateContext) ;
            // -1 is the read-error value; it is logged and reported as the disabled link value.
            if(mode == -1){
            	Log.e(TAG, "ReadEnableAuthenticateError" );
            	return STATUS_AUTHENTICATION_LINK_DISABLE ;
            }else{
            	if(mode == 1){
            		return STATUS_AUTHENTICATION_LINK_DISABLE ;
            	}else{
            		return STATUS_AUTHENTICATION_LINK_ENABLE ;
            	}
            }

        }

        /* (非 Javadoc)
         * @see jp.dradania.ht.activeauthenticate.IAuthenticateService#logout()
         */
        @Override
        public void logout() throws RemoteException {
        	// Binder.getCallingUid gives the UID of the process making this binder call, not this
        	// service's own UID.
        	int callingUid = Binder.getCallingUid();
        	Log.d(TAG, "UID = " + callingUid );
        	
        	// Only the system may log out the current user.
        	if(callingUid == Process.SYSTEM_UID) {
        		Log.d(TAG, "Logout." );
        		logoutImpl() ;
        	}else{
        		Log.d(TAG, "Logout can only be called by System." );
        	}
            
        }

        @Override
        public boolean renewUserAccounts(List<UserAccountInfo> accounts, IUpdateResultCallback callback)
                throws RemoteException {

            // The callback is kept for ASHandler; a second call before the first renewal finishes
            // replaces it, so only the latest caller is told the result.
            iUpdateResultCallback = callback;
            // Renewal completes asynchronously through ASHandler; the true returned below only
            // means the request was handed over.
            userAccountManager.renewAccounts(accounts);

            return true;
        }

        @Override
        public List<UserAccountInfo> getUserAccounts()
                throws RemoteException {
            return userAccountManager.getAccounts();
        }

        @Override
        public int setMaxCountOfUserPassword(String administratorPassword, int maxCount)
                throws RemoteException {
        	
        	// Same 0 to 99 range check as the administrator limit, done before the password is
        	// verified.
        	if( maxCount < 0 || maxCount > 99 ){
        		return ERROR_PARAMETER ;
        	}
            Integer result = VerifyAndSecurityAdministratorPassword(administratorPassword) ;
            if(result != ERROR_SUCCESS){
                return	ERROR_AUTHENTICATE ;
            }

            // Stored first; the manager's active limit changes only after a successful write, so a
            // failed write leaves the active limit as it was.
            if(!AdministratorAccountInfoAccess.WriteUserErrorLimitCount(authenticateContext, maxCount)){
            	return ERROR_EMMACCESSERROR ;
            }
            userAccountManager.setErrorLimitCount(maxCount);
            return ERROR_SUCCESS;
        }

        @Override
        public int setMaxCountOfUserPasswordForSettingUser(int maxCount)
                throws RemoteException {
        	if( maxCount < 0 || maxCount > 99 ){
        		return ERROR_PARAMETER ;
        	}
        	
        	if(getCurrentUserEnableSettingFlag() != STATUS_ENABLESETTINGFLAG_ENABLE){
                return	ERROR_AUTHENTICATE;
            }
            // The user counter is reset before the write, so it stays reset even if the write then
            // fails.
            mVerifyUserErrorCount = 0;
            
            if(!AdministratorAccountInfoAccess.WriteUserErrorLimitCount(authenticateContext, maxCount)){
            	return ERROR_EMMACCESSERROR ;
            }
            userAccountManager.setErrorLimitCount(maxCount);
            return ERROR_SUCCESS;
        }

		@Override
		public int setAuthenticateMode(String administratorPassword,
				int authMode) throws RemoteException {

            Integer result = VerifyAndSecurityAdministratorPassword(administratorPassword) ;
            if(result != ERROR_SUCCESS){
                return	ERROR_AUTHENTICATE ;
            }

            // authMode is stored as given, with no range check; getAuthenticateMode returns it
            // back.
            if(!AdministratorAccountInfoAccess.WriteAuthenticateMode( authenticateContext, authMode ) ){
            	return ERROR_EMMACCESSERROR ;
            	
            }
			return ERROR_SUCCESS;
		}

		@Override
		public int setAuthenticateModeForSettingUser(int authMode)
				throws RemoteException {
			// Numbered debug logs mark how far the call got: 1 means no setting right, 2 a failed
			// write, 3 success.
			Log.d(TAG, "0");
        	if(getCurrentUserEnableSettingFlag() != STATUS_ENABLESETTINGFLAG_ENABLE){
        		Log.d(TAG, "1");
                return	ERROR_AUTHENTICATE;
            }
            
            if(!AdministratorAccountInfoAccess.WriteAuthenticateMode( authenticateContext, authMode ) ){
            	Log.d(TAG, "2");
            	return ERROR_EMMACCESSERROR ;
            	
            }
            Log.d(TAG, "3");
			return ERROR_SUCCESS;
		}

		@Override
		public int getAuthenticateMode() throws RemoteException {
			int ret = AdministratorAccountInfoAccess.ReadAuthenticateMode( authenticateContext ) ;
			// A negative read becomes 1006; otherwise the stored mode is returned.
			if( ret < 0 ){
				return ERROR_EMMACCESSERROR ;
			}else{
				return ret ;
			}
		}

		
		@Override
		public int setLoginNFCTechnologies(int techFlags)
				throws RemoteException {
        	if(getCurrentUserEnableSettingFlag() != STATUS_ENABLESETTINGFLAG_ENABLE){
                return	ERROR_AUTHENTICATE;
            }
            // techFlags is stored unchanged as a bit field, and only the setting right is
            // required.
            if( !AdministratorAccountInfoAccess.WriteLoginNFCTechnologies( authenticateContext , techFlags ) ){
            	return ERROR_EMMACCESSERROR;
            }
            return ERROR_SUCCESS;
		}

		@Override
		public int getLoginNFCTechnologies()
				throws RemoteException {
            int ret = AdministratorAccountInfoAccess.ReadLoginNFCTechnologies( authenticateContext ) ;
			// A negative read becomes 1006; otherwise the stored flags are returned.
			if( ret < 0 ){
				return ERROR_EMMACCESSERROR ;
			}else{
				return ret ;
			}
		}
    };

    /**
     * Called on every screen on and screen off; starts the local security service by explicit
     * component only when no running service with that class name is found.
     */
    public void checkAndStartLocalSecurityService() {
        Log.i(TAG, "checkAndStartLocalSecurityService");

        if (!isServiceStarted("jp.dradania.vx.util.activelocalsecurity.LocalSecurityService")) {
            // Start the local security service
            Intent serviceIntent = new Intent();
            // Package and class are given explicitly, so no intent resolution is needed; a failure
            // to start is caught and only logged.
            serviceIntent.setClassName("jp.dradania.vx.util.activelocalsecurity",
                "jp.dradania.vx.util.activelocalsecurity.LocalSecurityService");
            try {
                Log.i(TAG, "start activelocalsecurity");
                startService(serviceIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Walks the running services reported by ActivityManager and matches class names ignoring
     * case; returns false when the manager is unavailable or no entry matches.
     */
    public boolean isServiceStarted(String name) {
        Log.i(TAG, "isServiceStarted");
        ActivityManager activityManager = (ActivityManager) getSystemService(
                Context.ACTIVITY_SERVICE);
        if (activityManager != null) {
            List<ActivityManager.RunningServiceInfo> servicesList = activityManager.getRunningServices(
                    Integer.MAX_VALUE);
            Iterator<ActivityManager.RunningServiceInfo> iter = servicesList.iterator();

            while (iter.hasNext()) {
                ActivityManager.RunningServiceInfo serviceInfo = iter.next();
                if (serviceInfo.service.getClassName().equalsIgnoreCase(name)) {
                    Log.i(TAG, "already start : " + name);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Asks the manager to drop the current user, keeps what it returns as the new current user,
     * clears the same-user flag and then broadcasts the logout action.
     */
    public void logoutImpl() {
        mCurrentUserinfo = userAccountManager.deleteCurrentUser();
        mVerifySameUserAccount = false;

        Intent intent = new Intent();
        intent.setAction("casio.intent.action.LOGIN_SECURITY_USERLOGOUT");
        sendBroadcast(intent);
    }

    /**
     * ユーザーのログイン処理
     *    一致するユーザーが見つからない場合、mVerifyUserErrorCountを加算し、
     *       max count と比較して、max countより大きかった場合、ローカルデータの削除を要求する。
     *          
     * @param userPassword パスワード
     * @param login  ログインをする必要があるかどうか。
     * @return  正常終了
     *            ERROR_SUCCESS			= 0 ;
     *         認証エラー
     *            ERROR_AUTHENTICATE		= 1001;
     *         パスワードが空欄
     *            ERROR_EMPTYPASSWORD		= 1002;
     *         入力回数オーバ
     *            ERROR_ERRORCOUNTOVER	= 1003;
     */
    @SuppressWarnings("null")
    private Integer VerifyAndSecurityUserPassword(String userPassword,   Boolean login){

        UserAccountInfo userinfo = null;
        Integer loginUserLimitCount ;
        
        // Empty input returns before the counter check, so it never counts as a failure.
        if(userPassword == null || userPassword.length() < 1){
            return ERROR_EMPTYPASSWORD;
        }

        loginUserLimitCount = userAccountManager.getErrorLimitCount();
        
        // Once the count passes a non-zero limit, every call returns 1003 without checking the
        // password, so a success cannot reset the count; only reloadUserData,
        // setMaxCountOfUserPasswordForSettingUser or resetErrorCount can. Example: with limit 3,
        // the fourth failure makes the count 4, which is over 3 and triggers deletion; the fifth
        // call returns 1003.
        if((loginUserLimitCount != 0) && (mVerifyUserErrorCount > loginUserLimitCount)) {
            return ERROR_ERRORCOUNTOVER;
        }
        
        // The guest password skips the account list and always succeeds with a guest account,
        // without touching the failure counter beyond the reset on success.
        if(!userPassword.equals( GUEST_PASSWORD )){

            // Stored passwords are compared in encoded form, so the input is encoded before the
            // search.
            userPassword = MessageDigestEncryptor.encode(userPassword);
            List<UserAccountInfo>allUserInfo = userAccountManager.getAccounts();
            // Each account may match on either of its two passwords; the first account in list
            // order that matches wins.
            for (UserAccountInfo info : allUserInfo) {
                if(info.getPassword1() != null) {
                    if(info.getPassword1().equals(userPassword)) {
                        userinfo = info;
                        break;
                    }
                }
                if(info.getPassword2() != null) {
                    if(info.getPassword2().equals(userPassword)) {
                        userinfo = info;
                        break;
                    }
                }
            }
        }else{
            // The guest account is built anew on each guest login and is never looked up in the
            // account list.
            userinfo = new UserAccountInfo("guest", "guest", MessageDigestEncryptor.encode(userPassword), "", "guest", "");
        }

        //ユーザー検出
        if(userinfo == null){
            //Fail
            mVerifyUserErrorCount ++;

            // Deletion is requested on the failure that pushes the count past the limit; later
            // calls stop at the early 1003 check.
            if((loginUserLimitCount!=0)&&(mVerifyUserErrorCount > loginUserLimitCount)){
                //Call Local Data Init Process
                deleteLocalData();
            }

            return ERROR_AUTHENTICATE;

        }else{
            // Any success, guest included, clears the user failure count.
            mVerifyUserErrorCount = 0;
            if(login) {
                mCurrentUserinfo = userinfo;

                // The broadcast carries the new user's name, authority and ID, and is sent before
                // the manager stores the user.
                Intent intent = new Intent();
                intent.putExtra("UserName", userinfo.getUserName());
                intent.putExtra("UserOperationAuthority", userinfo.getOperationAuthority());
                intent.putExtra("UserID", userinfo.getUserID());
                intent.setAction("casio.intent.action.LOGIN_SECURITY_USERCHANGED");
                sendBroadcast(intent);

                // setCurrentUser must run before verifyCurrentUserAndPreUser, which compares the
                // new current user with the earlier one.
                userAccountManager.setCurrentUser( mCurrentUserinfo );
                //Verify same Account
                mVerifySameUserAccount = userAccountManager.verifyCurrentUserAndPreUser();
                Log.d(TAG, "VerifyAndSecurityUserPassword " + mVerifySameUserAccount );
            }

            return ERROR_SUCCESS;
        }

    }

    /**
     * 管理者パスワードの整合性チェック
     * 最大入力回数を読み出し、一致しない場合はエラー回数を加算する。
     * 最大入力回数を超えた場合、ローカルデータの削除を要求する。
     *
     * @param userPassword 　入力パスワード
     * @return 正常時	　ERROR_SUCCESS
     *         異常         ERROR_EMMACCESSERROR
     *        			   ERROR_ERRORCOUNTOVER
     *        			   ERROR_AUTHENTICATE
     *
     */
    private Integer VerifyAndSecurityAdministratorPassword(String userPassword){
        String administratorPassword ;
        // Filled by ReadAdministratorPassword with the stored value.
        StringBuffer passBuf = new StringBuffer() ;

        //　最大入力回数の取得。
        Integer administratorLimitCount = AdministratorAccountInfoAccess.ReadErrorLimitCount(authenticateContext);
        // The limit is read from storage on every call, so a changed limit applies at once; -1 is
        // the read-error value.
        if( administratorLimitCount==-1 ){
        	return ERROR_EMMACCESSERROR ;
        }
        
        // With limit 2, failures one and two return 1001, the third makes the count 3, requests
        // deletion and returns 1001, and later calls return 1003 until a setting-user change
        // resets the count.
        if((administratorLimitCount!=0)&&(mVerifyAdministratorErrorCount > administratorLimitCount)) {
            return ERROR_ERRORCOUNTOVER;
        }

        String encodedPassword = MessageDigestEncryptor.encode(userPassword);

        //パスワード取得
        if( !AdministratorAccountInfoAccess.ReadAdministratorPassword(authenticateContext, passBuf) ){
        	return ERROR_EMMACCESSERROR ;
        }
        administratorPassword = passBuf.toString() ;
        
        // 空パスワード(null or 長さ0)は、管理者パスワードが未設定の場合のみ認証を成功させる
    	if ( userPassword == null || userPassword.length() < 1 ){	
            // Empty input succeeds only while no administrator password is stored; otherwise it
            // fails without adding to the count.
            if(administratorPassword.isEmpty()) {
    			mVerifyAdministratorErrorCount = 0;
    			return ERROR_SUCCESS;
    		}
    		return ERROR_AUTHENTICATE;
    	}
        
        // The stored value is compared with the encoded input, so a match needs the stored
        // password to be in that same encoded form.
        if(encodedPassword.equals(administratorPassword)){
            mVerifyAdministratorErrorCount = 0;
            return ERROR_SUCCESS;
        }else {
            mVerifyAdministratorErrorCount++;

            if((administratorLimitCount!=0)&&(mVerifyAdministratorErrorCount > administratorLimitCount)){
                // Call Local Data Init Process
                deleteLocalData();
            }

            return ERROR_AUTHENTICATE;
        }
    }

    /**
     * Clears both counters at once, lifting any user or administrator lock-out.
     */
    protected void resetErrorCount(){
        // Reset Error Count
        mVerifyAdministratorErrorCount = 0;
        mVerifyUserErrorCount = 0;

    }

    /**
     * Launches the delete-data activity with the extra authdataclear set to "true"; the verifiers
     * call this when a failure count passes its limit.
     */
    private void deleteLocalData() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        //@formatter:off
        intent.setComponent(new ComponentName("jp.dradania.vx.util.activemenu.activedeletedata",
                "jp.dradania.vx.util.activemenu.activedeletedata.ActiveDeleteDataActivity"));
        //@formatter:on

        intent.removeCategory(Intent.CATEGORY_DEFAULT);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // NEW_TASK is required because the activity is started from a service, which has no
        // activity task to join.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("authdataclear", "true");

        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // If the activity cannot be found the failure is only logged, and the verifier still
            // returns its authentication error.
            Log.e(TAG, "ActiveDelete:[Exception]" + e.toString());
        }

        Log.i(TAG, "ActiveDelete");
    }

    /**
     * Screen on and screen off both re-check the local security service; shutdown lets the account
     * manager finish its work while the device shuts down.
     */
    public class ActiveBroadcastReceiver extends BootReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing action is ignored so the equals calls below never run on null.
            if(intent.getAction() == null) {
                return;
            }

            if(intent.getAction().equals(Intent.ACTION_SCREEN_ON)){
                checkAndStartLocalSecurityService();
            }

            if(intent.getAction().equals(Intent.ACTION_SCREEN_OFF)){
                checkAndStartLocalSecurityService();
            }
            
            if(intent.getAction().equals(Intent.ACTION_SHUTDOWN)){
                userAccountManager.finishUserAccountManager();
            }
        }
    }

    /**
     * Handler処理。
     * UserAccountManager/Renew処理からのResponceを受け取る。
     * @see UserAccountManager
     */
    public class ASHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            // ACCOUNTS_LOADED needs no action; ACCOUNTS_UPDATED carries the renewal result as a
            // Boolean in msg.obj.
            switch (msg.what){
                case UserAccountManager.ACCOUNTS_LOADED:
                    // Accounts loaded
                    break;
                case UserAccountManager.ACCOUNTS_UPDATED:
                    // Accounts renewed
                	 if (iUpdateResultCallback != null) {
                         try {
                             // A RemoteException, such as the client process having gone away, is
                             // logged; the callback is cleared either way, so each renewal is
                             // reported at most once.
                             iUpdateResultCallback.onUpdateResult((Boolean) msg.obj);
                         } catch (RemoteException e) {
                             e.printStackTrace();
                         }
                         iUpdateResultCallback = null;
                     }
                    break;

            }
        }
    }

    /**
     * Accepts 1 to 32 ASCII letters or digits. Example: "abc123" passes, "abc-123" fails the
     * pattern, a 33-character string fails the length check, and null or empty fails first.
     */
    boolean checkPassword( String password ){

    	if( password == null || password.length() == 0 ){
    		return false ;
    	} else if( password.length() > MAX_PASSWORD_LENGTH ){
    		return false ;
    	} else if( !password.matches(PASSWORD_REGULAREXPRESSION) ) {
    		return false ;
    	}
    	return true ;
    }
}
