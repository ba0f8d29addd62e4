/*
 * Serves as the app's settings screen. It themes and localises itself from saved preferences, then
 * sends taps on its rows to other screens, to an email app or browser, to an about dialog, to
 * device-admin toggling, or to a bulk restore of hidden files. The restore works in stages:
 * loadHiddenFiles fills two parallel lists from database rows, loadUnlistedFiles scans the hidden
 * folders for entries not in those lists, and after the user confirms, RestoreTask moves every
 * listed file into a visible torchplus folder while showing progress. The three list fields are
 * written on the main thread before the task starts and are read by its background thread.
 * loadHiddenFiles must run first because loadUnlistedFiles skips paths it already collected.
 */
package com.ixlevik.torchplus.activities;

import android.app.Dialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import com.github.lzyzsd.circleprogress.DonutProgress;
import com.ixlevik.torchplus.R;
import com.ixlevik.torchplus.utils.AdminReceiver;
import com.ixlevik.torchplus.utils.AppUtils;
import com.ixlevik.torchplus.utils.TorchPlusDbHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class SettingsActivity extends BaseActivity implements OnClickListener {
    private TorchPlusDbHelper dbHelper;
    private SharedPreferences prefs;
    private TextView languageText;
    private SwitchCompat deviceAdminSwitch;

    /**
     * Picks one of 25 styles, indexes 0 to 24, in applyThemeStyle. themeColor tints the section
     * headers and the dialog buttons.
     */
    private int themeIndex;
    private int themeColor;
    /**
     * Holds the absolute paths of files found in the hidden folders that have no database row. It
     * is rebuilt on each tap of the restore row.
     */
    private ArrayList<String> foundFiles = new ArrayList<>();
    /**
     * These two lists are parallel: index i in both refers to the same database row. The new name
     * is the file's current hidden path, and the old name supplies the file name it is restored
     * under, so the two lists must stay the same length and in the same order.
     */
    private ArrayList<String> hiddenNewNames = new ArrayList<>(), hiddenOldNames = new ArrayList<>();

    /*========================== onCreate ============================================*/
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /* Apply Theme Color */
        prefs = getSharedPreferences("preferences", Context.MODE_PRIVATE);
        // With no saved index the default 0 selects AppThemeForAll, and the default colour is
        // colorPrimary.
        themeIndex = prefs.getInt("pref_selected_app_number", 0);
        themeColor = prefs.getInt("pref_selected_app_color", ContextCompat.getColor(SettingsActivity.this, R.color.colorPrimary));
        // setTheme only affects views inflated afterwards, so the style is applied before
        // setContentView.
        applyThemeStyle();

        // The locale is also applied before inflation, so strings that the layout resolves use the
        // chosen language.
        AppUtils.applyAppLocale(this);

        setContentView(R.layout.activity_settings);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setTitle(getString(R.string.strSettings));
        dbHelper = new TorchPlusDbHelper(this);
        prefs = getSharedPreferences("preferences", Context.MODE_PRIVATE);
        languageText = (TextView) findViewById(R.id.textViewSelectedLanguage);
        deviceAdminSwitch = (SwitchCompat) findViewById(R.id.SwitchDeviceAdmin);
        TextView textViewAppVersion = (TextView) findViewById(R.id.textViewAppVersion);
        // The version text is a literal rather than being read from package info. The same literal
        // is set again in the about dialog, so both places must change together.
        textViewAppVersion.setText("1.1.6");
        LinearLayout layChangePIN = (LinearLayout) findViewById(R.id.layChangePIN);
        LinearLayout layQuestions = (LinearLayout) findViewById(R.id.layQuestions);
        LinearLayout layRestore = (LinearLayout) findViewById(R.id.layRestore);
        LinearLayout layFeedback = (LinearLayout) findViewById(R.id.layFeedback);
        LinearLayout layPrivacyPolicy = (LinearLayout) findViewById(R.id.layPrivacyPolicy);
        LinearLayout layAbout = (LinearLayout) findViewById(R.id.layAbout);
        LinearLayout layDeviceAdmin = (LinearLayout) findViewById(R.id.layDeviceAdmin);
        LinearLayout layLanguage = (LinearLayout) findViewById(R.id.layLanguage);
        // Every row sends its tap to this activity's onClick, which switches on the view id.
        layChangePIN.setOnClickListener(this);
        layQuestions.setOnClickListener(this);
        layRestore.setOnClickListener(this);
        layFeedback.setOnClickListener(this);
        layPrivacyPolicy.setOnClickListener(this);
        layAbout.setOnClickListener(this);
        layDeviceAdmin.setOnClickListener(this);
        layLanguage.setOnClickListener(this);


        // Runs after setContentView because it looks up the header views that the layout creates.
        applyTextColors();
    }
    /*============================================================================*/

    /*=================== Back button on action bar ===========================*/
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // The up arrow enabled above closes this screen rather than opening a parent activity.
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }
    /*=============================================================================*/

    /*========================= onResume ==============================================*/
    @Override
    public void onResume() {
        super.onResume();

        // Set in onResume rather than onCreate, so returning from LanguageActivity shows the new
        // choice. The English string is shown when no language has been saved.
        languageText.setText(AppUtils.getStringPref(this, "pref_selected_language", getString(R.string.english)));

        super.onResume();
        // The switch follows the stored "device_admin" flag and does not ask DevicePolicyManager
        // directly. With no flag saved it shows off.
        if (!AppUtils.getBooleanPref(this, "device_admin", false)) {
            deviceAdminSwitch.setChecked(false);
        } else {
            deviceAdminSwitch.setChecked(true);
        }
    }
    /*============================================================================*/

    /*======= When Settings Item Selected ==========================================*/
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.layChangePIN:
                Intent changePinIntent = new Intent(SettingsActivity.this, PINChangeActivity.class);
                startActivity(changePinIntent);
                break;

            case R.id.layQuestions:
                Intent questionsIntent = new Intent(SettingsActivity.this, SecurityQuestionChangeActivity.class);
                startActivity(questionsIntent);
                break;

            case R.id.layRestore:

                // Order matters here: the database lists must be filled before the folder scan,
                // which leaves out any path already in hiddenNewNames.
                loadHiddenFiles();
                loadUnlistedFiles();

                // The title adds both counts; for example, 3 database rows and 2 unlisted files
                // give "5" followed by the files-found text. With both counts zero, only an
                // information dialog appears and nothing is restored.
                if (hiddenNewNames.size() != 0 || foundFiles.size() != 0) {
                    new AlertDialog.Builder(SettingsActivity.this)
                            .setTitle(hiddenNewNames.size() + foundFiles.size() + " " + getString(R.string.strFilesFound))
                            .setMessage(getString(R.string.strAreYouSureYouWantToRestoreAllFiles))
                            .setPositiveButton(getString(R.string.strYes), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // The task reads the list fields that the two loads above have
                                    // just filled.
                                    new RestoreTask().execute();
                                }
                            }).setNegativeButton(getString(R.string.strNo), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Do nothing
                        }
                    }).show();
                } else {
                    new AlertDialog.Builder(SettingsActivity.this)
                            .setMessage(getString(R.string.strNoHiddenFilesFound))
                            .setNegativeButton(getString(R.string.strOk), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Do nothing
                                }
                            }).show();

                }
                break;

            case R.id.layFeedback:
                Intent feedbackIntent = new Intent(Intent.ACTION_SENDTO);
                // An empty mailto URI limits the handlers to email apps. The recipient travels
                // separately in the EXTRA_EMAIL array.
                feedbackIntent.setData(Uri.parse("mailto:")); // only email apps should handle this
                feedbackIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.feedbackEmailID)});
                // The subject pairs the app name with the running package name, so feedback can be
                // traced to the exact build.
                feedbackIntent.putExtra(Intent.EXTRA_SUBJECT, "Mail to " + getString(R.string.app_name) + " (" + getPackageName() + ")");
                feedbackIntent.putExtra(Intent.EXTRA_TEXT, "");
                startActivity(feedbackIntent);
                break;

            case R.id.layPrivacyPolicy:
                // Opens the policy page in whatever app handles ACTION_VIEW for an https URI.
                Intent policyIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://app-policies.example/index.php/User/PrivacyPolicy"));
                startActivity(policyIntent);
                break;

            case R.id.layAbout:
                // Declared final so the OK listener below can dismiss it.
                final Dialog dialog = new Dialog(this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_about);
                TextView textViewAppVersionStr = (TextView) dialog.findViewById(R.id.textViewAppVersion);
                textViewAppVersionStr.setText("1.1.6");
                TextView ok = (TextView) dialog.findViewById(R.id.textView2);
                ok.setTextColor(themeColor);
                ok.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        dialog.dismiss();

                    }
                });
                dialog.show();
                break;

            case R.id.layDeviceAdmin:
                // When the switch is on, the tap turns it off and toggleDeviceAdmin removes the
                // active admin. When it is off, an explanation dialog appears first, and the
                // switch is only turned on if the user accepts there.
                if (deviceAdminSwitch.isChecked()) {
                    deviceAdminSwitch.setChecked(false);
                    toggleDeviceAdmin();
                } else {
                    showAdminPermissionDialog();
                }
                break;
            case R.id.layLanguage:
                Intent languageIntent = new Intent(SettingsActivity.this, LanguageActivity.class);
                startActivity(languageIntent);
                break;
        }
    }
    /*====================================================================================*/

    /*============== Load hidden files that are not listed in the database =====================*/
    private void loadUnlistedFiles() {
        // Replaced on each call, so repeated restore taps do not pile up duplicate paths.
        foundFiles = new ArrayList<>();
        // Internal Storage
        String intPath = Environment.getExternalStorageDirectory() + "/.torchplus/.torchplus_DoNotDelete/.file";


        // An empty default means the external folder scan below is skipped.
        String extPath = prefs.getString("pref_ext_storage_path", "");
        File folder = new File(intPath).getAbsoluteFile();
        // File.list returns null when the folder is missing or cannot be read, and this guard
        // avoids iterating null.
        if (folder.list() != null) {
            for (final String children : folder.list()) {
                File f = new File(intPath + "/" + children);
                // The exclusion is an exact string match between this absolute path and the stored
                // new names, so only rows saved in the same absolute form are left out.
                if (f.exists() && !hiddenNewNames.contains(f.getAbsolutePath())) {
                    foundFiles.add(f.getAbsolutePath());
                }
            }
        }
        // External Storage
        if (extPath != null && !extPath.equals("")) {
            folder = new File(extPath).getAbsoluteFile();
            // The listing is taken once and null-checked for the same reason as the internal scan.
            String[] extChildren = folder.list();
            if (extChildren != null) {
                for (final String children : extChildren) {
                    File f = new File(extPath + "/" + children);
                    if (f.exists() && !hiddenNewNames.contains(f.getAbsolutePath())) {
                        foundFiles.add(f.getAbsolutePath());
                    }
                }
            }
        }

    }
    /*=============================================================================*/

    /*=============== Load Bitmap Options ======================================*/
    private boolean isImageFile(String filePath) {
        // Decodes only the header: with inJustDecodeBounds set, no pixels are allocated and just
        // the size fields are filled. BitmapFactory sets both sizes to -1 when it cannot parse the
        // data. For example, a readable JPEG header yields real dimensions and returns true, while
        // a video or text file leaves -1 and returns false.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // Returns null, sizes are in the options variable
        BitmapFactory.decodeFile(filePath, options);
        if (options.outWidth != -1 && options.outHeight != -1) {
            // This is an image file.
            return true;
        } else {
            return false;
            // This is not an image file
        }
    }
    /*=========================================================================*/

    /*============= Restore Task =================================================*/
    private class RestoreTask extends AsyncTask <String, String, Boolean> {

        /**
         * totalSize is the summed length of the database-listed files, and copiedSize grows across
         * both restore loops. lastUpdateMillis limits byte-copy progress updates to about one
         * every 500 ms. Because it starts at 0, the first chunk always publishes.
         */
        long totalSize = 0, copiedSize = 0, lastUpdateMillis = 0;
        Dialog dialog;
        DonutProgress donutProgress;
        TextView subText, numberText, titleText;
        /**
         * The task uses its own helper instance, separate from the activity's.
         */
        TorchPlusDbHelper dbHelper;

        @Override
        protected void onPreExecute() {
            dbHelper = new TorchPlusDbHelper(SettingsActivity.this);
            dialog = new Dialog(SettingsActivity.this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_progress_dialog_custom);
            // Not cancelable, so the back key cannot hide the progress dialog while files are
            // still being moved.
            dialog.setCancelable(false);

            donutProgress = (DonutProgress) dialog.findViewById(R.id.donut_progress);
            titleText = (TextView) dialog.findViewById(R.id.textViewTitle);
            titleText.setText(getString(R.string.strDecrypting));
            subText = (TextView) dialog.findViewById(R.id.textViewSubText);
            numberText = (TextView) dialog.findViewById(R.id.textViewNumberOfFiles);
            totalSize = 0;
            for (int i = 0; i < hiddenNewNames.size(); i ++) {
                // File.length returns 0 for a path that no longer exists, so missing files add
                // nothing to the total.
                totalSize += new File(hiddenNewNames.get(i)).length();
            }
            donutProgress.setMax(100);
            subText.setText("0/" + AppUtils.formatFileSize(totalSize));
            // The counter starts at 1 out of the number of database rows.
            numberText.setText("1/" + hiddenNewNames.size());
            donutProgress.setProgress(0);
            dialog.show();
        }

        /**
         * The suppression covers the getExternalStorageDirectory calls used for every destination.
         */
        @SuppressWarnings("deprecation")
        @Override
        protected Boolean doInBackground(String... params) {
            String source = "", destination = "";
            // Creates the visible destination folder up front. mkdirs returns false when the
            // folder already exists, and that result is ignored.
            new File(Environment.getExternalStorageDirectory() + "/torchplus").mkdirs();

            for (int i = 0; i < hiddenNewNames.size(); i++) {
                source = hiddenNewNames.get(i);
                // Index i pairs the current hidden path with its old name, and the destination
                // takes the file name that AppUtils.getFileName derives from that old name.
                destination = Environment.getExternalStorageDirectory() + "/torchplus" + "/" +
                        AppUtils.getFileName(hiddenOldNames.get(i));

                // A storage type of 0 is restored by renaming in place. A type of 1 is restored by
                // a byte copy followed by deleting the source. Any other value, or a name already
                // taken in the torchplus folder, leaves the file where it is and keeps its row.
                int storage = AppUtils.getStorageType(SettingsActivity.this, source);
                if (storage == 0) {
                    // For a rename, the whole file length is counted before the attempt, whether
                    // or not the rename then succeeds. Progress is published once per file here,
                    // without the time throttle.
                    copiedSize += new File(source).length();
                    publishProgress(String.valueOf(i+1), String.valueOf(totalSize), String.valueOf(copiedSize));
                    // Checking existence first means an existing file in the torchplus folder is
                    // never replaced. The media scan and the row removal happen only when the
                    // rename succeeds.
                    if (!new File(destination).exists() && new File(source).renameTo(new File(destination))) {
                        AppUtils.scanMediaFile(SettingsActivity.this, destination);
                        dbHelper.deleteHiddenFile(source);
                    }
                } else if (storage == 1 && !new File(destination).exists()) {
                    // try-with-resources closes both streams even when read or write throws.
                    try (InputStream in = new FileInputStream(source);
                         OutputStream out = new FileOutputStream(destination)) {

                        // Copies in 8 KB chunks until read returns -1. For example, a 20,000-byte
                        // file reads 8,192, 8,192 and then 3,616 bytes, adding 20,000 to
                        // copiedSize.
                        byte[] buf = new byte[8192];
                        int len;
                        while ((len = in.read(buf)) > 0) {
                            out.write(buf, 0, len);
                            copiedSize += len;
                            long currentTimeMillis = System.currentTimeMillis();
                            if (currentTimeMillis - lastUpdateMillis > 500) {
                                lastUpdateMillis = currentTimeMillis;
                                publishProgress(String.valueOf(i+1), String.valueOf(totalSize), String.valueOf(copiedSize));
                            }
                        }
                        // The streams are closed explicitly before the source is deleted. Closing
                        // them again at the end of the try block has no effect, because a second
                        // close on a closed stream does nothing.
                        in.close();
                        out.close();
                        // The source is deleted and its row dropped only after both streams close
                        // without an IOException. A failed copy keeps the original and drops the
                        // partly written destination, so a later restore can try again.
                        new File(source).delete();
                        dbHelper.deleteHiddenFile(source);
                    } catch (IOException e) {
                        e.printStackTrace();
                        new File(destination).delete();
                    }
                }
            }

            // Unlisted files have no old name, so each one keeps its hidden file name and gets an
            // extension guessed from its content: ".jpg" if isImageFile can read image bounds,
            // otherwise ".mp4". For example, a hidden entry "x1" that decodes as an image is
            // restored as "torchplus/x1.jpg".
            for (int i = 0; i < foundFiles.size(); i ++) {
                source = foundFiles.get(i);
                destination = Environment.getExternalStorageDirectory() + "/torchplus";

                boolean created = false;
                // The folder normally exists by now, so the logged result is usually false.
                created =new File(destination).mkdirs();
                Log.d("FOLDER", String.valueOf(created));

                String destinationName = "/" + AppUtils.getFileName(foundFiles.get(i));
                if (isImageFile(source)) {
                    destination += destinationName + ".jpg";
                } else {
                    destination += destinationName + ".mp4";
                }

                // Uses the same storage-type branching as the first loop: 0 renames in place, 1
                // copies then deletes, and any other value or a destination that already exists
                // leaves the file alone.
                int storage = AppUtils.getStorageType(SettingsActivity.this, source);
                if (storage == 0) {
                    copiedSize += new File(source).length();
                    publishProgress(String.valueOf(i + 1), String.valueOf(totalSize), String.valueOf(copiedSize));
                    if (!new File(destination).exists() && new File(source).renameTo(new File(destination))) {
                        AppUtils.scanMediaFile(SettingsActivity.this, destination);
                        dbHelper.deleteHiddenFile(source);
                    }

                } else if (storage == 1 && !new File(destination).exists()) {
                    try (InputStream in = new FileInputStream(source);
                         OutputStream out = new FileOutputStream(destination)) {

                        byte[] buf = new byte[8192];
                        int len;
                        while ((len = in.read(buf)) > 0) {
                            out.write(buf, 0, len);
                            copiedSize += len;
                            long currentTimeMillis = System.currentTimeMillis();
                            if (currentTimeMillis - lastUpdateMillis > 500) {
                                lastUpdateMillis = currentTimeMillis;
                                publishProgress(String.valueOf(i+1), String.valueOf(totalSize), String.valueOf(copiedSize));
                            }
                        }
                        in.close();
                        out.close();
                        // A failed delete is only logged, and the row removal still runs.
                        boolean deleteStatus = new File(source).delete();
                        Log.d("FILE DELETED STATUS", String.valueOf(deleteStatus));
                        dbHelper.deleteHiddenFile(source);
                    } catch (IOException e) {
                        e.printStackTrace();
                        new File(destination).delete();
                    }
                }
            }

            // The result is always true, and onPostExecute does not read it.
            return true;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            try {
                String number = values[0];
                String total = (AppUtils.formatFileSize(Long.parseLong(values[1])));
                String current = (AppUtils.formatFileSize(Long.parseLong(values[2])));
                // Long division happens before conversion to float, so the percentage is
                // truncated. For example, 3,000,000 copied of 12,000,000 gives 300,000,000 /
                // 12,000,000 = 25. A total of 0 throws ArithmeticException, which the catch below
                // absorbs, leaving the dialog as it was.
                float progress = Long.parseLong(values[2])*100/Long.parseLong(values[1]);
                donutProgress.setProgress((int) progress);
                subText.setText(current + "/" + total);
                // The denominator is the number of database rows counted in onPreExecute.
                numberText.setText(number + "/" + hiddenNewNames.size());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPostExecute(Boolean bool) {
            // The lists are cleared after the run, and the next restore tap reloads them from
            // scratch anyway.
            hiddenNewNames = new ArrayList<>();
            hiddenOldNames = new ArrayList<>();
            // Dismissing only while the dialog is showing avoids acting on a dialog that is
            // already gone.
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            // The message uses the stored "pref_int_storage_name" value followed by "/torchplus",
            // not the getExternalStorageDirectory path that the copy used. With nothing stored,
            // the message shows just "/torchplus".
            String internalPath = prefs.getString("pref_int_storage_name",  "") + "/torchplus";
            AlertDialog.Builder mDialog = new AlertDialog.Builder(SettingsActivity.this);
            mDialog.setMessage(getString(R.string.strRestoreComplete) + " " + internalPath + ".")
                    .setNegativeButton(getString(R.string.strOk), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    }).show();
        }
    }
    /*===============================================================================*/

    /*============== Load Hidden Files from Database =================================*/
    private void loadHiddenFiles() {
        // Both lists are reset together so that their indexes stay paired.
        hiddenNewNames = new ArrayList<>();
        hiddenOldNames = new ArrayList<>();

        // Rows are appended category by category, Images then Videos then Files, with each row
        // adding to both lists at the same index. getColumnIndexOrThrow throws
        // IllegalArgumentException if a column name is absent from the cursor.
        Cursor c = dbHelper.queryHiddenFilesByType("Images");
        if (c != null && c.moveToFirst()) {
            do {
                String newName = c.getString(c.getColumnIndexOrThrow("HiddenFilesNewName"));
                String oldName = c.getString(c.getColumnIndexOrThrow("HiddenFilesOldName"));
                hiddenNewNames.add(newName);
                hiddenOldNames.add(oldName);
            } while (c.moveToNext());
        }
        // Each cursor is closed before the variable is reused for the next query.
        if (c != null) {
            c.close();
        }

        // The same reading loop as for images, applied to the video rows.
        c = dbHelper.queryHiddenFilesByType("Videos");
        if (c != null && c.moveToFirst()) {
            do {
                String newName = c.getString(c.getColumnIndexOrThrow("HiddenFilesNewName"));
                String oldName = c.getString(c.getColumnIndexOrThrow("HiddenFilesOldName"));
                hiddenNewNames.add(newName);
                hiddenOldNames.add(oldName);
            } while (c.moveToNext());
        }
        if (c != null) {
            c.close();
        }

        // The same reading loop again, for the remaining file rows.
        c = dbHelper.queryHiddenFilesByType("Files");
        if (c != null && c.moveToFirst()) {
            do {
                String newName = c.getString(c.getColumnIndexOrThrow("HiddenFilesNewName"));
                String oldName = c.getString(c.getColumnIndexOrThrow("HiddenFilesOldName"));
                hiddenNewNames.add(newName);
                hiddenOldNames.add(oldName);
            } while (c.moveToNext());
        }
        if (c != null) {
            c.close();
        }
    }
    /*================================================================================*/

    /*=== Making it Possible to Use Device with DeviceAdmin Mode from Settings  =====*/
    private void toggleDeviceAdmin() {
        // Identifies AdminReceiver as the admin component to activate or remove.
        ComponentName deviceAdmin = new ComponentName(SettingsActivity.this, AdminReceiver.class);
        DevicePolicyManager dpm = (DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE);
        if (dpm != null) {
            // When the admin is inactive, this opens the system confirmation screen with an
            // explanation string, and the outcome is not handled here. When it is active, the
            // admin is removed at once. If the service lookup returns null, nothing happens.
            if (!dpm.isAdminActive(deviceAdmin)) {
                Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
                intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, deviceAdmin);
                intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, getString(R.string.strPrevent) + " " + getResources().getString(R.string.app_name) + " " + getString(R.string.strFromBeingUninstalledByUnauthorizedUsers));
                startActivity(intent);
            } else {
                // Looks up the same component and service again rather than reusing deviceAdmin
                // and dpm.
                ComponentName componentName = new ComponentName(SettingsActivity.this, AdminReceiver.class);
                DevicePolicyManager devicePolicyManager = (DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE);
                if (devicePolicyManager != null) {
                    devicePolicyManager.removeActiveAdmin(componentName);
                }
            }
        }
    }
    /*=============================================================================*/

    /*============================ Show Admin Permission =======================*/
    private void showAdminPermissionDialog() {
        // Reads the colour fresh from preferences, with the same key and default as themeColor.
        int mThemeColor = prefs.getInt("pref_selected_app_color", getResources().getColor(R.color.colorPrimary));

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_device_admin_permission);
        TextView textViewTitle = (TextView) dialog.findViewById(R.id.textViewTitle);
        textViewTitle.setBackgroundColor(mThemeColor);

        TextView textViewCancel = (TextView) dialog.findViewById(R.id.textViewCancel);
        TextView textViewMove = (TextView) dialog.findViewById(R.id.textViewMove);
        textViewCancel.setTextColor(mThemeColor);
        textViewMove.setTextColor(mThemeColor);

        // Cancel only closes the dialog, so the switch stays off.
        textViewCancel.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        textViewMove.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // The switch is turned on before the system admin screen returns any result, and
                // onResume later sets it again from the stored flag.
                deviceAdminSwitch.setChecked(true);
                toggleDeviceAdmin();
                dialog.dismiss();
            }
        });
        dialog.show();
    }
    /*============================================================================*/

    private void applyTextColors() {
        // These are the section headers of the settings list.
        TextView securityText, restoreText, otherText;
        securityText = (TextView) findViewById(R.id.textViewSecurity);
        restoreText = (TextView) findViewById(R.id.textViewRestore);
        otherText = (TextView) findViewById(R.id.textViewOther);
        securityText.setTextColor(themeColor);
        restoreText.setTextColor(themeColor);
        otherText.setTextColor(themeColor);
    }


    /*=============================================================================*/
    /*=========== Apply Theme Color Style ===================*/
    private void applyThemeStyle() {
        // Maps each index to its numbered style. A value outside 0 to 24 matches no branch, so the
        // activity keeps its default theme.
        if (themeIndex == 0) {
            setTheme(R.style.AppThemeForAll);
        }

        if (themeIndex == 1) {
            setTheme(R.style.AppThemeForAll1);
        }

        if (themeIndex == 2) {
            setTheme(R.style.AppThemeForAll2);
        }

        if (themeIndex == 3) {
            setTheme(R.style.AppThemeForAll3);
        }

        if (themeIndex == 4) {
            setTheme(R.style.AppThemeForAll4);
        }

        if (themeIndex == 5) {
            setTheme(R.style.AppThemeForAll5);
        }

        if (themeIndex == 6) {
            setTheme(R.style.AppThemeForAll6);
        }

        if (themeIndex == 7) {
            setTheme(R.style.AppThemeForAll7);
        }

        if (themeIndex == 8) {
            setTheme(R.style.AppThemeForAll8);
        }

        if (themeIndex == 9) {
            setTheme(R.style.AppThemeForAll9);
        }

        if (themeIndex == 10) {
            setTheme(R.style.AppThemeForAll10);
        }

        if (themeIndex == 11) {
            setTheme(R.style.AppThemeForAll11);
        }

        if (themeIndex == 12) {
            setTheme(R.style.AppThemeForAll12);
        }

        if (themeIndex == 13) {
            setTheme(R.style.AppThemeForAll13);
        }

        if (themeIndex == 14) {
            setTheme(R.style.AppThemeForAll14);
        }

        if (themeIndex == 15) {
            setTheme(R.style.AppThemeForAll15);
        }

        if (themeIndex == 16) {
            setTheme(R.style.AppThemeForAll16);
        }

        if (themeIndex == 17) {
            setTheme(R.style.AppThemeForAll17);
        }

        if (themeIndex == 18) {
            setTheme(R.style.AppThemeForAll18);
        }

        if (themeIndex == 19) {
            setTheme(R.style.AppThemeForAll19);
        }

        if (themeIndex == 20) {
            setTheme(R.style.AppThemeForAll20);
        }

        if (themeIndex == 21) {
            setTheme(R.style.AppThemeForAll21);
        }

        if (themeIndex == 22) {
            setTheme(R.style.AppThemeForAll22);
        }

        if (themeIndex == 23) {
            setTheme(R.style.AppThemeForAll23);
        }

        if (themeIndex == 24) {
            setTheme(R.style.AppThemeForAll24);
        }
    }

    /*=============================================================*/
}
