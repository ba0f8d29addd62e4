/*
 * Robolectric tests that drive the Drive and Dropbox backup screens and BackupToCloudService end
 * to end. setUp sets system properties that the assertions show decide where each cloud's content
 * lands and which account signs in, creates the vault folder and the restore folder under external
 * storage, and runs AsyncTask work inline. A test hides files by writing them into the vault and
 * inserting their database rows, signs in through the screens as a user would, then runs the
 * service and waits until it stops itself. The results are read back through a Drive client, the
 * names in the Dropbox folder, files on disk and the HiddenFilesIsSync flags of the rows.
 */
package com.ixlevik.torchplus;

import static com.ixlevik.torchplus.TestHelpers.clickPositive;
import static com.ixlevik.torchplus.TestHelpers.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.ixlevik.torchplus.activities.BackupDriveActivity;
import com.ixlevik.torchplus.activities.BackupDropboxActivity;
import com.ixlevik.torchplus.backup.BackupToCloudService;
import com.ixlevik.torchplus.utils.TorchPlusDbHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The Drive and Dropbox backup screens and BackupToCloudService, over the stand-in clouds' folders. */
@RunWith(RobolectricTestRunner.class)
public class BackupTest {
    /**
     * The account names the sign-ins end with; tests expect them both stored in preferences and
     * shown on the screen.
     */
    private static final String GOOGLE_EMAIL = "drive.user@example.com";
    private static final String DROPBOX_EMAIL = "box.user@example.com";

