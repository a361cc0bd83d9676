/*
 * Turns a list of user accounts into an XML string and parses such a string back into a list, and
 * reads or overwrites the fixed UserPassword.xml file under a folder the caller gives. createXml
 * nests one User element per account inside Authenticate and UserInfo, and parseXml walks the same
 * shape with a pull parser, appending to the caller's list. The file helpers move raw data only:
 * reading hands back an open stream and writing replaces the whole file with the given string. All
 * members are static and share only the tag-name constants.
 */
package jp.dradania.ht.activeauthenticate;

import android.util.Log;
import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.List;

import jp.dradania.ht.activeauthenticateuser.UserAccountInfo;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class UserAccountListXMLFileUtility {
    /**
     * Cap checked in parseXml against the caller's list size, so accounts already in the list
     * count toward it; once the list holds 10000 entries, the next User element stops parsing.
     */
    public static final int ACCOUNT_LIMIT = 10000;// ユーザーアカウント数の上限

    private static final String TAG = "UserAccListXMLFileUtil";

    // ユーザーアカウント情報のXML用
    private static final String FILE_USER_PASSWORD = "UserPassword.xml";

    // ユーザーアカウント情報を保存するためのXMLタグ
    private static final String XML_TAG_NO_CURRENT = "_NO_CURRENT_TAG"; // 現在のタグなし

    private static final String XML_TAG_AUTHENTICATE = "Authenticate";
    private static final String XML_TAG_LOCALSETTING = "LocalSetting";

    // ユーザアカウント
    private static final String XML_TAG_USERINFO = "UserInfo";
    private static final String XML_TAG_USER = "User";
    private static final String XML_TAG_USERNAME = "UserName";  // ユーザ名
    private static final String XML_TAG_USERID = "UserID";  // ユーザID
    // パスワード
    private static final String XML_TAG_USERPASSWORD = "UserPassword";
    /**
     * Second password; parseXml also fills it from a second UserPassword element inside the same
     * User.
     */
    private static final String XML_TAG_USERPASSWORD2 = "UserPassword2";
    private static final String XML_TAG_USEROPERATIONAUTHORITY = "UserOperationAuthority";
    /**
     * Holds the flag text; the shown code treats "1" as administrator, and createXml writes "0"
     * when the flag is null.
     */
    private static final String XML_TAG_ENABLESETTING = "EnableSetting";

    /**
     * XMLファイルを読み込むためのストリームを返します。
     */
    public static InputStream readUserPasswordFileStream(String path) {
        // Builds <path>/UserPassword.xml; overwriteUserPasswordFile builds the same name, so both
        // act on one file.
        String filePath = path + "/" + FILE_USER_PASSWORD;
        File file = new File(filePath);

        // Stays null when the file is missing or cannot be opened, so callers must check for null;
        // on success the caller owns the stream and must close it.
        InputStream inputStream = null;
        try {
            inputStream = new FileInputStream(file);

        } catch (FileNotFoundException ex) {
            Log.e(TAG, "readFileStream FileNotFoundException: " + ex.getMessage());
        }

        return inputStream;
    }

    /**
     * XMLファイルを直接上書きします。
     */
    public static boolean overwriteUserPasswordFile(String path, String xml) {
        String filePath = path + "/" + FILE_USER_PASSWORD;
        // FileOutputStream without append truncates the file, so the string replaces all previous
        // contents; try-with-resources closes the stream on both paths.
        try (OutputStream outputStream = new FileOutputStream(new File(filePath))) {

            // getBytes uses the platform default charset, which is UTF-8 on Android, matching the
            // encoding createXml declares.
            outputStream.write(xml.getBytes());
            return true;

        } catch (IOException ex) {
            Log.e(TAG, "overwriteFile IOException: " + ex.getMessage());
        }
        // Reached only when opening or writing failed; the file may then be empty or only partly
        // written.
        return false;
    }

    /**
     * ユーザアカウント情報からXMLの生成を行う。
     */
    public static String createXml(List<UserAccountInfo> arrayList) {
        // Builds the whole document in memory; for an empty list the output still holds
        // Authenticate with an empty UserInfo element.
        XmlSerializer xmlSerializer = Xml.newSerializer();
        StringWriter stringWriter = new StringWriter();
        try {
            xmlSerializer.setOutput(stringWriter);

            // XMLヘッダ
            xmlSerializer.startDocument("UTF-8", null);

            // Authenticate
            xmlSerializer.startTag("", XML_TAG_AUTHENTICATE);

            xmlSerializer.startTag("", XML_TAG_USERINFO);

            Iterator<UserAccountInfo> it = arrayList.iterator();
            while (it.hasNext()) {
                UserAccountInfo user = it.next();

                xmlSerializer.startTag("", XML_TAG_USER);

                // UserName
                xmlSerializer.startTag("", XML_TAG_USERNAME);
                xmlSerializer.text(user.getUserName());
                xmlSerializer.endTag("", XML_TAG_USERNAME);
                // UserID
                xmlSerializer.startTag("", XML_TAG_USERID);
                xmlSerializer.text(user.getUserID());
                xmlSerializer.endTag("", XML_TAG_USERID);

                // UserPassword
                if (user.getPassword1() == null || user.getPassword1().equals("")) {
                    xmlSerializer.startTag("", XML_TAG_USERPASSWORD);
                    xmlSerializer.text("");
                    xmlSerializer.endTag("", XML_TAG_USERPASSWORD);
                } else {
                    xmlSerializer.startTag("", XML_TAG_USERPASSWORD);
                    xmlSerializer.text(user.getPassword1());
                    xmlSerializer.endTag("", XML_TAG_USERPASSWORD);
                }

                // UserPassword2
                if (user.getPassword2() == null || user.getPassword2().equals("")) {
                    xmlSerializer.startTag("", XML_TAG_USERPASSWORD2);
                    xmlSerializer.text("");
                    xmlSerializer.endTag("", XML_TAG_USERPASSWORD2);
                } else {
                    xmlSerializer.startTag("", XML_TAG_USERPASSWORD2);
                    xmlSerializer.text(user.getPassword2());
                    xmlSerializer.endTag("", XML_TAG_USERPASSWORD2);
                }

                // UserOperationAuthority
                if (user.getOperationAuthority() == null || user.getOperationAuthority().equals("")) {
                    xmlSerializer.startTag("", XML_TAG_USEROPERATIONAUTHORITY);
                    xmlSerializer.text("");
                    xmlSerializer.endTag("", XML_TAG_USEROPERATIONAUTHORITY);
                } else {
                    xmlSerializer.startTag("", XML_TAG_USEROPERATIONAUTHORITY);
                    xmlSerializer.text(user.getOperationAuthority());
                    xmlSerializer.endTag("", XML_TAG_USEROPERATIONAUTHORITY);
                }

                // EnableSetting
                if (user.getEnableSettingFlag() != null) {
                    xmlSerializer.startTag("", XML_TAG_ENABLESETTING);
                    xmlSerializer.text(user.getEnableSettingFlag());
                    xmlSerializer.endTag("", XML_TAG_ENABLESETTING);
                } else {
                    xmlSerializer.startTag("", XML_TAG_ENABLESETTING);
                    xmlSerializer.text("0");
                    xmlSerializer.endTag("", XML_TAG_ENABLESETTING);
                }

                xmlSerializer.endTag("", XML_TAG_USER);
            }

            xmlSerializer.endTag("", XML_TAG_USERINFO);

            xmlSerializer.endTag("", XML_TAG_AUTHENTICATE);

            xmlSerializer.endDocument();

            // Reached only after endDocument, so a returned string is a complete document.
            return stringWriter.toString();
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "createXml IllegalArgumentException: " + e.getMessage());
        } catch (IllegalStateException e) {
            Log.e(TAG, "createXml IllegalStateException: " + e.getMessage());
        } catch (IOException e) {
            Log.e(TAG, "createXml IOException: " + e.getMessage());
        }
        // Null signals a serializer failure; partial XML is never returned.
        return null;
    }

    /**
     * XML解析を行う。
     */
    static String parseXml(String xml, List<UserAccountInfo> arrayList) {
        // Null input or a null list is rejected before any parser is built; the result is null on
        // every path, and parsed accounts are delivered only by being appended to the given list.
        if (xml == null) {
            Log.e(TAG, "XML file not found");
            return null;
        }
        if (arrayList == null) {
            Log.e(TAG, "param is null");
            return null;
        }

        XmlPullParser xmlPullParser;
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            // With namespace awareness, getName returns local names, which match the unprefixed
            // tags createXml writes.
            factory.setNamespaceAware(true);

            xmlPullParser = factory.newPullParser();
        } catch (XmlPullParserException e) {
            Log.e(TAG, "XmlPullParserException :" + e.getMessage());
            return null;
        }

        try {
            xmlPullParser.setInput(new StringReader(xml));

            int eventType = xmlPullParser.getEventType();

            // Name of the most recent start tag; the inner loop uses it to decide which field the
            // next text event belongs to.
            String tagName = null;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    tagName = xmlPullParser.getName();

                    // User
                    if (tagName.equals(XML_TAG_USER)) {
                        // Checked before each new User, so accounts parsed so far stay in the list
                        // when the limit ends parsing.
                        if (arrayList.size() >= ACCOUNT_LIMIT ) {
                            return null;
                        }

                        // All fields start null; an element missing from the XML leaves its field
                        // null.
                        UserAccountInfo user = new UserAccountInfo(null, null, null, null, null, null);

                        // Counts UserPassword texts within this User: the first fills password1
                        // and any later one overwrites password2.
                        int pwdCount = 0;
                        // Consumes events until this User's end tag; it starts on the User start
                        // tag itself, which only sets tagName.
                        while (eventType != XmlPullParser.END_DOCUMENT) {
                            if (eventType == XmlPullParser.START_TAG) {
                                tagName = xmlPullParser.getName();
                            } else if (eventType == XmlPullParser.TEXT) {
                                if (tagName != null) {
                                    String text = xmlPullParser.getText();

                                    // UserName
                                    if (tagName.equals(XML_TAG_USERNAME)) {
                                        user.setUserName(text);

                                        // UserID
                                    } else if (tagName.equals(XML_TAG_USERID)) {
                                        user.setUserID(text);

                                        // UserPassword
                                    } else if (tagName.equals(XML_TAG_USERPASSWORD)) {
                                        if (pwdCount == 0) {
                                            user.setPassword1(text);
                                            pwdCount++;
                                        } else {
                                            user.setPassword2(text);
                                        }

                                    } else if (tagName.equals(XML_TAG_USERPASSWORD2)) {
                                        user.setPassword2(text);

                                        // UserOperationAuthority
                                    } else if (tagName.equals(XML_TAG_USEROPERATIONAUTHORITY)) {
                                        user.setOperationAuthority(text);

                                        // EnableSetting
                                    } else if (tagName.equals(XML_TAG_ENABLESETTING)) {
                                        user.setEnableSettingFlag(text);

                                    }
                                } else {
                                    break;
                                }
                            } else if (eventType == XmlPullParser.END_TAG) {
                                if (xmlPullParser.getName().equals(XML_TAG_USER)) {

                                    // A user is added only when its closing User tag is seen, so a
                                    // document ending inside a User adds nothing for it.
                                    arrayList.add(user);
                                    break;
                                } else {
                                    // Any other end tag clears the current tag, so whitespace
                                    // between elements, such as a newline after </UserName>,
                                    // matches no field instead of overwriting the user name.
                                    tagName = XML_TAG_NO_CURRENT;
                                }

                            }
                            eventType = xmlPullParser.next();
                        }
                    }
                } else if (eventType == XmlPullParser.TEXT) {
                    // Text seen before any start tag ends parsing with nothing added.
                    if (tagName == null) {
                        return null;
                    }
                }
                // After the inner loop breaks on </User>, this call moves past it and outer
                // scanning resumes.
                eventType = xmlPullParser.next();
            }
        } catch (XmlPullParserException e) {
            // On malformed XML, users completed before the error remain in the list.
            Log.e(TAG, "parseXml XmlPullParserException :" + e.getMessage());
            e.printStackTrace();
        } catch (IOException e) {
            Log.e(TAG, "parseXml IOException :" + e.getMessage());
            e.printStackTrace();
        }

        return null;
    }

}
