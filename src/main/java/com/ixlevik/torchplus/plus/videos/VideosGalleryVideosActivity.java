/*
 * Shows a grid of the videos MediaStore lists in one folder, and lets the user select some of them
 * to hide, delete or share. onResume runs LoadVideosTask, which reads every video path into
 * allVideoPaths, and refreshGrid then keeps the ones whose parent directory equals folderPath in
 * folderVideoPaths, which the adapter draws. Selection mode is entered by a long press or the edit
 * menu item and left with back. While it is on, the chosen paths are kept in selectedPaths, which
 * the move, delete and share actions all read. MoveVideosTask renames or copies files to a hidden
 * location and records each one in the database. When external storage has no stored document-tree
 * URI, it ends by asking for folder access, and onActivityResult finishes the removal once access
 * is granted.
 */
package com.ixlevik.torchplus.plus.videos;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;

import com.github.lzyzsd.circleprogress.DonutProgress;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.ixlevik.torchplus.R;
import com.ixlevik.torchplus.activities.BaseActivity;
import com.ixlevik.torchplus.utils.AppUtils;
import com.ixlevik.torchplus.utils.TorchPlusDbHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import org.ece.owngallery.ui.helpercomponent.ApplicationOwnGallery;

public class VideosGalleryVideosActivity extends BaseActivity implements  View.OnClickListener, AdapterView.OnItemLongClickListener {
    int themeIndex;
    SharedPreferences prefs;
    /**
     * Both values come from the launching intent. folderPath is compared as an exact string with
     * each video's parent directory, so a trailing slash would match nothing. Without extras both
     * stay empty and the folder shows no videos.
     */
    String folderPath = "", folderName = "";
    TorchPlusDbHelper recordStore;
    MenuItem editMenuItem;
    /**
     * Every video path from the last MediaStore query, newest first. The move and delete paths
     * remove entries from it, so a refresh without a rescan drops those videos.
     */
    ArrayList<String> allVideoPaths = new ArrayList<>();
    /**
     * The videos of this folder. Index i here is grid position i, so every change to this list
     * must be followed by notifyDataSetChanged.
     */
    ArrayList<String> folderVideoPaths = new ArrayList<>();
    /**
     * The paths the user has chosen. Select-all and the move task replace this list with a new
     * object, so code must read the field each time and must not keep a reference to the old list.
     */
    ArrayList<String> selectedPaths = new ArrayList<>();
    GridView gridView;
    /**
     * 0 moves a file by renaming it. 1 copies it through streams and deletes the original through
     * a document tree. The value is set once in onCreate from the folder path.
     */
    int storageMode = 0;
    boolean selectionMode = false;
    LinearLayout bottomMenuLayout, topLayout;
    LinearLayout hideLayout, deleteLayout, shareLayout;
    TextView selectImagesText;
    ImageView selectAllImage, hideImage, deleteImage, shareImage;
    /**
     * Pixel width and height of each square grid cell. The 100 is used only until refreshGrid
     * computes the real value from the screen width.
     */
    int thumbnailSize = 100;
    private InterstitialAd interstitialAd;
    /**
     * Limits the interstitial request to the first hide action for this activity instance.
     */
    private boolean interstitialShown = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = getSharedPreferences("preferences", Context.MODE_PRIVATE);
        themeIndex = prefs.getInt("pref_selected_app_number", 0);
        // The theme has to be applied before setContentView, so the views inflated there pick up
        // the chosen style's attributes.
        applyTheme();


