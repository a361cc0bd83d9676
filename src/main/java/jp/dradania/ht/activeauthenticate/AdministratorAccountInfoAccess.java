/*
 * Offers static get and set calls for each administrator setting, all reaching one store through
 * the application object's sp field, so AuthenticateApp.initSP must run before the first call. Int
 * settings pass through readInt and writeInt: a read falls back to the default given for its key,
 * and a write puts the value, flushes and reports whether reading it back gives the same text. The
 * synchronized helpers and password methods share the class lock, so their store accesses never
 * overlap one another.
 */
package jp.dradania.ht.activeauthenticate;

import android.content.Context;

/**
 * 管理者設定の読み書き
 * 値はAuthenticateApp.initSP()が開いた保存先(XmlRWCmn)に保存する。
 * 管理者パスワードはMessageDigestEncryptorのハッシュ値で保存する。
 */
public class AdministratorAccountInfoAccess {

    /**
     * Stored key names; renaming one leaves values saved earlier unread, so readers get the
     * default instead.
     */
    private static final String KEY_ENABLEAUTHENTICATE = "EnableAuthenticate";
    private static final String KEY_ADMINISTRATORPASSWORD = "AdministratorPassword";
    private static final String KEY_ERRORLIMITCOUNT = "ErrorLimitCount";
    private static final String KEY_USERERRORLIMITCOUNT = "UserErrorLimitCount";
    private static final String KEY_LINKWITHALS = "LinkAuthenticationLinkWithALS";
    private static final String KEY_AUTHENTICATEMODE = "AuthenticateMode";
    private static final String KEY_LOGINNFCTECHNOLOGIES = "LoginNFCTechnologies";

    /** ALSとの連動の保存値(0:連動する 1:連動しない) */
    private static final int LINKWITHALS_ENABLE = 0;
    /**
     * The encoding is inverted: linked is 0 and not linked is 1. Because 1 is also the default
     * when nothing is stored, a fresh store reads as not linked.
     */
    private static final int LINKWITHALS_DISABLE = 1;

    private AdministratorAccountInfoAccess() {
    }

    /**
     * @return 1:有効 0:無効
     */
    public static int ReadEnableAuthenticate(Context context) {
        return readInt(context, KEY_ENABLEAUTHENTICATE, 0);
    }

    public static boolean WriteEnableAuthenticate(Context context, boolean enable) {
        return writeInt(context, KEY_ENABLEAUTHENTICATE, enable ? 1 : 0);
    }

    /**
     * 管理者パスワード(ハッシュ値)を読み出す。未設定の場合は空文字列。
     */
    public static synchronized boolean ReadAdministratorPassword(Context context, StringBuffer password) {
        String value = getStore(context).getString(KEY_ADMINISTRATORPASSWORD);
        // Appends instead of replacing, so the caller must pass an empty buffer; an absent key
        // appends nothing and the result is still true.
        password.append(value == null ? "" : value);
        return true;
    }

    public static synchronized boolean WriteAdministratorPassword(Context context, String password) {
        XmlRWCmn store = getStore(context);
        String encoded = MessageDigestEncryptor.encode(password);
        store.putString(KEY_ADMINISTRATORPASSWORD, encoded);
        store.flush();
        // Checks the hash through getString, whereas writeInt reads back with read under the int
        // tag.
        return encoded.equals(store.getString(KEY_ADMINISTRATORPASSWORD));
    }

    /**
     * @return 管理者パスワードの最大入力回数(0:制限なし)
     */
    public static int ReadErrorLimitCount(Context context) {
        return readInt(context, KEY_ERRORLIMITCOUNT, 0);
    }

    public static boolean WriteErrorLimitCount(Context context, int count) {
        return writeInt(context, KEY_ERRORLIMITCOUNT, count);
    }

    /**
     * @return ユーザーパスワードの最大入力回数(0:制限なし)
     */
    public static int ReadUserErrorLimitCount(Context context) {
        return readInt(context, KEY_USERERRORLIMITCOUNT, 0);
    }

    public static boolean WriteUserErrorLimitCount(Context context, int count) {
        return writeInt(context, KEY_USERERRORLIMITCOUNT, count);
    }

    /**
     * @return 0:連動する 1:連動しない
     */
    public static int ReadLinkAuthenticationLinkWithALS(Context context) {
        return readInt(context, KEY_LINKWITHALS, LINKWITHALS_DISABLE);
    }

    public static boolean WriteLinkAuthenticationLinkWithALS(Context context, boolean enable) {
        return writeInt(context, KEY_LINKWITHALS, enable ? LINKWITHALS_ENABLE : LINKWITHALS_DISABLE);
    }

    public static int ReadAuthenticateMode(Context context) {
        return readInt(context, KEY_AUTHENTICATEMODE, 0);
    }

    public static boolean WriteAuthenticateMode(Context context, int mode) {
        return writeInt(context, KEY_AUTHENTICATEMODE, mode);
    }

    public static int ReadLoginNFCTechnologies(Context context) {
        return readInt(context, KEY_LOGINNFCTECHNOLOGIES, 0);
    }

    public static boolean WriteLoginNFCTechnologies(Context context, int techFlags) {
        return writeInt(context, KEY_LOGINNFCTECHNOLOGIES, techFlags);
    }

    private static XmlRWCmn getStore(Context context) {
        // Throws ClassCastException if the application is not AuthenticateApp, and returns sp as
        // it is; that field starts as null and only initSP assigns it.
        return ((AuthenticateApp) context.getApplicationContext()).sp;
    }

    private static synchronized int readInt(Context context, String key, int defValue) {
        return getStore(context).getInt(key, defValue);
    }

    /**
     * 値を保存し、ファイルから読み戻せた場合にtrueを返す。
     */
    private static synchronized boolean writeInt(Context context, String key, int value) {
        XmlRWCmn store = getStore(context);
        store.putInt(key, value);
        store.flush();
        // Example: writing 7 gives true only if read returns "7"; any other read-back gives false,
        // even though the value was already put.
        return Integer.toString(value).equals(store.read(XmlRWCmn.DefaultTAG, "int", key));
    }
}
