/*
 * Stores typed key-value pairs in an XML file, grouped under group elements, like a small
 * preferences file. Writes go to an in-memory xmlData tree that the constructor seeds from the
 * existing file, and flush serializes that whole tree back over the file. Reads do not use the
 * tree but parse the file again each time, so a value that was put but not yet flushed is not
 * visible to get or read. Each value is an element named by its type with a name attribute:
 * putInt("count", 3) followed by flush gives <map><int name="count">3</int></map>.
 */
package jp.dradania.ht.activeauthenticate;

import android.util.Xml;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

public class XmlRWCmn {
    static final String TAG = "XmlRWCmn";
    /**
     * Group element used by the typed put and get helpers.
     */
    static final String DefaultTAG = "map";
    /**
     * Pending contents: the loaded file plus every later write, never cleared, so each flush
     * rewrites everything.
     */
    xmlData myXmlData;
    public String m_filename;

    public XmlRWCmn(String fname) {
        m_filename = fname;
        myXmlData = new xmlData();
        loadXmlData(fname);
    }

    /**
     * Adds or replaces in memory only; nothing reaches the file until flush.
     */
    public boolean write(String tag, String type, String name, String data) {
        myXmlData.add(tag, type, name, data);
        return true;
    }

    public boolean putInt(String key, int val) {
        String value = Integer.toString(val);
        myXmlData.add(DefaultTAG, "int", key, value);
        return true;
    }

