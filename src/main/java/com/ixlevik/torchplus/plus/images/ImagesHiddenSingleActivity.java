/*
 * Shows the hidden images of one folder in a full-screen pager and lets the user restore, share or
 * delete the image on screen. On each resume it reloads the folder's rows from the database into
 * two parallel lists, paths for the adapter and item records for titles and restore. It then
 * rebuilds the pager at the saved position. Page scrolling keeps the position and title in step
 * with the page. The restore and delete tasks fix the current page on the UI thread before working
 * in the background, then remove that index from both lists, refresh the pager, and close the
 * activity once the folder is empty.
 */
package com.ixlevik.torchplus.plus.images;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.documentfile.provider.DocumentFile;
import androidx.viewpager.widget.ViewPager;

import com.github.lzyzsd.circleprogress.DonutProgress;
import com.ixlevik.torchplus.R;
import com.ixlevik.torchplus.activities.BaseActivity;
import com.ixlevik.torchplus.datalist.HiddenVideoItem;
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

public class ImagesHiddenSingleActivity extends BaseActivity implements OnClickListener {

    DisplayImageOptions displayOptions;
    SharedPreferences preferences;
    /**
     * Parallel to fileNames: entry i of each comes from the same database row, so every removal
     * must touch both lists at the same index.
     */
    ArrayList<HiddenVideoItem> hiddenFiles = new ArrayList<>();
    ImagePagerAdapter pagerAdapter;
    ViewPager viewPager;
    ArrayList<String> fileNames = new ArrayList<>();
    /**
     * Index of the page in view, first taken from the launching intent and then updated while
     * swiping; sharing and onResume both read it.
     */
    int position = 0;
    TextView titleText;
    File currentFile;
    TorchPlusDbHelper dbHelper;
    private ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Static references to the two menu bars, set in onCreate and cleared in onDestroy so the
     * class keeps no views of a finished activity.
     */
    public static RelativeLayout menuLayout, topMenuLayout;
    String folderName = "";

