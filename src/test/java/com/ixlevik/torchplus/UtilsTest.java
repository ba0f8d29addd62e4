/*
 * Robolectric tests for the AppUtils and TorchPlusDbHelper calls the vault screens use. They cover
 * storage type by the stored internal and external root prefs, file name, size and kind helpers,
 * when a cloud backup service gets started, and DocumentFile lookup through a stored SD tree URI.
 * They also run the hidden-file and files-folder tables through insert, query, update and delete,
 * and through an upgrade from a hand-made version-1 database. The count and rows helpers close
 * each cursor they read.
 */
package com.ixlevik.torchplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.DocumentsContract;

import com.ixlevik.torchplus.backup.BackupToCloudService;
import com.ixlevik.torchplus.utils.AppUtils;
import com.ixlevik.torchplus.utils.TorchPlusDbHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The AppUtils and TorchPlusDbHelper rules the vault screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    /**
     * This is the one application context the preferences, services and database helpers in every
     * test here are used with.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void storageTypeFileNamesSizesAndKinds() {
        // Before either storage pref is written, even an SD-card style path counts as internal
        // storage, type 0.
        assertEquals(0, AppUtils.getStorageType(app, "/storage/1234-ABCD/a.txt"));
        AppUtils.putStringPref(app, "pref_int_storage_name", "/storage/emulated/0");
        AppUtils.putStringPref(app, "pref_ext_storage_name", "/storage/1234-ABCD");
        // With the external root set to /storage/1234-ABCD, a path under it is type 1.
        assertEquals(1, AppUtils.getStorageType(app, "/storage/1234-ABCD/DCIM/a.jpg"));
        assertEquals(0, AppUtils.getStorageType(app, "/storage/emulated/0/Download/a.txt"));
        AppUtils.putStringPref(app, "pref_ext_storage_name", "/storage");
        // The external name is changed to /storage, a prefix of the internal root. The internal
        // download path still gives 0, so the shorter external name does not claim it.
        assertEquals(0, AppUtils.getStorageType(app, "/storage/emulated/0/Download/a.txt"));

        // getFileName keeps every dot after the last slash. Without extension, only the last
        // suffix is dropped: c.tar.gz becomes c.tar.
        assertEquals("c.tar.gz", AppUtils.getFileName("/a/b/c.tar.gz"));
        assertEquals("c.tar", AppUtils.getFileNameWithoutExtension("/a/b/c.tar.gz"));
        // The name c has no dot, so the result is empty. The dot in the folder a.b is not used.
        assertEquals("", AppUtils.getFileNameWithoutExtension("/a.b/c"));

        // Zero prints with no unit. 500 stays in bytes, 1536/1024 = 1.5 gives "1.5 KB", and
        // 5*1024*1024 gives "5 MB" with no decimal part.
        assertEquals("0", AppUtils.formatFileSize(0));
        assertEquals("500 B", AppUtils.formatFileSize(500));
        assertEquals("1.5 KB", AppUtils.formatFileSize(1536));
        assertEquals("5 MB", AppUtils.formatFileSize(5L * 1024 * 1024));

        // The kind is decided from the path's extension alone. The files need not exist.
        assertTrue(AppUtils.isImageFile("/a/p.png"));
        assertFalse(AppUtils.isImageFile("/a/v.mp4"));
        assertTrue(AppUtils.isVideoFile("/a/v.mp4"));
        assertTrue(AppUtils.isAudioFile("/a/s.mp3"));
        assertFalse(AppUtils.isAudioFile("/a/d.pdf"));
    }

    // The backup service starts for pro users only, when an auto backup is on or the run is manual.
    @Test
    public void cloudBackupStartsOnlyForProWithAutoBackupOrManual() {
        // No pro flag is set yet, so even a manual run (true) starts nothing.
        AppUtils.scheduleCloudBackup(app, true);
        assertNull(shadowOf(app).getNextStartedService());

        AppUtils.putBooleanPref(app, "pref_pro_app_purchased", true);
        AppUtils.putBooleanPref(app, "pref_google_drive_auto_backup", false);
        AppUtils.putBooleanPref(app, "pref_dropbox_auto_backup", false);
        // With pro bought and both auto backups off, an automatic run (false) starts nothing, but
        // a manual run starts BackupToCloudService.
        AppUtils.scheduleCloudBackup(app, false);
        assertNull(shadowOf(app).getNextStartedService());
        AppUtils.scheduleCloudBackup(app, true);
        // getNextStartedService removes what it returns, so each later check sees only what the
        // next call started.
        assertEquals(BackupToCloudService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // Turning on one auto backup, Dropbox here, is enough for an automatic run to start the
        // service.
        AppUtils.putBooleanPref(app, "pref_dropbox_auto_backup", true);
        AppUtils.scheduleCloudBackup(app, false);
        assertEquals(BackupToCloudService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    // The SD card root maps to the stored tree itself; a folder the tree does not hold gives null.
    @Test
    public void findDocumentFileWalksTheStoredTree() {
        // The tree's document id is the volume id followed by a colon (%3A percent-encoded), which
        // names the card's root.
        Uri tree = Uri.parse("content://com.android.externalstorage.documents/tree/1234-ABCD%3A");
        AppUtils.putStringPref(app, "pref_ext_uri_tree", tree.toString());
        // The volume's root path resolves to the tree root's own document URI without querying any
        // provider.
        assertEquals(DocumentsContract.buildDocumentUriUsingTree(tree, "1234-ABCD:"),
                AppUtils.findDocumentFile("/storage/1234-ABCD", app).getUri());
        // No documents provider is registered for the authority yet, so a child folder cannot be
        // listed and the lookup gives null.
        assertNull(AppUtils.findDocumentFile("/storage/1234-ABCD/Music", app));

        // Over a tree that holds Music: a missing middle folder gives null, not the root's Music.
        File volume = new File(app.getCacheDir(), "sd");
        // The real folder stands in for the card. SdCardDocuments uses file paths as document ids,
        // so its children are real files.
        assertTrue(new File(volume, "Music").mkdirs());
        Robolectric.setupContentProvider(TestHelpers.SdCardDocuments.class, tree.getAuthority());
        // The tree's document id is now the volume path, so child queries list the files inside
        // volume.
        AppUtils.putStringPref(app, "pref_ext_uri_tree", DocumentsContract.buildTreeDocumentUri(tree.getAuthority(), volume.getPath()).toString());
        assertEquals("Music", AppUtils.findDocumentFile("/storage/1234-ABCD/Music", app).getName());
        // The lookup walks one path segment at a time. Missing is not a child of the root, so it
        // stops there and returns null.
        assertNull(AppUtils.findDocumentFile("/storage/1234-ABCD/Missing/Music", app));
    }

    // Hidden-file rows: insert, query by type (and folder, newest first), rename a folder for one type, sync flags, delete.
    @Test
    public void hiddenFileRowsInsertQueryUpdateDelete() {
        TorchPlusDbHelper db = new TorchPlusDbHelper(app);
        // Four rows are inserted: three of type Files (two in Work, one in Home) and one of type
        // Images in Work. All start unsynced.
        db.insertHiddenFile("/s/a.txt", "/v/a.txt", "Work", "Files", 0);
        db.insertHiddenFile("/s/b.txt", "/v/b.txt", "Work", "Files", 0);
        db.insertHiddenFile("/s/c.jpg", "/v/c", "Work", "Images", 0);
        db.insertHiddenFile("/s/d.txt", "/v/d.txt", "Home", "Files", 0);

        // Each row reads as old name|new name|sync flag. b, inserted after a, comes first.
        assertEquals(Arrays.asList("/s/b.txt|/v/b.txt|0", "/s/a.txt|/v/a.txt|0"),
                rows(db.queryHiddenFilesByTypeAndFolder("Work", "Files")));
        // queryHiddenFiles filters by type only, so the Files rows of both folders count: a, b and
        // d.
        assertEquals(3, count(db.queryHiddenFiles("Files")));
        assertEquals(1, count(db.queryHiddenFilesByType("Images")));

        // The rename is limited to the Files type, so the Images row c.jpg stays in Work, as
        // checked next.
        db.updateHiddenFilesFolderName("Work", "Office", "Files");
        assertEquals(2, count(db.queryHiddenFilesByTypeAndFolder("Office", "Files")));
        assertEquals(1, count(db.queryHiddenFilesByTypeAndFolder("Work", "Images")));

        // The row is found by its vault path. Only a's flag changes, to 1.
        db.updateHiddenFileSyncByNewName("/v/a.txt", 1);
        assertEquals(Arrays.asList("/s/b.txt|/v/b.txt|0", "/s/a.txt|/v/a.txt|1"),
                rows(db.queryHiddenFilesByTypeAndFolder("Office", "Files")));
        Cursor home = db.queryHiddenFilesByTypeAndFolder("Home", "Files");
        home.moveToFirst();
        // Here the row is found by its id column, read from the cursor before the update. The
        // cursor is closed right after.
        db.updateHiddenFileSyncById(home.getString(home.getColumnIndexOrThrow("HiddenFilesColumnID")), 1);
        home.close();
        assertEquals(Arrays.asList("/s/d.txt|/v/d.txt|1"), rows(db.queryHiddenFilesByTypeAndFolder("Home", "Files")));

        // Deleting by vault path removes only b. a keeps its synced flag.
        db.deleteHiddenFile("/v/b.txt");
        assertEquals(Arrays.asList("/s/a.txt|/v/a.txt|1"), rows(db.queryHiddenFilesByTypeAndFolder("Office", "Files")));
    }

    // Folder rows of the files tab: insert, exists, rename by id, delete by id.
    @Test
    public void fileFolderRowsInsertExistRenameDelete() {
        TorchPlusDbHelper db = new TorchPlusDbHelper(app);
        // The second argument is stored in the PIN id column, as read back below.
        db.insertFoldersFile("My Files", "1234");
        assertTrue(db.existsFoldersFile("My Files"));
        assertFalse(db.existsFoldersFile("Other"));

        Cursor cur = db.queryFoldersFiles();
        cur.moveToFirst();
        // The id is read so the rename and delete below can target this row. existsFoldersFile
        // looks rows up by name.
        String id = cur.getString(cur.getColumnIndexOrThrow("FoldersTableFilesColumnID"));
        assertEquals("1234", cur.getString(cur.getColumnIndexOrThrow("FoldersTableFilesPINID")));
        cur.close();

        // After renaming by id, the old name no longer exists and the new one does.
        db.updateFoldersFileName(id, "Papers");
        assertFalse(db.existsFoldersFile("My Files"));
        assertTrue(db.existsFoldersFile("Papers"));
        db.deleteFoldersFile(id);
        assertEquals(0, count(db.queryFoldersFiles()));
    }

    // A version-1 database gains the sync column (0 for old rows) and the files folder table.
    @Test
    public void upgradeFromVersionOneAddsSyncColumnAndFileFolders() {
        // The file is made under the helper's own database name, so the helper opens and upgrades
        // this file rather than a new one.
        SQLiteDatabase old = app.openOrCreateDatabase("torchplusDB", 0, null);
        // This is the version-1 table: it has the same columns as now but no HiddenFilesIsSync
        // column.
        old.execSQL("CREATE TABLE HiddenFilesTableName(HiddenFilesColumnID INTEGER PRIMARY KEY AUTOINCREMENT, HiddenFilesOldName VARCHAR, HiddenFilesNewName VARCHAR, HiddenFilesFolderName VARCHAR, HiddenFilesType VARCHAR)");
        old.execSQL("INSERT INTO HiddenFilesTableName(HiddenFilesOldName, HiddenFilesNewName, HiddenFilesFolderName, HiddenFilesType) VALUES (?, ?, ?, ?)",
                new Object[]{"/s/a.txt", "/v/a.txt", "Work", "Files"});
        // Stamping version 1 makes the helper's upgrade path run when it next opens the file.
        old.setVersion(1);
        old.close();

        TorchPlusDbHelper db = new TorchPlusDbHelper(app);
        // The old row survives the upgrade and reads sync 0.
        assertEquals(Arrays.asList("/s/a.txt|/v/a.txt|0"), rows(db.queryHiddenFilesByTypeAndFolder("Work", "Files")));
        // The folder insert works only if the upgrade created the files-folder table.
        db.insertFoldersFile("My Files", "1234");
        assertTrue(db.existsFoldersFile("My Files"));
        // The upgrade ends at version 3.
        assertEquals(3, db.getReadableDatabase().getVersion());
    }

    /**
     * Reads the row count and closes the cursor, so callers can pass a query straight in.
     */
    private static int count(Cursor cur) {
        int n = cur.getCount();
        cur.close();
        return n;
    }

    /**
     * A new cursor sits before the first row, so moveToNext visits every row in query order. The
     * sync flag is read as a string, "0" or "1".
     */
    private static List<String> rows(Cursor cur) {
        List<String> out = new ArrayList<>();
        while (cur.moveToNext()) {
            out.add(cur.getString(cur.getColumnIndexOrThrow("HiddenFilesOldName")) + "|"
                    + cur.getString(cur.getColumnIndexOrThrow("HiddenFilesNewName")) + "|"
                    + cur.getString(cur.getColumnIndexOrThrow("HiddenFilesIsSync")));
        }
        cur.close();
        return out;
    }
}