    /**
     * Reads from the file and returns defValue when the file or key is missing or the text is not
     * an int; for example "abc" logs the exception and gives defValue.
     */
    public int getInt(String key, int defValue) {
        String strValue = readXmlData(m_filename, DefaultTAG, "int", key);
        if (strValue == null) {
            return defValue;
        }
        int iRtn = defValue;
        try {
            iRtn = Integer.parseInt(strValue);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return iRtn;
    }

    public boolean putString(String key, String val) {
        myXmlData.add(DefaultTAG, "string", key, val);
        return true;
    }

    /**
     * Null when the file or the key is missing.
     */
    public String getString(String key) {
        return readXmlData(m_filename, DefaultTAG, "string", key);
    }

    public boolean putBoolean(String key, boolean val) {
        String value;
        if (true == val)
            value = "true";
        else
            value = "false";

        myXmlData.add(DefaultTAG, "boolean", key, value);
        return true;
    }

    /**
     * Case-insensitive, so "TRUE" gives true, while any other text such as "yes" gives defValue.
     */
    public boolean getBoolean(String key, boolean defValue) {
        String strValue = readXmlData(m_filename, DefaultTAG, "boolean", key);
        if (strValue == null) {
            return defValue;
        }
        boolean rtn = defValue;
        if (strValue.equalsIgnoreCase("true")) {
            rtn = true;
        } else if (strValue.equalsIgnoreCase("false")) {
            rtn = false;
        }
        return rtn;
    }

    public String read(String tag, String type, String name) {
        return readXmlData(m_filename, tag, type, name);
    }

    public boolean flush(){
        // An empty tree leaves the file untouched and returns false.
        if(myXmlData.getSize()==0){
            return false;
        }
        File file = new File(m_filename);
        // Opening the stream truncates the file, so the output must include every value;
        // loadXmlData is what keeps earlier values in the tree.
        try (FileOutputStream fos = new FileOutputStream(file)) {

            OutputStreamWriter osw = new OutputStreamWriter(fos);
            BufferedWriter bw = new BufferedWriter(osw);

            XmlSerializer serializer = android.util.Xml.newSerializer();

            serializer.setOutput(bw);

            // Indentation is switched on after the declaration; readXmlData copes with the
            // whitespace it adds because it resets its state at each end tag.
            serializer.startDocument("utf-8", true);

            serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
            for(int i=0;i<myXmlData.getSize();i++){
                xmlTag instTag = myXmlData.getItem(i);
                String tagString = instTag.myTag;

                serializer.startTag(null, tagString);

                for(int j=0;j<instTag.getSize();j++){
                    xmlValues instVal = instTag.getItem(j);
                    serializer.startTag(null, instVal.tag);
                    // Each entry becomes <type name="key">value</type> inside its group element.
                    serializer.attribute(null, "name", instVal.name);
                    serializer.text( instVal.value );
                    serializer.endTag(null, instVal.tag);
                }

                serializer.endTag(null, tagString);
            }

            serializer.flush();
            serializer.endDocument();
            bw.close();
            osw.close();
            fos.close();

        }catch (Exception e){
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * ファイルに保存済みの値を読み込む。flush()は保持している値を全て書き出すため、保存済みの値も保持しておく。
     */
    private void loadXmlData(String filename) {
        File file = new File(filename);
        if (!file.exists()) {
            return;
        }
        try (FileInputStream fis = new FileInputStream(file)) {
            XmlPullParser myParser = android.util.Xml.newPullParser();
            myParser.setInput(new InputStreamReader(fis));
            String tagName = "";
            int eventType = myParser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    // An element with a name attribute is a value; one without it is a group whose
                    // name applies to the values that follow.
                    String nameAttr = myParser.getAttributeValue(null, "name");
                    if (nameAttr == null) {
                        tagName = myParser.getName();
                    } else {
                        // nextText reads the value and moves to its end tag; the current group
                        // name is used, so values that come before any group element get an empty
                        // group name.
                        myXmlData.add(tagName, myParser.getName(), nameAttr, myParser.nextText());
                    }
                }
                eventType = myParser.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Scans the whole file and keeps the last text that matches group, type and name, so with
     * duplicates the later one wins; these comparisons are case-sensitive, while xmlData and
     * xmlTag match keys ignoring case when adding.
     */
    private String readXmlData(String filename, String tag, String type, String name) {
        String sData = null;
        FileInputStream fis = null;
        try {
            File file = new File(filename);
            XmlPullParser myParser = android.util.Xml.newPullParser();
            if (!file.exists()) {
                return null;
            }
            fis = new FileInputStream(file);
            InputStreamReader isr = new InputStreamReader(fis);
            myParser.setInput(isr);

            int eventType = myParser.getEventType();
            String tagName = "", tagType = "", nameAttr = "";
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG: // タグを見つけた場合
                        String chkTagName = myParser.getName();
                        nameAttr = myParser.getAttributeValue(null, "name");
                        // A start tag with a name attribute marks a value element; one without it
                        // marks a group.
                        if (nameAttr != null) {
                            tagType = chkTagName;
                        } else {
                            tagName = chkTagName;  // タグ名保存
                        }
                        break;
                    case XmlPullParser.TEXT: // タグ内文字列を見つけた場合
                        String str = myParser.getText();
                        // タグの内容が指定された条件に一致するか
                        if (tagName.equals(tag) && tagType.equals(type) && nameAttr.equals(name)) {
                            sData = str;
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        // An end tag closes the value element if one is open, otherwise the group,
                        // so whitespace after a closing value tag matches no key.
                        if (tagType.length() != 0)
                            tagType = nameAttr = "";
                        else
                            tagName = "";
                        break;
                }
                // 次の要素へ
                eventType = myParser.next();
            }
            isr.close();
            fis.close();
            return sData;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (fis != null) fis.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return sData;
    }

    /**
     * One group element and its values, kept in insertion order.
     */
    private static class xmlTag {
        static final String TAG = "mxlTag";
        public String myTag = "none";
        private ArrayList<xmlValues> tagValues = new ArrayList<xmlValues>();

        public xmlTag(String mytag) {
            myTag = mytag;
            tagValues.clear();
        }

        /**
         * An existing entry with the same type and name, ignoring case, is replaced in place,
         * which keeps order and keys unique; otherwise the entry is appended.
         */
        public boolean add(String type, String name, String value) {
            xmlValues new_tagVal = new xmlValues(type, name, value);
            boolean update = false;
            if (tagValues.size() > 0) {
                for (int i = 0; i < tagValues.size(); i++) {
                    if (type.equalsIgnoreCase(tagValues.get(i).tag) && name.equalsIgnoreCase(tagValues.get(i).name)) {
                        tagValues.set(i, new_tagVal);
                        update = true;
                        break;
                    }
                }
            }
            if (update == false) {
                tagValues.add(new_tagVal);
            }

            return true;
        }

        public int getSize() {
            return tagValues.size();
        }

        public xmlValues getItem(int pos) {
            return tagValues.get(pos);
        }

        public boolean remove(String type, String name) {
            return true;
        }
    }

    private static class xmlValues {
        String tag = "";
        String name = "";
        String value = "";

        public xmlValues(String tag, String name, String value) {
            this.tag = tag;
            this.name = name;
            this.value = value;
        }
    }

    /**
     * Ordered list of groups; flush writes them in this order.
     */
    private class xmlData {
        static final String TAG = "xmlData";
        private ArrayList<xmlTag> xmlTags = new ArrayList<xmlTag>();

        public xmlData() {
            xmlTags.clear();
        }

        /**
         * Groups match by name ignoring case, so adding to "MAP" updates an existing "map" group;
         * a new group is created only when none matches.
         */
        public void add(String tag, String type, String name, String value) {
            boolean update = false;
            if (xmlTags.size() > 0) {
                for (int i = 0; i < xmlTags.size(); i++) {
                    if (xmlTags.get(i).myTag.equalsIgnoreCase(tag)) {
                        xmlTag updateTag = xmlTags.get(i);
                        updateTag.add(type, name, value);
                        xmlTags.set(i, updateTag);
                        update = true;
                    }
                }

            }
            if (update == false) {
                xmlTag newTag = new xmlTag(tag);
                newTag.add(type, name, value);
                xmlTags.add(newTag);
            }
        }

        public int getSize() {
            return xmlTags.size();
        }

        public xmlTag getItem(int pos) {
            if (pos > xmlTags.size()) return null;
            return xmlTags.get(pos);
        }
    }
}