    private void loadFiles() {
        // New lists are created rather than cleared because the adapter built in onResume is
        // handed this fileNames object and then shares it with the tasks that remove entries.
        fileNames = new ArrayList<>();
        hiddenFiles = new ArrayList<>();
        Cursor cursor = dbHelper.queryHiddenFilesByTypeAndFolder(folderName, "Images");
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    String id = String.valueOf(cursor.getInt(cursor.getColumnIndexOrThrow("HiddenFilesColumnID")));
                    String newName = cursor.getString(cursor.getColumnIndexOrThrow("HiddenFilesNewName"));
                    String oldName = cursor.getString(cursor.getColumnIndexOrThrow("HiddenFilesOldName"));
                    int isSync = cursor.getInt(cursor.getColumnIndexOrThrow("HiddenFilesIsSync"));
                    String size = String.valueOf(cursor.getCount());
                    hiddenFiles.add(new HiddenVideoItem(id, AppUtils.getFileName(newName), newName, size, oldName, isSync));
                    // Both lists grow together here, one entry per row, which keeps their indices
                    // aligned.
                    fileNames.add(newName);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    public void restoreFiles() {
        // Restores the image in view; the task picks its index in onPreExecute.
        new RestoreFilesTask().execute();
    }

    public void shareFile() {
        ArrayList<String> list = new ArrayList<>();
        // position follows onPageScrolled, so this shares the path of the page being shown.
        list.add(fileNames.get(position));
        AppUtils.shareImagePaths(this, list);
    }

    public void showDeleteDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(getString(R.string.strDeleteImage));
        alertDialogBuilder
                .setMessage(getString(R.string.strAreYouSureYouWantToDeleteThisImage))
                .setPositiveButton(getString(R.string.strDelete), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Deletion runs only after the user confirms; the negative button just
                        // closes the dialog.
                        new DeleteFileTask().execute();
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });
        alertDialogBuilder.show();

    }

    @Override
    public void onClick(View v) {
        // The three bottom buttons share this handler and are told apart by view id.
        switch (v.getId()) {
            case R.id.linearLayout1:
                restoreFiles();
                break;
            case R.id.linearLayout2:
                shareFile();
                break;
            case R.id.linearLayout3:
                showDeleteDialog();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.applyAppLocale(this);

        setContentView(R.layout.image_viewer_activity_for_hidden);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        displayOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.nophotos)
                .showImageForEmptyUri(R.drawable.nophotos)
                .showImageOnFail(R.drawable.nophotos)
                .cacheInMemory(true).cacheOnDisk(true)
                .considerExifParams(true).build();
        imageLoader.init(ImageLoaderConfiguration.createDefault(this));
        Bundle extras = getIntent().getExtras();
        // Without extras the viewer opens at page 0 with an empty folder name, and that name is
        // what loadFiles queries with.
        if (extras != null) {
            position = extras.getInt("POSITION");
            folderName = extras.getString("FOLDER_NAME");
        }
        preferences = getSharedPreferences("preferences", MODE_PRIVATE);
        dbHelper = new TorchPlusDbHelper(this);

        topMenuLayout = (RelativeLayout) findViewById(R.id.menu_layoutTop);
        menuLayout = (RelativeLayout) findViewById(R.id.menu_layout);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        ImageView unhideIcon = (ImageView) findViewById(R.id.imageView2);
        unhideIcon.setColorFilter(Color.parseColor("#FFFFFF"));
        ImageView shareIcon = (ImageView) findViewById(R.id.ImageView01);
        shareIcon.setColorFilter(Color.parseColor("#FFFFFF"));
        ImageView backButton = (ImageView) findViewById(R.id.imageView1);
        backButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        titleText = (TextView) findViewById(R.id.textView2);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int i) {
            }

            @Override
            public void onPageScrolled(int i, float v, int i2) {
                // The pager reports a page index while it moves; position, currentFile and the
                // title follow it, so share and the title match the swipe.
                currentFile = new File(hiddenFiles.get(i).getPath());
                position = i;
                // Keeps the text after the last slash, so /a/b/pic.jpg gives pic.jpg; a path with
                // no slash gives lastIndexOf -1, a start of 0 and the whole path.
                titleText.setText(hiddenFiles.get(i).getPath().substring(hiddenFiles.get(position).getPath().lastIndexOf("/") + 1, hiddenFiles.get(position).getPath().length()));
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });

        LinearLayout restoreLayout = (LinearLayout) findViewById(R.id.linearLayout1);
        LinearLayout shareLayout = (LinearLayout) findViewById(R.id.linearLayout2);
        LinearLayout deleteLayout = (LinearLayout) findViewById(R.id.linearLayout3);
        restoreLayout.setOnClickListener(this);
        shareLayout.setOnClickListener(this);
        deleteLayout.setOnClickListener(this);
    }

    @Override
    public void onDestroy() {
        topMenuLayout = null;
        menuLayout = null;
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume picks up rows changed while the activity was hidden, and a new
        // adapter is built around the new list object.
        loadFiles();
        pagerAdapter = new ImagePagerAdapter(this, fileNames);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(position);

        //Show the current image's file name:
        titleText = (TextView) findViewById(R.id.textView2);
        // Guards against a saved position past the end of the list; with an empty folder no title
        // is set.
        if (hiddenFiles.size() > position) {
            titleText.setText(hiddenFiles.get(position).getPath().substring(hiddenFiles.get(position).getPath().lastIndexOf("/") + 1, hiddenFiles.get(position).getPath().length()));
        }
    }

    /**
     * Moves the image in view out of the vault in one background pass, showing a donut dialog with
     * byte progress. Its fields are written on both threads in AsyncTask's fixed order:
     * onPreExecute, then doInBackground, then onProgressUpdate and onPostExecute on the UI thread.
     */
    private class RestoreFilesTask extends AsyncTask<String, String, Boolean> {
        TextView subTextView, numberTextView, titleView;
        DonutProgress donutProgress;
        /**
         * oldTime starts at 0, so the first copied chunk always publishes progress; after that,
         * updates come at most once every 500 ms.
         */
        long totalBytes = 0, bytesCopied = 0, currentTime = 0, oldTime = 0;
        int index = 0;
        Dialog progressDialog;

        @Override
        protected Boolean doInBackground(String... params) {
            // index was set in onPreExecute on the UI thread before this runs.
            String oldName = hiddenFiles.get(index).getPath();
            totalBytes = new File(oldName).length();
            String newName = hiddenFiles.get(index).getOriginalPath();
            String originalFileName = AppUtils.getFileName(newName);
            // The storage type of the original location picks the method: 0 renames the file in
            // place, and 1 copies it and then deletes the hidden file. Any other value leaves the
            // file hidden and returns false.
            int type = AppUtils.getStorageType(ImagesHiddenSingleActivity.this, newName);
            boolean restored = false;
            if (type == 0) {
                // A rename moves no bytes, so progress is published once at full size just before
                // the rename.
                bytesCopied += new File(oldName).length();
                publishProgress("1", String.valueOf(totalBytes), String.valueOf(bytesCopied));
                // The row is removed only if the rename worked; on failure the file and its row
                // both stay and the result is false.
                if (new File(oldName).renameTo(new File(newName))) {
                    AppUtils.scanMediaFile(ImagesHiddenSingleActivity.this, newName);
                    dbHelper.deleteHiddenFile(oldName);
                    restored = true;
                }
            } else if (type == 1) {
                int succeed = 1;
                // With no tree URI saved, the image is written into a folder built from two
                // preference strings instead of its original folder. newName is replaced so the
                // later media scan uses the new path.
                if (preferences.getString("pref_ext_uri_tree", "").equals("")) {
                    String parentPath = preferences.getString("pref_int_storage_name", "") + "/" + preferences.getString(".torchplus", "");
                    newName = parentPath + "/" + originalFileName;
                    // try-with-resources closes both streams even when the copy throws.
                    try (InputStream in = new FileInputStream(oldName);
                         OutputStream out = new FileOutputStream(newName)) {
                        byte[] buffer = new byte[8 * 1024];
                        int read;
                        while ((read = in.read(buffer)) > 0) {
                            out.write(buffer, 0, read);
                            bytesCopied += read;
                            currentTime = System.currentTimeMillis();
                            if (currentTime - oldTime > 500) {
                                oldTime = currentTime;
                                publishProgress("1", String.valueOf(totalBytes), String.valueOf(bytesCopied));
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        // A failed copy leaves the hidden file and its row in place, because
                        // succeed stays 0 and the delete below is skipped.
                        succeed = 0;
                    }
                } else {
                    // With a tree URI saved, a document named after the original file is created
                    // through DocumentFile in the original parent folder.
                    String parent = newName.substring(0, newName.lastIndexOf("/"));
                    DocumentFile folder = AppUtils.findDocumentFile(parent, ImagesHiddenSingleActivity.this);
                    DocumentFile file = folder == null ? null : folder.createFile("", originalFileName);
                    try (InputStream in = new FileInputStream(oldName);
                         OutputStream out = file == null ? null : getContentResolver().openOutputStream(file.getUri())) {
                        // With no folder, document or stream to write to, nothing is restored.
                        if (out == null) {
                            throw new IOException("Cannot write " + newName);
                        }
                        byte[] buffer = new byte[8 * 1024];
                        int read;
                        while ((read = in.read(buffer)) > 0) {
                            out.write(buffer, 0, read);
                            bytesCopied += read;
                            currentTime = System.currentTimeMillis();
                            if (currentTime - oldTime > 500) {
                                oldTime = currentTime;
                                publishProgress("1", String.valueOf(totalBytes), String.valueOf(bytesCopied));
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        succeed = 0;
                        // Removes the partly written document so no truncated copy stays at the
                        // destination.
                        if (file != null) {
                            file.delete();
                        }
                    }
                }
                // The hidden file is deleted only after a complete copy, and only a successful
                // delete leads to the scan and the row removal.
                if (succeed != 0) {
                    if (new File(oldName).delete()) {
                        AppUtils.scanMediaFile(ImagesHiddenSingleActivity.this, newName);
                        dbHelper.deleteHiddenFile(oldName);
                        restored = true;
                    }
                }
            }
            // True only when the image left the vault and its row was removed.
            return restored;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Runs after every restore attempt, whether it succeeded or not.
            com.ixlevik.torchplus.utils.AppUtils.scheduleCloudBackup(ImagesHiddenSingleActivity.this, false);

            // Removes the entry from the lists only when the restore succeeded; a file that is
            // still hidden and recorded stays in the pager.
            if (result) {
                hiddenFiles.remove(index);
                fileNames.remove(index);
                pagerAdapter.notifyDataSetChanged();
            }
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // Closes the viewer once the folder has no images left to page through.
            if (hiddenFiles.size() == 0) {
                finish();
            }
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            super.onProgressUpdate(progress);
            try {
                String fileSize = AppUtils.formatFileSize(Long.parseLong(progress[1]));
                String progressText = AppUtils.formatFileSize(Long.parseLong(progress[2]));
                // The percentage is bytes copied times 100 divided by the total, so 2,000,000 of
                // 4,000,000 bytes gives 50. A zero total makes the division throw, and the catch
                // below absorbs it, leaving the dialog unchanged.
                long percent = (Long.parseLong(progress[2]) * 100) / (Long.parseLong(progress[1]));
                donutProgress.setProgress((int) percent);
                subTextView.setText(progressText + "/" + fileSize);
                numberTextView.setText("1/1");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new Dialog(ImagesHiddenSingleActivity.this);
            progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            progressDialog.setContentView(R.layout.dialog_progress_dialog_custom);
            // Back and outside taps cannot close it; onPostExecute dismisses it when the task
            // ends.
            progressDialog.setCancelable(false);
            donutProgress = (DonutProgress) progressDialog.findViewById(R.id.donut_progress);
            titleView = (TextView) progressDialog.findViewById(R.id.textViewTitle);
            titleView.setText(getString(R.string.strDecrypting));
            subTextView = (TextView) progressDialog.findViewById(R.id.textViewSubText);
            numberTextView = (TextView) progressDialog.findViewById(R.id.textViewNumberOfFiles);
            donutProgress.setMax(100);
            subTextView.setText("0 KB/" + AppUtils.formatFileSize(totalBytes));
            numberTextView.setText("1/1");
            donutProgress.setProgress(0);
            progressDialog.show();
            // Read on the UI thread before doInBackground starts, which fixes the image being
            // restored even if the user swipes during the copy.
            index = viewPager.getCurrentItem();
        }

    }

    /**
     * Deletes the image in view from disk in the background and, only if that works, drops its
     * database row and its list entries.
     */
    private class DeleteFileTask extends AsyncTask<String, String, Boolean> {
        ProgressDialog progressDialog;
        /**
         * Shadows the activity's position, so the index chosen in onPreExecute stays fixed while
         * the task runs.
         */
        int position = 0;

        @Override
        protected Boolean doInBackground(String... params) {
            String deletePath = fileNames.get(position);
            boolean delete = new File(deletePath).delete();
            // The row is removed only when the file was deleted; otherwise both remain and the
            // user is shown a toast.
            if (delete) {
                dbHelper.deleteHiddenFile(deletePath);
            }
            return delete;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            com.ixlevik.torchplus.utils.AppUtils.scheduleCloudBackup(ImagesHiddenSingleActivity.this, false);
            
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            if (result) {
                // The same index is removed from both lists. The adapter shares fileNames, and
                // POSITION_NONE makes the pager rebuild its pages without the removed one.
                hiddenFiles.remove(position);
                fileNames.remove(position);
                pagerAdapter.notifyDataSetChanged();

                if (hiddenFiles.size() == 0) {
                    finish();
                }
            } else {
                Toast.makeText(ImagesHiddenSingleActivity.this, getString(R.string.strUnableToDeleteImage), Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(ImagesHiddenSingleActivity.this);
            progressDialog.setTitle(getString(R.string.strDeletingImage));
            progressDialog.setMessage(getString(R.string.strPleaseWait));
            progressDialog.setCancelable(false);
            progressDialog.show();
            position = viewPager.getCurrentItem();
        }

    }

}
