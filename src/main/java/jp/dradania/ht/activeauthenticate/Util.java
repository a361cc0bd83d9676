/*
 * Picks the folder for security files from the device model, using a lowercase substring match on
 * Build.MODEL with the app's files directory as the default. The checks run in order and each
 * match overwrites the previous one, so a model name containing both "x400" and "g600" yields the
 * files directory.
 */
package jp.dradania.ht.activeauthenticate;

import android.content.Context;
import android.os.Build;

public class Util {

    private static final String TAG = "ActiveUtil";

    public static String getSecurityFolderPath(Context context) {
        // 既定: アプリのfilesディレクトリ
        String securityDstAbsPath = context.getFilesDir().getAbsolutePath();

        if (Build.MODEL.toLowerCase().contains("g400")) {
            securityDstAbsPath = "/data/system";
        }

        if (Build.MODEL.toLowerCase().contains("x400")) {
            securityDstAbsPath = "/data/oem";
        }

        if (Build.MODEL.toLowerCase().contains("g600")) {
            securityDstAbsPath = context.getFilesDir().getAbsolutePath();
        }

        if (Build.MODEL.toLowerCase().contains("g650")) {
            securityDstAbsPath = context.getFilesDir().getAbsolutePath();
        }
        return securityDstAbsPath;
    }

}
