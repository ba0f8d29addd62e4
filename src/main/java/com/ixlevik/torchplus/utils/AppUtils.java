/*
 * Static helpers shared across the app: preference access, file-path and type checks, locale,
 * sharing, media scanning and starting the cloud backup service. Every preference helper reads or
 * writes the same private "preferences" file, and other helpers here depend on keys in it: the
 * storage names, the external tree URI, the language code and the auto-backup and purchase flags.
 * findDocumentFile calls getExternalStorageUri to get its starting tree. scheduleCloudBackup calls
 * isServiceRunning so that a foreground backup service already running is not started again.
 */
package com.ixlevik.torchplus.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.ixlevik.torchplus.R;
import com.ixlevik.torchplus.backup.BackupToCloudService;

import java.io.File;
import java.net.URLConnection;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

public class AppUtils {

    public static void showMessageDialog(Context mCtx, String message) {

        // The button listener is empty because a positive button click already dismisses the
        // dialog, so OK only closes it.
        androidx.appcompat.app.AlertDialog.Builder alertDialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(mCtx);
        alertDialogBuilder.setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {

                    }

                });

        alertDialogBuilder.show();

    }

    public static void scheduleCloudBackup(Context context, boolean isManual) {

        // Both auto-backup flags default to true, so with nothing stored the service can start
        // even when isManual is false.
        boolean pref_google_drive_auto_backup = AppUtils.getBooleanPref(context, "pref_google_drive_auto_backup", true);
        boolean pref_dropbox_auto_backup = AppUtils.getBooleanPref(context, "pref_dropbox_auto_backup", true);

        if ((pref_google_drive_auto_backup || pref_dropbox_auto_backup || isManual)) {

            if (AppUtils.getBooleanPref(context, "pref_pro_app_purchased", false)) {

                // isServiceRunning counts only a foreground instance, so a backup service still in
                // the background is not seen as running and will be started again.
                if (!AppUtils.isServiceRunning(context, BackupToCloudService.class)) {

                    androidx.core.content.ContextCompat.startForegroundService(context, new Intent(context, BackupToCloudService.class));

                }

            }

        }

    }

    /**
     * Returns 1 (SD card) only when the path does not start with the stored internal name but does
     * start with the stored external name; any other path gives 0.
     */
    public static int getStorageType(Context context, String fileName) {

        int INTERNAL_STORAGE_TYPE = 0;
        int SDCARD_STORAGE_TYPE = 1;

        SharedPreferences pref = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        String pref_int_storage_name = pref.getString("pref_int_storage_name", "");
        String pref_ext_storage_name = pref.getString("pref_ext_storage_name", "");

        int storageType = -1;

        // With both names unset each path starts with the empty default, so the first test fails
        // and the result is internal. With only the external name unset, any path outside the
        // internal name counts as SD card. Example: internal "/x", external "/y", path "/y/a.jpg"
        // gives 1.
        if (!fileName.startsWith(pref_int_storage_name) && fileName.startsWith(pref_ext_storage_name)) {
            storageType = SDCARD_STORAGE_TYPE;
        } else {
            storageType = INTERNAL_STORAGE_TYPE;
        }

        return storageType;
    }

    // Walks down from the stored external tree root, skipping the first two path segments.
    public static androidx.documentfile.provider.DocumentFile findDocumentFile(String filePath, Context context) {

        androidx.documentfile.provider.DocumentFile mDocSourceFile = null;

        try {

            int occurrences = 0;
            String SubStr;

            // Counts slashes by removing them and comparing lengths; the loop below peels off one
            // segment per slash.
            occurrences = filePath.length() - filePath.replaceAll("/", "").length();

            ArrayList<String> TreeList = new ArrayList<String>();

            for (int i = 0; i < occurrences; i++) {

                // Takes the text after the last slash and then cuts the path back to before it.
                // For "/a/b/c/d" the loop collects d, c, b, a, and the reverse puts them in order.
                // Text before the first slash is never collected.
                SubStr = filePath.substring(filePath.lastIndexOf("/") + 1, filePath.length());
                TreeList.add(SubStr);

                filePath = filePath.substring(0, filePath.lastIndexOf("/"));
                Log.d("PARENT " + i, filePath);

            }

            Collections.reverse(TreeList);

            Uri TreeUri = AppUtils.getExternalStorageUri(context);

            androidx.documentfile.provider.DocumentFile pickedDir = androidx.documentfile.provider.DocumentFile.fromTreeUri(context, TreeUri);

            // With exactly two segments the tree root is the result. With fewer, the loop below
            // does not run and null is returned.
            if (TreeList.size() == 2) {
                mDocSourceFile = pickedDir;
            } else {

                // Each step looks up the next name inside the previous match. When a name is
                // missing, findFile returns null: at the last step that null is returned, and at
                // an earlier step the next call throws, the catch logs it and the result stays
                // null.
                for (int i = 2; i < TreeList.size(); i++) {

                    if (i == 2) {
                        mDocSourceFile = pickedDir.findFile(TreeList.get(i));
                    } else {
                        mDocSourceFile = mDocSourceFile.findFile(TreeList.get(i));
                    }

                }

            }


        } catch (Exception e) {
            e.printStackTrace();

        }

        return mDocSourceFile;

    }


    public static String getFileNameWithoutExtension(String fileName) {

        String fileNameWithoutExtension = "";

        try {
            // For "/a/b.txt" this gives "b". A name with no dot, or with its last dot before its
            // last slash, makes substring throw, and the empty string is returned.
            fileNameWithoutExtension = fileName.substring(fileName.lastIndexOf("/") + 1, fileName.lastIndexOf("."));
        } catch (Exception e) {
        }
        return fileNameWithoutExtension;
    }


    public static String formatFileSize(long size) {

        // Zero and negative sizes return "0" without a unit, which also keeps log10 away from
        // values it cannot take.
        if (size <= 0) return "0";

        final String[] units = new String[]{"B", "KB", "MB", "GB", "TB"};

        // The base-1024 exponent picks the unit. Example: 1536 gives log10(1536)/log10(1024) ≈
        // 1.06, truncated to 1, so 1536/1024 is shown as "1.5 KB".
        int digitGroups = (int) (Math.log10(size) / Math.log10(1024));

        return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }


    /**
     * The vault path for the name; a name already taken there, e.g. by an image or video of the
     * same name from another folder or with another extension, gets a number so nothing is
     * overwritten.
     */
    public static String freeHiddenPath(String vaultPath, String name) {
        String hiddenPath = vaultPath + "/" + name;
        // The number is joined to the name with no separator: if "photo" exists the next try is
        // "photo1", then "photo2", until a path is free.
        for (int n = 1; new File(hiddenPath).exists(); n++) {
            hiddenPath = vaultPath + "/" + name + n;
        }
        return hiddenPath;
    }

    public static String getFileName(String fileNameWithPath) {
        String fileName = "";
        // With no slash, lastIndexOf gives -1, so the whole string is returned.
        fileName = fileNameWithPath.substring(fileNameWithPath.lastIndexOf("/") + 1, fileNameWithPath.length());
        return fileName;
    }


    public static Uri getExternalStorageUri(Context context) {

        SharedPreferences pref = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        // The stored tree URI is the root that findDocumentFile walks down from.
        Uri mTreeUri = Uri.parse(pref.getString("pref_ext_uri_tree", ""));

        return mTreeUri;
    }


    public static boolean isAudioFile(String filePath) {
        // The match is case-sensitive, so ".MP3" is not treated as audio.
        return filePath.endsWith(".mp3") || filePath.endsWith(".aac") || filePath.endsWith(".amr") || filePath.endsWith(".ogg") || filePath.endsWith(".pcm");
    }

    public static boolean isImageFile(String filePath) {

        // guessContentTypeFromName maps the extension to a MIME type and returns null for an
        // unknown one, which gives false.
        String mimeType = URLConnection.guessContentTypeFromName(filePath);
        if (mimeType != null && mimeType.startsWith("image")) {
            return true;
        } else {
            return false;
        }

    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // No active network gives null, which counts as unavailable.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {

        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        // Matches by fully qualified class name, then also requires the foreground flag, so a
        // running background instance returns false.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                if (service.foreground) {
                    return true;
                }
            }
        }

        return false;
    }

    public static boolean isVideoFile(String filePath) {

        String mimeType = URLConnection.guessContentTypeFromName(filePath);
        if (mimeType != null && mimeType.startsWith("video")) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * The getters below all read the shared "preferences" file and return the default when the key
     * is absent.
     */
    public static String getStringPref(Context context, String pref_name, String defaultValue) {
        SharedPreferences pref = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        return pref.getString(pref_name, defaultValue);
    }

    public static boolean getBooleanPref(Context context, String pref_name, boolean defaultValue) {
        SharedPreferences pref = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        return pref.getBoolean(pref_name, defaultValue);
    }


    public static int getIntPref(Context context, String pref_name, int defaultValue) {
        SharedPreferences pref = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        return pref.getInt(pref_name, defaultValue);
    }


    public static long getLongPref(Context context, String pref_name, long defaultValue) {
        SharedPreferences pref = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        return pref.getLong(pref_name, defaultValue);
    }


    public static void putStringPref(Context context, String pref_name, String value) {
        SharedPreferences pref = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = pref.edit();
        prefsEditor.putString(pref_name, value);
        // apply writes to disk in the background, but later reads through these helpers already
        // see the new value.
        prefsEditor.apply();
    }

    public static void putBooleanPref(Context context, String pref_name, boolean value) {
        SharedPreferences pref = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = pref.edit();
        prefsEditor.putBoolean(pref_name, value);
        prefsEditor.apply();
    }

    public static void putIntPref(Context context, String pref_name, int value) {
        SharedPreferences pref = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = pref.edit();
        prefsEditor.putInt(pref_name, value);
        prefsEditor.apply();
    }

    public static void putLongPref(Context context, String pref_name, long value) {
        SharedPreferences pref = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = pref.edit();
        prefsEditor.putLong(pref_name, value);
        prefsEditor.apply();
    }

    public static void setTaskRunning(Context context, boolean isRunning) {
        AppUtils.putBooleanPref(context, "pref_task_running", isRunning);
    }

    public static void scanMediaFile(Context context, String filepath) {


        // A null MIME type array lets the scanner work out the type itself. The callback only logs
        // the path and the resulting URI.
        MediaScannerConnection.scanFile(context, new String[]{filepath},
                null, new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        Log.i("ExternalStorage", "Scanned " + path + ":");
                        Log.i("ExternalStorage", "-> uri=" + uri);
                    }
                });

    }


    public static void applyAppLocale(Context mContext) {

        Resources appResources = mContext.getResources();
        DisplayMetrics dMetrics = appResources.getDisplayMetrics();
        Configuration config = appResources.getConfiguration();
        // With no stored code the app falls back to "en". The code is lowercased before the Locale
        // is built.
        String lang = AppUtils.getStringPref(mContext, "pref_selected_language_code", "en").toLowerCase();
        Locale locale = new Locale(lang);
        config.locale = locale;
        // Changes the configuration of this context's Resources in place, so strings loaded
        // through them afterwards use the chosen language.
        appResources.updateConfiguration(config, dMetrics);
    }

    public static void shareImageFiles(Context mContext, ArrayList<File> fileList) {

        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, mContext.getString(R.string.strShareWith));
        shareIntent.setType("image/jpeg");

        ArrayList<Uri> files = new ArrayList<Uri>();

        for (File file : fileList) {
            // Each file is turned into a content URI under the authority "<package>.provider".
            // getUriForFile throws for a file outside the provider's configured paths.
            Uri uri = FileProvider.getUriForFile(mContext, mContext.getApplicationContext().getPackageName() + ".provider", file);
            files.add(uri);
        }

        // Lets the receiving app read the content URIs without its own storage permission.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);

        mContext.startActivity(shareIntent);

    }

    public static void shareImagePaths(Context context, ArrayList<String> pathList) {
        // Any failure, such as a path the provider does not cover or no app to receive the share,
        // is swallowed, and nothing is shown.
        try {
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.strShareWith));
            shareIntent.setType("image/jpeg");

            ArrayList<Uri> files = new ArrayList<Uri>();

            for (String strPath : pathList) {
                File file = new File(strPath);
                Uri uri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", file);
                files.add(uri);
            }

            shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
            context.startActivity(shareIntent);

        } catch (Exception e) {
        }
    }

    public static void shareVideoPaths(Context context, ArrayList<String> pathList) {
        // Works like shareImagePaths but declares the items as video, so failures are silently
        // dropped here too.
        try {
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.strShareWith));
            shareIntent.setType("video/mp4");

            ArrayList<Uri> files = new ArrayList<Uri>();

            for (String strPath : pathList) {
                File file = new File(strPath);
                Uri uri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", file);
                files.add(uri);
            }

            shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
            context.startActivity(shareIntent);

        } catch (Exception e) {
        }
    }

}