        AppUtils.applyAppLocale(this);
        setContentView(R.layout.plus_activity_images_gallery_images);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            folderName = extras.getString("FOLDER_NAME");
            folderPath = extras.getString("FOLDER_PATH");
            // The title is the last path segment. For example, "/storage/emulated/0/DCIM/Camera"
            // gives "Camera".
            setTitle(folderPath.substring(folderPath.lastIndexOf("/") + 1, folderPath.length()));
        }
        recordStore = new TorchPlusDbHelper(this);
        // Fixes how MoveVideosTask moves files for this folder. DeleteVideosTask reads the storage
        // type again on its own.
        storageMode = AppUtils.getStorageType(this, folderPath);
        gridView = (GridView) findViewById(R.id.gridView1);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // In selection mode a tap toggles the tapped path in the selection. Otherwise the
                // tap opens the single-video viewer.
                if (selectionMode) {
                    if (selectedPaths.contains(folderVideoPaths.get(position))) {
                        selectedPaths.remove(folderVideoPaths.get(position));
                    } else selectedPaths.add(folderVideoPaths.get(position));
                    // Shows the selection count over the folder size. For example, 2 of 7 selected
                    // appends "(2/7)".
                    selectImagesText.setText(getString(R.string.strSelectVideos) + "(" + selectedPaths.size() + "/" + folderVideoPaths.size() + ")");
                    // The select-all icon shows checked only while the selection covers the whole
                    // folder, so deselecting one item unchecks it again.
                    if (selectedPaths.size() == folderVideoPaths.size())
                        selectAllImage.setImageResource(R.drawable.ic_check);
                    else
                        selectAllImage.setImageResource(R.drawable.ic_uncheck);
                    adapter.notifyDataSetChanged();
                } else {
                    Intent intent = new Intent(VideosGalleryVideosActivity.this, VideosGalleryVideosSingleActivity.class);
                    // The viewer receives the whole folder list and the tapped index, so it can
                    // page through the neighbouring videos.
                    intent.putStringArrayListExtra("LIST", folderVideoPaths);
                    intent.putExtra("POSITION", position);
                    intent.putExtra("FOLDER_NAME", folderName);
                    startActivity(intent);
                }
            }
        });
        gridView.setOnItemLongClickListener(this);
        topLayout = (LinearLayout) findViewById(R.id.layTop);
        // The top selection bar and the colored bottom action bar stay hidden until selection mode
        // starts.
        topLayout.setVisibility(View.GONE);
        bottomMenuLayout = (LinearLayout) findViewById(R.id.layBottomMenu);
        int appColor = prefs.getInt("pref_selected_app_color", ContextCompat.getColor(this, R.color.colorPrimary));

        bottomMenuLayout.setBackgroundColor(appColor);
        bottomMenuLayout.setVisibility(View.GONE);
        hideLayout = (LinearLayout) findViewById(R.id.layHide);
        hideLayout.setOnClickListener(this);
        deleteLayout = (LinearLayout) findViewById(R.id.layDelete);
        deleteLayout.setOnClickListener(this);
        shareLayout = (LinearLayout) findViewById(R.id.layShare);
        shareLayout.setOnClickListener(this);
        selectImagesText = (TextView) findViewById(R.id.textViewSelectImages);
        selectAllImage = (ImageView) findViewById(R.id.imageViewSelectAll);
        selectAllImage.setImageResource(R.drawable.ic_uncheck);
        hideImage = (ImageView) findViewById(R.id.imageViewHide);
        deleteImage = (ImageView) findViewById(R.id.imageViewDelete);
        shareImage = (ImageView) findViewById(R.id.imageViewShare);
        hideImage.setColorFilter(Color.parseColor("#FFFFFF"));
        deleteImage.setColorFilter(Color.parseColor("#FFFFFF"));
        shareImage.setColorFilter(Color.parseColor("#FFFFFF"));

        selectAllImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Pressing select-all when everything is chosen clears the selection. Otherwise it
                // selects the whole folder.
                if (selectedPaths.size() == folderVideoPaths.size()) {
                    selectedPaths = new ArrayList<>();
                    selectAllImage.setImageResource(R.drawable.ic_uncheck);
                } else if (selectedPaths.size() >= 0) {
                    // A copy is taken, so later removals from the selection cannot shrink the
                    // grid's own list.
                    selectedPaths = new ArrayList<>(folderVideoPaths);
                    selectAllImage.setImageResource(R.drawable.ic_check);
                }
                selectImagesText.setText(getString(R.string.strSelectVideos) + "(" + selectedPaths.size() + "/" + folderVideoPaths.size() + ")");
                adapter.notifyDataSetChanged();
            }
        });

        // The banner is requested only while the pro-purchase preference is false.
        if (!AppUtils.getBooleanPref(this, "pref_pro_app_purchased", false))
            loadBannerAd();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_edit, menu);
        // The first item of menu_edit is the edit action. It is hidden during selection mode and
        // shown again when selection mode ends.
        editMenuItem = menu.getItem(0);
        return true;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent,
                                   View view, int position, long id) {
        // Entering selection mode by long press makes the pressed video the first selection. The
        // long-click listener is then detached, and onBackPressed attaches it again.
        if (selectionMode) {
            selectionMode = false;
            bottomMenuLayout.setVisibility(View.GONE);
            topLayout.setVisibility(View.GONE);
        } else {
            selectedPaths.add(folderVideoPaths.get(position));
            adapter.notifyDataSetChanged();
            selectionMode = true;
            bottomMenuLayout.setVisibility(View.VISIBLE);
            topLayout.setVisibility(View.VISIBLE);
            gridView.setOnItemLongClickListener(null);
            if (getSupportActionBar() != null)
                getSupportActionBar().setHomeAsUpIndicator(R.mipmap.ic_close_white_24dp);
            if (editMenuItem != null) editMenuItem.setVisible(false);
            selectImagesText.setText(getString(R.string.strSelectVideos) + "(" + selectedPaths.size() + "/" + folderVideoPaths.size() + ")");
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The edit action enters selection mode with the current selection, which is normally
        // empty, and resets the select-all icon to unchecked.
        if (id == R.id.action_edit) {
            if (!selectionMode) {
                selectionMode = true;
                bottomMenuLayout.setVisibility(View.VISIBLE);
                topLayout.setVisibility(View.VISIBLE);
                gridView.setOnItemLongClickListener(null);
                if (getSupportActionBar() != null)
                    getSupportActionBar().setHomeAsUpIndicator(R.mipmap.ic_close_white_24dp);
                if (editMenuItem != null) editMenuItem.setVisible(false);
                selectImagesText.setText(getString(R.string.strSelectVideos) + "(" + selectedPaths.size() + "/" + folderVideoPaths.size() + ")");
                selectAllImage.setImageResource(R.drawable.ic_uncheck);
            }
            return true;

        } else if (id == android.R.id.home) {
            // The home arrow goes through onBackPressed, so in selection mode the close icon
            // cancels the selection instead of leaving the activity.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back first leaves selection mode: it clears the selection, hides both bars, restores the
        // long-click listener, the back arrow and the edit item. Only a second back finishes the
        // activity.
        if (selectionMode) {
            selectedPaths.clear();
            adapter.notifyDataSetChanged();
            selectionMode = false;
            bottomMenuLayout.setVisibility(View.GONE);
            topLayout.setVisibility(View.GONE);
            gridView.setOnItemLongClickListener(this);
            if (getSupportActionBar() != null)
                getSupportActionBar().setHomeAsUpIndicator(R.mipmap.ic_arrow_back_white_24dp);
            if (editMenuItem != null) editMenuItem.setVisible(true);
        } else finish();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.layHide) {
            // Show interstitial ad only on first hide action
            if (AppUtils.isNetworkAvailable(this) && !AppUtils.getBooleanPref(this,
                    "pref_pro_app_purchased", false) && !interstitialShown) {
                // The flag is set before the load starts, so later hides never request another ad,
                // even if this load fails.
                interstitialShown = true;
                loadInterstitialAd();
            }
            // Hiding starts at once. A loaded interstitial appears over the move's progress
            // dialog.
            hideSelectedVideos();
        } else if (id == R.id.layDelete) {
            showDeleteConfirmDialog();
        } else if (id == R.id.layShare) {
            shareSelected();
        }
    }
    //Load methods

    private class LoadVideosTask extends AsyncTask<String, String, String> {

        ProgressDialog progressDialog;
        ContentResolver resolver;

        /**
         * Queries every external video, newest modified first. Only the DATA path of each row is
         * read into a fresh list, which replaces allVideoPaths.
         */
        @Override
        protected String doInBackground(String... args) {
            // The new list is built on the background thread. refreshGrid reads it on the main
            // thread in onPostExecute, after this method returns.
            allVideoPaths = new ArrayList<>();
            resolver = VideosGalleryVideosActivity.this.getContentResolver();
            try {
                final String[] columns = {
                        MediaStore.Video.Media._ID,
                        MediaStore.Video.Media.TITLE,
                        MediaStore.Video.Media.DATA,
                        MediaStore.Video.Media.MIME_TYPE,
                        MediaStore.Video.Media.SIZE,
                        MediaStore.Video.Media.DATE_MODIFIED
                };
                // The DESC ordering carries through refreshGrid unchanged, so the grid shows the
                // newest videos first.
                final String orderBy = MediaStore.Video.Media.DATE_MODIFIED + " DESC";

                Cursor cursor = resolver.query(
                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                        columns, null, null, orderBy);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {

                        int dataColumn = cursor.getColumnIndexOrThrow(
                                MediaStore.Video.Media.DATA);
                        do {
                            String videoPath = cursor.getString(dataColumn);

                            allVideoPaths.add(videoPath);
                        } while (cursor.moveToNext());
                    }
                    cursor.close();
                }
            } catch (Exception e) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                VideosGalleryVideosActivity.this.refreshGrid();
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // A folder with no videos closes the screen, for example on resume after its last
                // video was hidden or deleted elsewhere.
                if (folderVideoPaths.size() == 0)
                    VideosGalleryVideosActivity.this.finish();
            } catch (Exception e) {
            }
        }

        @Override
        protected void onPreExecute() {
            // A non-cancelable spinner blocks interaction until the grid has been rebuilt.
            progressDialog = new ProgressDialog(VideosGalleryVideosActivity.this);
            progressDialog.setMessage(getString(R.string.strPleaseWait));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    // Moves the selected videos into the hidden folder
    private class MoveVideosTask extends AsyncTask<String, String, Boolean> {
        Dialog progressDialog;
        DonutProgress donutProgress;
        TextView titleText;
        TextView subText, numberText;
        /**
         * totalBytes is the sum of the selected file sizes, set in onPreExecute. copiedBytes grows
         * across all files, so progress is for the whole batch. lastUpdateTime throttles the
         * stream-copy updates.
         */
        long totalBytes = 0, copiedBytes = 0, lastUpdateTime = 0;
        /**
         * The document-tree node of the source folder. It is set only in external mode when a tree
         * URI is stored, and it is used to delete originals after copying.
         */
        DocumentFile documentFile = null;
        /**
         * Paths whose copy threw an IOException. They are dropped from the selection in
         * onPostExecute, so they are not removed later.
         */
        ArrayList<String> failedPaths = new ArrayList<>();

        @Override
        protected Boolean doInBackground(String... args) {
            try {
                for (int i = 0; i < selectedPaths.size(); i++) {
                    String path = selectedPaths.get(i);
                    String fileName = AppUtils.getFileNameWithoutExtension(path);
                    if (storageMode == 0) {
                        // A rename has no stream to measure, so internal mode counts the whole
                        // file at once and publishes one update per file.
                        copiedBytes += new File(path).length();
                        publishProgress("" + (i + 1), "" + totalBytes, "" + copiedBytes);

                        // Internal mode renames into this fixed hidden directory under the file's
                        // extension-less name, numbered when a hidden file already has that name.
                        String vaultPath = Environment.getExternalStorageDirectory() + "/.torchplus/.torchplus_DoNotDelete/.file";
                        File file = new File(AppUtils.freeHiddenPath(vaultPath, fileName));


                        // The database row is written, and the path dropped from allVideoPaths,
                        // only when the rename succeeds.
                        if (new File(path).renameTo(file)) {
                            // The old path is scanned so MediaStore forgets the moved video.
                            AppUtils.scanMediaFile(VideosGalleryVideosActivity.this, path);
                            // The record maps the original path to the hidden path, with the
                            // folder name and the "Videos" category.
                            recordStore.insertHiddenFile(path, file.getPath(), folderName, "Videos", 0);
                            allVideoPaths.remove(path);
                        }
                    } else if (storageMode == 1) {
                        // The destination is a free name in the external storage path kept in
                        // preferences. For example, a.mp4 goes in as "a" or a numbered variant.
                        String strNewPath = AppUtils.freeHiddenPath(prefs.getString("pref_ext_storage_path", ""), fileName);
                        OutputStream out = null;
                        InputStream in = null;
                        try {
                            in = new FileInputStream(path);
                            out = new FileOutputStream(strNewPath);

                            // The copy uses 8 KB chunks. Each chunk adds to copiedBytes, so a 20
                            // MB file takes about 2560 reads.
                            byte[] buffer = new byte[8192];
                            int read;
                            while ((read = in.read(buffer)) > 0) {
                                out.write(buffer, 0, read);
                                copiedBytes += read;
                                long currentTime = System.currentTimeMillis();

                                // Update every 500ms to avoid excessive UI updates
                                if (currentTime - lastUpdateTime > 500) {
                                    // With a 500 ms gap, a copy that takes 3 seconds publishes
                                    // about six progress updates.
                                    lastUpdateTime = currentTime;
                                    publishProgress("" + (i + 1), "" + totalBytes, "" + copiedBytes);
                                }
                            }
                            // Streams are set to null after closing so the finally-less path does
                            // not reuse them. If the copy throws, no record is inserted for that
                            // file and its original is kept.
                            in.close();
                            in = null;

                            out.close();
                            out = null;
                            // The database row is written only after both streams have closed
                            // without an error.
                            recordStore.insertHiddenFile(path, strNewPath, folderName, "Videos", 0);

                        } catch (IOException e) {
                            e.printStackTrace();
                            failedPaths.add(path);
                            // Skipping ahead here leaves the original in place for a failed copy.
                            continue;
                        }
                        // Without a document tree the copy exists but the original is not removed.
                        // The follow-up deletion in onActivityResult handles it once access is
                        // granted.
                        if (documentFile != null) {
                            if (documentFile.findFile(AppUtils.getFileName(path)).delete()) {
                                AppUtils.scanMediaFile(VideosGalleryVideosActivity.this, path);
                                allVideoPaths.remove(path);
                            }
                        }
                    }
                }
                // The returned value is always false, and onPostExecute does not read it.
                return false;
            } catch (Exception e) {
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            try {
                // A cloud backup is scheduled after every move run, whether or not any file moved.
                AppUtils.scheduleCloudBackup(VideosGalleryVideosActivity.this, false);
                selectedPaths.removeAll(failedPaths);

                // An external-storage move with no document tree and no stored tree URI ends by
                // asking for folder access. The selection, less the videos whose copy failed, is
                // kept for the follow-up step in onActivityResult.
                if (storageMode == 1 && documentFile == null && prefs.getString("pref_ext_uri_tree", "").equals("")) {
                    requestWriteAccess();
                } else {
                    // The selection is replaced with a new empty list. The grid is rebuilt from
                    // allVideoPaths, which has already lost each moved path. The screen then
                    // closes if the folder is empty, or else onBackPressed leaves selection mode.
                    selectedPaths = new ArrayList<>();
                    VideosGalleryVideosActivity.this.refreshGrid();
                    adapter.notifyDataSetChanged();
                    if (folderVideoPaths.size() == 0)
                        VideosGalleryVideosActivity.this.finish();
                    else onBackPressed();
                }
                // The dialog is dismissed only after the navigation or access request above has
                // been started.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } catch (Exception e) {
            }
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new Dialog(VideosGalleryVideosActivity.this);
            progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            progressDialog.setContentView(R.layout.dialog_progress_dialog_custom);
            progressDialog.setCancelable(false);
            donutProgress = (DonutProgress) progressDialog.findViewById(R.id.donut_progress);
            titleText = (TextView) progressDialog.findViewById(R.id.textViewTitle);
            subText = (TextView) progressDialog.findViewById(R.id.textViewSubText);
            numberText = (TextView) progressDialog.findViewById(R.id.textViewNumberOfFiles);
            // Sizes are summed before copying starts. For example, files of 10, 20 and 30 MB give
            // a total of 60 MB.
            totalBytes = 0;
            for (int i = 0; i < selectedPaths.size(); i++) {
                String path = selectedPaths.get(i);
                totalBytes += new File(path).length();
            }

            donutProgress.setMax(100);
            // Formatting starts from zero copied bytes.
            subText.setText("0 KB/" + AppUtils.formatFileSize(totalBytes));
            // The file counter starts at "1/n", and each update shows the index of the file in
            // progress.
            numberText.setText("1/" + selectedPaths.size());
            donutProgress.setProgress(0);
            progressDialog.show();
            // The tree is looked up here, on the main thread, only when a tree URI is already
            // stored. Otherwise documentFile stays null for the whole run.
            if (storageMode == 1 && !prefs.getString("pref_ext_uri_tree", "").equals(""))
                documentFile = AppUtils.findDocumentFile(folderPath, VideosGalleryVideosActivity.this);
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            super.onProgressUpdate(progress);
            try {
                String currentCount = progress[0];
                String total = AppUtils.formatFileSize(Long.parseLong(progress[1]));
                String size = AppUtils.formatFileSize(Long.parseLong(progress[2]));
                // The percentage uses long integer arithmetic, multiplying before dividing. For
                // example, 45 MB copied of 60 MB gives 75. A total of 0 throws, and the catch
                // leaves the dialog unchanged.
                float per = ((Long.parseLong(progress[2]) * 100) / Long.parseLong(progress[1]));
                donutProgress.setProgress((int) per);
                subText.setText(size + "/" + total);
                numberText.setText(currentCount + "/" + selectedPaths.size());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    //GRID VIEW ADAPTER
    private BaseAdapter adapter = new BaseAdapter() {

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.plus_activity_images_hidden_list_items, parent, false);
            }
            try {
                ViewGroup.LayoutParams params = convertView.getLayoutParams();
                // Width and height both come from thumbnailSize, which refreshGrid sets before the
                // adapter is attached, so the cells match the column width.
                params.width = params.height = thumbnailSize;
                convertView.setLayoutParams(params);
                ImageView checkImage = (ImageView) convertView.findViewById(R.id.imageView2);
                ImageView checkBox = (ImageView) convertView.findViewById(R.id.checkBox1);
                ImageView playImage = (ImageView) convertView.findViewById(R.id.imageViewPlay);
                playImage.setVisibility(View.VISIBLE);
                // The check overlays follow selectedPaths by path, so a recycled cell never keeps
                // the previous item's check.
                if (selectedPaths.contains(folderVideoPaths.get(position))) {
                    checkImage.setVisibility(View.VISIBLE);
                    checkBox.setVisibility(View.VISIBLE);
                } else {
                    checkImage.setVisibility(View.GONE);
                    checkBox.setVisibility(View.GONE);
                }
                ImageView imageView = (ImageView) convertView.findViewById(R.id.imageView1);
                try {
                    String path = folderVideoPaths.get(position);
                    com.bumptech.glide.Glide.with(convertView.getContext()).load(new File(path)).centerCrop()
                            .error(R.drawable.ic_video_placeholder).into(imageView);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
            }
            return convertView;
        }

        @Override
        public int getCount() {
            // The count follows folderVideoPaths, the same list that getView and the click
            // handlers index.
            return folderVideoPaths.size();
        }

        @Override
        public Object getItem(int arg0) {
            // getItem and getItemId return fixed values. Callers look up paths in folderVideoPaths
            // by position instead.
            return null;
        }

        @Override
        public long getItemId(int arg0) {
            return 0;
        }
    };

    private void refreshGrid() {
        // Keeps only the videos whose parent directory equals folderPath exactly. For example,
        // "/sdcard/Movies/a.mp4" has parent "/sdcard/Movies", and videos in subfolders are left
        // out.
        folderVideoPaths = new ArrayList<>();
        for (int i = 0; i < allVideoPaths.size(); i++) {
            String path = allVideoPaths.get(i);
            String parentPath = path.substring(0, path.lastIndexOf("/"));

            if (parentPath.equals(folderPath)) {
                folderVideoPaths.add(allVideoPaths.get(i));
            }
        }
        int numColumns = 3;
        if (isTablet(this)) numColumns = 5;
        // Cell size is the screen width minus one 1 dp gap per column edge, divided by the column
        // count. For example, a 1080 px screen with 3 px per dp and 3 columns gives (1080 - 4*3)/3
        // = 356.
        thumbnailSize = (ApplicationOwnGallery.displaySize.x - (numColumns + 1) * ApplicationOwnGallery.dpToPx(1)) / numColumns;
        gridView.setColumnWidth(thumbnailSize);
        // The adapter is attached on the first refresh only. Later refreshes just notify it.
        if (gridView.getAdapter() == null)
            gridView.setAdapter(adapter);
        else
            adapter.notifyDataSetChanged();

    }

    /**
     * Deletes each selected original by file name through the stored document tree, removes it
     * from allVideoPaths and rescans its path. The result is the outcome of the last file only.
     */
    private boolean deleteSelectedFromDocumentTree() {
        boolean deleted = false;
        try {
            DocumentFile sourceDocFile = AppUtils.findDocumentFile(folderPath, this);
            if (sourceDocFile != null) {
                for (int i = 0; i < selectedPaths.size(); i++) {
                    String path = selectedPaths.get(i);
                    String fileName = AppUtils.getFileNameWithoutExtension(path);
                    String strDestPath = prefs.getString("pref_ext_storage_path", "");
                    DocumentFile targetFile = sourceDocFile.findFile(AppUtils.getFileName(path));
                    if (targetFile != null) {
                        // The flag is overwritten on every pass. For example, if the first delete
                        // succeeds and the second fails, the method returns false.
                        deleted = targetFile.delete();
                        AppUtils.scanMediaFile(this, path);
                        allVideoPaths.remove(path);
                    } else {
                        deleted = false;
                    }
                }
                // Leaves selection mode, which also clears the selection. If the tree cannot be
                // found, nothing is deleted and selection mode stays on.
                onBackPressed();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return deleted;
    }

    private void showDeleteConfirmDialog() {
        // Only the positive button starts DeleteVideosTask. The negative button just closes the
        // dialog.
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.strDeleteVideo))
                .setMessage(getString(R.string.strAreYouSureYouWantToDeleteSelectedVideos))
                .setPositiveButton(getString(R.string.strDelete), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        new DeleteVideosTask().execute();
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        //Nothing to do
                    }
                })
                .show();
    }

    private class DeleteVideosTask extends AsyncTask<String, String, Boolean> {
        ProgressDialog progressDialog;
        DocumentFile documentFile;
        /**
         * This copy of the storage type belongs to the task. It is read again in onPreExecute on
         * every run.
         */
        int storageMode = 0;
        /**
         * Paths whose deletion succeeded. onPostExecute removes them from both lists on the main
         * thread.
         */
        ArrayList<String> deletedPaths = new ArrayList<>();

        @Override
        protected Boolean doInBackground(String... args) {
            boolean deleted = false;
            try {
                for (int i = 0; i < selectedPaths.size(); i++) {
                    String path = selectedPaths.get(i);
                    String fileName = AppUtils.getFileName(path);
                    if (storageMode == 0) {
                        // Internal storage deletes the file directly.
                        deleted = new File(path).delete();
                    } else {
                        if (documentFile != null) {
                            // External storage deletes by file name through the folder's document
                            // tree.
                            deleted = documentFile.findFile(fileName).delete();
                        }
                    }
                    if (deleted) {
                        AppUtils.scanMediaFile(VideosGalleryVideosActivity.this, path);
                        deletedPaths.add(path);
                    }
                }
            } catch (Exception e) {
            }
            // The result is the outcome of the last file only. For example, if three files are
            // deleted but the last one fails, the toast appears although the first two have left
            // the grid.
            return deleted;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            try {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // Unlike the move task, removal also edits folderVideoPaths directly, here on the
                // main thread. The grid can then shrink without a rescan.
                allVideoPaths.removeAll(deletedPaths);
                folderVideoPaths.removeAll(deletedPaths);
                adapter.notifyDataSetChanged();
                // On success the selection is cleared, and the screen either closes when the
                // folder is empty or leaves selection mode.
                if (result) {
                    selectedPaths.clear();
                    adapter.notifyDataSetChanged();
                    if (folderVideoPaths.size() == 0)
                        VideosGalleryVideosActivity.this.finish();
                    else onBackPressed();
                } else {
                    Toast.makeText(VideosGalleryVideosActivity.this, getString(R.string.strUnableToDelete), Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
            }
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(VideosGalleryVideosActivity.this);
            progressDialog.setTitle(getString(R.string.strDeletingVideo));
            progressDialog.setMessage(getString(R.string.strPleaseWait));
            progressDialog.setCancelable(false);
            progressDialog.show();
            // The storage type and tree are resolved on the main thread before the background loop
            // starts.
            storageMode = AppUtils.getStorageType(VideosGalleryVideosActivity.this, folderPath);
            if (storageMode == 1) {
                documentFile = AppUtils.findDocumentFile(folderPath, VideosGalleryVideosActivity.this);

                // With no tree available, folder access is requested while the task runs.
                // documentFile stays null, so no file is deleted in this run and the result is
                // false.
                if (documentFile == null && prefs.getString("pref_ext_uri_tree", "").equals(""))
                    requestWriteAccess();
            }
        }
    }

    private void hideSelectedVideos() {
        // An empty selection only shows a toast, so MoveVideosTask always starts with at least one
        // path.
        if (selectedPaths.size() == 0)
            Toast.makeText(this, getString(R.string.strNoVideosSelected), Toast.LENGTH_SHORT).show();
        else
            new MoveVideosTask().execute();
    }

    private boolean isTablet(Context context) {
        // A screen counts as a tablet when its size class is large or xlarge. refreshGrid then
        // uses 5 columns instead of 3.
        boolean xlarge = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
        boolean large = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
        return (xlarge || large);
    }

    private void applyTheme() {
        // Maps the stored index 0 to 24 onto the matching style. Any other value leaves the
        // activity's default theme in place.
        if (themeIndex == 0)
            setTheme(R.style.AppThemeForAll);
        if (themeIndex == 1)
            setTheme(R.style.AppThemeForAll1);
        if (themeIndex == 2)
            setTheme(R.style.AppThemeForAll2);
        if (themeIndex == 3)
            setTheme(R.style.AppThemeForAll3);
        if (themeIndex == 4)
            setTheme(R.style.AppThemeForAll4);
        if (themeIndex == 5)
            setTheme(R.style.AppThemeForAll5);
        if (themeIndex == 6)
            setTheme(R.style.AppThemeForAll6);
        if (themeIndex == 7)
            setTheme(R.style.AppThemeForAll7);
        if (themeIndex == 8)
            setTheme(R.style.AppThemeForAll8);
        if (themeIndex == 9)
            setTheme(R.style.AppThemeForAll9);
        if (themeIndex == 10)
            setTheme(R.style.AppThemeForAll10);
        if (themeIndex == 11)
            setTheme(R.style.AppThemeForAll11);
        if (themeIndex == 12)
            setTheme(R.style.AppThemeForAll12);
        if (themeIndex == 13)
            setTheme(R.style.AppThemeForAll13);
        if (themeIndex == 14)
            setTheme(R.style.AppThemeForAll14);
        if (themeIndex == 15)
            setTheme(R.style.AppThemeForAll15);
        if (themeIndex == 16)
            setTheme(R.style.AppThemeForAll16);
        if (themeIndex == 17)
            setTheme(R.style.AppThemeForAll17);
        if (themeIndex == 18)
            setTheme(R.style.AppThemeForAll18);
        if (themeIndex == 19)
            setTheme(R.style.AppThemeForAll19);
        if (themeIndex == 20)
            setTheme(R.style.AppThemeForAll20);
        if (themeIndex == 21)
            setTheme(R.style.AppThemeForAll21);
        if (themeIndex == 22)
            setTheme(R.style.AppThemeForAll22);
        if (themeIndex == 23)
            setTheme(R.style.AppThemeForAll23);
        if (themeIndex == 24)
            setTheme(R.style.AppThemeForAll24);
    }

    private void shareSelected() {
        // AppUtils receives the selection list as it stands. Selection mode stays on after
        // sharing.
        AppUtils.shareVideoPaths(VideosGalleryVideosActivity.this, selectedPaths);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The list is reloaded on every resume, including the first start after onCreate and the
        // return from the single-video viewer, so changes made elsewhere show up.
        new LoadVideosTask().execute();
    }

    private void loadBannerAd() {
        AdView adView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest =
                new AdRequest.Builder()
                        .build();
        // The banner is made visible only in onAdLoaded.
        adView.loadAd(adRequest);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                super.onAdLoaded();
            }

            @Override
            public void onAdLoaded() {
                adView.setVisibility(View.VISIBLE);
                super.onAdLoaded();
            }
        });
    }

    private void loadInterstitialAd() {
        AdRequest adRequest =
                new AdRequest.Builder()
                        .build();
        // The interstitial unit ID comes from a string resource.
        InterstitialAd.load(
                this,
                getString(R.string.adsInterstitialID),
                adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError adError) {
                        Log.i("ADS_INTERSTITIAL", adError.getMessage());
                        // After a failed load no ad is kept, and no further request is made
                        // because interstitialShown is already set.
                        interstitialAd = null;
                    }

                    @Override
                    public void onAdLoaded(InterstitialAd interstitialAd) {
                        // The loaded ad is shown as soon as it arrives. The listener clears the
                        // reference once it is shown so it is not shown twice.
                        VideosGalleryVideosActivity.this.interstitialAd = interstitialAd;
                        showInterstitialAd();
                    }
                }
        );
    }

    private void showInterstitialAd() {
        // Does nothing when no ad is held, for example after it has already been shown.
        if (interstitialAd != null) {
            interstitialAd.show(this);
            interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    // Clearing the reference once the ad is on screen makes a second
                    // showInterstitialAd call do nothing.
                    interstitialAd = null;
                }
            });
        }
    }

    @SuppressLint("InlinedApi")
    public void requestWriteAccess() {
        // Shows a full-screen tutorial dialog. Its continue button opens the system folder-tree
        // picker with request code 42, which onActivityResult checks.
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_tutorial_for_write_access);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        dialog.getWindow().setAttributes(lp);
        int appColor = prefs.getInt("pref_selected_app_color", ContextCompat.getColor(this, R.color.colorPrimary));

        TextView textViewAccept = (TextView) dialog.findViewById(R.id.textViewContinue);
        textViewAccept.setTextColor(appColor);
        LinearLayout layout = (LinearLayout) dialog.findViewById(R.id.button1);
        layout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                // Read, write, persistable and prefix grants are requested, so the chosen tree and
                // every file under it stay accessible across restarts.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
                startActivityForResult(intent, 42);
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    @Override
    @SuppressLint("NewApi")
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result for request code 42 is handled. Any other result or
        // cancellation leaves the preferences unchanged.
        if (resultCode == RESULT_OK && requestCode == 42) {
            Uri selectedUri = data.getData();
            // Only the read and write bits of the returned grant are made persistent.
            final int takeFlags = (data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
            getContentResolver().takePersistableUriPermission(selectedUri, takeFlags);
            DocumentFile documentFile = DocumentFile.fromTreeUri(this, selectedUri);
            // The chosen tree is accepted only if it contains an entry named "Android". Otherwise
            // a toast reports an invalid directory and nothing is stored.
            DocumentFile testFile = documentFile.findFile("Android");
            if (testFile != null) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("pref_ext_uri_tree", selectedUri.toString());
                editor.apply();
                // After the URI is stored, the pending selection is removed through the tree. This
                // applies whether the request came from a move, which kept its copied originals
                // selected, or from a delete.
                deleteSelectedFromDocumentTree();
            } else
                Toast.makeText(this, getString(R.string.strInvalidDirectoryChosen), Toast.LENGTH_LONG).show();
        }
    }
}
