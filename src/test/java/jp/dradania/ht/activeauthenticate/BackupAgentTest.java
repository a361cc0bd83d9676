/*
 * Loads the application's declared backup agent by name and runs it against the user list file. A
 * full backup must leave UserPassword.xml byte for byte as it was, and after the file is deleted,
 * restoring the saved bytes must recreate it unchanged.
 */
package jp.dradania.ht.activeauthenticate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.app.backup.BackupAgent;
import android.app.backup.FullBackupDataOutput;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BackupAgentTest {

    @Test
    public void fullBackupAndRestoreKeepTheUserList() throws Exception {
        Device.writeUsers(Device.user("a01", "passA", "", "1"));
        File list = new File(Util.getSecurityFolderPath(Device.app()), "UserPassword.xml");
        byte[] content = Files.readAllBytes(list.toPath());
        // the agent that the manifest names
        String name = Device.app().getApplicationInfo().backupAgentName;
        // asSubclass throws ClassCastException if the declared class is not a BackupAgent, which
        // fails the test at once.
        BackupAgent agent = Robolectric.buildBackupAgent(Class.forName(name).asSubclass(BackupAgent.class))
                .create().get();

        agent.onFullBackup(new FullBackupDataOutput(Long.MAX_VALUE));
        assertTrue(list.exists());
        assertArrayEquals(content, Files.readAllBytes(list.toPath()));

        // The snapshot is copied to a cache file first, since the original is deleted before the
        // restore reads it back.
        File backup = new File(Device.app().getCacheDir(), "backup");
        Files.write(backup.toPath(), content);
        assertTrue(list.delete());
        try (ParcelFileDescriptor data = ParcelFileDescriptor.open(backup, ParcelFileDescriptor.MODE_READ_ONLY)) {
            agent.onRestoreFile(data, content.length, list, BackupAgent.TYPE_FILE, -1, 0);
        }
        assertTrue(list.exists());
        assertArrayEquals(content, Files.readAllBytes(list.toPath()));
    }
}
