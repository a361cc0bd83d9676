/*
 * Tests the rules the user jobs rely on by running the import file check, the XML writer and
 * parser, and the parcel on sample users. Each import test writes its XML to the shared import
 * file through check, and the file is deleted after every test. The two fixed users are compared
 * field by field through fields.
 */
package jp.dradania.ht.activeauthenticate;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import java.util.ArrayList;
import java.util.List;

import jp.dradania.ht.activeauthenticateuser.UserAccountInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules the user jobs rest on: the import file check, the user list XML and the parcel.
 */
@RunWith(RobolectricTestRunner.class)
public class UserAccountRulesTest {

    private final UserAccountInfo userA = Device.user("a01", "passA", "nfcA", "1");
    private final UserAccountInfo userB = Device.user("b02", "passB", "", "0");

    @After
    public void removeImportFile() {
        // Deleting the file after each test keeps one test's XML from reaching the next test's
        // check.
        UserAccountJobsTest.IMPORT.delete();
    }

    private int check(String xml) throws Exception {
        UserAccountJobsTest.writeImport(xml);
        // The XML goes to the import file first because checkUserList reads that file; 0 means the
        // file passed.
        return new UserAccountListLoad(Device.app()).checkUserList();
    }

    /**
     * The order here fixes the comparison order, and List equality compares element by element, so
     * one mismatched field fails the test.
     */
    private static List<String> fields(UserAccountInfo info) {
        return asList(info.getUserName(), info.getUserID(), info.getPassword1(), info.getPassword2(),
                info.getOperationAuthority(), info.getEnableSettingFlag());
    }

    @Test
    public void theImportCheckCountsTheTagsOfEachUser() throws Exception {
        String two = UserAccountListXMLFileUtility.createXml(asList(userA, userB));
        assertEquals(0, check(two));
        // one to two password tags a user
        assertEquals(0, check(two.replace("<UserPassword2></UserPassword2>", "")));
        // Drops every UserPassword2 and the first UserPassword, so the first user has no password
        // tag at all.
        String onePassword = two.replaceAll("<UserPassword2>[^<]*</UserPassword2>", "")
                .replaceFirst("<UserPassword>[^<]*</UserPassword>", "");
        assertEquals(UserAccountListLoad.STATUS_ERROR_IMPORT_FILE_FORMAT, check(onePassword));
        // the users that the parser finds must match the tags
        String strayTags = two.replace("</UserInfo>", "<UserName>x</UserName><UserID>x</UserID>"
                + "<UserPassword>x</UserPassword><UserOperationAuthority></UserOperationAuthority>"
                + "<EnableSetting>0</EnableSetting></UserInfo>");
        // The replace hits every closing UserInfo, so each user gets an extra set of tags.
        assertEquals(UserAccountListLoad.STATUS_ERROR_IMPORT_FILE_FORMAT, check(strayTags));
    }

    @Test
    public void theXmlThatCreateXmlWritesIsReadBackByTheParser() {
        UserAccountInfo noFlag = new UserAccountInfo("name-e05", "e05", "hash", null, "", null);
        List<UserAccountInfo> read = new ArrayList<>();
        assertTrue(UserAccountListLoad.UserAccountFileParseXml(
                UserAccountListXMLFileUtility.createXml(asList(userA, noFlag)), read));
        assertEquals(2, read.size());
        assertEquals(fields(userA), fields(read.get(0)));
        // The two null arguments of noFlag read back as "" and "0".
        assertEquals(asList("name-e05", "e05", "hash", "", "", "0"), fields(read.get(1)));
    }

    @Test
    public void userAccountInfoKeepsEachFieldThroughAParcel() {
        Parcel parcel = Parcel.obtain();
        userA.writeToParcel(parcel, 0);
        // Reading starts where writing stopped, so the position is reset to 0 before
        // createFromParcel.
        parcel.setDataPosition(0);
        assertEquals(fields(userA), fields(UserAccountInfo.CREATOR.createFromParcel(parcel)));
        parcel.recycle();
    }
}
