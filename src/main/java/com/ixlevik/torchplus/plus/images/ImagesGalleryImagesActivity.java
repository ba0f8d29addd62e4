/*
 * Shows the device's images that sit directly in one folder, passed in by the launching intent, as
 * a grid, and lets the user select several of them to hide, delete or share. Each onResume runs
 * LoadImagesTask, which lists every image path from MediaStore, newest first, into allImagePaths;
 * refreshGrid then keeps the paths whose parent directory equals folderPath in folderImagePaths
 * and sizes the grid cells. The edit menu item or a long press turns on selection mode, and back
 * turns it off; selectedPaths is shared by the adapter, the click handlers and the background
 * tasks. MoveImagesTask and DeleteImagesTask walk selectedPaths off the main thread, using plain
 * File calls or a document tree depending on storageType. showWriteAccessDialog and
 * onActivityResult ask for tree access and store it.
 */
package com.ixlevik.torchplus.plus.images;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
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

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;

import com.github.lzyzsd.circleprogress.DonutProgress;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.ixlevik.torchplus.R;
import com.ixlevik.torchplus.activities.BaseActivity;
import com.ixlevik.torchplus.utils.AppUtils;
import com.ixlevik.torchplus.utils.TorchPlusDbHelper;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import org.ece.owngallery.ui.helpercomponent.ApplicationOwnGallery;

/**
 * onClick serves the hide, delete and share layouts of the bottom menu, and onItemLongClick is the
 * second way, next to the edit menu item, to enter selection mode.
 */
public class ImagesGalleryImagesActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemLongClickListener {

