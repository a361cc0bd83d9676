/*
 * Hashes a string after prepending a fixed prefix, using MessageDigest with DEFAULT_ALGORITHM, and
 * returns the digest as lowercase hex; a null input or an unavailable algorithm gives null.
 */
package jp.dradania.ht.activeauthenticate;

import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 簡易なパスワード暗号化クラス
 */
public class MessageDigestEncryptor {

    /** TAG */
    public static final String TAG = "MessageDigestEncryptor";

    /** 既定のアルゴリズム */
    public static final String DEFAULT_ALGORITHM = "MD5";

    /**
     * コンストラクタ(使用不可）
     *
     */
    private MessageDigestEncryptor() {
    }

    /**
     * クリアテキストを暗号化する.
     * @param str クリアテキスト
     * @return ハッシュ値の16進数文字列(失敗時はnull)
     */
    public static String encode(String str) {
        if (str == null) {
            return null;
        }

        String dataStr = null;
        byte[] dataBytes = null;
        try {
            MessageDigest md = MessageDigest.getInstance(DEFAULT_ALGORITHM);
            // Equal inputs give equal hex, so a stored value and a newly hashed one can be
            // compared by string equality.
            dataStr = String.format("%s%s",
                "SALT_PLACEHOLDER", str);
            dataBytes = dataStr.getBytes();
            md.update(dataBytes);
            dataStr = convertHexString(md.digest());
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, " MessageDigest.getInstance : " + e.getMessage());
            dataStr = null;
        }
        return dataStr;
    }

    /**
     * バイト型配列を１６進数文字列にする.
     * @param digest バイト型配列
     * @return １６進数文字列
     */
    private static String convertHexString(byte[] digest) {
        StringBuffer hexStr = new StringBuffer(digest.length * 2);
        int b = 0x00;
        for (int i = 0; i < digest.length; i++) {
            // Masking maps a signed byte to 0–255, so -1 prints "ff"; values below 16 get a
            // leading zero, so 10 prints "0a", and a 16-byte MD5 digest becomes 32 characters.
            b = digest[i] & 0x000000FF;
            if (0x00000010 > b) {
                hexStr.append("0");
            }
            hexStr.append(Integer.toHexString(b));
        }
        return hexStr.toString();
    }
}