    /**
     * A fresh temporary folder for each test, deleted afterwards, so no upload survives into the
     * next test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The application context shared by the database helper and the preferences the screens read.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private File driveDir;
    private File dropboxDir;
    private File vaultDir;

    @Before
    public void setUp() throws IOException {
        driveDir = tmp.newFolder("drive");
        dropboxDir = tmp.newFolder("dropbox");
        // The cloud folders and accounts are passed as JVM-wide system properties, so tearDown
        // must clear them, or they would carry into other test classes run in the same JVM.
        System.setProperty("torchplus.drive.dir", driveDir.getPath());
        System.setProperty("torchplus.dropbox.dir", dropboxDir.getPath());
        System.setProperty("torchplus.google.account", GOOGLE_EMAIL);
        System.setProperty("torchplus.dropbox.account", DROPBOX_EMAIL);
        // External storage must read as mounted before the vault and restore folders are created
        // under it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // mkdirs returning true proves the vault folder did not exist yet, so each test starts
        // with an empty vault.
        vaultDir = new File(Environment.getExternalStorageDirectory(), ".torchplus/.torchplus_DoNotDelete/.file");
        assertTrue(vaultDir.mkdirs());
        // The folder that selected restores write into; the failure tests delete it to make such a
        // restore fail.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "torchplus").mkdirs());
        // Tasks run where they are executed; their results arrive on the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The sync menu starts the service only while this flag is set, as the Drive sign-in test
        // checks by turning it off and on again.
        prefs().edit().putBoolean("pref_pro_app_purchased", true).commit();
    }

    @After
    public void tearDown() {
        // Cleared after every test, whatever the result, so the next test sets its own values.
        System.clearProperty("torchplus.drive.dir");
        System.clearProperty("torchplus.dropbox.dir");
        System.clearProperty("torchplus.google.account");
        System.clearProperty("torchplus.dropbox.account");
    }

    @Test
    public void serviceUploadsDatabaseAndHiddenFilesToBothCloudsAndMarksThemSynced() throws Exception {
        // One file of each type; the expected Dropbox names differ by type, images and videos
        // getting a suffix.
        File image = hide("IMG_1", "Images", "image bytes");
        File video = hide("VID_1", "Videos", "video bytes");
        File doc = hide("notes.pdf", "Files", "pdf bytes");
        signInEverywhere();

        // runService returns only after the service stopped itself or after 20 seconds.
        ServiceController<BackupToCloudService> controller = runService();
        BackupToCloudService service = controller.get();

        // The service runs in the foreground; its notification must use a channel that exists in
        // NotificationManager.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertNotNull(notification);
        assertEquals("com.ixlevik.torchplus.service", notification.getChannelId());
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(nm.getNotificationChannel("com.ixlevik.torchplus.service"));
        assertTrue(shadowOf(service).isStoppedBySelf());

        // A text copy of the database is written next to the database file and uploaded to both
        // clouds as torchplusDB.txt.
        assertTrue(new File(context.getDatabasePath("torchplusDB").getParentFile(), "torchplusDB.txt").isFile());
        // In Drive each file is named by its full vault path.
        assertEquals("image bytes", driveContent(image.getPath()));
        assertEquals("video bytes", driveContent(video.getPath()));
        assertEquals("pdf bytes", driveContent(doc.getPath()));
        assertNotNull(inDrive("torchplusDB.txt"));
        // A Dropbox name is the vault path with every "/" replaced by "><><", plus "jpg" or "mp4"
        // for images and videos; for "/a/IMG_1" that is "><><a><><IMG_1jpg". A file of type Files
        // gets no suffix.
        assertEquals("image bytes", read(new File(dropboxDir, image.getPath().replace("/", "><><") + "jpg")));
        assertEquals("video bytes", read(new File(dropboxDir, video.getPath().replace("/", "><><") + "mp4")));
        assertEquals("pdf bytes", read(new File(dropboxDir, doc.getPath().replace("/", "><><"))));
        assertTrue(new File(dropboxDir, "torchplusDB.txt").isFile());
        // All three rows, one per uploaded file, end with the sync flag set to 1.
        assertEquals(3, countRows("HiddenFilesIsSync = 1"));
    }

    @Test
    public void driveSignInShowsAccountSwitchesStorePrefsSyncStartsServiceAndLogoutSignsOut() {
        // Signed in through the screen, so the account was saved by the screen's own code.
        ActivityController<BackupDriveActivity> controller = signInToDrive();
        BackupDriveActivity activity = controller.get();

        assertAccountShownAndSwitchesStored(activity, GOOGLE_EMAIL, "pref_google_drive");

        // Sync starts the service only behind the purchase check.
        prefs().edit().putBoolean("pref_pro_app_purchased", false).commit();
        // With the purchase flag off, the sync item does nothing, so no service is started.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_sync));
        assertEquals(null, shadowOf(activity).getNextStartedService());
        prefs().edit().putBoolean("pref_pro_app_purchased", true).commit();
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_sync));
        Intent started = shadowOf(activity).getNextStartedService();
        assertEquals(BackupToCloudService.class.getName(), started.getComponent().getClassName());

        // Logging out needs the confirm dialog; afterwards the Login button shows again.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_logout));
        clickPositive();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnLogin).getVisibility());
        // Pausing and resuming runs the refresh again; the Login button staying visible shows the
        // sign out is not undone.
        controller.pause().resume();
        idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnLogin).getVisibility());
    }

    @Test
    public void driveListsBackupsRestoresAllAndSelectedAndDeletesSelected() throws Exception {
        // Two files are backed up; "later" is hidden after the run, so it has a row but no copy in
        // Drive.
        File image = hide("IMG_1", "Images", "image bytes");
        File doc = hide("notes.pdf", "Files", "pdf bytes");
        signInEverywhere();
        runService();
        hide("later", "Images", "not backed up");

        ActivityController<BackupDriveActivity> controller = Robolectric.buildActivity(BackupDriveActivity.class).setup();
        BackupDriveActivity activity = controller.get();
        idle();
        ListView list = activity.findViewById(R.id.listView1);
        // Only the two backed-up files are listed, not "later".
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("IMG_1", ((TextView) row.findViewById(R.id.textViewNote)).getText().toString());
        // The time stamp has the shape "dd/dd/dddd dd:dd:dd" in digits.
        assertTrue(((TextView) row.findViewById(R.id.textViewTimeStamp)).getText().toString().matches("\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d:\\d\\d"));
        // The row of an image shows the grey image icon.
        assertEquals(R.drawable.ic_image_grey, shadowOf(((android.widget.ImageView) row.findViewById(R.id.imageViewThumb)).getDrawable()).getCreatedFromResId());

        // Restore all: the database copy and every file come back to their paths, rows marked synced.
        assertTrue(image.delete() && doc.delete());
        // Restore all, confirmed next.
        activity.findViewById(R.id.layRestore).performClick();
        clickPositive();
        assertEquals("image bytes", read(image));
        assertEquals("pdf bytes", read(doc));
        // Only two rows remain, where there were three: restoring all replaces the database with
        // the backed-up copy, made before "later" was hidden, so that row is gone.
        assertEquals(2, countRows("1 = 1"));
        assertEquals(2, countRows("HiddenFilesIsSync = 1"));

        // Restore selected: into /sdcard/torchplus with the type's extension.
        selectAndClick(list, R.id.action_restore, 0);
        // Row 0 is IMG_1; a selected image restores into the torchplus folder with ".jpg" added.
        assertEquals("image bytes", read(new File(Environment.getExternalStorageDirectory(), "torchplus/IMG_1.jpg")));

        // Delete selected: gone from Drive, the row's sync flag reset.
        selectAndClick(list, R.id.action_delete, 1);
        // Row 1 is notes.pdf; the delete needs the confirm dialog.
        clickPositive();
        assertEquals(null, inDrive(doc.getPath()));
        assertNotNull(inDrive(image.getPath()));
        // The deleted file's row stays but is no longer flagged synced.
        assertEquals(0, countRows("HiddenFilesIsSync = 1 and HiddenFilesNewName = ?", doc.getPath()));
        // The deleted file also leaves the list.
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void dropboxLoginFetchesEmailSwitchesStorePrefsSyncStartsServiceAndLogoutForgetsToken() {
        // Dropbox only, so Drive holds nothing in this test.
        ActivityController<BackupDropboxActivity> controller = signInToDropbox();
        BackupDropboxActivity activity = controller.get();

        // The login leaves a non-empty access token in preferences.
        assertFalse(prefs().getString(BackupDropboxActivity.ACCESS_TOKEN_PREF_KEY, "").isEmpty());
        assertAccountShownAndSwitchesStored(activity, DROPBOX_EMAIL, "pref_dropbox");

        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_sync));
        // The purchase flag from setUp is on, so sync starts the service.
        assertEquals(BackupToCloudService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());

        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_logout));
        clickPositive();
        // Logging out stores an empty token rather than removing the key, so the default "x" is
        // not returned.
        assertEquals("", prefs().getString(BackupDropboxActivity.ACCESS_TOKEN_PREF_KEY, "x"));
        // After a refresh with no token, the screen offers Login again.
        controller.pause().resume();
        idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnLogin).getVisibility());
    }

    @Test
    public void dropboxListsDecodedNamesRestoresAllAndSelectedAndDeletesSelected() throws Exception {
        File image = hide("IMG_1", "Images", "image bytes");
        File video = hide("VID_1", "Videos", "video bytes");
        File doc = hide("notes.pdf", "Files", "pdf bytes");
        File clip = hide("clip.mp4", "Files", "clip bytes");
        signInToDropbox();
        runService();
        hide("later", "Images", "not backed up");

        BackupDropboxActivity activity = Robolectric.buildActivity(BackupDropboxActivity.class).setup().get();
        idle();
        ListView list = activity.findViewById(R.id.listView1);
        // Four backups are listed; "later", hidden after the run, is not among them.
        assertEquals(4, list.getAdapter().getCount());
        java.util.List<String> names = new java.util.ArrayList<>();
        for (int i = 0; i < 4; i++) {
            names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.textViewNote)).getText().toString());
        }
        // The list shows each file's own name: the encoded vault folder and the type suffix are
        // removed from the Dropbox name.
        assertEquals(java.util.Arrays.asList("IMG_1", "VID_1", "clip.mp4", "notes.pdf"), names);

        // Restore selected: into /sdcard/torchplus, images and videos with their extension.
        selectAndClick(list, R.id.action_restore, 0, 1, 2, 3);
        // All four rows selected; each restores into the torchplus folder under external storage.
        File out = new File(Environment.getExternalStorageDirectory(), "torchplus");
        assertEquals("image bytes", read(new File(out, "IMG_1.jpg")));
        assertEquals("video bytes", read(new File(out, "VID_1.mp4")));
        // clip.mp4, of type Files, keeps its name, so no second extension is added.
        assertEquals("clip bytes", read(new File(out, "clip.mp4")));
        assertEquals("pdf bytes", read(new File(out, "notes.pdf")));

        // Delete selected: gone from Dropbox, the rows' sync flags reset.
        selectAndClick(list, R.id.action_delete, 0, 3);
        // Rows 0 and 3 are IMG_1 and notes.pdf; the delete is confirmed here.
        clickPositive();
        // What remains in Dropbox: the video with its suffix joined without a dot, clip.mp4, and
        // the database copy.
        assertEquals(java.util.Arrays.asList("VID_1mp4", "clip.mp4", "torchplusDB.txt"), dropboxNames());
        // The rows of the deleted files have their sync flags cleared.
        assertEquals(0, countRows("HiddenFilesIsSync = 1 and HiddenFilesNewName in (?, ?)", image.getPath(), doc.getPath()));
        // Only VID_1 and clip.mp4 are still flagged synced.
        assertEquals(2, countRows("HiddenFilesIsSync = 1"));

        // Restore all: the database copy and every listed file back at its own path.
        assertTrue(video.delete() && clip.delete());
        // Restore all, after deleting two vault files that are still backed up.
        activity.findViewById(R.id.layRestore).performClick();
        clickPositive();
        assertEquals("video bytes", read(video));
        assertEquals("clip bytes", read(clip));
        // The restored database comes from the backup, made before "later" was hidden: all four
        // rows remain and none of them is the row of "later".
        assertEquals(4, countRows("HiddenFilesNewName != ?", new File(vaultDir, "later").getPath()));
        assertEquals(4, countRows("1 = 1"));
    }

    @Test
    public void serviceHonoursWifiOnlyPrefsAndSkipsFilesAlreadyInDrive() throws Exception {
        File image = hide("IMG_1", "Images", "image bytes");
        signInEverywhere();
        // Used below to report a Wi-Fi connection; until then no Wi-Fi network is set.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Both clouds Wi-Fi only and no Wi-Fi: nothing is uploaded.
        prefs().edit().putBoolean("pref_google_drive_only_on_wifi", true).putBoolean("pref_dropbox_only_on_wifi", true).commit();
        // With both clouds limited to Wi-Fi, the service still stops itself but uploads nothing to
        // either.
        assertTrue(shadowOf(runService().get()).isStoppedBySelf());
        assertEquals(0, drive().files().list().execute().getFiles().size());
        assertEquals(0, dropboxDir.list().length);

        // Only Drive Wi-Fi only: Dropbox gets the files, Drive does not.
        prefs().edit().putBoolean("pref_dropbox_only_on_wifi", false).commit();
        // Dropbox now uploads over any network while Drive still waits for Wi-Fi.
        runService();
        assertEquals(0, drive().files().list().execute().getFiles().size());
        // Dropbox receives the image, with its suffix, and the database copy.
        assertEquals(java.util.Arrays.asList("IMG_1jpg", "torchplusDB.txt"), dropboxNames());

        // On Wi-Fi Drive gets them; a second run adds no copy of a file already there.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Two runs on Wi-Fi; the second must not upload a second copy of the files Drive already
        // holds.
        runService();
        runService();
        // Two files, the image and the database copy, prove the second run skipped both.
        assertEquals(2, drive().files().list().execute().getFiles().size());
        assertEquals("image bytes", driveContent(image.getPath()));
        assertNotNull(inDrive("torchplusDB.txt"));
    }

    @Test
    public void driveFailedDownloadsReportFailureAndKeepTheDatabase() throws Exception {
        // One file backed up to Drive only.
        File image = hide("IMG_1", "Images", "image bytes");
        signInToDrive();
        runService();
        BackupDriveActivity activity = Robolectric.buildActivity(BackupDriveActivity.class).setup().get();
        idle();
        ListView list = activity.findViewById(R.id.listView1);

        // Without the torchplus folder, the selected restore fails and the screen alerts with the
        // failure message.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "torchplus").delete());
        selectAndClick(list, R.id.action_restore, 0);
        assertEquals(activity.getString(R.string.strFailedToLoadBackupFiles), lastMessage());

        // Drive content is kept in driveDir as the file id plus ".content"; deleting the database
        // copy's content makes restore all fail.
        assertTrue(new File(driveDir, inDrive("torchplusDB.txt").getId() + ".content").delete() && image.delete());
        activity.findViewById(R.id.layRestore).performClick();
        clickPositive();
        // The failed restore all brings back no file.
        assertFalse(image.exists());
        // The database keeps its one row instead of being replaced.
        assertEquals(1, countRows("1 = 1"));
    }

    @Test
    public void dropboxFailedDownloadsReportFailureKeepTheDatabaseAndRefreshKeepsRowsUntilNotified() throws Exception {
        // Two files backed up to Dropbox only.
        File image = hide("IMG_1", "Images", "image bytes");
        hide("VID_1", "Videos", "video bytes");
        signInToDropbox();
        runService();
        ActivityController<BackupDropboxActivity> controller = Robolectric.buildActivity(BackupDropboxActivity.class).setup();
        idle();
        ListView list = controller.get().findViewById(R.id.listView1);

        assertTrue(new File(Environment.getExternalStorageDirectory(), "torchplus").delete());
        selectAndClick(list, R.id.action_restore, 0);
        // The restore fails for want of the torchplus folder, as on the Drive screen.
        assertEquals(controller.get().getString(R.string.strFailedToLoadBackupFiles), lastMessage());

        // A file gone from Dropbox: until the refresh notifies the list, its adapter keeps the rows it had.
        assertTrue(new File(dropboxDir, dropboxDir.list((dir, name) -> name.endsWith("mp4"))[0]).delete());
        // The resume starts a refresh whose result has not been delivered yet.
        controller.pause().resume();
        // Before the result arrives, the adapter still counts the rows the list last showed.
        assertEquals(list.getCount(), list.getAdapter().getCount());
        idle();
        // Once the main looper idles, the refreshed list holds the one file left.
        assertEquals(1, list.getAdapter().getCount());

        // Without the database copy in Dropbox, restore all cannot replace the database.
        assertTrue(new File(dropboxDir, "torchplusDB.txt").delete() && image.delete());
        controller.get().findViewById(R.id.layRestore).performClick();
        clickPositive();
        assertFalse(image.exists());
        // Both rows stay, and the deleted image is not brought back.
        assertEquals(2, countRows("1 = 1"));
    }

    // ---- helpers ----

    /** The message of the latest alert, shown before the refresh's progress dialog. */
    private static String lastMessage() {
        // Walks back from the newest shown dialog to the newest AlertDialog, skipping the progress
        // dialog the refresh shows after it; with no AlertDialog shown, the index goes below zero
        // and get throws.
        java.util.List<android.app.Dialog> shown = ShadowDialog.getShownDialogs();
        int i = shown.size() - 1;
        while (!(shown.get(i) instanceof androidx.appcompat.app.AlertDialog)) i--;
        return ((TextView) shown.get(i).findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Writes the content into the vault under the given name and inserts its row: an original path
     * under DCIM, folder "My " plus type, the type, and sync flag 0. Returns the vault file.
     */
    private File hide(String name, String type, String content) throws IOException {
        File file = new File(vaultDir, name);
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        TorchPlusDbHelper db = new TorchPlusDbHelper(context);
        db.insertHiddenFile(Environment.getExternalStorageDirectory() + "/DCIM/" + name, file.getPath(), "My " + type, type, 0);
        db.close();
        return file;
    }

    /**
     * Drive first, then Dropbox, each on its own screen instance.
     */
    private void signInEverywhere() {
        signInToDrive();
        signInToDropbox();
    }

    /** Signs in on the Drive screen as a user does: Sign in, then back from the account chooser. */
    private static ActivityController<BackupDriveActivity> signInToDrive() {
        // The screen must start signed out, with Login visible.
        ActivityController<BackupDriveActivity> controller = Robolectric.buildActivity(BackupDriveActivity.class).setup();
        BackupDriveActivity activity = controller.get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnLogin).getVisibility());
        activity.findViewById(R.id.btnLogin).performClick();
        // The Login click must start an activity for result; its intent is used to send back the
        // result.
        ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull("Sign in must start the sign-in intent on API 35", signIn);
        // The result is delivered while paused and the screen resumed afterwards, as after
        // returning from the account chooser; each idle lets the posted work and task results run.
        controller.pause();
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK, new Intent());
        idle();
        controller.resume();
        idle();
        return controller;
    }

    /** Logs in on the Dropbox screen as a user does: Login, then back from Dropbox's sign-in. */
    private static ActivityController<BackupDropboxActivity> signInToDropbox() {
        // idle lets the screen's first refresh finish before Login is checked.
        ActivityController<BackupDropboxActivity> controller = Robolectric.buildActivity(BackupDropboxActivity.class).setup();
        idle();
        assertEquals(View.VISIBLE, controller.get().findViewById(R.id.btnLogin).getVisibility());
        controller.get().findViewById(R.id.btnLogin).performClick();
        // Pausing and resuming stands for coming back from the Dropbox sign-in; the idle then
        // delivers the result that shows the account.
        controller.pause().resume();
        idle();
        return controller;
    }

    /** A signed-in screen shows the account, stored under the cloud's prefix, and stores its two switches there. */
    private void assertAccountShownAndSwitchesStored(Activity activity, String email, String prefix) {
        // Both clouds store the account under prefix + "_email_id".
        assertEquals(email, prefs().getString(prefix + "_email_id", ""));
        assertEquals(email, ((TextView) activity.findViewById(R.id.textViewEmailID)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.btnLogin).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layRestore).getVisibility());
        // Each switch is clicked once; the asserts then read Wi-Fi only as true and auto backup as
        // false, with the defaults chosen so that only a stored value can pass.
        activity.findViewById(R.id.switchWiFi).performClick();
        activity.findViewById(R.id.switchAutoBackup).performClick();
        assertTrue(prefs().getBoolean(prefix + "_only_on_wifi", false));
        assertFalse(prefs().getBoolean(prefix + "_auto_backup", true));
    }

    /**
     * Builds the service with an explicit intent and starts it once (flags 0, start id 1).
     */
    private ServiceController<BackupToCloudService> runService() throws InterruptedException {
        ServiceController<BackupToCloudService> controller =
                Robolectric.buildService(BackupToCloudService.class, new Intent(context, BackupToCloudService.class));
        controller.create().startCommand(0, 1);
        // Polls every 50 ms for up to 20 seconds until the service stops itself; on timeout it
        // returns anyway and the test's asserts report what is missing.
        long end = System.currentTimeMillis() + 20000;
        while (!shadowOf(controller.get()).isStoppedBySelf() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        return controller;
    }

    /**
     * The where clause is appended to the SQL as is; the args fill its "?" placeholders in order.
     * The cursor and helper are closed whatever happens.
     */
    private int countRows(String where, String... args) {
        TorchPlusDbHelper db = new TorchPlusDbHelper(context);
        try (Cursor c = db.getReadableDatabase().rawQuery("select * from HiddenFilesTableName where " + where, args)) {
            return c.getCount();
        } finally {
            db.close();
        }
    }

    /**
     * Lists the files not in the trash and returns the first whose name matches exactly, or null.
     */
    private static com.google.api.services.drive.model.File inDrive(String name) throws IOException {
        for (com.google.api.services.drive.model.File f : drive().files().list().setQ("trashed = false").execute().getFiles()) {
            if (f.getName().equals(name)) return f;
        }
        return null;
    }

    /**
     * Fails with the missing name if absent; otherwise downloads the content into memory and
     * decodes it as UTF-8.
     */
    private static String driveContent(String name) throws IOException {
        com.google.api.services.drive.model.File f = inDrive(name);
        assertNotNull("not in Drive: " + name, f);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        drive().files().get(f.getId()).executeMediaAndDownloadTo(out);
        return out.toString("UTF-8");
    }

    /**
     * A new client on each call, with no request initializer, so no credentials are added.
     */
    private static Drive drive() {
        return new Drive.Builder(new NetHttpTransport(), new GsonFactory(), null).build();
    }

    /** Names in the Dropbox folder, without the encoded vault folder in front. */
    private java.util.List<String> dropboxNames() {
        // The encoded vault folder with its trailing slash, for example "/v/.file/" becomes
        // "><><v><><.file><><"; removing it leaves the file's own name and any suffix.
        String vault = (vaultDir.getPath() + "/").replace("/", "><><");
        java.util.List<String> names = new java.util.ArrayList<>();
        for (String name : dropboxDir.list()) names.add(name.replace(vault, ""));
        // Sorted, so the order does not depend on the order File.list returns.
        java.util.Collections.sort(names);
        return names;
    }

    /**
     * Reads the whole file as UTF-8.
     */
    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * The "preferences" store that the screens and the service read.
     */
    private android.content.SharedPreferences prefs() {
        return context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
    }

    /** Long-press selection of rows, then an item of the selection menu. */
    private static void selectAndClick(ListView list, int menuItemId, int... positions) {
        // Checking a row puts the list in its selection action mode.
        for (int position : positions) list.setItemChecked(position, true);
        // That mode is kept in ListView's private field mChoiceActionMode, read here by
        // reflection.
        android.view.ActionMode mode = ReflectionHelpers.getField(list, "mChoiceActionMode");
        // Fires the menu item as a tap would; idle then lets the task results arrive.
        assertTrue(mode.getMenu().performIdentifierAction(menuItemId, 0));
        idle();
    }
}
