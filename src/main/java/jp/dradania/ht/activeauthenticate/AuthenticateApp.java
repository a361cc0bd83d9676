package jp.dradania.ht.activeauthenticate;

import android.app.Application;

/**
 * アプリケーションクラス
 * 管理者設定の保存先(XmlRWCmn)を保持する。
 */
public class AuthenticateApp extends Application {

    /** 管理者設定のファイル名 */
    private static final String SETTINGFILENAME = "AdministratorSetting.xml";

    /** 管理者設定の保存先 */
    XmlRWCmn sp = null;

    /**
     * 管理者設定の保存先を開く。
     * XmlRWCmn.flash()は保持している値だけを書き出すため、保存済みの値を読み込んで保持しておく。
     */
    public void initSP() {
        XmlRWCmn store = new XmlRWCmn(Util.getSecurityFolderPath(this) + "/" + SETTINGFILENAME);

        for (String key : AdministratorAccountInfoAccess.INT_KEYS) {
            String value = store.read(XmlRWCmn.DefaultTAG, "int", key);
            if (value != null) {
                store.write(XmlRWCmn.DefaultTAG, "int", key, value);
            }
        }
        String password = store.getString(AdministratorAccountInfoAccess.KEY_ADMINISTRATORPASSWORD);
        if (password != null) {
            store.putString(AdministratorAccountInfoAccess.KEY_ADMINISTRATORPASSWORD, password);
        }
        sp = store;
    }
}
