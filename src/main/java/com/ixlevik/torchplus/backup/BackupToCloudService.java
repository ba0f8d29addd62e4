/*
 * Copies the app's database file and uploads it, along with the image, video and other files
 * listed in that database, to Google Drive and Dropbox from a foreground service. onStartCommand
 * reads the Wi-Fi-only preferences, shows an ongoing notification, checks connectivity and
 * credentials, and then starts a worker thread running backupAll. backupAll runs the Drive phase
 * first and the Dropbox phase second. Each phase copies the database, lists what the service
 * already holds, queues existing local files whose cloud name is not there yet, uploads them, and
 * marks each uploaded row as synced. The phases share the database helper, the backup copy and the
 * queue fields, and each phase resets its own lists.
 */
package com.ixlevik.torchplus.backup;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.WriteMode;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.FileContent;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.FileList;
import com.ixlevik.torchplus.R;
import com.ixlevik.torchplus.activities.BackupDropboxActivity;
import com.ixlevik.torchplus.activities.NavigationActivity;
import com.ixlevik.torchplus.datalist.HiddenVideoItem;
import com.ixlevik.torchplus.utils.AppUtils;
import com.ixlevik.torchplus.utils.TorchPlusDbHelper;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Background service for cloud backup
 */
public class BackupToCloudService extends Service {
    /**
     * Name of the database copy made in the app's databases directory; the same name is used for
     * the uploaded copy on both services.
     */
    public static String backupFileName = "torchplusDB.txt";
    /**
     * Recreated at the start of each phase; its queries supply the rows to upload and its update
     * call marks them synced.
     */
    private TorchPlusDbHelper database;
    /**
     * Copy of the database made at the start of each phase; uploadDatabaseToDrive and
     * uploadDatabaseToDropbox read it.
     */
    private File backupFile;
    /**
     * Set only when a Google account is signed in; while it is null, the Drive phase ends before
     * listing or uploading.
     */
    private Drive driveService;
    /**
     * Dropbox access token
     */
    private String dropboxAccessToken;
    /**
     * Dropbox client
     */
    private DbxClientV2 dropboxClient;

    /**
     * Upload queues per category and service, rebuilt at the start of each phase and read by the
     * matching upload method; each item carries the row ID, local path and sync flag of a file not
     * found in the cloud listing.
     */
    private ArrayList<HiddenVideoItem> driveImages = new ArrayList<>();
    private ArrayList<HiddenVideoItem> driveVideos = new ArrayList<>();
    private ArrayList<HiddenVideoItem> driveFiles = new ArrayList<>();
    private ArrayList<HiddenVideoItem> dropboxImages = new ArrayList<>();
    private ArrayList<HiddenVideoItem> dropboxVideos = new ArrayList<>();
    private ArrayList<HiddenVideoItem> dropboxFiles = new ArrayList<>();

    /**
     * Returns true only when Wi-Fi network info exists and reports connected; with no Wi-Fi info
     * it returns false, so Wi-Fi-only uploads are skipped.
     */
    private boolean isWifiConnected() {
        ConnectivityManager connMgr = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (networkInfo != null) {
            return networkInfo.isConnected();
        } else
            return false;
    }

    /**
     * Registers the channel that the foreground notification in onStartCommand posts to; the
     * channel ID given here must match the one passed to the builder there. Before API 26 there
     * are no channels and nothing is done. Creating a channel with an ID that already exists does
     * not add a second channel, so this can run on every start.
     */
    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "com.ixlevik.calculatorplus.service.channel";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel("com.ixlevik.torchplus.service", name, importance);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Runs on the worker thread started in onStartCommand. The early return in the Drive phase
     * ends only that phase, so the Dropbox phase still runs, and the Dropbox phase stops the
     * service when it finishes.
     */
    private void backupAll() {
        backupToGoogleDrive();
        backupToDropbox();
    }

