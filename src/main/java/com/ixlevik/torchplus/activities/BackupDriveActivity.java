/*
 * Screen that signs the user in to Google Drive with the Drive app-data scope, lists the backups
 * kept in the app-data folder, and restores or removes them. onResume looks up the last signed-in
 * account and, if there is one, initDriveService builds driveService and calls
 * updateLoginState(true), which starts FetchBackupListTask to refill backupFiles and bind
 * fileAdapter. Long-pressing rows opens an action mode whose callback fills selectedFiles, which
 * RestoreFilesTask and DeleteFilesTask then walk in the background. RestoreDatabaseTask downloads
 * the database file whose id a previous fetch stored in preferences, then every listed backup
 * file. The tasks dereference driveService and read the shared lists, so a Drive client must be
 * built before any task runs, and each task ends by calling onResume to rebuild the screen.
 */
package com.ixlevik.torchplus.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.FileList;
import com.ixlevik.torchplus.R;
import com.ixlevik.torchplus.backup.BackupToCloudService;
import com.ixlevik.torchplus.utils.AppUtils;
import com.ixlevik.torchplus.utils.TorchPlusDbHelper;
import com.squareup.picasso.Picasso;

import org.apache.commons.io.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class BackupDriveActivity extends BaseActivity {
    private TextView emailText, statusText;
    private SwitchCompat autoBackupSwitch, wifiSwitch;
    private Button loginButton;
    private LinearLayout emailLayout, autoBackupLayout, wifiLayout, restoreLayout;
    private MenuItem syncMenuItem, logoutMenuItem;
    /**
     * Mirrors the last argument given to updateLoginState; onCreateOptionsMenu reads it because
     * the menu may be inflated after the login state was already set.
     */
    private boolean signedIn = false;
    /**
     * Null until initDriveService or a successful sign-in result builds it; every task's
     * background work calls through it without a null check.
     */
    private Drive driveService;
    /**
     * Row positions of fileAdapter index straight into this list; FetchBackupListTask replaces it
     * with a new list rather than clearing it.
     */
    private List<com.google.api.services.drive.model.File> backupFiles = new ArrayList<>();
    /**
     * Subset of backupFiles picked in action mode, kept in pick order; membership is tested with
     * contains/remove, so it relies on the Drive file model's equals.
     */
    private List<com.google.api.services.drive.model.File> selectedFiles = new ArrayList<>();
    private ListView listView;
    /**
     * Set by onActionItemClicked just before a restore or delete task starts, so that task's
     * onPostExecute can finish the same mode.
     */
    private ActionMode actionMode;
    private String logTag = "com.ixlevik.calculatorvault";
    /**
     * Used by the delete and database-restore tasks to set the hidden-file sync flag, keyed by the
     * Drive file's getName() value.
     */
    private TorchPlusDbHelper databaseHelper;

    /**
     * The row count comes from backupFiles; getItem returns null and getItemId returns 0, so rows
     * are identified only by their position.
     */
    private BaseAdapter fileAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return backupFiles.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @SuppressLint({"ViewHolder", "InflateParams"})
        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            // A new row is inflated on every call and convertView is ignored, so no state carries
            // over from a recycled view.
            convertView = LayoutInflater.from(viewGroup.getContext()).inflate(
                    R.layout.activity_backup_list_items, viewGroup, false);
            TextView textViewNote = convertView.findViewById(R.id.textViewNote);
            TextView textViewTimeStamp = convertView.findViewById(R.id.textViewTimeStamp);
            ImageView imageViewThumb = convertView.findViewById(R.id.imageViewThumb);
            ImageView imageViewCloud = convertView.findViewById(R.id.imageViewCloud);
            // The cloud icon is tinted grey and then hidden at once, so it never shows in this
            // list.
            imageViewCloud.setColorFilter(ContextCompat.getColor(BackupDriveActivity.this, R.color.textColorGrey));
            imageViewCloud.setVisibility(View.GONE);
            //set items in the view
            if (selectedFiles.contains(backupFiles.get(i))) {
                // Selected rows get a translucent dark background and all others get white, so the
                // check state in selectedFiles is visible even though rows are rebuilt on every
                // refresh.
                convertView.setBackgroundColor(Color.parseColor("#21212121"));
            } else {
                convertView.setBackgroundColor(ContextCompat.getColor(BackupDriveActivity.this, R.color.textColorWhite));
            }
            // Only the last path segment of getName() is shown; for example "/a/b/IMG_1" is displayed as
            // "IMG_1".
            textViewNote.setText(new File(backupFiles.get(i).getName()).getName());
            // The long from getModifiedTime().getValue() is formatted as epoch milliseconds by formatTimestamp.
            textViewTimeStamp.setText(formatTimestamp(backupFiles.get(i).getModifiedTime().getValue()));
            try {
                // Any mime type getMimeType() that does not contain "video" gets the image placeholder,
                // including types that are neither image nor video.
                int fileImageThumb = R.drawable.ic_image_grey;
                if (backupFiles.get(i).getMimeType().contains("video")) {
                    fileImageThumb = R.drawable.ic_video_grey;
                }
                String thumbUrl = backupFiles.get(i).getThumbnailLink();
                // A null thumbnail link becomes "" so the equals test below takes the
                // plain-drawable branch instead of throwing.
                if (thumbUrl == null) {
                    thumbUrl = "";
                }
                // A non-empty link is loaded into the thumbnail view with Picasso, which is given
                // the chosen drawable and a 256 by 256 size; with no link the drawable is set
                // directly.
                if (!thumbUrl.equals(""))
                    Picasso.get().load(thumbUrl).placeholder(fileImageThumb).error(fileImageThumb).resize(256, 256).centerCrop().into(imageViewThumb);
                else
                    imageViewThumb.setImageResource(fileImageThumb);
            } catch (Exception e) {
                // A failure while choosing or loading the thumbnail is only logged; the row is
                // still returned with its name and time already set.
                e.printStackTrace();
            }
            return convertView;
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Request code 1 is the one startSignIn passes, so only a completed sign-in with result
        // data reaches handleSignInResult.
        switch (requestCode) {
            case 1:
                if (resultCode == RESULT_OK && intent != null) {
                    handleSignInResult(intent);
                }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme has to be set before setContentView so that inflated views pick up the chosen
        // style.
        applyAppTheme();

        AppUtils.applyAppLocale(this);

        setContentView(R.layout.activity_backup);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            setTitle(getString(R.string.strCloudBackup));
        }
        // Replaces the thread policy with one that permits everything, so StrictMode flags no disk
        // or network access made on the main thread.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        ((ImageView) findViewById(R.id.imageViewMainIcon)).setImageResource(R.drawable.ic_drive);

        listView = findViewById(R.id.listView1);
        // Multiple-modal choice mode makes a long press start an action mode run by
        // SelectionModeCallback, which keeps selectedFiles in step with the checked rows.
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        listView.setMultiChoiceModeListener(new SelectionModeCallback());

        databaseHelper = new TorchPlusDbHelper(BackupDriveActivity.this);

        emailText = findViewById(R.id.textViewEmailID);
        statusText = findViewById(R.id.textViewLogin);
        loginButton = findViewById(R.id.btnLogin);
        // The login button takes the saved app colour, falling back to colorPrimary when none was
        // saved.
        int selectedAppColor = AppUtils.getIntPref(this, "pref_selected_app_color", ContextCompat.getColor(this, R.color.colorPrimary));
        loginButton.setBackgroundColor(selectedAppColor);
        // Login always starts with the storage-permission check; connectToDrive runs only from
        // there or from the permission result.
        loginButton.setOnClickListener(view -> ensureStoragePermission());

        emailLayout = findViewById(R.id.layEmailID);
        autoBackupLayout = findViewById(R.id.layAutoBackup);
        wifiLayout = findViewById(R.id.layWiFi);
        autoBackupSwitch = findViewById(R.id.switchAutoBackup);
        wifiSwitch = findViewById(R.id.switchWiFi);
        // Each toggle is written straight to preferences; updateLoginState's setChecked calls also
        // fire these listeners, writing back the values they just read.
        autoBackupSwitch.setOnCheckedChangeListener((compoundButton, b) -> AppUtils.putBooleanPref(BackupDriveActivity.this, "pref_google_drive_auto_backup", b));
        wifiSwitch.setOnCheckedChangeListener((compoundButton, b) -> AppUtils.putBooleanPref(BackupDriveActivity.this, "pref_google_drive_only_on_wifi", b));

        restoreLayout = findViewById(R.id.layRestore);
        // The restore row first asks for confirmation; only "yes" starts RestoreDatabaseTask, and
        // cancel does nothing.
        restoreLayout.setOnClickListener(view -> {
            final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(BackupDriveActivity.this);
            alertDialogBuilder.setTitle(BackupDriveActivity.this.getString(R.string.strAlert))
                    .setMessage(BackupDriveActivity.this.getString(R.string.strReplaceExpenseRecords))
                    .setPositiveButton(android.R.string.yes, (dialog, whichButton) -> new RestoreDatabaseTask().execute())
                    .setNegativeButton(android.R.string.cancel, (dialog, which) -> {
                    })
                    .show();
        });

        // Ads are loaded only while the pro-purchase preference is false or unset.
        if (!AppUtils.getBooleanPref(BackupDriveActivity.this, "pref_pro_app_purchased", false))
            loadAdView();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_backup, menu);
        syncMenuItem = menu.findItem(R.id.action_sync);
        logoutMenuItem = menu.findItem(R.id.action_logout);
        // Menu visibility is set from signedIn here because updateLoginState skips the menu items
        // while they are still null.
        if (signedIn) {
            syncMenuItem.setVisible(true);
            logoutMenuItem.setVisible(true);
        } else {
            syncMenuItem.setVisible(false);
            logoutMenuItem.setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.action_sync:
                // Manual sync passes true to AppUtils.scheduleCloudBackup and does not wait for or
                // report any result here.
                AppUtils.scheduleCloudBackup(this, true);
                return true;
            case R.id.action_logout:
                new AlertDialog.Builder(this)
                        .setMessage(getString(R.string.strAreYouSureYouWantToLogout))
                        .setPositiveButton(getString(R.string.strLogout),
                                (dialog, id) -> {
                                    // Logout builds a client with the same options startSignIn
                                    // uses, calls signOut() and revokeAccess() on it, shows the signed-out state
                                    // and blanks the stored folder id.
                                    GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().requestScopes(new Scope("https://www.googleapis.com/auth/drive.appdata")).build();
                                    GoogleSignInClient googleSignInClient = GoogleSignIn.getClient(BackupDriveActivity.this, gso);
                                    googleSignInClient.signOut();
                                    googleSignInClient.revokeAccess();
                                    updateLoginState(false);
                                    AppUtils.putStringPref(BackupDriveActivity.this, "pref_google_drive_folder_id", "");
                                })
                        .setNegativeButton(android.R.string.no, (dialog, id) -> {
                        })
                        .show();
                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request code 101 is the one ensureStoragePermission uses; only the first grant result is
        // checked, since a single permission is requested.
        switch (requestCode) {
            case 101: {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    connectToDrive();
                } else {
                    Toast.makeText(BackupDriveActivity.this, getString(R.string.strWriteExternalStoragePermissionIsNecessaryForApp), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Override
    protected void onResume() {
        // The signed-out state is shown first so that the screen is reset on every resume,
        // including when a task's onPostExecute calls onResume to refresh.
        super.onResume();
        updateLoginState(false);
        // When offline, only a message is shown and the screen stays signed out, even if an
        // account is remembered.
        if (!AppUtils.isNetworkAvailable(this)) {
            AppUtils.showMessageDialog(BackupDriveActivity.this, getResources().getString(R.string.strInterConnOffline));
        } else {
            GoogleSignInAccount googleSignInAccount = GoogleSignIn.getLastSignedInAccount(this);
            // A remembered account goes through initDriveService, which switches to the signed-in
            // view and starts a fresh list fetch.
            if (googleSignInAccount != null) {
                initDriveService(googleSignInAccount);
            } else {
                updateLoginState(false);
            }
        }
    }

    private void connectToDrive() {
        // With no remembered account the sign-in activity is launched; otherwise the client gets
        // the same signOut() and revokeAccess() calls as logout and the signed-out state is shown.
        GoogleSignInAccount googleSignInAccount = GoogleSignIn.getLastSignedInAccount(this);
        if (googleSignInAccount == null) {
            startSignIn();
        } else {
            GoogleSignInClient googleSignInClient = GoogleSignIn.getClient(BackupDriveActivity.this, new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().requestScopes(new Scope("https://www.googleapis.com/auth/drive.appdata")).build());
            googleSignInClient.signOut();
            googleSignInClient.revokeAccess();
            updateLoginState(false);
        }
    }

    private String formatTimestamp(long timeInMillis) {
        // Formats in the device time zone with English month digits; for example, 1000 ms past the
        // epoch in a UTC zone gives "01/01/1970 00:00:01".
        return new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.ENGLISH).format(new Date(timeInMillis));
    }

    private void handleSignInResult(Intent intent) {
        // Handles the sign-in result asynchronously: on success the account's getEmail() value is
        // stored under the email preference and shown, and a Drive client is built from
        // getAccount(); on failure a toast is shown.
        GoogleSignIn.getSignedInAccountFromIntent(intent).addOnSuccessListener(new OnSuccessListener<GoogleSignInAccount>() {
            @Override
            public void onSuccess(GoogleSignInAccount account) {
                Log.d(logTag, "Signed in as " + account.getEmail());
                AppUtils.putStringPref(BackupDriveActivity.this, "pref_google_drive_email_id", account.getEmail());
                emailText.setText(account.getEmail());

                // Use the authenticated account to sign in to the Drive service.
                GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(
                        BackupDriveActivity.this, Collections.singleton("https://www.googleapis.com/auth/drive.appdata"));
                // This listener builds driveService but never calls updateLoginState(true); the
                // signed-in view comes from onResume's initDriveService once the account is
                // remembered.
                credential.setSelectedAccount(account.getAccount());
                driveService = new Drive.Builder(AndroidHttp.newCompatibleTransport(),
                        new GsonFactory(), credential)
                        .setApplicationName(BackupDriveActivity.this.getString(R.string.app_name))
                        .build();
            }
        })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Toast.makeText(BackupDriveActivity.this, getString(R.string.strUnableToSignInPleaseTryAgain), Toast.LENGTH_LONG).show();
                    }
                });
    }

    private void startSignIn() {
        Log.d(logTag, "Requesting sign-in");
        // Request code 1 here must match the case handled in onActivityResult, or the result is
        // dropped.
        GoogleSignInOptions signInOptions =
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestEmail()
                        .requestScopes(new Scope("https://www.googleapis.com/auth/drive.appdata"))
                        .build();
        GoogleSignInClient client = GoogleSignIn.getClient(BackupDriveActivity.this, signInOptions);
        startActivityForResult(client.getSignInIntent(), 1/*REQUEST_CODE_SIGN_IN*/);
    }

    /**
     * Switches the visible controls between the two states. When signed in, it reads the saved
     * email, the auto-backup switch (default true) and the Wi-Fi switch (default false), then
     * starts a list fetch; when signed out, it detaches the adapter so that old rows disappear.
     */
    private void updateLoginState(boolean isSignedIn) {
        signedIn = isSignedIn;
        if (signedIn) {
            emailText.setText(AppUtils.getStringPref(this, "pref_google_drive_email_id", ""));
            autoBackupSwitch.setChecked(AppUtils.getBooleanPref(this, "pref_google_drive_auto_backup", true));
            wifiSwitch.setChecked(AppUtils.getBooleanPref(this, "pref_google_drive_only_on_wifi", false));

            statusText.setVisibility(View.GONE);
            loginButton.setVisibility(View.GONE);
            emailLayout.setVisibility(View.VISIBLE);
            wifiLayout.setVisibility(View.VISIBLE);
            autoBackupLayout.setVisibility(View.VISIBLE);
            restoreLayout.setVisibility(View.VISIBLE);

            // A fetch is started on every signed-in update, so each resume re-queries Drive and
            // rebuilds backupFiles.
            new FetchBackupListTask().execute();
        } else {
            statusText.setText(getString(R.string.strYouAreNotLoggedIn));
            statusText.setVisibility(View.VISIBLE);
            loginButton.setVisibility(View.VISIBLE);
            emailLayout.setVisibility(View.GONE);
            wifiLayout.setVisibility(View.GONE);
            autoBackupLayout.setVisibility(View.GONE);
            restoreLayout.setVisibility(View.GONE);
            // Detaching here is what lets FetchBackupListTask tell a first bind, where it sets the
            // adapter, from a refresh, where it only notifies.
            if (listView.getAdapter() != null)
                listView.setAdapter(null);
        }
        // The menu items are null until onCreateOptionsMenu runs; that method then applies
        // signedIn itself.
        if (syncMenuItem != null && logoutMenuItem != null) {
            if (signedIn) {
                syncMenuItem.setVisible(true);
                logoutMenuItem.setVisible(true);
            } else {
                syncMenuItem.setVisible(false);
                logoutMenuItem.setVisible(false);
            }
        }
    }

    private void applyAppTheme() {
        // Maps the saved index 0 to 24 onto AppThemeForAll, AppThemeForAll1 and so on up to
        // AppThemeForAll24; for example 3 selects AppThemeForAll3, and any value outside that
        // range leaves the manifest theme in place.
        int selectedAppNumber = AppUtils.getIntPref(this, "pref_selected_app_number", 0);
        if (selectedAppNumber == 0) {
            setTheme(R.style.AppThemeForAll);
        }

        if (selectedAppNumber == 1) {
            setTheme(R.style.AppThemeForAll1);
        }

        if (selectedAppNumber == 2) {
            setTheme(R.style.AppThemeForAll2);
        }

        if (selectedAppNumber == 3) {
            setTheme(R.style.AppThemeForAll3);
        }

        if (selectedAppNumber == 4) {
            setTheme(R.style.AppThemeForAll4);
        }

        if (selectedAppNumber == 5) {
            setTheme(R.style.AppThemeForAll5);
        }

        if (selectedAppNumber == 6) {
            setTheme(R.style.AppThemeForAll6);
        }

        if (selectedAppNumber == 7) {
            setTheme(R.style.AppThemeForAll7);
        }

        if (selectedAppNumber == 8) {
            setTheme(R.style.AppThemeForAll8);
        }

        if (selectedAppNumber == 9) {
            setTheme(R.style.AppThemeForAll9);
        }

        if (selectedAppNumber == 10) {
            setTheme(R.style.AppThemeForAll10);
        }

        if (selectedAppNumber == 11) {
            setTheme(R.style.AppThemeForAll11);
        }

        if (selectedAppNumber == 12) {
            setTheme(R.style.AppThemeForAll12);
        }

        if (selectedAppNumber == 13) {
            setTheme(R.style.AppThemeForAll13);
        }

        if (selectedAppNumber == 14) {
            setTheme(R.style.AppThemeForAll14);
        }

        if (selectedAppNumber == 15) {
            setTheme(R.style.AppThemeForAll15);
        }

        if (selectedAppNumber == 16) {
            setTheme(R.style.AppThemeForAll16);
        }

        if (selectedAppNumber == 17) {
            setTheme(R.style.AppThemeForAll17);
        }

        if (selectedAppNumber == 18) {
            setTheme(R.style.AppThemeForAll18);
        }

        if (selectedAppNumber == 19) {
            setTheme(R.style.AppThemeForAll19);
        }

        if (selectedAppNumber == 20) {
            setTheme(R.style.AppThemeForAll20);
        }

        if (selectedAppNumber == 21) {
            setTheme(R.style.AppThemeForAll21);
        }

        if (selectedAppNumber == 22) {
            setTheme(R.style.AppThemeForAll22);
        }

        if (selectedAppNumber == 23) {
            setTheme(R.style.AppThemeForAll23);
        }

        if (selectedAppNumber == 24) {
            setTheme(R.style.AppThemeForAll24);
        }
    }

    /**
     * Requests an ad for the layout's AdView; the view is made visible only in the overridden onAdLoaded()
     * callback, and a failed load leaves its visibility unchanged.
     */
    private void loadAdView() {
        AdView mAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(LoadAdError error) {
                super.onAdLoaded();
            }

            @Override
            public void onAdLoaded() {
                mAdView.setVisibility(AdView.VISIBLE);
                super.onAdLoaded();
            }
        });
    }

    /**
     * Runs on every online resume with a remembered account, so driveService is rebuilt each time
     * before updateLoginState(true) starts the fetch that uses it.
     */
    private void initDriveService(GoogleSignInAccount googleSignInAccount) {
        // Use the authenticated account to sign in to the Drive service.
        GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(
                this, Collections.singleton("https://www.googleapis.com/auth/drive.appdata"));
        // The credential is limited to the app-data scope, so this client works only with the
        // app's hidden app-data folder.
        credential.setSelectedAccount(googleSignInAccount.getAccount());
        driveService = new Drive.Builder(AndroidHttp.newCompatibleTransport(),
                new GsonFactory(), credential)
                .setApplicationName(this.getString(R.string.app_name))
                .build();
        updateLoginState(true);
    }

    private void ensureStoragePermission() {
        int currentapiVersion = Build.VERSION.SDK_INT;
        // The permission check runs only on API levels 23 through 29 (M to Q); in that range a
        // missing grant is requested with code 101, and an existing grant goes straight to
        // connectToDrive, as does every other API level.
        if (currentapiVersion >= Build.VERSION_CODES.M && currentapiVersion <= Build.VERSION_CODES.Q) {
            if ((ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 101);
            } else {
                connectToDrive();
            }
        } else {
            connectToDrive();
        }
    }

    /**
     * Walks selectedFiles in the background. For each file it runs the delete request on the file's
     * getId() value and sets the sync flag to 0 for its getName() name, with a progress dialog counting the
     * files.
     */
    private class DeleteFilesTask extends AsyncTask<String, Integer, Boolean> {
        private ProgressDialog progressDialog;

        @Override
        protected Boolean doInBackground(String... strings) {
            int i = 1;
            for (com.google.api.services.drive.model.File file : selectedFiles) {
                try {
                    // An IOException for one file is logged and the loop goes on, so the progress
                    // count also includes files whose request failed.
                    driveService.files().delete(file.getId()).execute();
                    databaseHelper.updateHiddenFileSyncByNewName(file.getName(), 0);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                publishProgress(i);
                i++;
            }
            // The result is always true; onPostExecute ignores it and simply closes the mode and
            // refreshes.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            try {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // Finishing the mode fires onDestroyActionMode, which clears selectedFiles; this
                // runs only after the loop has finished reading the list.
                actionMode.finish();
                // onResume rebuilds the Drive client and re-fetches the list, so rows reflect the
                // state on the server after the task.
                onResume();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(BackupDriveActivity.this);
            progressDialog.setIndeterminate(false);
            // The dialog's maximum is the selection size, and each published count moves the bar
            // up by one file.
            progressDialog.setMax(selectedFiles.size());
            progressDialog.setProgress(0);
            progressDialog.setMessage(getString(R.string.strDeletingFilesPleaseWait));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        // Published values are the running count of processed files
        protected void onProgressUpdate(Integer... values) {
            progressDialog.setProgress(values[0]);
        }
    }

    /**
     * Queries the app-data folder and rebuilds backupFiles from the result. The database backup's
     * id is recorded in preferences, and marker and database entries are kept out of the visible
     * list.
     */
    private class FetchBackupListTask extends AsyncTask<String, Void, Boolean> {
        private ProgressDialog progressDialog;

        @Override
        protected Boolean doInBackground(String... strings) {
            try {
                // The list request chain is given the filter "trashed = false", a field selection
                // that includes thumbnailLink and mimeType, and "appDataFolder"; each page's token
                // fetches the next page.
                String pageToken = null;
                do {
                    FileList files = driveService.files().list()
                            .setQ("trashed = false")
                            .setFields("nextPageToken, files(id, name, size, createdTime, modifiedTime, starred, mimeType, thumbnailLink, trashed)")
                            .setSpaces("appDataFolder").setPageToken(pageToken).execute();
                    for (com.google.api.services.drive.model.File f : files.getFiles()) {
                        // The database id is stored only while the preference is empty, so a later
                        // fetch never replaces it; for example, a stored "" gets this file's getId(),
                        // while any stored id is kept.
                        if (f.getName().endsWith(BackupToCloudService.backupFileName) && AppUtils.getStringPref(BackupDriveActivity.this, "pref_google_drive_database_file_id", "").equals("")) {
                            AppUtils.putStringPref(BackupDriveActivity.this, "pref_google_drive_database_file_id", f.getId());
                        }
                        // Rows exclude files where getTrashed() is true, the ".torchplus_DoNotDelete" marker,
                        // and any name ending with the database backup name, so RestoreDatabaseTask's
                        // loop never re-downloads the database file.
                        if (!f.getTrashed() && !f.getName().equals(".torchplus_DoNotDelete") && !f.getName().endsWith(BackupToCloudService.backupFileName))
                            backupFiles.add(f);
                    }
                    pageToken = files.getNextPageToken();
                } while (pageToken != null);
                return true;
            } catch (IOException e) {
                e.printStackTrace();
            }
            // An IOException leaves backupFiles empty or partly filled, and onPostExecute shows
            // whatever it holds without checking the result.
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // An empty list brings back the status text with a "no backups" message, in place of
            // the hidden login message.
            if (backupFiles.size() == 0) {
                statusText.setText(getString(R.string.strNoBackupFilesFoundInToGoogleDrive));
                statusText.setVisibility(View.VISIBLE);
            }
            // The first fetch after a signed-out reset attaches the adapter; later fetches only
            // notify it, because backupFiles is a new list read through the field.
            if (listView.getAdapter() == null)
                listView.setAdapter(fileAdapter);
            else
                fileAdapter.notifyDataSetChanged();

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(BackupDriveActivity.this);
            progressDialog.setMessage(getString(R.string.strPleaseWait));
            progressDialog.setCancelable(false);
            progressDialog.show();
            // Both lists are replaced before the background work starts, so a fetch never appends
            // to old rows or keeps old selections.
            backupFiles = new ArrayList<>();
            selectedFiles = new ArrayList<>();
        }
    }

    /**
     * Downloads each selected file into backupDirectory, naming it after the last path segment of
     * getName() plus an extension taken from the mime type getMimeType(): ".jpg" for image types and ".mp4" for
     * video types, with video checked last.
     */
    private class RestoreFilesTask extends AsyncTask<String, Integer, Boolean> {
        private String backupDirectory;
        private ProgressDialog progressDialog;

        @Override
        protected Boolean doInBackground(String... params) {
            int i = 1;
            for (com.google.api.services.drive.model.File file : selectedFiles) {
                try {
                    // For example, getName() "/x/y/IMG_1" with mime "image/jpeg" is saved as
                    // backupDirectory + "/IMG_1.jpg"; a mime type with neither word gets no
                    // extension.
                    String fileOldName = file.getName().substring(file.getName().lastIndexOf("/") + 1);
                    String mimeType = file.getMimeType();
                    String ext = "";
                    if (mimeType.contains("image")) {
                        ext = ".jpg";
                    }
                    if (mimeType.contains("video")) {
                        ext = ".mp4";
                    }
                    String filePath = backupDirectory + "/" + fileOldName + ext;
                    // The target file is opened, and so created or truncated, before the download,
                    // so a failed download can leave an empty or partial file at that path.
                    try (OutputStream outputStream = new FileOutputStream(new File(filePath))) {
                        driveService.files().get(file.getId()).executeMediaAndDownloadTo(outputStream);
                    }
                    // Notify Media Scanner
                    if (new File(filePath).exists())
                        AppUtils.scanMediaFile(BackupDriveActivity.this, filePath);

                    // Progress is published only after a successful download, unlike the delete
                    // task, so failures leave the bar short of its maximum.
                    publishProgress(i);
                    i++;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // True only when every selected file was downloaded.
            return i > selectedFiles.size();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            try {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                actionMode.finish();
                // The completion message shows the target directory; a failed download shows the
                // failure message instead.
                AppUtils.showMessageDialog(BackupDriveActivity.this, result ? BackupDriveActivity.this.getString(R.string.strAllFilesDownloadedTo).concat(" ").concat(new File(backupDirectory).getPath()) : getString(R.string.strFailedToLoadBackupFiles));
                onResume();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(BackupDriveActivity.this);
            progressDialog.setIndeterminate(false);
            progressDialog.setMax(selectedFiles.size());
            progressDialog.setProgress(0);
            progressDialog.setMessage(getString(R.string.strDownloadingFilesPleaseWait));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setCancelable(false);
            progressDialog.show();

            // The directory is the external storage root plus "/torchplus", and it is set on the
            // UI thread before the background loop uses it.
            backupDirectory = Environment.getExternalStorageDirectory() + "/torchplus";
        }

        // Published values are the running count of processed files
        protected void onProgressUpdate(Integer... values) {
            progressDialog.setProgress(values[0]);
        }
    }

    /**
     * Overwrites the local database with the Drive copy whose id the fetch stored, then downloads
     * every listed backup file, not just selected ones, to its full getName() path and sets its sync
     * flag to 1.
     */
    private class RestoreDatabaseTask extends AsyncTask<String, Integer, Boolean> {
        private ProgressDialog progressDialog;

        @Override
        protected Boolean doInBackground(String... params) {
            // Download Database File
            try {
                String databaseFileId = AppUtils.getStringPref(BackupDriveActivity.this, "pref_google_drive_database_file_id", "");
                // With no stored database id the task returns false at once, so none of the media
                // files are restored either.
                if (databaseFileId.equals("")) {
                    return false;
                } else {
                    // The whole download is written over the live "torchplusDB" file at the app's
                    // database path while databaseHelper may still hold it; a failed one leaves the
                    // file as it was and, like a missing id, restores no media files.
                    String filePath = getDatabasePath("torchplusDB").getPath();
                    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                    driveService.files().get(databaseFileId).executeMediaAndDownloadTo(outputStream);
                    FileUtils.writeByteArrayToFile(new File(filePath), outputStream.toByteArray());
                }
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
            int i = 1;
            // Unlike RestoreFilesTask, each file goes back to the exact path in getName(), so those
            // paths are used as local file paths.
            for (com.google.api.services.drive.model.File file : backupFiles) {
                try {
                    String filePath = file.getName();
                    try (OutputStream outputStream = new FileOutputStream(new File(filePath))) {
                        driveService.files().get(file.getId()).executeMediaAndDownloadTo(outputStream);
                    }
                    // Notify Media Scanner
                    if (new File(filePath).exists()) {
                        AppUtils.scanMediaFile(BackupDriveActivity.this, filePath);
                        databaseHelper.updateHiddenFileSyncByNewName(file.getName(), 1);
                    }
                    publishProgress(i);
                    i++;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            try {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // There is no action mode to finish here, since the task is started from the
                // restore row rather than from a selection.
                onResume();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(BackupDriveActivity.this);
            progressDialog.setIndeterminate(false);
            // The dialog's maximum is the count of listed files; the database download at the
            // start adds no progress step.
            progressDialog.setMax(backupFiles.size());
            progressDialog.setProgress(0);
            progressDialog.setMessage(getString(R.string.strDownloadingFilesPleaseWait));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        // Published values are the running count of processed files
        protected void onProgressUpdate(Integer... values) {
            progressDialog.setProgress(values[0]);
        }
    }

    /**
     * Keeps selectedFiles in step with the list's checked rows and starts the restore or delete
     * tasks from the contextual menu.
     */
    private class SelectionModeCallback implements AbsListView.MultiChoiceModeListener {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            getMenuInflater().inflate(R.menu.menu_backup_long_press, menu);
            mode.setTitle(getResources().getString(R.string.strSelectFiles));
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework that the menu needed no further change after it
            // was created.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Restore starts at once, while delete waits for confirmation; in both cases the mode
            // is saved first so the task can finish it.
            if (item.getItemId() == R.id.action_restore) {
                BackupDriveActivity.this.actionMode = mode;
                new RestoreFilesTask().execute();
            } else if (item.getItemId() == R.id.action_delete) {
                BackupDriveActivity.this.actionMode = mode;
                new AlertDialog.Builder(BackupDriveActivity.this)
                        .setMessage(getString(R.string.strAreYouSureYouWantToDeleteSelectedFiles))
                        .setPositiveButton(getString(R.string.strDelete),
                                (dialog, id) -> new DeleteFilesTask().execute())
                        .setNegativeButton(android.R.string.no, (dialog, id) -> {
                        })
                        .show();
            } else {
                // Unknown items return false so the framework may handle them, and the mode stays
                // open.
                return false;
            }
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Runs whenever the mode closes, whether by the user or by a task's
            // actionMode.finish(), so the selection never outlives the mode.
            selectedFiles.clear();
            fileAdapter.notifyDataSetChanged();
        }

        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int position, long id,
                                              boolean checked) {
            if (checked) {
                // The position indexes backupFiles directly, which holds because the adapter's
                // count is backupFiles.size().
                selectedFiles.add(backupFiles.get(position));
            } else {
                selectedFiles.remove(backupFiles.get(position));
            }
            fileAdapter.notifyDataSetChanged();

            // The subtitle follows the list's checked count: 0 clears it, 1 uses the singular
            // string, and for example 3 gives "3 " followed by the plural string.
            int nr = listView.getCheckedItemCount();
            switch (nr) {
                case 0:
                    mode.setSubtitle(null);
                    break;
                case 1:
                    mode.setSubtitle("1 " + getResources().getString(R.string.strFileSelected));
                    break;
                default:
                    mode.setSubtitle("" + nr + " " + getResources().getString(R.string.strFilesSelected));
                    break;
            }
        }
    }
}
