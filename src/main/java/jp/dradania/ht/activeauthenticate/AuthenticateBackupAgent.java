/*
 * Backs up and restores UserPassword.xml from the folder given by Util.getSecurityFolderPath. A
 * full backup first copies that file into getFilesDir() so the BackupAgentHelper superclass
 * includes it. After each restored file, the files-directory copy is moved back into the security
 * folder. Every superclass backup and restore call runs inside the shared LOCK monitor, and
 * copyDirectory recurses into itself and calls copyFile for each plain file.
 */
package jp.dradania.ht.activeauthenticate;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.app.backup.FullBackupDataOutput;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

/**
 *  バックアップ・リストアエージェント
 */
public class AuthenticateBackupAgent extends BackupAgentHelper {
    public static final String TAG = "BackupAgent";

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Static, so the four overridden callbacks synchronize on one object across all instances and
     * their superclass passes cannot run at the same time.
     */
    static final Object LOCK = new Object();


    /**
     * Returns false if the source is missing, a canonical path cannot be resolved or the copy
     * throws, and returns true without copying anything when both paths are the same file.
     * Otherwise the target is replaced by a full copy readable and writable only by the owner, and
     * with isdelete the source is removed only after the copy has succeeded.
     */
    private boolean copyFile(String oldPath, String newPath, boolean isdelete) {
        File oldFile = new File(oldPath);
        File newFile = new File(newPath);
        boolean ret = false;

        if(oldFile.exists() == false) {
            // コピー元ファイルが存在しない
            return ret;
        }

        try {
            // Canonical paths catch the same file named in two ways; without this check the delete
            // below would remove the source itself before it is read.
            if(oldFile.getCanonicalPath().equals(newFile.getCanonicalPath())) {
                // コピー元とコピー先が同じファイルの場合はそのまま残す
                return true;
            }
        } catch (IOException e) {
            return ret;
        }

        if(newFile.exists() == true){
            newFile.delete();
        }

        try {
            FileInputStream fis = new FileInputStream(oldFile);
            FileOutputStream fos = new FileOutputStream(newFile);
            FileChannel inChannel = fis.getChannel();
            FileChannel outChannel = fos.getChannel();
            outChannel.transferFrom(inChannel, 0, inChannel.size());
            newFile.setReadable(true, true);
            newFile.setWritable(true, true);

            outChannel.close();
            inChannel.close();
            fos.flush();

            fos.close();
            fis.close();
            ret = true;
        } catch (IOException e) {
            return ret;
        }
        if(isdelete == true){
            oldFile.delete();
        }

        return ret;
    }

    /**
     * Copies a tree recursively and returns true once every entry has been visited, since the
     * results of nested copies are not checked. It returns false only if the source is not a
     * directory, the target cannot be created or a canonical path fails. With isdelete each source
     * directory is deleted last, which java.io.File only does when the directory is empty.
     */
    private boolean copyDirectory(String srcDirName, String destDirName, boolean isdelete) {
        boolean ret = false;
        File srcDir = new File(srcDirName);
        File destDir = new File(destDirName);

        if (!srcDir.exists() || !srcDir.isDirectory()) {
            return ret;
        }

        if (!destDir.exists()) {
            if (!destDir.mkdirs()) {//目的ディレクトリが作成失敗時
                return ret;
            }
        }

        String[] fileNames = srcDir.list();
        for (int i = 0; i < fileNames.length; i++) {
            Log.d(TAG, "file[" + i + "]=" + fileNames[i]);
            File srcFile = new File(srcDirName, fileNames[i]);
            File destFile = new File(destDirName, fileNames[i]);
            if (srcFile.isDirectory()) {
                // サブディレクトリならば再帰呼び出し
                Log.d(TAG, "copy dir");
                try {
                    copyDirectory(srcFile.getCanonicalPath(), destFile.getCanonicalPath(), isdelete);
                } catch (IOException e) {
                    return ret;
                }
            } else if (srcFile.isFile()) {
                // ファイルならばファイルコピー
                Log.d(TAG, "copy file");
                try {
                    copyFile(srcFile.getCanonicalPath(), destFile.getCanonicalPath(), isdelete);
                } catch (IOException e) {
                    return ret;
                }

            }
        }

        if(isdelete == true){
            //コピー元ディレクトリは削除
            srcDir.delete();
        }

        return true;

    }

    @Override
    public void onFullBackup(FullBackupDataOutput data) throws IOException {
        Log.i(TAG, "onFullBackup...");

        File filesDir = getFilesDir();
        String fileName = new File(filesDir,"UserPassword.xml").getCanonicalPath();

        // isdelete is false, so the security-folder original stays in place; if that original is
        // missing, copyFile returns before the staged path is touched.
        copyFile(Util.getSecurityFolderPath(getApplicationContext())+"/UserPassword.xml",fileName,false);
        synchronized (LOCK) {
            super.onFullBackup(data);
        }

    }

    @Override
    public void onRestoreFile(ParcelFileDescriptor data, long size,
                              File destination, int type, long mode, long mtime)
            throws IOException {
        Log.i(TAG, "onRestoreFile...");
        synchronized (LOCK) {
            super.onRestoreFile(data, size, destination, type, mode, mtime);
        }

        File filesDir = getFilesDir();
        String srcFileName = new File(filesDir,"UserPassword.xml").getCanonicalPath();
        String destFileName = Util.getSecurityFolderPath(getApplicationContext())+"/UserPassword.xml";

        // Runs after every restored file: while the files-directory copy is absent copyFile
        // returns false and nothing changes, and once it exists the file is moved into the
        // security folder and the staged copy deleted.
        copyFile(srcFileName,destFileName,true);

    }

    @Override
    public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data,
                         ParcelFileDescriptor newState) throws IOException {
        Log.i(TAG, "Backup...");
        synchronized (LOCK) {
            super.onBackup(oldState, data, newState);
        }
    }

    @Override
    public void onRestore(BackupDataInput data, int appVersionCode,
                          ParcelFileDescriptor newState) throws IOException {
        Log.i(TAG, "Restore...");
        synchronized (LOCK) {
            super.onRestore(data, appVersionCode, newState);
        }
    }
}
