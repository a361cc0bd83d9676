/*
 * Keeps a single user account in XML files inside the folder returned by
 * Util.getSecurityFolderPath: a current file and a previous ("Pre") file. The two setters build an
 * Authenticate/UserInfo/User document in memory and then overwrite their file. The two getters
 * read the whole file, hand the text to UserAccountListLoad.UserAccountFileParseXml and return the
 * first parsed account or a blank one. deleteCurrentUserXML saves any current account that has a
 * password into the Pre file before deleting the current file, and deletePreUserXML discards that
 * saved copy. Paths are rebuilt from the context on every call.
 */
package jp.dradania.ht.activeauthenticate;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import jp.dradania.ht.activeauthenticateuser.UserAccountInfo;

import org.xmlpull.v1.XmlSerializer;

/**
 * カレントユーザーデータを管理するクラス
 * ※設定前のデータもPreUserデータとして扱う
 */
public class CurrentUserDataFile {

    private static final String TAG = "CurrentUserDataFile";
    /**
     * Both file names are resolved against the security folder, not the app's files directory.
     */
    public static final String CURRENTUSERPASSWORDFILENAME = "UserPasswordCurrent.xml";
    public static final String PREUSERPASSWORDFILENAME = "UserPasswordPrevious.xml";
    private static final String USERPASSWORDFILENAME = "UserPassword.xml";

    private static final String XML_TAG_USERINFO = "UserInfo";
    private static final String XML_TAG_AUTHENTICATE = "Authenticate";
    private static final String XML_TAG_USER = "User";
    private static final String XML_TAG_USERNAME = "UserName";
    private static final String XML_TAG_USERID = "UserID";
    private static final String XML_TAG_USERPASSWORD = "UserPassword";
    private static final String XML_TAG_USERPASSWORD2 = "UserPassword2";
    private static final String XML_TAG_ENABLESETTING = "EnableSetting";
    private static final String XML_TAG_USEROPERATIONAUTHORITY = "UserOperationAuthority";

    /**
     * Used only to locate the security folder on each call.
     */
    public Context context;


    /**
     * コンストラクタ
     *
     * @param context Context
     */
    public CurrentUserDataFile(Context context){
        this.context = context;
    }

    /**
     * カレントユーザーデータファイルを作成
     *
     * @param account UserAccountInfo
     * @return boolean true:成功/false:失敗
     */
    public boolean setCurrentUserXML(UserAccountInfo account){

        // Stays false unless the file has been completely written.
        boolean result = false;

        // XmlParser
        XmlSerializer serializer = Xml.newSerializer();

        StringWriter stringWriter = new StringWriter();

        // ファイルパスの設定
        String dir = Util.getSecurityFolderPath(context);
        String path = dir + "/" + CURRENTUSERPASSWORDFILENAME;

        // A null account returns false before any file is touched, leaving an existing current
        // file as it was.
        if (account==null){
            return result;
        }

        // The whole document is built in a StringWriter first, so a serializer exception stops
        // before the file is opened and the previous file content survives.
        try {
            // 出力先の設定
            serializer.setOutput(stringWriter);

            // ドキュメントの開始
            serializer.startDocument( "UTF-8", null);

            serializer.startTag("", XML_TAG_AUTHENTICATE);

            serializer.startTag("", XML_TAG_USERINFO);
            serializer.startTag("", XML_TAG_USER);

            // "UserName"
            serializer.startTag("", XML_TAG_USERNAME);
            // Null name, password, flag and authority are written as empty elements rather than
            // omitted, so each of these tags appears in the file.
            serializer.text(account.getUserName()==null?"":account.getUserName());
            serializer.endTag("", XML_TAG_USERNAME);

            // "UserID"
            serializer.startTag("", XML_TAG_USERID);
            serializer.text(account.getUserID());
            serializer.endTag("", XML_TAG_USERID);

            // "UserPassword"
            serializer.startTag("", XML_TAG_USERPASSWORD);
            serializer.text(account.getPassword1()==null?"":account.getPassword1());
            serializer.endTag("", XML_TAG_USERPASSWORD);

            // "UserPassword2"
            if(account.getPassword2() != null && account.getPassword2().length() > 0) {
                serializer.startTag("", XML_TAG_USERPASSWORD2);
                serializer.text(account.getPassword2());
                serializer.endTag("", XML_TAG_USERPASSWORD2);
            }

            // "EnableSetting"
            serializer.startTag("", XML_TAG_ENABLESETTING);
            serializer.text(account.getEnableSettingFlag()==null?"":account.getEnableSettingFlag());
            serializer.endTag("", XML_TAG_ENABLESETTING);

            // "UserOperationAuthority"
            serializer.startTag("", XML_TAG_USEROPERATIONAUTHORITY);
            serializer.text(account.getOperationAuthority()==null?"":account.getOperationAuthority());
            serializer.endTag("", XML_TAG_USEROPERATIONAUTHORITY);

            serializer.endTag("", XML_TAG_USER);
            serializer.endTag("", XML_TAG_USERINFO);

            serializer.endTag("", XML_TAG_AUTHENTICATE);

            // ドキュメントの終了
            serializer.endDocument();

            // FileOutputStream truncates an existing file, so the new document replaces the old
            // one, and try-with-resources closes the stream even if the write throws.
            try (OutputStream os = new FileOutputStream(new File(path))) {
                os.write(stringWriter.toString().getBytes());
            }
            result = true;
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "createXml IllegalArgumentException: "+e.getMessage());
        } catch (IllegalStateException e) {
            Log.e(TAG, "createXml IllegalStateException: "+e.getMessage());
        } catch (IOException e) {
            Log.e(TAG, "createXml IOException: "+e.getMessage());
        }

