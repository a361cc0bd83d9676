/*
 * Keeps the account list in memory and connects it to the classes that load it, pass it on and
 * track the signed-in user. The list is filled by loadAccounts and edited by the add, change and
 * delete methods, and renewAccounts is the only method that hands it to UserAccountListUpdate,
 * together with the current Handler. The current user lives in files handled by
 * CurrentUserDataFile, with mCurrentUser as a cached copy refreshed by the get, set and delete
 * calls.
 */
package jp.dradania.ht.activeauthenticate;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import jp.dradania.ht.activeauthenticateuser.UserAccountInfo;

public class UserAccountManager {

    public static final String TAG = "UserAccountManager";

    public static final int ACCOUNTS_LOADED = 1;
    public static final int SETTING_FINISH = 2;
    public static final int ACCOUNTS_UPDATED = 3;

    private Context context = null;
    /**
     * One shared list handed out by getAccounts and passed by reference to the loader and updater,
     * so callers see and may change the same object.
     */
    private List<UserAccountInfo> mAccounts;

    private UserAccountListLoad userAccountListLoad;
    private CurrentUserDataFile currentUserDataFile;
    /**
     * Cached current user; verifyCurrentUserAndPreUser reads it without refreshing from the file.
     */
    private UserAccountInfo mCurrentUser;
    private Handler mHandler;
    private int mErrorLimitCount;

    public UserAccountManager(Context context) {

        this.context = context;
        mAccounts = new ArrayList<UserAccountInfo>();

        userAccountListLoad = new UserAccountListLoad(context);
        currentUserDataFile = new CurrentUserDataFile(context);

    }

    /**
     * Clears the in-memory list and deletes both the current-user and previous-user files.
     */
    public void finishUserAccountManager() {
        mAccounts.clear();
        currentUserDataFile.deleteCurrentUserXML();
        currentUserDataFile.deletePreUserXML();
    }

    public Handler getHandler() {
        return mHandler;
    }

    public void setHandler(Handler mHandler) {
        this.mHandler = mHandler;
    }

    /**
     * Loads into mAccounts itself rather than a new list, so references obtained from getAccounts
     * stay valid.
     */
    public int loadAccounts() {
        return userAccountListLoad.ReadUserList(mAccounts);
    }

    public void renewAccounts(List<UserAccountInfo> param) {
        // The list is cleared before copying, so param must not be the list returned by
        // getAccounts, or it would be emptied first.
        mAccounts.clear();
        mAccounts.addAll(param);
        UserAccountListUpdate userAccountListUpdate = new UserAccountListUpdate(context);
        // Call setHandler first; a null Handler is passed on as null.
        userAccountListUpdate.setHandler(mHandler);
        userAccountListUpdate.setTargetList(mAccounts);
        userAccountListUpdate.execute();
    }

    public List<UserAccountInfo> getAccounts() {
        return mAccounts;
    }

    public UserAccountInfo getCurrentUser() {
        // Re-reads the file on every call and replaces the cached value.
        mCurrentUser = currentUserDataFile.getCurrentUserXML();
        return mCurrentUser;
    }

    public void setCurrentUser(UserAccountInfo currentUser) {
        // Writes the file before updating the cache.
        currentUserDataFile.setCurrentUserXML(currentUser);
        mCurrentUser = currentUser;
    }

    public UserAccountInfo deleteCurrentUser() {
        mCurrentUser = currentUserDataFile.deleteCurrentUserXML();
        return mCurrentUser;
    }

    public boolean verifyCurrentUserAndPreUser() {
        UserAccountInfo preUser = currentUserDataFile.getPreUserXML();
        // The previous-user file is deleted whatever the outcome, so each saved previous user is
        // checked only once.
        currentUserDataFile.deletePreUserXML();

        // Compares IDs with the cached mCurrentUser, which only getCurrentUser, setCurrentUser or
        // deleteCurrentUser set, so one of those must run first.
        if(mCurrentUser != null && mCurrentUser.getUserID().equals(preUser.getUserID())) {
            return true;
        }
        return false;
    }

    public boolean addAccounts(UserAccountInfo accountInfo) {
        // 1件も存在しない場合、必ず管理者とする。
        if (mAccounts.isEmpty()) {
            // The first account always gets flag "1" and skips the duplicate check, since nothing
            // can clash with it.
            accountInfo.setEnableSettingFlag("1");
        } else {
            // A duplicate user ID is rejected with false; nothing is added in that case.
            for (UserAccountInfo account : mAccounts) {
                if (account.getUserID().equals(accountInfo.getUserID())) {
                    return false;
                }
            }
        }

        mAccounts.add(accountInfo);

        return true;
    }

    public boolean changeAccountInfo(UserAccountInfo accountInfo) {
        int index = 0;
        for (UserAccountInfo ac : mAccounts) {
            // Matches by user ID; returning right after the remove and add stops the for-each
            // iterator from advancing over the changed list.
            if (ac.getUserID().equals(accountInfo.getUserID())) {
                // 順番を保持するためにリストから削除後同じ位置に追加
                mAccounts.remove(ac);
                mAccounts.add(index, accountInfo);
                return true;
            }
            index++;
        }
        return false;
    }

    public boolean deleteAccountInfo(UserAccountInfo accountInfo) {
        // List.remove matches with UserAccountInfo.equals, not by user ID as add and change do.
        if (mAccounts.remove(accountInfo)) {
            return true;
        }
        return false;
    }

    public void clearAccounts() {
        mAccounts.clear();
    }

    public int getErrorLimitCount() {
        return mErrorLimitCount;
    }

    public void setErrorLimitCount(int mErrorLimitCount) {
        this.mErrorLimitCount = mErrorLimitCount;
    }

    // NFC管理者が登録されているかを戻す。
    // ある場合:true, ない場合：false
    public boolean existNFCAdministrator() {
        Log.d(TAG, "existNFCAdministrator");

        if (mAccounts.size() <= 0) {
            return false;
        }

        for (UserAccountInfo account : mAccounts) {
            // An account counts only with a non-empty password2 and a flag of exactly "1".
            String nfcUserID = account.getPassword2();
            if (nfcUserID != null && nfcUserID.length() > 0) {
                String userFlag = account.getEnableSettingFlag();
                if (userFlag != null && !userFlag.isEmpty() && userFlag.equals("1")) {
                    return true;
                }
            }
        }
        return false;
    }

    // パスワード管理者が登録されているかを戻す。
    // ある場合:true, ない場合：false
    public boolean existPasswordAdministrator() {
        Log.d(TAG, "existPasswordAdministrator");

        if (mAccounts.size() <= 0) {
            return false;
        }

        for (UserAccountInfo account : mAccounts) {
            // Same rule as the NFC check, but applied to password1.
            String password1 = account.getPassword1();
            if (password1 != null && password1.length() > 0) {
                String userFlag = account.getEnableSettingFlag();
                if (userFlag != null && !userFlag.isEmpty() && userFlag.equals("1")) {
                    return true;
                }
            }
        }
        return false;
    }
}