    private void backupToGoogleDrive() {
        database = new TorchPlusDbHelper(this);
        backupFile = this.getDatabasePath(backupFileName);
        String currentDBPath = this.getDatabasePath("torchplusDB").getPath();
        File currentDB = new File(currentDBPath);

        try {
            // A failed copy is only logged, and the phase continues with whatever backupFile
            // already holds.
            FileUtils.copyFile(currentDB, backupFile);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Returns null when no Google account is signed in, and then no Drive client is built in
        // this run.
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this);
        if (account != null) {
            // The drive.appdata scope limits the client to the hidden app data folder that the
            // listing and uploads below use.
            GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(this, Collections.singleton("https://www.googleapis.com/auth/drive.appdata"));
            credential.setSelectedAccount(account.getAccount());
            driveService = new Drive.Builder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), credential)
                    .setApplicationName(getString(R.string.app_name))
                    .build();
        }

        // Without a client from this run or an earlier one on this instance, the Drive phase stops
        // here and nothing is queued.
        if (driveService == null) {
            return;
        }
        List<String> filesName = new ArrayList<>();
        driveImages = new ArrayList<>();
        driveVideos = new ArrayList<>();
        driveFiles = new ArrayList<>();

        /**
         * Names of the files already in the Google Drive app data folder
         */
        FileList result = null;
        // listed is set only after a list call returns. If the listing throws, filesName holds
        // only the pages read before it, so every other existing file is queued for upload again.
        boolean listed = false;
        try {
            String pageToken = null;
            do {
                // Each page holds non-trashed files in the app data folder. uploadMediaToDrive
                // names media files by their full local path, so these names can be matched
                // directly against database paths.
                result = driveService.files().list().setQ("trashed = false")
                        .setFields("nextPageToken, files(id, name, size, createdTime, modifiedTime, starred, thumbnailLink, trashed)")
                        .setSpaces("appDataFolder")
                        .setPageToken(pageToken)
                        .execute();
                listed = true;
                for (com.google.api.services.drive.model.File file : result.getFiles()) {
                    filesName.add(file.getName());
                }
                // A null token marks the last page and ends the loop.
                pageToken = result.getNextPageToken();
            } while (pageToken != null);
        } catch (IOException e) {
            e.printStackTrace();
        }

        /**
         * Create the folder when the file list could not be read
         */
        if (result == null || !listed) {
            // No parent is set on this metadata, unlike the uploads below, which go to
            // appDataFolder. The new folder's ID is stored in a preference, and a failure is only
            // logged.
            try {
                com.google.api.services.drive.model.File fileMetadata = new com.google.api.services.drive.model.File();
                fileMetadata.setName(".torchplus_DoNotDelete");
                fileMetadata.setMimeType("application/vnd.google-apps.folder");

                com.google.api.services.drive.model.File file = driveService.files().create(fileMetadata)
                        .setFields("id")
                        .execute();
                System.out.println("Folder ID: " + file.getId());
                AppUtils.putStringPref(BackupToCloudService.this, "pref_google_drive_folder_id", file.getId());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        /**
         * Image files to upload to Google Drive
         */
        Cursor cursor = database.queryHiddenFiles("Images");
        // moveToFirst returns false for an empty result, so an empty category queues nothing.
        if (cursor != null && cursor.moveToFirst()) {
            do {

                // getColumnIndexOrThrow throws IllegalArgumentException if a column is missing,
                // and this method does not catch it.
                String ID = String.valueOf(cursor.getInt(cursor.getColumnIndexOrThrow("HiddenFilesColumnID")));
                String NEW_NAME = cursor.getString(cursor.getColumnIndexOrThrow("HiddenFilesNewName"));
                String OLD_NAME = cursor.getString(cursor.getColumnIndexOrThrow("HiddenFilesOldName"));
                int IS_SYNC = cursor.getInt(cursor.getColumnIndexOrThrow("HiddenFilesIsSync"));
                // Every item from this query gets the cursor's row count as this value; for
                // example, three image rows give "3" to each item.
                String FOLDER_ID = String.valueOf(cursor.getCount());

                File file = new File(NEW_NAME);
                // Queued only if the file still exists locally and no Drive file already carries
                // its full path as its name. A row whose file is gone is skipped and its sync flag
                // is left unchanged.
                if (file.exists() && !filesName.contains(NEW_NAME))
                    driveImages.add(new HiddenVideoItem(ID, AppUtils.getFileName(NEW_NAME), NEW_NAME, FOLDER_ID, OLD_NAME, IS_SYNC));
            } while (cursor.moveToNext());
        }
        if (cursor != null) cursor.close();
        /**
         * Video files to upload to Google Drive
         */
        cursor = database.queryHiddenFiles("Videos");
        // Same steps as for images, applied to video rows.
        if (cursor != null && cursor.moveToFirst()) {
            do {
                String ID = String.valueOf(cursor.getInt(cursor.getColumnIndexOrThrow("HiddenFilesColumnID")));
                String NEW_NAME = cursor.getString(cursor.getColumnIndexOrThrow("HiddenFilesNewName"));
                String OLD_NAME = cursor.getString(cursor.getColumnIndexOrThrow("HiddenFilesOldName"));
                int IS_SYNC = cursor.getInt(cursor.getColumnIndexOrThrow("HiddenFilesIsSync"));
                String FOLDER_ID = String.valueOf(cursor.getCount());

                File file = new File(NEW_NAME);
                if (file.exists() && !filesName.contains(NEW_NAME))
                    driveVideos.add(new HiddenVideoItem(ID, AppUtils.getFileName(NEW_NAME), NEW_NAME, FOLDER_ID, OLD_NAME, IS_SYNC));
            } while (cursor.moveToNext());
        }
        if (cursor != null) cursor.close();
        /**
         * Other files to upload to Google Drive
         */
        cursor = database.queryHiddenFiles("Files");
        if (cursor != null && cursor.moveToFirst()) {
            do {
                String ID = String.valueOf(cursor.getInt(cursor.getColumnIndexOrThrow("HiddenFilesColumnID")));
                String NEW_NAME = cursor.getString(cursor.getColumnIndexOrThrow("HiddenFilesNewName"));
                String OLD_NAME = cursor.getString(cursor.getColumnIndexOrThrow("HiddenFilesOldName"));
                int IS_SYNC = cursor.getInt(cursor.getColumnIndexOrThrow("HiddenFilesIsSync"));
                String FOLDER_ID = String.valueOf(cursor.getCount());

                File file = new File(NEW_NAME);
                // Drive names are compared as plain full paths for every category; only the
                // Dropbox phase adds suffixes.
                if (file.exists() && !filesName.contains(NEW_NAME))
                    driveFiles.add(new HiddenVideoItem(ID, AppUtils.getFileName(NEW_NAME), NEW_NAME, FOLDER_ID, OLD_NAME, IS_SYNC));
            } while (cursor.moveToNext());
        }
        if (cursor != null) cursor.close();
        /**
         * Upload files to Google Drive
         */
        if (account != null) {
            // With the Drive Wi-Fi-only preference on and no Wi-Fi, both Drive uploads are
            // skipped. In either branch the database copy is uploaded before the media.
            if (driveWifiOnly) {
                if (isWifiConnected()) {
                    uploadDatabaseToDrive();
                    uploadMediaToDrive();
                }
            } else {
                uploadDatabaseToDrive();
                uploadMediaToDrive();
            }
        }
    }

    /**
     * Uses the same steps as the Drive phase, with three differences: the client comes from the
     * stored access token, only the root folder is listed, and names follow the encoding used in
     * uploadMediaToDropbox.
     */
    private void backupToDropbox() {
        database = new TorchPlusDbHelper(this);
        backupFile = this.getDatabasePath(backupFileName);
        String currentDBPath = this.getDatabasePath("torchplusDB").getPath();
        File currentDB = new File(currentDBPath);

        try {
            FileUtils.copyFile(currentDB, backupFile);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Built once per service instance and reused. It is built even when the token is empty;
        // the token check below then skips every upload.
        if (dropboxClient == null) {
            DbxRequestConfig requestConfig = DbxRequestConfig.newBuilder(BackupDropboxActivity.DROPBOX_APP_KEY)
                    .withHttpRequestor(new com.dropbox.core.http.OkHttp3Requestor(com.dropbox.core.http.OkHttp3Requestor.defaultOkHttpClient())).build();

            dropboxClient = new DbxClientV2(requestConfig, dropboxAccessToken);
        }

        List<String> filesName = new ArrayList<>();
        dropboxImages = new ArrayList<>();
        dropboxVideos = new ArrayList<>();
        dropboxFiles = new ArrayList<>();

        /**
         * Names of the files already in Dropbox
         */
        try {
            // Only the first page of the root listing is read. If the call fails, filesName stays
            // empty and every existing file is queued; the OVERWRITE mode used for uploads then
            // replaces copies already present.
            for (Metadata entry : dropboxClient.files().listFolder("").getEntries()) {
                filesName.add(entry.getName());
            }
        } catch (DbxException e) {
            e.printStackTrace();
        }

        /**
         * Image files to upload to Dropbox
         */
        Cursor cursor = database.queryHiddenFiles("Images");
        if (cursor != null && cursor.moveToFirst()) {
            do {

                String ID = String.valueOf(cursor.getInt(cursor.getColumnIndexOrThrow("HiddenFilesColumnID")));
                String NEW_NAME = cursor.getString(cursor.getColumnIndexOrThrow("HiddenFilesNewName"));
                String OLD_NAME = cursor.getString(cursor.getColumnIndexOrThrow("HiddenFilesOldName"));
                int IS_SYNC = cursor.getInt(cursor.getColumnIndexOrThrow("HiddenFilesIsSync"));
                String FOLDER_ID = String.valueOf(cursor.getCount());

                File file = new File(NEW_NAME);
                // Dropbox names are built from the path with slashes replaced and a suffix added
                if (file.exists() && !filesName.contains(NEW_NAME.replace("/", "><><") + "jpg"))
                    dropboxImages.add(new HiddenVideoItem(ID, AppUtils.getFileName(NEW_NAME), NEW_NAME, FOLDER_ID, OLD_NAME, IS_SYNC));
            } while (cursor.moveToNext());
        }
        if (cursor != null) cursor.close();
        /**
         * Video files to upload to Dropbox
         */
        cursor = database.queryHiddenFiles("Videos");
        if (cursor != null && cursor.moveToFirst()) {
            do {
                String ID = String.valueOf(cursor.getInt(cursor.getColumnIndexOrThrow("HiddenFilesColumnID")));
                String NEW_NAME = cursor.getString(cursor.getColumnIndexOrThrow("HiddenFilesNewName"));
                String OLD_NAME = cursor.getString(cursor.getColumnIndexOrThrow("HiddenFilesOldName"));
                int IS_SYNC = cursor.getInt(cursor.getColumnIndexOrThrow("HiddenFilesIsSync"));
                String FOLDER_ID = String.valueOf(cursor.getCount());

                File file = new File(NEW_NAME);
                // For example, the path /sdcard/v/a.mp4 is looked up as
                // ><><sdcard><><v><><a.mp4mp4; the suffix is appended without a dot.
                if (file.exists() && !filesName.contains(NEW_NAME.replace("/", "><><") + "mp4"))
                    dropboxVideos.add(new HiddenVideoItem(ID, AppUtils.getFileName(NEW_NAME), NEW_NAME, FOLDER_ID, OLD_NAME, IS_SYNC));
            } while (cursor.moveToNext());
        }
        if (cursor != null) cursor.close();

        /**
         * Other files to upload to Dropbox
         */
        cursor = database.queryHiddenFiles("Files");
        if (cursor != null && cursor.moveToFirst()) {
            do {
                String ID = String.valueOf(cursor.getInt(cursor.getColumnIndexOrThrow("HiddenFilesColumnID")));
                String NEW_NAME = cursor.getString(cursor.getColumnIndexOrThrow("HiddenFilesNewName"));
                String OLD_NAME = cursor.getString(cursor.getColumnIndexOrThrow("HiddenFilesOldName"));
                int IS_SYNC = cursor.getInt(cursor.getColumnIndexOrThrow("HiddenFilesIsSync"));
                String FOLDER_ID = String.valueOf(cursor.getCount());

                File file = new File(NEW_NAME);
                // Other files get only the slash replacement and no suffix.
                if (file.exists() && !filesName.contains(NEW_NAME.replace("/", "><><")))
                    dropboxFiles.add(new HiddenVideoItem(ID, AppUtils.getFileName(NEW_NAME), NEW_NAME, FOLDER_ID, OLD_NAME, IS_SYNC));
            } while (cursor.moveToNext());
        }
        if (cursor != null) cursor.close();
        /**
         * Upload files to Dropbox
         */
        if (!dropboxAccessToken.equals("")) {
            if (dropboxWifiOnly) {
                if (isWifiConnected())
                    if (dropboxClient != null) {
                        uploadDatabaseToDropbox();
                        uploadMediaToDropbox();
                    }
            } else {
                if (dropboxClient != null) {
                    uploadDatabaseToDropbox();
                    uploadMediaToDropbox();
                }
            }
        }
        // Stops the service after the Dropbox phase, whether or not anything was uploaded;
        // uploadMediaToDropbox also calls stopSelf when it runs.
        stopSelf();
    }

    /**
     * Uploads database file to google Drive
     */
    private void uploadDatabaseToDrive() {
        /**
         * Previously uploaded database file
         */
        try {
            // The ID stored by the previous run. Deleting that file first means each run replaces
            // the earlier database copy rather than adding another, provided the delete succeeds;
            // a failed delete is only logged and the upload still runs.
            String fileId = AppUtils.getStringPref(this, "pref_google_drive_database_file_id", "");
            if (!fileId.equals("")) {
                driveService.files()
                        .delete(fileId)
                        .execute();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        /**
         * Upload the current database copy
         */
        try {
            com.google.api.services.drive.model.File fileMetadata = new com.google.api.services.drive.model.File();
            fileMetadata.setParents(Collections.singletonList("appDataFolder"));
            fileMetadata.setName(backupFile.getName());

            // Generic MIME type, since this is the raw database copy.
            FileContent mediaContent = new FileContent("*/*", backupFile);
            com.google.api.services.drive.model.File driveFile = driveService.files().create(fileMetadata, mediaContent)
                    .setFields("id")
                    .execute();

            // Stored so the next run can delete this copy; if create throws, the preference keeps
            // the previous ID.
            AppUtils.putStringPref(this, "pref_google_drive_database_file_id", driveFile.getId());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uploads database file to dropbox
     */
    private void uploadDatabaseToDropbox() {
        // try-with-resources closes the stream after the upload or on failure. A missing
        // backupFile throws FileNotFoundException here, which is logged like an upload error.
        try (FileInputStream inputStream = new FileInputStream(backupFile)) {
            // The database copy is uploaded to the Dropbox root under its own name, overwriting
            // the earlier one.
            dropboxClient.files().uploadBuilder("/" + backupFile.getName()).withMode(WriteMode.OVERWRITE).uploadAndFinish(inputStream);
        } catch (DbxException | IOException e) {
            Log.d("DROPBOX_UL_EXCEPTION", e.toString());
        }
    }

    /**
     * Uploads media files to google Drive
     */
    private void uploadMediaToDrive() {
        // Each image is created in appDataFolder under its full local path, the name
        // backupToGoogleDrive checks against. A failure on one item is logged, the loop moves on,
        // and that row's sync flag stays unchanged.
        for (HiddenVideoItem item : driveImages) {
            try {
                com.google.api.services.drive.model.File fileMetadata = new com.google.api.services.drive.model.File();
                fileMetadata.setParents(Collections.singletonList("appDataFolder"));
                fileMetadata.setName(item.getPath());

                FileContent mediaContent = new FileContent("image/*", new File(item.getPath()));
                com.google.api.services.drive.model.File file = driveService.files().create(fileMetadata, mediaContent)
                        .setFields("id")
                        .execute();
                System.out.println("File ID: " + file.getId());

                /**
                 * Mark the file as synced in the database
                 */
                String column_id = item.getId();
                // The sync flag is set to 1 only after create has returned.
                database.updateHiddenFileSyncById(column_id, 1);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        for (HiddenVideoItem item : driveVideos) {
            try {
                com.google.api.services.drive.model.File fileMetadata = new com.google.api.services.drive.model.File();
                fileMetadata.setParents(Collections.singletonList("appDataFolder"));
                fileMetadata.setName(item.getPath());

                // Same steps as for images, with a video MIME type.
                FileContent mediaContent = new FileContent("video/*", new File(item.getPath()));
                com.google.api.services.drive.model.File file = driveService.files().create(fileMetadata, mediaContent)
                        .setFields("id")
                        .execute();
                System.out.println("File ID: " + file.getId());

                /**
                 * Mark the file as synced in the database
                 */
                String column_id = item.getId();
                database.updateHiddenFileSyncById(column_id, 1);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        for (HiddenVideoItem item : driveFiles) {
            try {
                com.google.api.services.drive.model.File fileMetadata = new com.google.api.services.drive.model.File();
                fileMetadata.setParents(Collections.singletonList("appDataFolder"));
                fileMetadata.setName(item.getPath());

                // Other files are sent with a generic MIME type.
                FileContent mediaContent = new FileContent("*/*", new File(item.getPath()));
                com.google.api.services.drive.model.File file = driveService.files().create(fileMetadata, mediaContent)
                        .setFields("id")
                        .execute();
                System.out.println("File ID: " + file.getId());

                /**
                 * Mark the file as synced in the database
                 */
                String column_id = item.getId();
                database.updateHiddenFileSyncById(column_id, 1);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Uploads media files to dropbox
     */
    private void uploadMediaToDropbox() {
        // Each file goes to the Dropbox root under the encoded name that backupToDropbox checked,
        // overwriting any file with that name; the row is marked synced only after uploadAndFinish
        // returns.
        for (HiddenVideoItem item : dropboxImages) {
            try (FileInputStream inputStream = new FileInputStream(item.getPath())) {
                dropboxClient.files().uploadBuilder("/" + item.getPath().replace("/", "><><") + "jpg").withMode(WriteMode.OVERWRITE).uploadAndFinish(inputStream);

                /**
                 * Mark the file as synced in the database
                 */
                String column_id = item.getId();
                database.updateHiddenFileSyncById(column_id, 1);
            } catch (DbxException | IOException e) {
                Log.d("DROPBOX_UL_EXCEPTION", e.toString());
            }
        }

        for (HiddenVideoItem item : dropboxVideos) {
            try (FileInputStream inputStream = new FileInputStream(item.getPath())) {
                dropboxClient.files().uploadBuilder("/" + item.getPath().replace("/", "><><") + "mp4").withMode(WriteMode.OVERWRITE).uploadAndFinish(inputStream);

                /**
                 * Mark the file as synced in the database
                 */
                String column_id = item.getId();
                database.updateHiddenFileSyncById(column_id, 1);
            } catch (DbxException | IOException e) {
                Log.d("DROPBOX_UL_EXCEPTION", e.toString());
            }
        }

        for (HiddenVideoItem item : dropboxFiles) {
            try (FileInputStream inputStream = new FileInputStream(item.getPath())) {
                // Other files use the slash-replaced path with no suffix, matching the check in
                // backupToDropbox.
                dropboxClient.files().uploadBuilder("/" + item.getPath().replace("/", "><><")).withMode(WriteMode.OVERWRITE).uploadAndFinish(inputStream);

                /**
                 * Mark the file as synced in the database
                 */
                String column_id = item.getId();
                database.updateHiddenFileSyncById(column_id, 1);
            } catch (DbxException | IOException e) {
                Log.d("DROPBOX_UL_EXCEPTION", e.toString());
            }
        }
        // Stops the service once all three lists are done; backupToDropbox calls stopSelf again
        // right after this returns.
        stopSelf();
    }

    /**
     * Wifi only setting for Google drive
     */
    private boolean driveWifiOnly = false;

    /**
     * Wifi only setting for dropbox
     */
    private boolean dropboxWifiOnly = false;


    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound, so no binder is returned.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Runs on the main thread, so only setup and checks happen here; network calls must stay off
     * the main thread, so the backup runs on a new thread. Every path returns START_STICKY, so the
     * system may restart the service after killing it, and these checks then run again.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Read on every start, so a changed preference applies to the next run.
        driveWifiOnly = AppUtils.getBooleanPref(this, "pref_google_drive_only_on_wifi", false);
        dropboxWifiOnly = AppUtils.getBooleanPref(this, "pref_dropbox_only_on_wifi", false);

        createNotificationChannel();
        // Create an explicit intent for an Activity in your app
        Intent notificationIntent = new Intent(this, NavigationActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        // The channel ID must match the one registered in createNotificationChannel. setProgress
        // with indeterminate set to true shows a moving bar instead of a percentage.
        Notification notification = new NotificationCompat.Builder(this, "com.ixlevik.torchplus.service")
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.strSyncing))

                .setSmallIcon(R.mipmap.ic_launcher)
                .setProgress(100, 0, true)
                .setContentIntent(pendingIntent)
                .build();

        // Called before the checks below, so even a run that stops at once shows the notification
        // first; 1 is the notification's ID.
        startForeground(1, notification);
        /**
         * Checks internet connection
         **/
        if (!AppUtils.isNetworkAvailable(this)) {
            stopSelf();
            return START_STICKY;
        }
        // Only when both services are Wi-Fi-only does missing Wi-Fi stop the run here; with a
        // single Wi-Fi-only service, each phase makes its own check.
        if (driveWifiOnly && dropboxWifiOnly) {
            if (!isWifiConnected()) {
                stopSelf();
                return START_STICKY;
            }
        }
        /**
         * Dropbox access token
         */
        dropboxAccessToken = AppUtils.getStringPref(this, BackupDropboxActivity.ACCESS_TOKEN_PREF_KEY, "");
        // Normalized to empty so the equals calls here and in backupToDropbox need no null check.
        if (dropboxAccessToken == null) {
            dropboxAccessToken = "";
        }
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this);
        // With neither a Google account nor a Dropbox token there is no destination, so the
        // service stops without starting the thread.
        if (account == null && dropboxAccessToken.equals("")) {
            stopSelf();
            return START_STICKY;
        }
        /**
         * Cloud backup
         */
        Runnable runnable = this::backupAll;
        // The service keeps no reference to this thread, and onDestroy does not interrupt it.
        Thread backupThread = new Thread(runnable);
        backupThread.start();

        return START_STICKY;
    }
}
