/*
 * Loads the user account list from XML: an import file on external storage is validated, copied
 * into the app's security folder, and the copy there is parsed into UserAccountInfo entries.
 * ReadUserList drives the flow. It calls checkUserList, then copyFile, then CreateDefaultUserXML
 * when no stored file exists, and finally UserAccountFileParseXml. checkUserList reads the whole
 * file into one string, parses it, and also counts raw tag occurrences to cross-check the parse.
 * Results are bit flags, with import errors in bits 0 to 5 and stored-file errors in bits 6 to 10,
 * so one int can report both.
 */
package jp.dradania.ht.activeauthenticate;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

import jp.dradania.ht.activeauthenticateuser.UserAccountInfo;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class UserAccountListLoad {
	private final static String TAG = "UserAccountListLoad";

	private final static String XML_TAG_USER = "User";

	private final static String XML_TAG_LOCALSETTING = "LocalSetting";
	private final static String XML_TAG_AUTHENTICATE = "Authenticate";
	private final static String XML_TAG_ENABLESETTING = "EnableSetting";
	private final static String XML_TAG_USERINFO = "UserInfo" ;
	private final static String XML_TAG_USERNAME = "UserName";
	private final static String XML_TAG_USERID = "UserID";
	private final static String XML_TAG_USERPASSWORD = "UserPassword";
	private final static String XML_TAG_USERPASSWORD2 = "UserPassword2";
	private final static String XML_TAG_USEROPERATIONAUTHORITY = "UserOperationAuthority";
	
	/**
	 * Placeholder element name meaning no element is open, so text between elements matches none
	 * of the field tags.
	 */
	private final static String XML_TAG_NO_CURRENT = "_NO_CURRENT_TAG";

    /**
     * When false, CreateDefaultUserXML returns true at once without writing any file.
     */
    private static final Boolean USE_CASIO_DEFAULT_USER = false;

    /**
     * Import source; ReadUserList deletes a file here after copying it successfully.
     */
    private static final String SRCUSERPASSWORDFILENAME = "/mnt/sdcard/update/accountdata/UserPassword.xml";
    private static final String USERPASSWORDFILENAME = "UserPassword.xml";

    /**
     * Stored-file error bits (6 to 10) do not overlap the import bits (0 to 5) below, so
     * ReadUserList can OR both into one result.
     */
    public static final int STATUS_ERROR_DEFAULT_FILE_EXIST	= 1 << 6;
    public static final int STATUS_ERROR_DEFAULT_FILE_CREATE	= 1 << 7;
    public static final int STATUS_ERROR_DEFAULT_FILE_READ 	= 1 << 8;
    public static final int STATUS_ERROR_DEFAULT_FILE_PARSE	= 1 << 9;
    public static final int STATUS_ERROR_DEFAULT_FILE_NODATA	= 1 << 10;

    public static final int STATUS_ERROR_IMPORT_FILE_EXIST 	= 1 << 0;
	public static final int STATUS_ERROR_IMPORT_FILE_COPY		= 1 << 1;
	public static final int STATUS_ERROR_IMPORT_FILE_READ 		= 1 << 2;
	public static final int STATUS_ERROR_IMPORT_FILE_PARSE 	= 1 << 3;
	public static final int STATUS_ERROR_IMPORT_FILE_NODATA 	= 1 << 4;
	public static final int STATUS_ERROR_IMPORT_FILE_FORMAT 	= 1 << 5;

    public Context context;

    public UserAccountListLoad(Context context){
        this.context = context;
    }

	/**
	 * Validates the import file without changing anything and returns the OR of import error bits.
	 * A result of 0 means the file is present, parses into at least one user, and has tag counts
	 * that agree with the parsed user count. A missing or zero-length file gives
	 * STATUS_ERROR_IMPORT_FILE_EXIST.
	 */
	public int checkUserList(){
		File srcUserPasswordFile;
		InputStream instr = null; // バイナリストリーム
		srcUserPasswordFile = new File(SRCUSERPASSWORDFILENAME);
		int returncode = 0;

		if(srcUserPasswordFile.exists() && srcUserPasswordFile.length() > 0){
			Log.d(TAG, "UserAccountReload : " + srcUserPasswordFile.getPath());
			List<UserAccountInfo> updatedAccountList = new ArrayList<UserAccountInfo>();
			try {
				instr = new FileInputStream(srcUserPasswordFile);
			} catch (FileNotFoundException e) {
				Log.e(TAG, "UserAccountReload : FileNotFoundException - "+ e.getMessage());
				returncode |= STATUS_ERROR_IMPORT_FILE_EXIST;
				return returncode;
			}
			String xmlString = null;

			try {
				final int BLOCKSIZE = 4096;
				ByteArrayOutputStream buffer = new ByteArrayOutputStream();

				int count;
				byte[ ] content = new byte[BLOCKSIZE];

				// Reading continues only while a read fills the whole 4096-byte block; a shorter
				// read, or -1 at end of stream, ends the loop, and toString decodes with the
				// platform default charset.
				do {
					count = instr.read(content);
					if (count > 0) {
						buffer.write(content, 0, count);
					}
				} while (count == BLOCKSIZE);
				xmlString = buffer.toString();
			}catch(IOException e){
				Log.e(TAG,"UserAccountReload : read error -"+e.getMessage());
				returncode |= STATUS_ERROR_IMPORT_FILE_READ;
				return returncode;
			}finally {
				try {
					instr.close();
				} catch (IOException e) {
					e.printStackTrace();
					Log.e(TAG,"UserAccountReload : FileInputStream Close error -"+e.getMessage());
					returncode |= STATUS_ERROR_IMPORT_FILE_READ;
					return returncode;
				}
			}

			boolean errorflag =  false;

			if( xmlString == null || xmlString.isEmpty()){
				errorflag =  true;
				returncode |= STATUS_ERROR_IMPORT_FILE_NODATA;
				Log.e(TAG,"UserAccountReload : File is blank");
			}else {
				// A successful parse can still yield no users, for example a file whose UserInfo
				// holds no User element, and that is reported as no data rather than as a parse
				// error.
				if(UserAccountFileParseXml(xmlString, updatedAccountList)){
					if(updatedAccountList.size() == 0){
						errorflag =  true;
						returncode |= STATUS_ERROR_IMPORT_FILE_NODATA;
						Log.e(TAG,"UserAccountReload : No User account.");
					}
				}else{
					errorflag =  true;
					returncode |= STATUS_ERROR_IMPORT_FILE_PARSE;
					Log.e(TAG,"UserAccountReload : Failed to parse file.");
				}
			}
			if(errorflag == true){
				return returncode;
			}
			// The raw tag counts cross-check the parser, which skips anything outside a User
			// element. Matching includes the closing angle bracket, so "<UserPassword>" does not
			// also count "<UserPassword2>", and tags written with attributes or in self-closing
			// form are not counted.
			int userIDCount = countOfString(xmlString, "<UserID>");
			Log.d(TAG, "<UserID> = "+ userIDCount);
			int userNameCount = countOfString(xmlString, "<UserName>");
			Log.d(TAG, "<UserName> = "+ userNameCount);
			int userPassword1Count = countOfString(xmlString, "<UserPassword>");
			Log.d(TAG, "<UserPassword> = "+ userPassword1Count);
			int userPassword2Count = countOfString(xmlString, "<UserPassword2>");
			Log.d(TAG, "<UserPassword2> = "+ userPassword2Count);
			int userPasswordCount = userPassword1Count + userPassword2Count;
			Log.d(TAG, "<UserPassword*> = "+ userPasswordCount);
			int userOperationAuthorityCount = countOfString(xmlString, "<UserOperationAuthority>");
			Log.d(TAG, "<UserOperationAuthority> = "+ userOperationAuthorityCount);
			int enableSettingCount = countOfString(xmlString, "<EnableSetting>");
			Log.d(TAG, "<EnableSetting> = "+ enableSettingCount);

			if(userIDCount == userNameCount &&
				userIDCount == userOperationAuthorityCount &&
				userIDCount == enableSettingCount){
				// Each user needs one or two password elements: with 3 users, 3 <UserPassword>
				// plus 2 <UserPassword2> gives 5, inside 3 to 6, so it passes, while 7 would fail.
				if(userIDCount <= userPasswordCount &&
					userIDCount*2 >= userPasswordCount){
					Log.d(TAG, "UserAccountReload : Tag count is correct.");
					// Equal tag counts are not enough on their own; tags lying outside any User
					// element are counted but not parsed, which makes the list size differ.
					if(updatedAccountList.size() == userIDCount){
						Log.d(TAG, "UserAccountReload : User count equal Tag count.");
					}else{
						errorflag =  true;
						returncode |= STATUS_ERROR_IMPORT_FILE_FORMAT;
						Log.e(TAG, "UserAccountReload : User count doesn't equal Tag count.");
					}
				}else{
					errorflag =  true;
					returncode |= STATUS_ERROR_IMPORT_FILE_FORMAT;
					Log.e(TAG, "UserAccountReload : User count doesn't equal Tag count.");
				}
			}else{
				errorflag =  true;
				returncode |= STATUS_ERROR_IMPORT_FILE_FORMAT;
				Log.e(TAG, "UserAccountReload : Tag count is incorrect.");
			}
		}else{
			returncode |= STATUS_ERROR_IMPORT_FILE_EXIST;
			Log.e(TAG, "UserAccountReload : Not find " + srcUserPasswordFile.getPath());
		}
	return returncode;
	}

	/**
	 * Counts non-overlapping occurrences by scanning with indexOf from just past each match; for
	 * example "aaaa" with "aa" gives 2, not 3.
	 */
	public int countOfString(String body, String subString)
	{
		// 検索文字列が含まれる数
		int count=0;

		// 検索位置
		int findPosition=0;

		// 文字検索開始位置
		int startPosition=0;

		// すべての検索文字列を見つけるまで繰り返す。
		while(findPosition >= 0){
			findPosition = body.indexOf(subString, startPosition);

			if( findPosition >= 0 ){
				count++;
				startPosition = findPosition + subString.length();
			}
		}

		// 結果を返す。
		return count;
	}

	/**
	 * Loads accounts into dstList and returns the OR of import and stored-file error bits. An
	 * import file that passes checkUserList replaces the stored copy in the security folder.
	 * Otherwise its error bits stay in the result and loading continues from the existing stored
	 * file. For example, no import file plus a valid stored file returns 1
	 * (STATUS_ERROR_IMPORT_FILE_EXIST) with dstList filled.
	 */
	public int ReadUserList(List<UserAccountInfo> dstList) {
		String xmlString;
		File srcUserPasswordFile;
		File dstUserPasswordFile;
		String dstUserPasswordFileName;
		InputStream instr = null; // バイナリストリーム
		int returncode = 0;

		dstUserPasswordFileName = Util.getSecurityFolderPath(context)
				+ "/" + USERPASSWORDFILENAME;
		srcUserPasswordFile = new File(SRCUSERPASSWORDFILENAME);

		returncode = checkUserList();
		Log.d(TAG,"UserAccountReload : Check result = " + returncode);

		// The copy happens only when validation returned exactly 0, so an import file with any
		// problem never overwrites the stored list.
		if(returncode == 0){

			if(srcUserPasswordFile.exists() && srcUserPasswordFile.length() > 0){
				if(copyFile(SRCUSERPASSWORDFILENAME,dstUserPasswordFileName)){
					// The source is deleted only after a successful copy; a failed copy leaves it
					// in place and adds STATUS_ERROR_IMPORT_FILE_COPY.
					srcUserPasswordFile.delete();
					Log.i(TAG,"UserAccountReload : Copy UserXML");
				}else{
					returncode |= STATUS_ERROR_IMPORT_FILE_COPY;
					Log.e(TAG,"UserAccountReload : Failed to copy UserXML.");
				}
			}

		}

        dstUserPasswordFile = new File(dstUserPasswordFileName);
		Log.d(TAG, "File : " + dstUserPasswordFileName);
		Log.d(TAG, "File path : " + dstUserPasswordFile.getPath());
		// A missing or empty stored file sets STATUS_ERROR_DEFAULT_FILE_EXIST even if a default
		// file is then written, so callers can see the stored list was absent.
		if (dstUserPasswordFile.exists() && dstUserPasswordFile.length() >= 1) {
			Log.d(TAG, "UserAccountReload : Found DefaultUserXML");
        } else {
			returncode |= STATUS_ERROR_DEFAULT_FILE_EXIST;
			Log.i(TAG, "UserAccountReload : Not found DefaultUserXML");

			// With the default-user flag false this returns true without writing anything. The
			// open below then fails, the result gains both the EXIST and READ bits (64 | 256 =
			// 320), and dstList is left unchanged.
			if(!CreateDefaultUserXML()) {
				returncode |= STATUS_ERROR_DEFAULT_FILE_CREATE;
				Log.e(TAG, "UserAccountReload : CreateDefaultUserXML Error");
				return returncode;
			}
		}
		try {
			instr = new FileInputStream(dstUserPasswordFile);
		} catch (FileNotFoundException e) {
			Log.e(TAG, "UserAccountReload : FileNotFoundException - "+ e.getMessage());
			returncode |= STATUS_ERROR_DEFAULT_FILE_READ;
			return returncode;
		}
		xmlString = null;
		try {
			final int BLOCKSIZE = 4096;
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();

			int count;
			byte[ ] content = new byte[BLOCKSIZE];

			do {
				count = instr.read(content);
				if (count > 0) {
					buffer.write(content, 0, count);
				}
			} while (count == BLOCKSIZE);

			xmlString = buffer.toString();

		} catch (IOException e) {
			Log.e(TAG, "UserAccountReload : read error - "+ e.getMessage());
			returncode |= STATUS_ERROR_DEFAULT_FILE_READ;
			return returncode;
		}finally {
			try {
				instr.close();
				if((returncode & STATUS_ERROR_DEFAULT_FILE_READ) != 0){
					return returncode;
				}
			} catch (IOException e) {
				e.printStackTrace();
				returncode |= STATUS_ERROR_DEFAULT_FILE_READ;
				Log.e(TAG, "UserAccountReload : FileInputStream Close error - " + e.getMessage());
				return returncode;
			}
		}
			// The list is cleared only after the file text has been read, so every earlier failure
			// leaves the caller's list as it was.
			dstList.clear();
		if (UserAccountFileParseXml(xmlString,dstList)) {
			if (dstList.size() == 0) {
				Log.d(TAG, "UserAccountReload : Accounts not fond in DefaultUserXML");
				returncode |= STATUS_ERROR_DEFAULT_FILE_NODATA;
			}else
			{
				Log.d(TAG, "UserAccountReload : Accounts=" + dstList.size());
			}
		} else {
			// Entries appended before a parse error stay in dstList alongside the parse error bit.
			returncode |= STATUS_ERROR_DEFAULT_FILE_PARSE;
		}

		return returncode;
	}

	/**
	 * Writes a one-user account file into the security folder and returns whether it was written.
	 * The document nests Authenticate, an empty LocalSetting, and UserInfo with one User. That
	 * User holds a name, an ID, an encoded password, an empty UserPassword2 and
	 * UserOperationAuthority, and EnableSetting 1, which is the layout UserAccountFileParseXml
	 * reads.
	 */
	private boolean CreateDefaultUserXML() {

	    if(!USE_CASIO_DEFAULT_USER){
	        return true;
        }

		XmlSerializer xs_create = Xml.newSerializer();
		StringWriter writer_create = new StringWriter();
		String outputFilePath = Util.getSecurityFolderPath(context) + "/" + USERPASSWORDFILENAME;

		try {
			xs_create.setOutput(writer_create);
			xs_create.startDocument("UTF-8", null);
			xs_create.startTag("", XML_TAG_AUTHENTICATE);	//Authenticate開始
			xs_create.startTag("",XML_TAG_LOCALSETTING);	//LocalSetting開始
			xs_create.endTag("",XML_TAG_LOCALSETTING);	//LocalSetting終了
			xs_create.startTag("",XML_TAG_USERINFO);		//UserInfo開始
			xs_create.startTag("",XML_TAG_USER);			//User開始
			xs_create.startTag("",XML_TAG_USERNAME);		//UserName開始
			xs_create.text("CASIO");						//デフォルトユーザ名
			xs_create.endTag("",XML_TAG_USERNAME);		//UserName終了
			xs_create.startTag("",XML_TAG_USERID);		//UserID開始
			xs_create.text("CasioDefaultID");				//デフォルトユーザID
			xs_create.endTag("",XML_TAG_USERID);			//UserID終了
			xs_create.startTag("",XML_TAG_USERPASSWORD);	//UserPassword開始
			xs_create.text(MessageDigestEncryptor.encode("casio"));
				//得られたパスワードだけ暗号化してセットする
			xs_create.endTag("",XML_TAG_USERPASSWORD);	//UserPassword終了
			xs_create.startTag("",XML_TAG_USERPASSWORD2);		//UserPassword2開始
			xs_create.text("");							//ガラ空き
			xs_create.endTag("",XML_TAG_USERPASSWORD2);		//UserPassword2終了
			xs_create.startTag("",XML_TAG_USEROPERATIONAUTHORITY);		//UserOperationAuthority開始
			xs_create.text("");												//ガラ空き
			xs_create.endTag("",XML_TAG_USEROPERATIONAUTHORITY);		//UserOperationAuthority終了
			xs_create.startTag("",XML_TAG_ENABLESETTING);		//EnableSetting開始
			xs_create.text("1");								//有効/無効ビット格納
			xs_create.endTag("",XML_TAG_ENABLESETTING);		//EnableSetting終了
			xs_create.endTag("",XML_TAG_USER);			//User終了

			xs_create.endTag("",XML_TAG_USERINFO);		//UserInfo終了
			xs_create.endTag("",XML_TAG_AUTHENTICATE);	//Authenticate終了
			xs_create.endDocument();

			String xmlStringout = writer_create.toString();

			if (xmlStringout.length() > 0) {
				File outputXmlFile = null;
				FileOutputStream outputStream = null;
				outputXmlFile = new File(outputFilePath);
				// FileOutputStream replaces any existing file at this path.
				outputStream = new FileOutputStream(outputXmlFile);
				outputStream.write(xmlStringout.getBytes());
				outputStream.close();
				return true;
			} else {
				Log.e(TAG, "User Initial Data is Empty");
			}
		} catch (IllegalArgumentException e) {
			Log.e(TAG, "createXml IllegalArgumentException: " + e.getMessage());
		} catch (IllegalStateException e) {
			Log.e(TAG, "createXml IllegalStateException: " + e.getMessage());
		} catch (IOException e) {
			Log.e(TAG, "createXml IOException: " + e.getMessage());
		}
		return false;
	}

	/**
	 * Parses the string and appends one UserAccountInfo per User element to dstList in document
	 * order, without clearing it first. Returns false for null input or any parser or I/O error,
	 * and true otherwise, even when no User element is found. A field is set from text whose most
	 * recently opened element is a known child tag, so such tags outside a User element are
	 * ignored.
	 */
	public static boolean UserAccountFileParseXml(String xmlStringin,List<UserAccountInfo> dstList)
	{
		String tagName = XML_TAG_NO_CURRENT;
		String endTagName = XML_TAG_NO_CURRENT;

		// nullチェック
		if(null == xmlStringin){
			Log.e(TAG,"XML file not found");
			return false;
		}

		// パーサの取得
		XmlPullParser parser;
		try{
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			// With namespace awareness getName returns the local name, so a prefixed element such
			// as a:User still matches "User".
			factory.setNamespaceAware(true);
			parser = factory.newPullParser();
		}
		catch(XmlPullParserException e){
			Log.e(TAG,"XmlPullParserException :" + e.getMessage());
			return false;
		}
		try{
			// ファイルインプット
			parser.setInput(
					new StringReader(xmlStringin));
			// 現在位置の種類を取得
			for(int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT;
					eventType = parser.next()){
				// 開始タグのとき
				if(eventType == XmlPullParser.START_TAG){
					tagName = parser.getName();

					if(tagName.equals(XML_TAG_USER)){
						// Fields start as empty strings, so a User lacking a child tag still
						// yields an entry with that field empty.
						UserAccountInfo entry = new UserAccountInfo("", "", "", "", "", "");
						boolean passwordSet = false;
						int eventUserType;
						// The inner loop consumes events up to the matching </User>, so the outer
						// loop resumes after that element.
						for(eventUserType = parser.next(); eventUserType != XmlPullParser.END_DOCUMENT;
								eventUserType = parser.next()){
							// 開始タグのとき
							if(eventUserType == XmlPullParser.START_TAG){
								tagName = parser.getName();
							}
							// テキストを取得するとき
							else if(eventUserType == XmlPullParser.TEXT){
								// XML内部データ取得用一時変数
								String cont;
								// 無効なタグのとき
								if(tagName == null){
									tagName = XML_TAG_NO_CURRENT;
									break;
								}else{
									cont = parser.getText();
								}

								if(tagName.equals(XML_TAG_USERNAME)){
									entry.setUserName(cont);
								}
								else if(tagName.equals(XML_TAG_USERID)){
									entry.setUserID(cont);
								}
								else if(tagName.equals(XML_TAG_USERPASSWORD)){
									// The first UserPassword text goes to password1 and any later
									// one in the same User goes to password2; an explicit
									// UserPassword2 also sets password2, and each later write to
									// password2 overwrites the earlier one.
									if(!passwordSet) {
										entry.setPassword1(cont);
										passwordSet = true;
									}else
									{
										entry.setPassword2(cont);
									}
								}
								else if(tagName.equals(XML_TAG_USERPASSWORD2)){
									entry.setPassword2(cont);
								}
								else if(tagName.equals(XML_TAG_USEROPERATIONAUTHORITY)){
									entry.setOperationAuthority(cont);
								}
								else if(tagName.equals(XML_TAG_ENABLESETTING)){
									entry.setEnableSettingFlag(cont);
								}
							}
							// 終了タグのとき
							else if(eventUserType == XmlPullParser.END_TAG){
								endTagName = parser.getName();
								if(endTagName.equals(XML_TAG_USER))
								{
									dstList.add(entry);
									break;
								}else
								{
									// Closing any other element clears the current tag, so
									// whitespace between elements is not stored into the field
									// just closed.
									tagName = XML_TAG_NO_CURRENT;
								}
							}
						}
					}
				}
			}
		}
		catch (XmlPullParserException e) {
			Log.e(TAG,"parseXml XmlPullParserException :" + e.getMessage());
			e.printStackTrace();
			return false;
		}
		catch (IOException e) {
			Log.e(TAG,"parseXml IOException :" + e.getMessage());
			e.printStackTrace();
			return false;
		}
		return true;
	}


	/**
	 * Copies srcPath over destPath, truncating any existing destination, and returns true only
	 * when no IOException occurred. A missing source raises FileNotFoundException and gives false,
	 * and errors while closing are ignored without changing the result.
	 */
	boolean copyFile(String srcPath, String destPath) {

		FileChannel inChannel = null;
		FileChannel outChannel = null;
		boolean ret = false;
		try {
			inChannel = new FileInputStream(srcPath).getChannel();
			outChannel = new FileOutputStream(destPath).getChannel();
			inChannel.transferTo(0, inChannel.size(), outChannel);
			ret = true;
		} catch (IOException err) {
			err.printStackTrace();
			Log.e(TAG,"Password File Set Error:" + err.getMessage());
		} finally {
			if (inChannel != null) {
				try {
					inChannel.close();
				} catch (IOException e) {
					// nop
				}
			}
			if (outChannel != null) {
				try {
					outChannel.close();
				} catch (IOException e) {
					// nop
				}
			}
		}

		return ret;
	}

}
