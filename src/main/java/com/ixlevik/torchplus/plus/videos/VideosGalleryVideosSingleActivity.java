/*
 * Shows a full-screen, swipeable pager of videos and lets the user move, share or delete the video
 * on screen. The paths, the starting index and a folder name come from the launching intent. Three
 * action rows route through onClick to MoveVideoTask, the share helper, or a confirmation dialog
 * that starts DeleteVideoTask. Both tasks read the pager's current item in onPreExecute and work
 * on the file in the background. Back on the UI thread, they remove the path from the shared
 * videoPaths list, refresh the adapter and finish once the list is empty. When document-tree
 * storage has no usable folder, the write-access tutorial opens the system tree picker, and
 * onActivityResult stores the granted tree and retries the delete.
 */
package com.ixlevik.torchplus.plus.videos;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;
import androidx.viewpager.widget.ViewPager;

import com.github.lzyzsd.circleprogress.DonutProgress;
import com.ixlevik.torchplus.R;
import com.ixlevik.torchplus.utils.AppUtils;
import com.ixlevik.torchplus.utils.TorchPlusDbHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * The activity is its own click listener for the three action rows; the back arrow has a separate
 * anonymous listener that finishes it.
 */
public class VideosGalleryVideosSingleActivity extends Activity implements View.OnClickListener {