        return result;
    }

    /**
     * カレントユーザーデータファイルを読み込み
     *
     * @return UserAccountInfo
     */
    public UserAccountInfo getCurrentUserXML(){

        // ファイルパスの設定
        UserAccountInfo userAccount = new UserAccountInfo("","","","","","");

        // The blank account of six empty strings is what callers get whenever the file is missing,
        // empty, unreadable or parses to no account.
        String dir = Util.getSecurityFolderPath(context);
        String path = dir + "/" + CURRENTUSERPASSWORDFILENAME;

        // ファイルパスを結合
        File inputFile = new File(path);

        // ファイルの存在チェック
        if (!inputFile.exists() || inputFile.length() < 1) {
            // A zero-length file is treated like a missing one.
            return userAccount;
        }

        InputStream fis =null;
        String text= null;
        try {
            fis = new FileInputStream(inputFile);
        } catch (FileNotFoundException e) {
            Log.e(TAG, "readFileStream FileNotFoundException: " + e.getMessage());
            return userAccount;
        }

        // 読み取り
        try {
            // The buffer is sized from available() and filled by a single read, giving the whole
            // file to the parser as one string.
            byte[] readBytes  = new byte[fis.available()];
            fis.read(readBytes);
            text = new String(readBytes);
        } catch (IOException e) {
            Log.e(TAG, "ReadUserList read error"+e.getMessage());
            return userAccount;
        } finally{
            try{
                fis.close();
            }catch (IOException e){
                e.printStackTrace();
                Log.e(TAG, "ReadUserList FileInputStream Close error"+e.getMessage());
            }
        }

        List<UserAccountInfo> list = new ArrayList<UserAccountInfo>();
        // The parser fills the list from the text; only the first entry is returned, and an empty
        // list leaves the blank account in place.
        UserAccountListLoad.UserAccountFileParseXml(text,list);
        if(!list.isEmpty()) {
            userAccount = list.get(0);

        }

        return userAccount;
    }

    /**
     * カレントユーザーデータをnullデータと入れ替える
     *
     * @return UserAccountInfo nullデータ
     */
    public UserAccountInfo deleteCurrentUserXML(){

        // ファイルパスの設定
        UserAccountInfo userAccount = new UserAccountInfo("","","","","","");

        // The current file is read before anything is deleted, so its data can be carried over to
        // the Pre file.
        String dir = Util.getSecurityFolderPath(context);
        String path = dir + "/" + CURRENTUSERPASSWORDFILENAME;

        // ファイルパスを結合
        File file = new File(path);
        String path2 = dir + "/" + PREUSERPASSWORDFILENAME;
        // With no current file this is the blank account, whose empty passwords skip the Pre save.
        // If the current file holds UserPassword "x", password1 is non-empty, so the Pre file is
        // rewritten with that account before the current file goes.
        UserAccountInfo crtUser = getCurrentUserXML();
        //カレントユーザデータがあればPreのユーザとして格納
        if(!crtUser.getPassword1().isEmpty() || !crtUser.getPassword2().isEmpty()){
            File file2 = new File(path2);
            // An older Pre file is removed first; if setPreUserXML then fails, no Pre file
            // remains.
            if(file2.exists() == true){
                //Preファイルを削除する
                file2.delete();
            }
            //カレントユーザのデータをそのままセットする
            setPreUserXML(crtUser);
        }

        // The current file is deleted whether or not the Pre save ran or succeeded.
        if(file.exists() == true) {
            file.delete();
            Log.i(TAG, "Delete currentUserFile");
        }
        // Returns a new blank account, not the data that was removed; that data is read back with
        // getPreUserXML.
        return userAccount;
    }

    /**
     * 一度Preファイルにユーザーデータを格納すると消去
     *
     */
    public void deletePreUserXML(){

        // ファイルパスの設定
        String dir2 = Util.getSecurityFolderPath(context);
        // Nothing happens when no Pre file exists, so repeated calls have no further effect.
        String path2 = dir2 + "/" + PREUSERPASSWORDFILENAME;

        // ファイルパスを結合
        File file = new File(path2);


        if(file.exists() == true) {
            file.delete();
            Log.i(TAG, "Delete preUserFile");
        }
    }

    /**
     * Preカレントユーザーデータファイルを作成
     *
     * @param account UserAccountInfo
     * @return boolean true:成功/false:失敗
     */
    public boolean setPreUserXML(UserAccountInfo account){

        // Same serialization and failure rules as setCurrentUserXML, aimed at the Pre file; both
        // writers must keep the same element layout because both getters use the same parser.
        boolean result = false;

        // XmlParser
        XmlSerializer serializer = Xml.newSerializer();

        StringWriter stringWriter = new StringWriter();

        // ファイルパスの設定
        String dir = Util.getSecurityFolderPath(context);
        // On success, any existing Pre file is overwritten.
        String path = dir + "/" + PREUSERPASSWORDFILENAME;

        if (account==null){
            return result;
        }

        try {
            // 出力先の設定
            serializer.setOutput(stringWriter);

            // ドキュメントの開始
            serializer.startDocument( "UTF-8", null);

            serializer.startTag("", XML_TAG_AUTHENTICATE);

            serializer.startTag("", XML_TAG_USERINFO);
            serializer.startTag("", XML_TAG_USER);

            // "UserName"
            serializer.startTag("", XML_TAG_USERNAME);
            serializer.text(account.getUserName()==null?"":account.getUserName());
            serializer.endTag("", XML_TAG_USERNAME);

            // "UserID"
            serializer.startTag("", XML_TAG_USERID);
            serializer.text(account.getUserID());
            serializer.endTag("", XML_TAG_USERID);

            // "UserPassword"
            serializer.startTag("", XML_TAG_USERPASSWORD);
            serializer.text(account.getPassword1()==null?"":account.getPassword1());
            serializer.endTag("", XML_TAG_USERPASSWORD);

            // "UserPassword2"
            if(account.getPassword2() != null && account.getPassword2().length() > 0) {
                serializer.startTag("", XML_TAG_USERPASSWORD2);
                serializer.text(account.getPassword2());
                serializer.endTag("", XML_TAG_USERPASSWORD2);
            }

            // "EnableSetting"
            serializer.startTag("", XML_TAG_ENABLESETTING);
            serializer.text(account.getEnableSettingFlag()==null?"":account.getEnableSettingFlag());
            serializer.endTag("", XML_TAG_ENABLESETTING);

            // "UserOperationAuthority"
            serializer.startTag("", XML_TAG_USEROPERATIONAUTHORITY);
            serializer.text(account.getOperationAuthority()==null?"":account.getOperationAuthority());
            serializer.endTag("", XML_TAG_USEROPERATIONAUTHORITY);

            serializer.endTag("", XML_TAG_USER);
            serializer.endTag("", XML_TAG_USERINFO);

            serializer.endTag("", XML_TAG_AUTHENTICATE);

            // ドキュメントの終了
            serializer.endDocument();

            try (OutputStream os = new FileOutputStream(new File(path))) {
                os.write(stringWriter.toString().getBytes());
            }
            result = true;
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "createXml IllegalArgumentException: "+e.getMessage());
        } catch (IllegalStateException e) {
            Log.e(TAG, "createXml IllegalStateException: "+e.getMessage());
        } catch (IOException e) {
            Log.e(TAG, "createXml IOException: "+e.getMessage());
        }

        return result;
    }

    /**
     * Preユーザーデータファイルを読み込み
     *
     * @return UserAccountInfo
     */
    public UserAccountInfo getPreUserXML(){
        Log.d(TAG, "getPreUserXML");
        // ファイルパスの設定
        UserAccountInfo userAccount = new UserAccountInfo("","","","","","");

        // Mirrors getCurrentUserXML against the Pre file, returning the same blank account when
        // the file is missing, empty or unreadable.
        String dir = Util.getSecurityFolderPath(context);
        String path = dir + "/" + PREUSERPASSWORDFILENAME;

        // ファイルパスを結合
        File inputFile = new File(path);

        // ファイルの存在チェック
        if (!inputFile.exists() || inputFile.length() < 1) {
            Log.d(TAG, "file not exist");
            return userAccount;
        }

        InputStream fis =null;
        String text= null;
        try {
            fis = new FileInputStream(inputFile);
        } catch (FileNotFoundException e) {
            Log.e(TAG, "readFileStream FileNotFoundException: " + e.getMessage());
            return userAccount;
        }

        // 読み取り
        try {
            byte[] readBytes  = new byte[fis.available()];
            fis.read(readBytes);
            text = new String(readBytes);
        } catch (IOException e) {
            Log.e(TAG, "ReadUserList read error"+e.getMessage());
            return userAccount;
        } finally{
            try{
                fis.close();
            }catch (IOException e){
                e.printStackTrace();
                Log.e(TAG, "ReadUserList FileInputStream Close error"+e.getMessage());
            }
        }

        List<UserAccountInfo> list = new ArrayList<UserAccountInfo>();
        // As with the current file, the first parsed entry is the one returned.
        UserAccountListLoad.UserAccountFileParseXml(text,list);
        if(!list.isEmpty()) {
            userAccount = list.get(0);
        }

        return userAccount;
    }


}