    /**
     * folderPath is compared for exact equality with the text before the last slash of each image
     * path, so it must not end with a slash to match anything.
     */
    String folderPath = "", folderName = "";
    /**
     * Every image path MediaStore reports, rebuilt by each LoadImagesTask run; the hide and delete
     * tasks remove entries as files are moved or deleted.
     */
    ArrayList<String> allImagePaths = new ArrayList<>();
    /**
     * Grid positions index straight into this list, so the adapter count, click positions and
     * selection counts all refer to it.
     */
    ArrayList<String> folderImagePaths = new ArrayList<>();
    /**
     * Holds paths, not positions, so a selection survives a rebuild of folderImagePaths;
     * select-all and MoveImagesTask replace the list object, so code must read the field each time
     * rather than keep a reference.
     */
    ArrayList<String> selectedPaths = new ArrayList<>();
    LinearLayout topLayout, bottomMenuLayout;
    LinearLayout hideLayout, deleteLayout, shareLayout;
    GridView gridView;
    MenuItem editMenuItem;
    /**
     * Pixel edge of each square cell; 100 only applies until refreshGrid computes the real size
     * from the screen width.
     */
    int thumbnailSize = 100;
    /**
     * True while taps toggle selection instead of opening the single-image screen.
     */
    boolean selectionMode = false;
    SharedPreferences prefs;
    int themeIndex;
    ImageView selectAllIcon;
    ImageView hideIcon, deleteIcon, shareIcon;
    TextView selectCountText;
    /**
     * Set once in onCreate from folderPath and read by MoveImagesTask: 0 takes the direct File
     * route, and 1 takes the copy plus document-tree route.
     */
    int storageType = 0;
    /**
     * Receives a row for each hidden file, holding the original path, the new path, the folder
     * name and the type "Images".
     */
    TorchPlusDbHelper database;
    //initialize a variable for interstitialAd
    private InterstitialAd interstitialAd;
    // boolean to determine if interstitial is already requested
    private boolean interstitialRequested = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme index must be read and applied before setContentView, because a theme set
        // afterwards does not restyle views that are already inflated.
        prefs = this.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        themeIndex = prefs.getInt("pref_selected_app_number", 0);
        applyTheme();
        AppUtils.applyAppLocale(ImagesGalleryImagesActivity.this);
        setContentView(R.layout.plus_activity_images_gallery_images);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            folderName = bundle.getString("FOLDER_NAME");
            folderPath = bundle.getString("FOLDER_PATH");
            // A missing extra becomes "" so that the later contains, equals and substring calls
            // never meet null.
            if (folderPath == null) {
                folderPath = "";
            }
            // The title is the last path segment, e.g. "/storage/emulated/0/DCIM/Camera" gives
            // "Camera"; without a slash the default title stays.
            if (folderPath.contains("/")) {
                setTitle(folderPath.substring(folderPath.lastIndexOf("/") + 1, folderPath.length()));
            }
        }
        database = new TorchPlusDbHelper(ImagesGalleryImagesActivity.this);
        // DeleteImagesTask does not read this value and computes its own copy in its onPreExecute.
        storageType = AppUtils.getStorageType(ImagesGalleryImagesActivity.this, folderPath);
        gridView = findViewById(R.id.gridView1);
        // In selection mode a tap toggles the tapped path in selectedPaths; otherwise it opens the
        // single-image activity with the whole folder list and the tapped index.
        gridView.setOnItemClickListener((parent, view, i, id) -> {
            if (selectionMode) {
                if (selectedPaths.contains(folderImagePaths.get(i))) {
                    selectedPaths.remove(folderImagePaths.get(i));
                } else {
                    selectedPaths.add(folderImagePaths.get(i));
                }

                // The counter reads selected over total, e.g. 2 picked out of 10 images shows
                // "(2/10)" after the strSelectImages text.
                selectCountText.setText(getString(R.string.strSelectImages) + "(" + selectedPaths.size() + "/" + folderImagePaths.size() + ")");

                // The select-all icon shows checked only when every image in the folder is
                // selected, so it mirrors the state after each toggle.
                if (selectedPaths.size() == folderImagePaths.size()) {
                    selectAllIcon.setImageResource(R.drawable.ic_check);
                } else {
                    selectAllIcon.setImageResource(R.drawable.ic_uncheck);
                }

                imageAdapter.notifyDataSetChanged();
            } else {
                Intent newIntent = new Intent(ImagesGalleryImagesActivity.this, ImagesGalleryImagesSingleActivity.class);
                newIntent.putStringArrayListExtra("LIST", folderImagePaths);
                newIntent.putExtra("POSITION", i);
                newIntent.putExtra("FOLDER_NAME", folderName);
                startActivity(newIntent);
            }
        });

        // This listener is removed while selection mode is on and put back by onBackPressed when
        // selection mode ends.
        gridView.setOnItemLongClickListener(this);
        topLayout = findViewById(R.id.layTop);
        topLayout.setVisibility(View.GONE);
        bottomMenuLayout = findViewById(R.id.layBottomMenu);
        // Falls back to the colorPrimary resource when no color has been chosen in preferences.
        int colorPrimary = prefs.getInt("pref_selected_app_color", ContextCompat.getColor(this, R.color.colorPrimary));

        bottomMenuLayout.setBackgroundColor(colorPrimary);

        bottomMenuLayout.setVisibility(View.GONE);
        hideLayout = findViewById(R.id.layHide);
        hideLayout.setOnClickListener(this);
        deleteLayout = findViewById(R.id.layDelete);
        deleteLayout.setOnClickListener(this);
        shareLayout = findViewById(R.id.layShare);
        shareLayout.setOnClickListener(this);
        selectCountText = findViewById(R.id.textViewSelectImages);
        selectAllIcon = findViewById(R.id.imageViewSelectAll);
        selectAllIcon.setImageResource(R.drawable.ic_uncheck);
        hideIcon = findViewById(R.id.imageViewHide);
        deleteIcon = findViewById(R.id.imageViewDelete);
        shareIcon = findViewById(R.id.imageViewShare);

        hideIcon.setColorFilter(Color.parseColor("#FFFFFF"));
        deleteIcon.setColorFilter(Color.parseColor("#FFFFFF"));
        shareIcon.setColorFilter(Color.parseColor("#FFFFFF"));

        // Works as a toggle: when everything is already selected it clears the selection;
        // otherwise it selects a copy of every path in folderImagePaths.
        selectAllIcon.setOnClickListener(v -> {
            if (selectedPaths.size() == folderImagePaths.size()) {
                selectedPaths = new ArrayList<>();
                selectAllIcon.setImageResource(R.drawable.ic_uncheck);
            } else if (selectedPaths.size() >= 0) {
                selectedPaths = new ArrayList<>(folderImagePaths);
                selectAllIcon.setImageResource(R.drawable.ic_check);
            }

            selectCountText.setText(getString(R.string.strSelectImages) + "(" + selectedPaths.size() + "/" + folderImagePaths.size() + ")");

            imageAdapter.notifyDataSetChanged();
        });

        // Banner ads are requested only while the purchase flag is false.
        if (!AppUtils.getBooleanPref(ImagesGalleryImagesActivity.this, "pref_pro_app_purchased", false)) {
            loadBannerAd();
        }
    }

    /**
     * Requests a banner for the adView in the layout; the view is made VISIBLE inside the
     * listener, not here.
     */
    private void loadBannerAd() {

        AdView mAdView = findViewById(R.id.adView);
        com.google.android.gms.ads.AdRequest adRequest = new com.google.android.gms.ads.AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                super.onAdLoaded();
            }

            @Override
            public void onAdLoaded() {
                mAdView.setVisibility(View.VISIBLE);
                super.onAdLoaded();
            }
        });
    }
    /**
     * Loads asynchronously and shows the ad as soon as it arrives; on failure it logs and clears
     * the reference, so showInterstitialAd does nothing for that load.
     */
    private void loadInterstitialAd() {
        AdRequest adRequest = new AdRequest.Builder().build();

        InterstitialAd.load(ImagesGalleryImagesActivity.this, getString(R.string.adsInterstitialID), adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        Log.i("ADS_INTERSTITIAL", loadAdError.getMessage());
                        ImagesGalleryImagesActivity.this.interstitialAd = null;
                    }

                    @Override
                    public void onAdLoaded(InterstitialAd ad) {
                        interstitialAd = ad;
                        showInterstitialAd();
                    }
                });
    }


    /**
     * Does nothing when no ad is held, e.g. after a failed load or after the ad has been
     * dismissed.
     */
    private void showInterstitialAd() {
        if (interstitialAd != null) {
            interstitialAd.show(this);
            interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    // Clear the reference so the ad isn't shown a second time.
                    interstitialAd = null;
                }

                @Override
                public void onAdDismissedFullScreenContent() {
                }
            });

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_edit, menu);
        // The first menu item is kept so that selection mode can hide it; it is null until the
        // menu is created, hence the null checks before each use.
        editMenuItem = menu.getItem(0);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The home button goes through onBackPressed, so while selecting, the close icon shown
            // there ends selection mode instead of leaving the screen.
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.action_edit:
                // Entering selection mode this way selects nothing, so the counter starts from the
                // current selection size, normally 0 of the total.
                if (!selectionMode) {
                    selectionMode = true;
                    bottomMenuLayout.setVisibility(View.VISIBLE);
                    topLayout.setVisibility(View.VISIBLE);
                    // Long presses are turned off while selecting and turned back on by
                    // onBackPressed.
                    gridView.setOnItemLongClickListener(null);
                    ActionBar actionBar = getSupportActionBar();
                    if (actionBar != null)
                        actionBar.setHomeAsUpIndicator(R.mipmap.ic_close_white_24dp);

                    if (editMenuItem != null)
                        editMenuItem.setVisible(false);

                    selectCountText.setText(getString(R.string.strSelectImages) + "(" + selectedPaths.size() + "/" + folderImagePaths.size() + ")");
                    selectAllIcon.setImageResource(R.drawable.ic_uncheck);
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Reads folderImagePaths directly; getItem and getItemId return placeholders because the click
     * handlers index the list by position.
     */
    private BaseAdapter imageAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return folderImagePaths.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @SuppressLint({"ViewHolder", "InflateParams"})
        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Recycled cells are reused as they are; only a missing cell is inflated.
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.plus_activity_images_hidden_list_items, viewGroup, false);
            }
            try {
                // Each cell is forced square at thumbnailSize, which refreshGrid sets before it
                // attaches or refreshes the adapter.
                ViewGroup.LayoutParams imageViewParams = view.getLayoutParams();

                imageViewParams.height = thumbnailSize;
                imageViewParams.width = thumbnailSize;

                view.setLayoutParams(imageViewParams);

                ImageView highlight = view.findViewById(R.id.imageView2);
                ImageView selectImage = view.findViewById(R.id.checkBox1);

                // The highlight and check overlays appear only for paths in selectedPaths, which
                // is why every selection change calls notifyDataSetChanged.
                if (selectedPaths.contains(folderImagePaths.get(i))) {
                    highlight.setVisibility(View.VISIBLE);
                    selectImage.setVisibility(View.VISIBLE);
                } else {
                    highlight.setVisibility(View.GONE);
                    selectImage.setVisibility(View.GONE);
                }

                ImageView imageView = view.findViewById(R.id.imageView1);

                try {
                    String path = folderImagePaths.get(i);
                    // Picasso decodes the file into the cell off the main thread; a failure is
                    // printed and the cell is still returned.
                    Picasso.get().load(new File(path)).resize(256, 256).centerCrop().into(imageView);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception ignored) {
            }
            return view;
        }
    };


    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.layHide:
                // The interstitial is requested at most once per activity instance, only with a
                // network connection and without the purchase; hiding starts immediately and does
                // not wait for the ad.
                if (AppUtils.isNetworkAvailable(ImagesGalleryImagesActivity.this)) {
                    if (!AppUtils.getBooleanPref(ImagesGalleryImagesActivity.this, "pref_pro_app_purchased", false) && !interstitialRequested) {
                        interstitialRequested = true;
                        loadInterstitialAd();
                    }
                }
                hideSelectedFiles();
                break;
            case R.id.layDelete:
                confirmDelete();
                break;
            case R.id.layShare:
                shareSelectedFiles();
                break;
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view,final int position, long id) {
        if (selectionMode) {
            selectionMode = false;
            bottomMenuLayout.setVisibility(View.GONE);
            topLayout.setVisibility(View.GONE);
        } else {
            selectedPaths.add(folderImagePaths.get(position));
            imageAdapter.notifyDataSetChanged();
            selectionMode = true;
            bottomMenuLayout.setVisibility(View.VISIBLE);
            topLayout.setVisibility(View.VISIBLE);
            gridView.setOnItemLongClickListener(null);

            ActionBar ab = getSupportActionBar();
            if (ab != null)
                ab.setHomeAsUpIndicator(R.mipmap.ic_close_white_24dp);

            if (editMenuItem != null)
                editMenuItem.setVisible(false);

            selectCountText.setText(getString(R.string.strSelectImages) + "(" + selectedPaths.size() + "/" + folderImagePaths.size() + ")");
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        if (selectionMode) {
            selectedPaths.clear();
            imageAdapter.notifyDataSetChanged();
            selectionMode = false;
            bottomMenuLayout.setVisibility(View.GONE);
            topLayout.setVisibility(View.GONE);
            gridView.setOnItemLongClickListener(this);

            ActionBar ab = getSupportActionBar();
            if (ab != null)
                ab.setHomeAsUpIndicator(R.mipmap.ic_arrow_back_white_24dp);

            if (editMenuItem != null)
                editMenuItem.setVisible(true);
        } else {
            finish();
        }
        // Also closes the screen when the folder has no images left, e.g. after the last images
        // were hidden or deleted and the tasks called this method to leave selection mode.
        if (folderImagePaths.size() == 0)
            finish();
    }

    /**
     * Rebuilds allImagePaths in the background, then refreshes the grid under a blocking progress
     * dialog.
     */
    private class LoadImagesTask extends AsyncTask<String, String, String> {
        ProgressDialog progressDialog;
        ContentResolver resolver;

        @Override
        protected String doInBackground(String... params) {
            // A fresh list is assigned on the background thread; refreshGrid reads it only in
            // onPostExecute, after this method returns.
            allImagePaths = new ArrayList<>();

            resolver = getContentResolver();

            try {
                final String[] columns = {MediaStore.Images.Media._ID,
                        MediaStore.Images.Media.TITLE, MediaStore.Images.Media.DATA,
                        MediaStore.Images.Media.MIME_TYPE, MediaStore.Images.Media.SIZE,
                        MediaStore.Images.Media.DATE_MODIFIED};

                final String orderBy = MediaStore.Images.Media.DATE_MODIFIED;

                // Asks for all external images sorted by DATE_MODIFIED descending, so the grid
                // shows the newest images first; only the DATA column, the file path, is used.
                Cursor imagecursor = resolver.query(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, null,
                        null, orderBy + " DESC");

                if (imagecursor != null && imagecursor.moveToFirst()) {
                    do {
                        String imagePath = imagecursor.getString(imagecursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                        allImagePaths.add(imagePath);
                    } while (imagecursor.moveToNext());
                }

                if (imagecursor != null) {
                    imagecursor.close();
                }
            } catch (Exception ignored) {
            }

            return null;
        }

        @Override
        protected void onPostExecute(String strFromDoInBg) {
            try {
                refreshGrid();

                if (progressDialog != null) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }

                if (folderImagePaths.size() == 0)
                    finish();

            } catch (Exception ignored) {
            }
        }

        @Override
        protected void onPreExecute() {
            // The dialog cannot be cancelled, so the user cannot act on the grid while paths are
            // loading.
            progressDialog = new ProgressDialog(ImagesGalleryImagesActivity.this);
            progressDialog.setMessage(getString(R.string.strPleaseWait));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    /**
     * Filters allImagePaths down to this folder, picks the column count and cell size, and
     * attaches or refreshes the adapter.
     */
    private void refreshGrid() {
        folderImagePaths = new ArrayList<>();

        try {
            for (int i = 0; i < allImagePaths.size(); i++) {
                String path = allImagePaths.get(i);
                // E.g. "/storage/emulated/0/DCIM/Camera/a.jpg" gives
                // "/storage/emulated/0/DCIM/Camera"; the exact match keeps images in subfolders
                // out. A path without a slash throws, and the catch stops the loop with the paths
                // added so far.
                String folderPathFromImage = path.substring(0, path.lastIndexOf("/"));
                if (folderPathFromImage.equals(folderPath)) {
                    folderImagePaths.add(allImagePaths.get(i));
                }
            }
        } catch (Exception ignored) {
        }

        int no_of_col = 3;
        // Large and extra-large screens get 5 columns, other screens 3.
        if (isTabletLayout(ImagesGalleryImagesActivity.this)) {
            no_of_col = 5;
        }

        // Screen width minus 1dp spacing around each column, divided evenly between the columns.
        int gridImageSize = (ApplicationOwnGallery.displaySize.x - ((no_of_col + 1) * (ApplicationOwnGallery.dpToPx(1.0F)))) / no_of_col;

        // E.g. 1080 px wide, 3 columns and dpToPx(1.0F) giving 3 px: (1080 - 4 * 3) / 3 = 356 px
        // for each cell.
        thumbnailSize = gridImageSize;
        gridView.setColumnWidth(gridImageSize);

        // The first call attaches the adapter; later calls only notify it, because
        // folderImagePaths is a new list that the adapter reads on each call.
        if (gridView.getAdapter() == null) {
            gridView.setAdapter(imageAdapter);
        } else {
            imageAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Asks before deleting; the button labelled strDelete starts a DeleteImagesTask, and the other
     * button does nothing besides closing the dialog.
     */
    private void confirmDelete() {
        AlertDialog.Builder builder = new AlertDialog.Builder(ImagesGalleryImagesActivity.this);
        builder.setTitle(getString(R.string.strDeleteImage));
        builder.setMessage(getString(R.string.strAreYouSureYouWantToDeleteSelectedImages));
        builder.setPositiveButton(getString(R.string.strDelete), (dialog, which) -> {
            DeleteImagesTask deleteImagesTask = new DeleteImagesTask();
            deleteImagesTask.execute();
        });

        builder.setNegativeButton(android.R.string.no, (dialog, which) -> {
            //do nothing
        });
        builder.show();
    }

    /**
     * Hides each selected image, either by renaming it into a hidden directory or by copying it to
     * the external hide path, and reports progress in bytes.
     */
    private class MoveImagesTask extends AsyncTask<String, String, Boolean> {
        Dialog progressDialog;
        DonutProgress donutProgress;
        TextView titleText, subText;
        TextView fileCountText;
        /**
         * totalSize is summed in onPreExecute before any file moves; copiedSize grows as bytes are
         * handled; lastUpdateTime limits how often progress is posted.
         */
        long totalSize = 0;
        long copiedSize = 0, lastUpdateTime = 0;
        /**
         * Looked up in onPreExecute, and only for storageType 1 with a saved tree URI; otherwise
         * it stays null.
         */
        DocumentFile treeDocument = null;

        @Override
        protected Boolean doInBackground(String... strings) {
            try {
                for (int i = 0; i < selectedPaths.size(); i++) {
                    String path = selectedPaths.get(i);
                    String fileNameWithoutExtension = AppUtils.getFileNameWithoutExtension(path);

                    // Direct route: the file size is counted before the rename, since the original
                    // path is gone afterwards. The rename target has no extension and sits under
                    // the hidden directory in external storage.
                    if (storageType == 0) {
                        copiedSize += (new File(path)).length();
                        publishProgress(String.valueOf(i + 1), String.valueOf(totalSize), String.valueOf(copiedSize));
                        String hiddenPath = AppUtils.freeHiddenPath(Environment.getExternalStorageDirectory() + "/.torchplus/.torchplus_DoNotDelete/.file", fileNameWithoutExtension);
                        // renameTo returns false instead of throwing, so on failure there is no
                        // media rescan and no database row, yet the path is still dropped from
                        // allImagePaths below.
                        if ((new File(path)).renameTo(new File(hiddenPath))) {
                            AppUtils.scanMediaFile(ImagesGalleryImagesActivity.this, path);
                            database.insertHiddenFile(path, hiddenPath, folderName, "Images", 0);
                        }

                        allImagePaths.remove(path);
                    } else if (storageType == 1) {
                        // Copy route: the file is copied byte for byte to the stored external hide
                        // path, and the database row is written after the copy finishes.
                        String hiddenPath = AppUtils.freeHiddenPath(prefs.getString("pref_ext_storage_path", ""), fileNameWithoutExtension);
                        try (InputStream in = new FileInputStream(path);
                             OutputStream out = new FileOutputStream(hiddenPath)) {

                            byte[] buffer = new byte[1024];
                            int read;

                            // Progress is posted at most once every 500 ms, e.g. a 5 MB file
                            // copied in 1 KB chunks would otherwise post about 5000 updates.
                            while (((read = in.read(buffer)) > 0)) {
                                out.write(buffer, 0, read);

                                copiedSize += read;

                                long updateTime = System.currentTimeMillis();
                                if (updateTime - lastUpdateTime > 500) {
                                    lastUpdateTime = updateTime;

                                    publishProgress(String.valueOf(i + 1), String.valueOf(totalSize), String.valueOf(copiedSize));
                                }
                            }

                            database.insertHiddenFile(path, hiddenPath, folderName, "Images", 0);
                        } catch (IOException e) {
                            e.printStackTrace();
                            // A failed copy keeps the original, which is then not deleted.
                            continue;
                        }

                        // With no tree document the original is left in place, and allImagePaths
                        // keeps its path.
                        if (treeDocument != null) {
                            DocumentFile myFile = treeDocument.findFile(AppUtils.getFileName(path));
                            if (myFile.delete()) {
                                AppUtils.scanMediaFile(ImagesGalleryImagesActivity.this, path);
                                allImagePaths.remove(path);
                            }
                        }
                    }

                }
            } catch (Exception ignored) {
            }

            // The returned value is not read by onPostExecute.
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            try {

                AppUtils.scheduleCloudBackup(ImagesGalleryImagesActivity.this, false);

                // selectedPaths is not cleared in this branch, so after access is granted
                // onActivityResult can pass the same paths to deleteSelectedFiles.
                if (storageType == 1 && treeDocument == null && prefs.getString("pref_ext_uri_tree", "").equals("")) {
                    showWriteAccessDialog();
                } else {
                    selectedPaths = new ArrayList<>();
                    refreshGrid();

                    imageAdapter.notifyDataSetChanged();

                    if (folderImagePaths.size() == 0) {
                        finish();
                    } else {
                        // selectionMode is still true here, so onBackPressed only ends selection
                        // mode; the empty-folder case has already finished above.
                        onBackPressed();
                    }
                }

                if (progressDialog != null)
                    if (progressDialog.isShowing())
                        progressDialog.dismiss();

            } catch (Exception ignored) {
            }
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new Dialog(ImagesGalleryImagesActivity.this);
            progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            progressDialog.setContentView(R.layout.dialog_progress_dialog_custom);

            donutProgress = progressDialog.findViewById(R.id.donut_progress);
            titleText = progressDialog.findViewById(R.id.textViewTitle);
            subText = progressDialog.findViewById(R.id.textViewSubText);
            fileCountText = progressDialog.findViewById(R.id.textViewNumberOfFiles);

            totalSize = 0;
            for (int i = 0; i < selectedPaths.size(); i++) {
                totalSize = totalSize + (new File(selectedPaths.get(i))).length();
            }

            donutProgress.setMax(100);
            // The counter starts at 0 of the formatted total and at file 1 of the selection count.
            subText.setText("0/" + AppUtils.formatFileSize(totalSize));
            fileCountText.setText("1" + "/" + selectedPaths.size());

            donutProgress.setProgress(0);
            progressDialog.show();

            if (storageType == 1) {
                if (!prefs.getString("pref_ext_uri_tree", "").equals("")) {
                    treeDocument = AppUtils.findDocumentFile(folderPath, ImagesGalleryImagesActivity.this);
                }
            }

        }

        @Override
        protected void onProgressUpdate(String... strings) {
            try {
                String fileNumber = strings[0];
                String totalSizeText = AppUtils.formatFileSize(Long.parseLong(strings[1]));
                String copiedSizeText = AppUtils.formatFileSize(Long.parseLong(strings[2]));
                long progress = (Long.parseLong(strings[2]) * 100 / Long.parseLong(strings[1]));

                donutProgress.setProgress((int) progress);
                subText.setText(copiedSizeText + "/" + totalSizeText);
                fileCountText.setText(fileNumber + "/" + selectedPaths.size());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Its own storageType shadows the activity field and is recomputed in onPreExecute from
     * folderPath.
     */
    private class DeleteImagesTask extends AsyncTask<String, String, Boolean> {
        ProgressDialog progressDialog;
        DocumentFile treeDocument;
        int storageType = 0;
        // Deleted paths leave this copy, not the list the grid reads; the copy replaces it on the
        // main thread.
        ArrayList<String> remaining = new ArrayList<>(folderImagePaths);

        @Override
        protected Boolean doInBackground(String... params) {
            // Only the last file decides the return value, e.g. if the first of three deletions
            // fails and the last succeeds, the task reports true.
            boolean result = false;

            try {
                for (int i = 0; i < selectedPaths.size(); i++) {
                    String path = selectedPaths.get(i);
                    String fileName = AppUtils.getFileName(path);

                    // With storageType 1 and no tree document, result keeps its previous value for
                    // this file.
                    if (storageType == 0) {
                        result = (new File(path)).delete();
                    } else {
                        if (treeDocument != null) {
                            DocumentFile myFile = treeDocument.findFile(fileName);
                            result = myFile.delete();
                        }
                    }


                    // Only deleted files are rescanned and removed from both lists; selectedPaths
                    // is not changed inside the loop, so the index stays valid.
                    if (result) {
                        AppUtils.scanMediaFile(ImagesGalleryImagesActivity.this, path);
                        allImagePaths.remove(path);
                        remaining.remove(path);
                    }
                }
            } catch (Exception ignored) {
            }

            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            try {
                folderImagePaths = remaining;
                if (progressDialog != null) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }

                // On success the selection is cleared, then the activity finishes or selection
                // mode ends; on failure a toast appears and the selection is kept.
                if (result) {
                    selectedPaths.clear();
                    imageAdapter.notifyDataSetChanged();

                    if (folderImagePaths.size() == 0)
                        finish();
                    else {
                        onBackPressed();
                    }
                } else {
                    Toast.makeText(ImagesGalleryImagesActivity.this, getString(R.string.strUnableToDelete), Toast.LENGTH_SHORT).show();
                }

            } catch (Exception ignored) {
            }
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(ImagesGalleryImagesActivity.this);
            progressDialog.setTitle(getString(R.string.strDeletingImage));
            progressDialog.setMessage(getString(R.string.strPleaseWait));
            progressDialog.setCancelable(false);
            progressDialog.show();

            // When storageType is 1 and no access is stored, the tutorial dialog is shown while
            // the task still runs, and deletion then depends on the tree document that was found.
            storageType = AppUtils.getStorageType(ImagesGalleryImagesActivity.this, folderPath);

            if (storageType == 1) {
                treeDocument = AppUtils.findDocumentFile(folderPath, ImagesGalleryImagesActivity.this);

                if (treeDocument == null && prefs.getString("pref_ext_uri_tree", "").equals("")) {
                    showWriteAccessDialog();
                }
            }

        }
    }

    private void hideSelectedFiles() {
        // An empty selection only shows a toast and does not start the move task.
        if (selectedPaths.size() == 0) {
            Toast.makeText(ImagesGalleryImagesActivity.this, getString(R.string.strNoImagesSelected), Toast.LENGTH_SHORT).show();
        } else {
            MoveImagesTask moveImagesTask = new MoveImagesTask();
            moveImagesTask.execute();
        }
    }

    /**
     * Runs after tree access is granted: each selected path is looked up by file name in the
     * folder's document tree and acted on, and the path is dropped from allImagePaths. The return
     * value reflects only the last file.
     */
    private boolean deleteSelectedFiles() {
        boolean result = false;
        try {
            String fileName;
            DocumentFile treeDocument = AppUtils.findDocumentFile(folderPath, ImagesGalleryImagesActivity.this);

            if (treeDocument != null) {
                for (int i = 0; i < selectedPaths.size(); i++) {
                    String path = selectedPaths.get(i);
                    String fileNameWithoutExtension = AppUtils.getFileNameWithoutExtension(path);

                    String hiddenPath = prefs.getString("pref_ext_storage_path", "") + "/" + fileNameWithoutExtension;

                    fileName = AppUtils.getFileName(path);

                    DocumentFile myFile = treeDocument.findFile(fileName);

                    // A name missing from the tree sets result to false for that file.
                    if (myFile != null) {
                        result = myFile.delete();

                        AppUtils.scanMediaFile(ImagesGalleryImagesActivity.this, path);
                        allImagePaths.remove(path);
                    } else {
                        result = false;
                    }
                }

                // Leaves selection mode and clears selectedPaths, but only when a tree document
                // was found.
                onBackPressed();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

     /**
      * Shows a full-screen tutorial whose button opens the system directory picker with request
      * code 42, the code that onActivityResult checks for.
      */
     public void showWriteAccessDialog() {
        final Dialog dialog = new Dialog(ImagesGalleryImagesActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_tutorial_for_write_access);
        if (dialog.getWindow() != null) {
            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
            // The current window attributes are copied first, so only width and height change.
            layoutParams.copyFrom(dialog.getWindow().getAttributes());
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
            dialog.getWindow().setAttributes(layoutParams);
        }

        int colorPrimary = prefs.getInt("pref_selected_app_color", ContextCompat.getColor(this, R.color.colorPrimary));
        TextView textContinue = (TextView) dialog.findViewById(R.id.textViewContinue);
        textContinue.setTextColor(colorPrimary);

        LinearLayout button1 = (LinearLayout) dialog.findViewById(R.id.button1);
        // Read, write, persistable and prefix grants are requested so that the returned tree URI
        // can be kept across restarts.
        button1.setOnClickListener(v -> {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION |
                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION |
                    Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION |
                    Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
            startActivityForResult(intent, 42);
            dialog.dismiss();
        });
        dialog.show();
    }

    /**
     * Treats the large and extra-large size buckets as tablets; the mask keeps only the size bits
     * of screenLayout, which also carries other flags.
     */
    private boolean isTabletLayout(Context context) {
        boolean xLarge = ((context.getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK) ==
                Configuration.SCREENLAYOUT_SIZE_XLARGE);
        boolean large = ((context.getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK) ==
                Configuration.SCREENLAYOUT_SIZE_LARGE);
        return (xLarge || large);
    }

    @SuppressLint("NewApi")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        if (resultCode == RESULT_OK &&
                requestCode == 42) {
            Uri treeUri;
            treeUri = resultData.getData();

            // Only the read and write bits of the returned flags are kept, since
            // takePersistableUriPermission takes only those modes.
            int takeFlags = resultData.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            getContentResolver().takePersistableUriPermission(treeUri, takeFlags);

            DocumentFile pickedDir = DocumentFile.fromTreeUri(ImagesGalleryImagesActivity.this, treeUri);

            // The pick is accepted only if the chosen tree contains an entry named Android;
            // otherwise a toast appears and the URI is not saved.
            DocumentFile androidFile = pickedDir.findFile("Android");

            if (androidFile != null) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("pref_ext_uri_tree", treeUri.toString());
                editor.apply();

                // Runs with the selection kept by MoveImagesTask; onResume then reloads the grid
                // when the activity comes back to the front.
                deleteSelectedFiles();
            } else {
                Toast.makeText(ImagesGalleryImagesActivity.this, getString(R.string.strInvalidDirectoryChosen), Toast.LENGTH_LONG).show();
            }
        }
    }

    private void shareSelectedFiles() {
        // All selected paths are shared at once and the selection is left unchanged.
        AppUtils.shareImagePaths(ImagesGalleryImagesActivity.this, selectedPaths);
    }

    /**
     * Maps themeIndex 0 to 24 onto the matching style; any other value leaves the theme from the
     * manifest in place.
     */
    private void applyTheme() {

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

    @Override
    public void onResume() {
        super.onResume();
        new LoadImagesTask().execute();
    }
}