    /**
     * Process-wide loader instance; onCreate initialises it with a default configuration before
     * the adapter is built.
     */
    private ImageLoader imageLoader = ImageLoader.getInstance();
    DisplayImageOptions imageOptions;
    /**
     * Index of the video on screen: seeded from the intent, rewritten while the pager scrolls, and
     * read by shareCurrentVideo.
     */
    int position = 0;
    /**
     * The same list object is handed to the adapter, so removals made here by the tasks and by
     * deleteCurrentVideo must be followed by notifyDataSetChanged.
     */
    ArrayList<String> videoPaths = new ArrayList<String>();
    /**
     * These are static, so they stay reachable beyond this instance until onDestroy clears them.
     */
    public static RelativeLayout menuLayoutTop, menuLayout;
    VideoPagerAdapter adapter;
    File currentFile;
    TorchPlusDbHelper fileRecordDatabase;
    SharedPreferences preferences;
    ViewPager viewPager;
    /**
     * Passed with every hidden-file record. It stays empty without extras, but an extras bundle
     * lacking FOLDER_NAME sets it to null.
     */
    String folderName = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        AppUtils.applyAppLocale(this);
        setContentView(R.layout.image_viewer_activity);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // One placeholder drawable covers loading, an empty URI and failure; images are cached in
        // memory and on disk, and EXIF orientation is honoured.
        imageOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.nophotos)
                .showImageForEmptyUri(R.drawable.nophotos)
                .showImageOnFail(R.drawable.nophotos)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true).build();
        imageLoader.init(ImageLoaderConfiguration.createDefault(this));


        /* Get all videos from bundle */
        Bundle bundle = getIntent().getExtras();
        // Without extras the list stays empty and position stays 0; Bundle.getStringArrayList
        // returns null when LIST is absent, replacing the empty list.
        if (bundle != null) {
            videoPaths = bundle.getStringArrayList("LIST");
            position = bundle.getInt("POSITION");
            folderName = bundle.getString("FOLDER_NAME");
        }

        fileRecordDatabase = new TorchPlusDbHelper(this);
        preferences = getSharedPreferences("preferences", Activity.MODE_PRIVATE);

        menuLayoutTop = (RelativeLayout) findViewById(R.id.menu_layoutTop);
        menuLayout = (RelativeLayout) findViewById(R.id.menu_layout);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        ImageView imageViewHide = (ImageView)findViewById(R.id.imageView2);
        // Tints the hide and share icons white.
        imageViewHide.setColorFilter(Color.parseColor("#FFFFFF"));
        ImageView imageViewShare = (ImageView)findViewById(R.id.ImageView01);
        imageViewShare.setColorFilter(Color.parseColor("#FFFFFF"));

        ImageView imageViewBackButton = (ImageView)findViewById(R.id.imageView1);
        imageViewBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        final TextView fileNameText = (TextView) findViewById(R.id.textView2);

        // Guards against a start index past the list end. The title is the text after the last
        // slash, so a/b/clip.mp4 shows clip.mp4.
        if (videoPaths.size() > position) {
            fileNameText.setText(videoPaths.get(position).substring(videoPaths.get(position).lastIndexOf("/") + 1,
                    videoPaths.get(position).length()));
        }


        adapter = new VideoPagerAdapter(this, videoPaths);

        viewPager.setAdapter(adapter);

        viewPager.setCurrentItem(position); // display the selected video

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
                // onPageScrolled reports the leftmost visible page, so while swiping forward the
                // index stays on the old page until the swipe settles. The title and the
                // activity's position follow that index.
                currentFile = new File(videoPaths.get(arg0));
                position = arg0;
                fileNameText.setText(videoPaths.get(arg0).substring(videoPaths.get(position).lastIndexOf("/") + 1, videoPaths.get(position).length()));

            }

            @Override
            public void onPageSelected(int arg0) {

            }

            @Override
            public void onPageScrollStateChanged(int arg0) {

            }
        });

        // Rows 1, 2 and 3 map to move, share and delete in onClick.
        LinearLayout linearLayout1 = (LinearLayout)findViewById(R.id.linearLayout1);
        LinearLayout linearLayout2 = (LinearLayout)findViewById(R.id.linearLayout2);
        LinearLayout linearLayout3 = (LinearLayout)findViewById(R.id.linearLayout3);
        linearLayout1.setOnClickListener(this);
        linearLayout2.setOnClickListener(this);
        linearLayout3.setOnClickListener(this);

    }

    /**
     * Deletes the pager's current item through the document tree found for its parent folder,
     * returning true only when DocumentFile.delete succeeds. On success it rescans the old path,
     * removes the path by value and refreshes the adapter. The empty-list finish is checked only
     * when a tree was found. Any exception is printed and reported as false.
     */
    private boolean deleteCurrentVideo() {
        boolean deleted = false;
        try {
            String filePath = videoPaths.get(viewPager.getCurrentItem());
            // The parent folder is everything before the last slash; a path with no slash makes
            // lastIndexOf return -1, substring throws, and the catch returns false.
            String folderPath = filePath.substring(0, filePath.lastIndexOf("/"));
            DocumentFile rootTree = AppUtils.findDocumentFile(folderPath, this);
            if (rootTree != null) {
                String fileName = AppUtils.getFileNameWithoutExtension(filePath);
                String metaDataPath = preferences.getString("pref_ext_storage_path", "");

                DocumentFile rootFile = rootTree.findFile(AppUtils.getFileName(filePath));
                if (rootFile != null && rootFile.delete()) {
                    deleted = true;
                    AppUtils.scanMediaFile(this, filePath);
                    // remove(Object) drops only the first matching entry, so a duplicated path
                    // leaves its later copies in the pager.
                    videoPaths.remove(filePath);
                    adapter.notifyDataSetChanged();
                }
                if (videoPaths.size() == 0)
                    finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return deleted;
    }

    /**
     * Only the positive button starts DeleteVideoTask; the negative button just closes the dialog.
     */
    public void showDeleteConfirmation() {

        new AlertDialog.Builder(this).

                setTitle(getString(R.string.strDeleteVideo)).

                setMessage(getString(R.string.strAreYouSureYouWantToDeleteThisVideo)).

                setPositiveButton(getString(R.string.strDelete), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        /* User clicked Yes */
                        new DeleteVideoTask().execute();
                    }
                }).

                setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        /* Do nothing */
                    }
                }).

                show();
    }

    public void startMoveVideo() {
        new MoveVideoTask().execute();
    }

    /**
     * Uses the scroll-tracked position rather than asking the pager, and shares a one-entry list.
     */
    public void shareCurrentVideo() {
        ArrayList<String> sharePaths = new ArrayList<String>();
        sharePaths.add(videoPaths.get(position));
        AppUtils.shareVideoPaths(this, sharePaths);
    }

    /**
     * Full-screen tutorial whose continue row opens the system folder picker with persistable read
     * and write grants; the choice returns to onActivityResult under request code 42.
     */
    @SuppressLint("InlinedApi")
    public void showWriteAccessDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_tutorial_for_write_access);
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        // Copies the window's current attributes first so that only width and height change to
        // MATCH_PARENT.
        layoutParams.copyFrom(dialog.getWindow().getAttributes());
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        dialog.getWindow().setAttributes(layoutParams);

        // The continue text takes the user's chosen app colour, falling back to colorPrimary.
        int selectedColor = preferences.getInt("pref_selected_app_color", ContextCompat.getColor(this, R.color.colorPrimary));
        TextView textView = (TextView) dialog.findViewById(R.id.textViewContinue);
        textView.setTextColor(selectedColor);

        LinearLayout linearLayout = (LinearLayout) dialog.findViewById(R.id.button1);
        linearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                i.addFlags(Intent.FLAG_GRANT_PREFIX_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivityForResult(i, 42);
                dialog.dismiss();
            }
        });
        dialog.show();
    }


    @SuppressLint("NewApi")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // Only a successful result for the picker's request code is handled; cancelled or other
        // requests do nothing.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 42) {
                Uri treeUri = resultData.getData();
                // Keeps only the read and write bits actually granted, since
                // takePersistableUriPermission accepts just those flags.
                int takeMask = resultData.getFlags() &
                        (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                this.getContentResolver().takePersistableUriPermission(treeUri, takeMask);
                DocumentFile rootTree = DocumentFile.fromTreeUri(this, treeUri);
                // The chosen tree is accepted only if it has a child named Android; only then is
                // its URI saved and the delete retried.
                DocumentFile rootFile = rootTree.findFile("Android");
                if (rootFile != null) {
                    SharedPreferences.Editor preferencesEditor = preferences.edit();
                    preferencesEditor.putString("pref_ext_uri_tree", treeUri.toString());
                    preferencesEditor.apply();
                    // Retries with deleteCurrentVideo, not DeleteVideoTask, so this runs on the UI
                    // thread with no progress dialog and no toast for the outcome.
                    deleteCurrentVideo();
                } else {
                    Toast.makeText(this, getString(R.string.strInvalidDirectoryChosen), Toast.LENGTH_LONG).show();
                }
            }
        }
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();

    }


    @Override
    public void onClick(View view) {
        // Dispatches the three action rows; any other id does nothing.
        switch(view.getId())
        {
            case R.id.linearLayout1:
                startMoveVideo();
                break;
            case R.id.linearLayout2:
                shareCurrentVideo();
                break;
            case R.id.linearLayout3:
                showDeleteConfirmation();
                break;
        }
    }

    @Override
    public void onDestroy() {
        // Clearing the static references keeps them from holding this activity's views after it is
        // destroyed.
        menuLayoutTop = null;
        menuLayout = null;
        super.onDestroy();
    }

    /**
     * Deletes the video that was current when the task started. storageMode 0 deletes through
     * java.io.File; any other mode goes through the parent folder's document tree. If no tree is
     * found, the write-access dialog is shown and the task reports failure, so the failure toast
     * also appears.
     */
    private class DeleteVideoTask extends AsyncTask<String, String, Boolean> {
        /**
         * This task's own index, shadowing the activity field; it is fixed in onPreExecute, so a
         * later swipe cannot change which file is deleted.
         */
        int position = 0;
        ProgressDialog progressDialog;

        @Override
        protected Boolean doInBackground(String... params) {
            String filePath = videoPaths.get(position);
            String fileName = AppUtils.getFileName(filePath);
            boolean deleted = false;
            // The storage type is decided from the parent folder path, not from the file itself.
            int storageMode = AppUtils.getStorageType(VideosGalleryVideosSingleActivity.this, filePath.substring(0, filePath.lastIndexOf("/")));
            if (storageMode == 0) {
                deleted = new File(filePath).delete();
            } else {
                DocumentFile rootTree = AppUtils.findDocumentFile(filePath.substring(0, filePath.lastIndexOf("/")), VideosGalleryVideosSingleActivity.this);
                if (rootTree != null) {
                    DocumentFile rootFile = rootTree.findFile(fileName);
                    deleted = rootFile.delete();
                } else {
                    // The dialog has to be created on the main thread
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showWriteAccessDialog();
                        }
                    });
                }
            }
            return deleted;
        }

        @Override
        protected void onPostExecute(Boolean fileDeleted) {
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();

            // The path is rescanned before it is removed by index, because the removal shifts
            // later entries and get(position) would then return a different path.
            if (fileDeleted) {
                AppUtils.scanMediaFile(VideosGalleryVideosSingleActivity.this, VideosGalleryVideosSingleActivity.this.videoPaths.get(position));
                VideosGalleryVideosSingleActivity.this.videoPaths.remove(position);
                adapter.notifyDataSetChanged();
                if (VideosGalleryVideosSingleActivity.this.videoPaths.size() == 0)
                    VideosGalleryVideosSingleActivity.this.finish();
            } else {
                Toast.makeText(VideosGalleryVideosSingleActivity.this, getString(R.string.strUnableToDeleteVideo), Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(VideosGalleryVideosSingleActivity.this);
            progressDialog.setTitle(getString(R.string.strDeletingVideo));
            progressDialog.setMessage(getString(R.string.strPleaseWait));
            progressDialog.setCancelable(false);
            progressDialog.show();
            // Read on the UI thread after the dialog shows and before doInBackground uses it.
            position = VideosGalleryVideosSingleActivity.this.viewPager.getCurrentItem();
        }
    }

    /**
     * Hides the current video. Storage mode 0 renames it into the fixed hidden folder. Mode 1
     * copies it in chunks to a free name under the stored vault path, then deletes the source
     * through its document tree. Each completed rename or copy is recorded in the database, and a
     * cloud backup is scheduled. movedPath is set only once the source is gone, and only that path
     * leaves the list.
     */
    private class MoveVideoTask extends AsyncTask<String, String, Boolean> {
        Dialog progressDialog;
        DonutProgress progressBar;
        TextView titleText, subText, numberText;
        int position;
        /**
         * Byte counters for the progress ring; lastUpdate holds the time of the last published
         * update and is used to throttle updates.
         */
        long totalSize = 0;
        long done = 0;
        long lastUpdate = 0;
        int storageMode;
        DocumentFile rootTree = null;
        String movedPath;

        @Override
        protected Boolean doInBackground(String... params) {
            String filePath = videoPaths.get(position);
            File videoFile = new File(filePath);
            // File.length gives 0 for a missing file, which later makes the percentage division
            // fail.
            totalSize = videoFile.length();
            String fileName = AppUtils.getFileNameWithoutExtension(filePath);

            String folderPath = filePath.substring(0, filePath.lastIndexOf("/"));
            storageMode = AppUtils.getStorageType(VideosGalleryVideosSingleActivity.this, folderPath);

            // The tree is looked up only when a tree URI is stored; otherwise rootTree stays null
            // and onPostExecute may show the tutorial.
            if (storageMode == 1) {
                String uriTree = preferences.getString("pref_ext_uri_tree", "");
                if (!uriTree.equals("")) {
                    rootTree = AppUtils.findDocumentFile(filePath.substring(0, filePath.lastIndexOf("/")), VideosGalleryVideosSingleActivity.this);
                }
            }
            if (storageMode == 0) {
                // A rename moves no bytes, so progress jumps straight to done equal to totalSize,
                // which is 100%.
                done += new File(filePath).length();
                publishProgress(String.valueOf(1), String.valueOf(totalSize), String.valueOf(done));
                // The hidden destination is built under the external storage root and uses the
                // file name without its extension, numbered when a hidden file already has it.
                String newPath = Environment.getExternalStorageDirectory() + "/.torchplus" + "/.torchplus_DoNotDelete" + "/.file";
                newPath = AppUtils.freeHiddenPath(newPath, fileName);
                // On a false return nothing is recorded and movedPath stays unset, yet the task
                // still returns true.
                if (new File(filePath).renameTo(new File(newPath))) {

                    // Rescans the old path now that no file remains there.
                    AppUtils.scanMediaFile(VideosGalleryVideosSingleActivity.this, filePath);

                    /* Record hidden file to database file */

                    fileRecordDatabase.insertHiddenFile(filePath, newPath, folderName, "Videos", 0);
                    AppUtils.scheduleCloudBackup(VideosGalleryVideosSingleActivity.this, false);
                    movedPath = filePath;

                }
            } else if (storageMode == 1) {
                String vaultPath = preferences.getString("pref_ext_storage_path", "");
                // freeHiddenPath turns the vault folder and the extension-less name into the
                // target path.
                String newPath = AppUtils.freeHiddenPath(vaultPath, fileName);

                try {
                    InputStream in = new FileInputStream(filePath);
                    OutputStream out = new FileOutputStream(newPath);

                    // The copy uses 1 KB chunks; the source is not touched until the whole file is
                    // written.
                    byte[] buf = new byte[1024];
                    int length;
                    while ((length = in.read(buf)) > 0) {
                        out.write(buf, 0, length);
                        done += length;
                        long when = System.currentTimeMillis();
                        // Publishes at most once per 500 ms; for example, a copy taking 10 seconds
                        // sends about 20 updates.
                        if (when - lastUpdate > 500) {
                            lastUpdate = when;
                            publishProgress(String.valueOf(1), String.valueOf(totalSize), String.valueOf(done));
                        }
                    }
                    // The streams are closed only on this success path; an IOException returns
                    // false before any database record or deletion.
                    in.close();
                    out.close();
                    // The record is written before the source delete, so it exists even if that
                    // delete later fails.
                    fileRecordDatabase.insertHiddenFile(filePath, newPath, folderName, "Videos", 0);
                    AppUtils.scheduleCloudBackup(VideosGalleryVideosSingleActivity.this, false);
                } catch (IOException e) {
                    e.printStackTrace();
                    return false;
                }

                // The original is removed only after a full copy and only through a found document
                // tree. Its list entry goes away only if that removal reports success.
                if (rootTree != null) {
                    if (rootTree.findFile(AppUtils.getFileName(filePath)).delete()) {
                        AppUtils.scanMediaFile(VideosGalleryVideosSingleActivity.this, filePath);
                        movedPath = filePath;
                    }
                }
            }
            // False only when the copy failed. onPostExecute decides what to show from the result,
            // storageMode, rootTree and the stored URI.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // movedPath is still null when the source was not removed.
            videoPaths.remove(movedPath);
            // The write-access tutorial is shown only when the copy went through, the file sits on
            // document-tree storage, no tree was found for its folder, and no tree URI has been
            // stored yet. Otherwise the pager is refreshed.
            if (result && storageMode == 1 && rootTree == null
                    && preferences.getString("pref_ext_uri_tree", "").equals("")) {
                showWriteAccessDialog();
            } else {
                adapter.notifyDataSetChanged();
            }

            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
            // Finishing on an empty list happens after the dialog is dismissed, on either branch
            // above.
            if (videoPaths.size() == 0)
                finish();
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            super.onProgressUpdate(progress);

            try {
                // progress carries the file number, total bytes and copied bytes as strings; for
                // example, 3145728 of 12582912 gives 3145728*100/12582912 = 25 percent.
                String fileNumber = progress[0];
                String total = AppUtils.formatFileSize(Long.parseLong(progress[1]));
                String copied = AppUtils.formatFileSize(Long.parseLong(progress[2]));
                // A zero total throws ArithmeticException, which the catch prints, leaving the
                // ring and text unchanged.
                long percent = (Long.parseLong(progress[2]) * 100) / Long.parseLong(progress[1]);
                progressBar.setProgress((int) percent);
                subText.setText(copied + "/" + total);
                numberText.setText("1/1");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPreExecute() {
            // Custom dialog with a donut ring out of 100; it is not cancelable, so back does not
            // close it during a copy.
            progressDialog = new Dialog(VideosGalleryVideosSingleActivity.this);
            progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            progressDialog.setContentView(R.layout.dialog_progress_dialog_custom);
            progressDialog.setCancelable(false);

            progressBar = (DonutProgress) progressDialog.findViewById(R.id.donut_progress);
            titleText = (TextView) progressDialog.findViewById(R.id.textViewTitle);
            subText = (TextView) progressDialog.findViewById(R.id.textViewSubText);
            numberText = (TextView) progressDialog.findViewById(R.id.textViewNumberOfFiles);

            progressBar.setMax(100);
            // totalSize is still 0 at this point, because doInBackground sets it later.
            subText.setText("0 KB" + "/" + AppUtils.formatFileSize(totalSize));
            numberText.setText("1/1");
            progressBar.setProgress(0);

            progressDialog.show();

            // Captured on the UI thread before doInBackground reads videoPaths.get(position).
            position = viewPager.getCurrentItem();
        }
    }
}
