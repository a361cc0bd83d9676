/*
 * Holds the administrator settings store for the whole app: initSP opens it at the security folder
 * path, and each call replaces sp with a new store object.
 */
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
     */
    public void initSP() {
        sp = new XmlRWCmn(Util.getSecurityFolderPath(this) + "/" + SETTINGFILENAME);
    }
}
