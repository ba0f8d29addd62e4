/*
 * Shows the hidden videos of one folder as a grid of square thumbnails and lets the user select
 * some of them to restore to their original locations, delete, or share. onResume calls
 * loadHiddenVideos, which rebuilds items from a database query and sizes the cells. The anonymous
 * adapter then draws each cell from items and marks it when its path is in selectedPaths.
 * toggleSelection and the select-all handler keep selectedPaths and selectedOriginalPaths as
 * parallel lists, and the two AsyncTasks read them on a background thread before reloading the
 * grid and calling onBackPressed to leave selection mode. Banner and interstitial ads load only
 * while the pro purchase preference is false.
 */
package com.ixlevik.torchplus.plus.videos;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.github.lzyzsd.circleprogress.DonutProgress;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.ixlevik.torchplus.R;
import com.ixlevik.torchplus.activities.BaseActivity;
import com.ixlevik.torchplus.datalist.HiddenVideoItem;
import com.ixlevik.torchplus.utils.AppUtils;
import com.ixlevik.torchplus.utils.TorchPlusDbHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import org.ece.owngallery.ui.helpercomponent.ApplicationOwnGallery;

/**
 * The activity handles its own grid long-clicks and bottom-menu clicks, and selectionMode decides
 * whether a tap opens a video or toggles its selection.
 */
public class VideosHiddenActivity
        extends BaseActivity
        implements View.OnClickListener, AdapterView.OnItemLongClickListener {
    /**
     * onCreate sets this from the FOLDER_NAME extra, and it stays empty when the intent has no
     * extras. It scopes the database query and is passed on to both activities this screen opens.
     */
    String folderName = "";
    TorchPlusDbHelper dbHelper;
    SharedPreferences preferences;
    GridView gridView;
    /**
     * Cell edge in pixels. It is 100 only until loadHiddenVideos computes it from the screen
     * width, and getView applies it to every cell as both width and height.
     */
    int thumbnailSize = 100;
    /**
     * True while the bottom menu and top bar are shown. While it is true, item taps toggle
     * selection instead of opening the single-video screen.
     */
    boolean selectionMode = false;
    /**
     * Captured in onCreateOptionsMenu, so it is null until the menu is first built. Every use
     * checks for null.
     */
    MenuItem editMenuItem;
    /**
     * Replaced with a new list on each load. The adapter reads this field on every call, so it
     * sees the latest list.
     */
    ArrayList<HiddenVideoItem> items = new ArrayList<>();
    /**
     * Hidden-file paths of the selected cells. The adapter draws the check overlay from membership
     * in this list, and both tasks take their source files from it.
     */
    ArrayList<String> selectedPaths = new ArrayList<>();
    /**
     * Holds, at the same index as selectedPaths, the location that the selected video is restored
     * to.
     */
    ArrayList<String> selectedOriginalPaths = new ArrayList<>();
    LinearLayout bottomMenuLayout, hideLayout, deleteLayout, shareLayout, topLayout;
    ImageView selectAllIcon;
    ImageView hideIcon, deleteIcon, shareIcon;
    TextView selectionCountText;
    FloatingActionButton floatingButton;
    RelativeLayout noPhotoLayout;
    /**
     * A preference index from 0 to 24 that applyTheme maps to one app style.
     */
    int themeIndex;
    int accentColor;
    private InterstitialAd interstitialAd;

    /**
     * Guards loadInterstitialAd so that at most one interstitial is requested per activity
     * instance, however many restores are started.
     */
    private boolean adRequested = false;

    /**
     * Binds one grid cell per element of items, looking each element up by the position the grid
     * passes in.
     */
    private BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return items.size();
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
        public View getView(int position, View convertView, ViewGroup parent) {

            LayoutInflater inflater =
                    (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Only a null convertView is inflated, and a recycled cell is reused as it is.
            // Everything below resets that cell's state, because a reused cell still carries the
            // icons of its previous position.
            if (convertView == null) {

                convertView = inflater.inflate(R.layout.plus_activity_images_hidden_list_items, parent,
                        false);
            }

            // The size is forced on every bind so that recycled cells match the current
            // thumbnailSize after a reload.
            ViewGroup.LayoutParams params = convertView.getLayoutParams();
            params.height = thumbnailSize;
            params.width = thumbnailSize;

            convertView.setLayoutParams(params);

            ImageView selectionFrame = (ImageView) convertView.findViewById(R.id.imageView2);
            ImageView selectionBox = (ImageView) convertView.findViewById(R.id.checkBox1);
            ImageView overlayImage = (ImageView) convertView.findViewById(R.id.imageViewPlay);
            overlayImage.setVisibility(View.VISIBLE);

            ImageView cloudIcon = (ImageView) convertView.findViewById(R.id.imageViewCloud);

            // Any nonzero sync status shows the cloud badge; only 0 hides it.
            if (items.get(position).getSyncStatus() == 0) {

                cloudIcon.setVisibility(View.GONE);
            } else cloudIcon.setVisibility(View.VISIBLE);

            // Both overlay parts are set in each branch so that a recycled cell never keeps a
            // stale check mark.
            if (selectedPaths.contains(items.get(position).getPath())) {

                selectionFrame.setVisibility(View.VISIBLE);
                selectionBox.setVisibility(View.VISIBLE);
            } else {
                selectionFrame.setVisibility(View.GONE);

                selectionBox.setVisibility(View.GONE);
            }

            ImageView img = (ImageView) convertView.findViewById(R.id.imageView1);
            // Glide loads the hidden file directly by its path, center-cropped into the square
            // cell, and shows the video placeholder if loading fails. An exception while building
            // the request is printed, and the cell is returned without a thumbnail.
            try {

                String path = items.get(position).getPath();

                File file = new File(path);

                RequestBuilder<Drawable> glideRequest =
                        Glide.with(convertView.getContext())
                                .load(file)
                                .centerCrop();

                glideRequest.error(R.drawable.ic_video_placeholder)
                        .into(img);
            } catch (Exception e) {

                e.printStackTrace();
            }

            return convertView;
        }
    };

    /**
     * Adds or removes one position in both selection lists together, which keeps their indexes
     * aligned. It then refreshes the count label and the select-all icon. Example: with 5 items
     * and 2 selected, tapping an unselected cell shows (3/5) and the icon stays unchecked; the
     * fifth selection switches it to checked.
     */
    private void toggleSelection(int position) {

        if (selectedPaths.contains(items.get(position).getPath())) {

            selectedPaths.remove(items.get(position).getPath());
            selectedOriginalPaths.remove(items.get(position).getOriginalPath());
        } else {
            selectedPaths.add(items.get(position).getPath());
            selectedOriginalPaths.add(items.get(position).getOriginalPath());
        }

        selectionCountText.setText(
                getString(R.string.strSelectVideos)
                        + "("
                        + selectedPaths.size()
                        + "/"
                        + items.size()
                        + ")");

        if (selectedPaths.size() == items.size()) {

            selectAllIcon.setImageResource(R.drawable.ic_check);
        } else {

            selectAllIcon.setImageResource(R.drawable.ic_uncheck);
        }

        // Redraws all cells so that the toggled cell's overlay updates.
        adapter.notifyDataSetChanged();
    }

    /**
     * Only the positive button starts work, and deletion runs on DeleteVideosTask's background
     * thread. The negative button just dismisses the dialog.
     */
    private void showDeleteDialog() {

        new AlertDialog.Builder(this).setTitle(getString(R.string.strDeleteVideo))
                .setMessage(getString(R.string.strAreYouSureYouWantToDeleteSelectedVideos))
                .setPositiveButton(
                        getString(R.string.strDelete),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                new DeleteVideosTask().execute();
                            }
                        })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) { }
                })
                .show();
    }

    /**
     * An empty selection shows a toast instead of starting RestoreVideosTask, so the task never
     * runs with nothing to do.
     */
    private void restoreSelected() {

        if (selectedPaths.size() == 0) {
            Toast.makeText(this, getString(R.string.strNoVideosSelected), Toast.LENGTH_SHORT).show();
        } else {

            new RestoreVideosTask().execute();
        }
    }

    /**
     * Masks the size bits of screenLayout and treats large and xlarge screens alike.
     * loadHiddenVideos uses the result to pick 5 columns instead of 3.
     */
    private boolean isTabletLayout(Context context) {
        boolean xlarge =
                ((context.getResources().getConfiguration().screenLayout
                        & Configuration.SCREENLAYOUT_SIZE_MASK)
                        == Configuration.SCREENLAYOUT_SIZE_XLARGE);
        boolean large =
                ((context.getResources().getConfiguration().screenLayout
                        & Configuration.SCREENLAYOUT_SIZE_MASK)
                        == Configuration.SCREENLAYOUT_SIZE_LARGE);

        return (large || xlarge);
    }

    /**
     * Rebuilds items from this folder's rows of type Videos, sizes the cells, attaches or
     * refreshes the adapter, and shows the empty-state layout when there are no rows. It then
     * invalidates the menu so that onCreateOptionsMenu reruns and hides the edit item on an empty
     * list. A null cursor leaves items empty.
     */
    private void loadHiddenVideos() {

        items = new ArrayList<>();

        HiddenVideoItem item;
        Cursor cursor;

        cursor = dbHelper.queryHiddenFilesByTypeAndFolder(folderName, "Videos");

        int id;
        String path;
        String newPath;

        String name;

        String rowCount;

        int isSync;

        // Rows are read only when the cursor can move to a first row, and an empty result still
        // closes the cursor.
        if (cursor != null) {

            if (cursor.moveToFirst()) {
                do {
                    id = cursor.getInt(cursor.getColumnIndexOrThrow("HiddenFilesColumnID"));

                    newPath = cursor.getString(cursor.getColumnIndexOrThrow("HiddenFilesNewName"));
                    path = cursor.getString(cursor.getColumnIndexOrThrow("HiddenFilesOldName"));

                    isSync = cursor.getInt(cursor.getColumnIndexOrThrow("HiddenFilesIsSync"));

                    // The extra field holds the row count of the cursor, not a per-row value.
                    rowCount = String.valueOf(cursor.getCount());

                    // The display name is taken from the path in the new-name column.
                    name = AppUtils.getFileName(newPath);

                    item =
                            new HiddenVideoItem(
                                    String.valueOf(id),
                                    name,
                                    newPath,
                                    rowCount,
                                    path,
                                    isSync);

                    items.add(item);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        int noColumn;

        if (isTabletLayout(this)) {

            noColumn = 5;
        } else {
            noColumn = 3;
        }

        // Square cells: screen width minus 1dp gaps, split across the columns
        thumbnailSize =
                (ApplicationOwnGallery.displaySize.x
                        - ((noColumn + 1) * ApplicationOwnGallery.dpToPx(1.0F)))
                        / noColumn;

        // The column width matches the computed cell size. Example: a screen 1080 px wide with 3
        // columns and 1dp equal to 3 px gives (1080 − 4·3) / 3 = 356 px per cell, and integer
        // division drops any remainder.
        gridView.setColumnWidth(thumbnailSize);

        // The adapter is attached only on the first load. Later loads just notify, because the
        // adapter already reads the replaced items field.
        if (gridView.getAdapter() == null) {
            gridView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }

        if (items.size() == 0) {
            noPhotoLayout.setVisibility(View.VISIBLE);
        } else {
            noPhotoLayout.setVisibility(View.GONE);
        }

        invalidateOptionsMenu();
    }

    /**
     * Maps themeIndex to one style. An index outside 0 to 24 matches no branch and leaves the
     * current theme in place.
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

    /**
     * Passes the hidden-file paths, not the original locations, to the shared helper.
     */
    private void shareSelected() {

        AppUtils.shareVideoPaths(this, selectedPaths);
    }

    /**
     * Requests a banner once. The view's visibility changes only in onAdLoaded.
     */
    private void loadBannerAd() {
        AdView adView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        adView.setAdListener(
                new AdListener() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError adError) {

                        super.onAdLoaded();
                    }

                    @Override
                    public void onAdLoaded() {

                        adView.setVisibility(View.VISIBLE);

                        super.onAdLoaded();
                    }
                });
    }

    /**
     * Loads an interstitial and shows it as soon as it arrives. On failure the message is logged
     * and the reference is cleared, so showInterstitialAd does nothing.
     */
    private void loadInterstitialAd() {
        AdRequest adRequest = new AdRequest.Builder().build();

        InterstitialAd.load(
                this,
                getString(R.string.adsInterstitialID),
                adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError interstitialAdError) {
                        Log.i("ADS_INTERSTITIAL", interstitialAdError.getMessage());
                        interstitialAd = null;
                    }

                    @Override
                    public void onAdLoaded(InterstitialAd ad) {
                        // The ad is shown as soon as loading completes, independently of how far
                        // the restore has progressed.
                        interstitialAd = ad;
                        showInterstitialAd();
                    }
                });
    }

    /**
     * Shows the loaded ad if there is one; a null reference makes the call a no-op.
     */
    private void showInterstitialAd() {
        if (interstitialAd != null) {
            interstitialAd.show(this);
            interstitialAd.setFullScreenContentCallback(
                    new FullScreenContentCallback() {
                        @Override
                        public void onAdDismissedFullScreenContent() {}

                        @Override
                        public void onAdFailedToShowFullScreenContent(AdError adError) {}

                        @Override
                        public void onAdShowedFullScreenContent() {

                            // The reference is dropped once the ad is shown, so one ad is
                            // never shown twice.
                            interstitialAd = null;
                        }
                    });
        }
    }

    /**
     * In selection mode, back clears both selection lists and hides the menus, and it restores the
     * long-click listener, the back-arrow icon and the edit item. Otherwise it closes the screen.
     * Both tasks call it after finishing in order to leave selection mode.
     */
    @Override
    public void onBackPressed() {

        if (selectionMode) {

            selectedPaths.clear();
            selectedOriginalPaths.clear();
            adapter.notifyDataSetChanged();
            selectionMode = false;
            floatingButton.show();
            bottomMenuLayout.setVisibility(View.GONE);
            topLayout.setVisibility(View.GONE);
            // Long-click is detached while selecting, so it must be reattached here for the next
            // long press to enter selection mode.
            gridView.setOnItemLongClickListener(this);
            getSupportActionBar().setHomeAsUpIndicator(R.mipmap.ic_arrow_back_white_24dp);

            if (editMenuItem != null) {

                editMenuItem.setVisible(true);
            }
        } else {

            finish();
        }
    }

    /**
     * Dispatches the three bottom-menu actions. The menu is visible only in selection mode, and
     * each action works on the current selection.
     */
    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.layHide:

                {
                    // The ad is requested only when the device is online, the app is not pro and
                    // no ad has been requested yet. restoreSelected runs either way, so the ad and
                    // the restore proceed independently.
                    if (AppUtils.isNetworkAvailable(this)) {
                        if (!AppUtils.getBooleanPref(
                                this, "pref_pro_app_purchased", false)) {
                            if (!adRequested) {
                                adRequested = true;
                                loadInterstitialAd();
                            }
                        }
                    }
                    restoreSelected();
                }
                break;

            case R.id.layDelete:

                showDeleteDialog();

                break;

            case R.id.layShare:

                shareSelected();

                break;
        }
    }

    /**
     * Reads the theme and accent preferences, applies the theme and locale before inflating, wires
     * the grid, bottom menu and select-all control, and requests a banner for non-pro users. The
     * list is loaded in onResume, which runs after onCreate, not here.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        preferences = getSharedPreferences("preferences", MODE_PRIVATE);

        themeIndex = preferences.getInt("pref_selected_app_number", 0);

        accentColor = preferences.getInt("pref_selected_app_color", ContextCompat.getColor(this, R.color.colorPrimary));

        // setTheme must come before setContentView for the inflated views to use the chosen style.
        applyTheme();

        AppUtils.applyAppLocale(this);
        setContentView(R.layout.plus_activity_images_hidden);

        if (getSupportActionBar() != null) {

            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        dbHelper = new TorchPlusDbHelper(this);

        noPhotoLayout = (RelativeLayout) findViewById(R.id.layNoPhoto);

        floatingButton = (FloatingActionButton) findViewById(R.id.fab);
        // Tints the button from a one-entry color list that holds the saved accent color.
        floatingButton.setBackgroundTintList(
                new ColorStateList(
                        new int[][] {new int[] {0}},
                        new int[] {accentColor}));

        // Opens the video folder gallery and passes it this folder's name.
        floatingButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent =
                                new Intent(VideosHiddenActivity.this, VideosGalleryFoldersActivity.class);
                        intent.putExtra("FOLDER_NAME", folderName);
                        startActivity(intent);
                    }
                });

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // The assignment sets both folderName and the title. Without extras, folderName stays
            // empty and the title is left unchanged.
            setTitle(folderName = extras.getString("FOLDER_NAME"));
        }

        gridView = (GridView) findViewById(R.id.gridView1);

        TextView noPhotoText = (TextView) findViewById(R.id.textViewNoPhoto);
        ImageView noPhotoIcon = (ImageView) findViewById(R.id.imageViewNoPhoto);

        noPhotoText.setText(getResources().getString(R.string.strNoVideoAvailable));
        noPhotoIcon.setBackgroundResource(R.drawable.ic_video_no);

        // What a tap does depends on selectionMode. It either toggles the cell or opens the
        // single-video screen with this folder and the tapped position.
        gridView.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(
                            AdapterView<?> adapterView, View view, int pos, long id) {

                        if (selectionMode) {

                            toggleSelection(pos);
                        } else {

                            Intent intent =
                                    new Intent(VideosHiddenActivity.this, VideosHiddenSingleActivity.class);
                            intent.putExtra("FOLDER_NAME", folderName);
                            intent.putExtra("POSITION", pos);
                            startActivity(intent);
                        }
                    }
                });

        gridView.setOnItemLongClickListener(this);

        topLayout = (LinearLayout) findViewById(R.id.layTop);
        topLayout.setVisibility(View.GONE);

        bottomMenuLayout = (LinearLayout) findViewById(R.id.layBottomMenu);
        // Reads the same accent preference as accentColor, with the same default.
        int color = preferences.getInt("pref_selected_app_color", ContextCompat.getColor(this, R.color.colorPrimary));
        bottomMenuLayout.setBackgroundColor(color);
        bottomMenuLayout.setVisibility(View.GONE);

        hideLayout = (LinearLayout) findViewById(R.id.layHide);
        hideLayout.setOnClickListener(this);

        deleteLayout = (LinearLayout) findViewById(R.id.layDelete);
        deleteLayout.setOnClickListener(this);

        shareLayout = (LinearLayout) findViewById(R.id.layShare);
        shareLayout.setOnClickListener(this);

        selectionCountText = (TextView) findViewById(R.id.textViewSelectImages);

        selectAllIcon = (ImageView) findViewById(R.id.imageViewSelectAll);

        selectAllIcon.setImageResource(R.drawable.ic_uncheck);

        hideIcon = (ImageView) findViewById(R.id.imageViewHide);
        deleteIcon = (ImageView) findViewById(R.id.imageViewDelete);
        shareIcon = (ImageView) findViewById(R.id.imageViewShare);

        // The three bottom-menu icons are tinted white over the accent-colored bar.
        hideIcon.setColorFilter(Color.parseColor("#FFFFFF"));
        deleteIcon.setColorFilter(Color.parseColor("#FFFFFF"));
        shareIcon.setColorFilter(Color.parseColor("#FFFFFF"));

        // Select-all toggles. When every item is selected, both lists are replaced by empty ones;
        // otherwise both are rebuilt from items in order, which keeps their indexes aligned. With
        // an empty list the sizes are equal (0 == 0), so it clears and stays unchecked.
        selectAllIcon.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if (selectedPaths.size() == items.size()) {

                            selectedOriginalPaths = new ArrayList<>();
                            selectedPaths = new ArrayList<>();
                            selectAllIcon.setImageResource(R.drawable.ic_uncheck);
                        } else if (selectedPaths.size() >= 0) {

                            selectedOriginalPaths = new ArrayList<>();
                            selectedPaths = new ArrayList<>();

                            for (int i = 0; i < items.size(); i++) {

                                selectedPaths.add(items.get(i).getPath());
                                selectedOriginalPaths.add(items.get(i).getOriginalPath());
                            }

                            selectAllIcon.setImageResource(R.drawable.ic_check);
                        }

                        selectionCountText.setText(
                                getString(R.string.strSelectVideos)
                                        + "("
                                        + selectedPaths.size()
                                        + "/"
                                        + items.size()
                                        + ")");
                        adapter.notifyDataSetChanged();
                    }
                });

        // The hide action is relabelled as unhide with an unlock icon, because on this screen it
        // runs RestoreVideosTask.
        TextView hideText = (TextView) findViewById(R.id.textViewHide);
        hideText.setText(getResources().getString(R.string.strUnhide));
        hideIcon.setImageResource(R.drawable.ic_unlock);

        if (!AppUtils.getBooleanPref(
                this,
                "pref_pro_app_purchased",
                false)) {

            loadBannerAd();
        }
    }

    /**
     * Shows the first menu item only when the list has videos. loadHiddenVideos invalidates the
     * menu after each load, so this method reruns with the new count.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_edit, menu);

        editMenuItem = menu.getItem(0);

        if (items.size() == 0) {

            editMenuItem.setVisible(false);
        } else {

            editMenuItem.setVisible(true);
        }

        return true;
    }

    /**
     * Entering selection mode also selects the pressed cell and detaches this listener until
     * onBackPressed reattaches it. Returning true consumes the press, so no item click follows it.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int pos, long id) {

        if (selectionMode) {

            selectionMode = false;
            floatingButton.show();
            bottomMenuLayout.setVisibility(View.GONE);
            topLayout.setVisibility(View.GONE);
        } else {

            selectionMode = true;

            floatingButton.hide();

            bottomMenuLayout.setVisibility(View.VISIBLE);
            topLayout.setVisibility(View.VISIBLE);
            gridView.setOnItemLongClickListener(null);
            getSupportActionBar().setHomeAsUpIndicator(R.mipmap.ic_close_white_24dp);

            if (editMenuItem != null) {

                editMenuItem.setVisible(false);
            }

            toggleSelection(pos);
        }

        return true;
    }

    /**
     * The edit item enters selection mode with nothing selected, so the count shows (0/n). Home
     * behaves like back: it either leaves selection mode or closes the screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.action_edit:
                if (!selectionMode) {

                    selectionMode = true;
                    floatingButton.hide();
                    bottomMenuLayout.setVisibility(View.VISIBLE);
                    topLayout.setVisibility(View.VISIBLE);
                    gridView.setOnItemLongClickListener(null);
                    getSupportActionBar().setHomeAsUpIndicator(R.mipmap.ic_close_white_24dp);

                    if (editMenuItem != null) {

                        editMenuItem.setVisible(false);
                    }

                    selectionCountText.setText(
                            getString(R.string.strSelectVideos)
                                    + "("
                                    + selectedPaths.size()
                                    + "/"
                                    + items.size()
                                    + ")");
                    selectAllIcon.setImageResource(R.drawable.ic_uncheck);
                }

                return true;
            case android.R.id.home:
                onBackPressed();

                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Reloading on every resume picks up changes made in the activities opened from here.
     * loadHiddenVideos hides the empty layout again when rows exist.
     */
    @Override
    public void onResume() {
        super.onResume();

        noPhotoLayout.setVisibility(View.VISIBLE);

        loadHiddenVideos();
    }

    /**
     * Restores each selected video to its original path while a non-cancelable progress dialog is
     * shown. The file work runs in doInBackground, and the dialog is updated on the UI thread
     * through publishProgress.
     */
    private class RestoreVideosTask extends AsyncTask<String, String, Boolean> {
        /**
         * totalSize is the sum of the hidden files' lengths, taken in onPreExecute. copiedSize
         * grows across all files, so the percentage covers the whole batch.
         */
        long totalSize = 0;
        long copiedSize = 0;
        /**
         * Time of the last progress publish, used to limit copy updates to about one every 500 ms.
         */
        long lastUpdateTime = 0;
        DonutProgress progressView;
        TextView titleText;
        TextView subText;
        TextView countText;
        Dialog progressDialog;

        @Override
        protected Boolean doInBackground(String... strings) {
            // Each selected hidden path pairs with the original path at the same index in
            // selectedOriginalPaths; both lists are only ever added to or removed from together, so index
            // i matches in each.
            for (int i = 0; i < selectedPaths.size(); i++) {
                String fileFullPath = selectedPaths.get(i);
                String fileNewPath = selectedOriginalPaths.get(i);
                String newName = AppUtils.getFileName(fileNewPath);

                int storageId = AppUtils.getStorageType(VideosHiddenActivity.this, fileNewPath);

                // Storage type 0 restores by rename, and type 1 copies and then deletes. Any other
                // value skips the file and leaves its database row in place.
                if (storageId == 0) {
                    // Same storage: a plain rename moves the file back
                    copiedSize += (new File(fileFullPath).length());
                    // A rename reports the whole file length at once, in one update per file,
                    // before the rename is attempted.
                    publishProgress(
                            String.valueOf(i + 1), String.valueOf(totalSize), String.valueOf(copiedSize));

                    // The database row is removed and the restored path scanned only if the rename
                    // succeeds. On failure the file stays hidden and stays listed.
                    if (new File(fileFullPath).renameTo(new File(fileNewPath))) {
                        AppUtils.scanMediaFile(VideosHiddenActivity.this, fileNewPath);
                        dbHelper.deleteHiddenFile(fileFullPath);
                    }
                } else if (storageId == 1) {
                    // Other storage: copy the bytes, then delete the hidden copy
                    boolean isDone = false;

                    // With no external tree URI saved, the copy goes to a path built from two
                    // stored preferences plus the original file name, not to the original folder.
                    if (preferences
                            .getString("pref_ext_uri_tree", "")
                            .equals("")) {

                        String intUriTree =
                                preferences.getString("pref_int_storage_name", "")
                                        + "/"
                                        + preferences.getString(".torchplus", "");

                        fileNewPath = intUriTree + "/" + newName;
                        try (InputStream in = new FileInputStream(fileFullPath);
                                OutputStream out = new FileOutputStream(fileNewPath)) {
                            // Copies in 8 KB chunks. Each chunk adds to copiedSize, and progress
                            // is published at most once every 500 ms, so a copy taking 1.2 s sends
                            // about two updates.
                            byte[] buffer = new byte[8192];
                            int read;

                            while ((read = in.read(buffer)) > 0) {
                                out.write(buffer, 0, read);
                                copiedSize += read;
                                long currentTime = System.currentTimeMillis();
                                if (currentTime - lastUpdateTime > 500) {
                                    lastUpdateTime = currentTime;
                                    publishProgress(
                                            String.valueOf(i + 1),
                                            String.valueOf(totalSize),
                                            String.valueOf(copiedSize));
                                }
                            }

                            in.close();
                            out.close();
                            // isDone is set only after the whole stream is written and closed. An
                            // IOException leaves it false, so the hidden file is kept.
                            isDone = true;
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // With a tree URI saved, the target folder is looked up as a DocumentFile
                        // from the parent directory of the original path, and a new document named
                        // after the original file is created in it.
                        DocumentFile tree =
                                AppUtils.findDocumentFile(
                                        fileNewPath.substring(0, fileNewPath.lastIndexOf("/")),
                                        VideosHiddenActivity.this);

                        DocumentFile newFile = tree == null ? null : tree.createFile("", newName);

                        try (InputStream in = new FileInputStream(fileFullPath);
                                OutputStream out = newFile == null ? null
                                        : getContentResolver().openOutputStream(newFile.getUri())) {
                            // No folder, document or stream to write to fails this file's copy.
                            if (out == null) throw new FileNotFoundException(fileNewPath);
                            byte[] buffer = new byte[8192];
                            int read;

                            while ((read = in.read(buffer)) > 0) {
                                out.write(buffer, 0, read);
                                copiedSize += read;
                                long currentTime = System.currentTimeMillis();
                                if (currentTime - lastUpdateTime > 500) {
                                    lastUpdateTime = currentTime;
                                    publishProgress(
                                            String.valueOf(i + 1),
                                            String.valueOf(totalSize),
                                            String.valueOf(copiedSize));
                                }
                            }

                            in.close();
                            out.close();
                            isDone = true;
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    // The hidden copy is deleted only after a completed copy. The row is dropped
                    // and the new path scanned only if that delete succeeds; if it fails, both
                    // copies remain and the video stays listed.
                    if (isDone && (new File(fileFullPath).delete())) {
                        AppUtils.scanMediaFile(VideosHiddenActivity.this, fileNewPath);
                        dbHelper.deleteHiddenFile(fileFullPath);
                    }
                }
            }

            return false;
        }

        /**
         * Runs on the UI thread. It schedules a backup, clears both selections, reloads the grid
         * and closes the dialog. It then calls onBackPressed, which leaves selection mode, because
         * the unhide button that started this task is shown only in that mode.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            AppUtils.scheduleCloudBackup(VideosHiddenActivity.this, false);
            selectedPaths = new ArrayList<>();
            selectedOriginalPaths = new ArrayList<>();
            loadHiddenVideos();
            adapter.notifyDataSetChanged();
            if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
            onBackPressed();
        }

        /**
         * values holds the file number, the total bytes and the copied bytes as strings. The
         * percentage is computed in long arithmetic before conversion: 30 copied of 120 gives 3000
         * / 120 = 25. A zero total throws on the division, and the catch drops that update.
         */
        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            try {
                String numberOfFile = values[0];
                String totalSizeText = AppUtils.formatFileSize(Long.parseLong(values[1]));
                String totalWrittenText = AppUtils.formatFileSize(Long.parseLong(values[2]));
                float percent =
                        (Long.parseLong(values[2]) * 100) / Long.parseLong(values[1]);
                progressView.setProgress((int) percent);
                subText.setText(totalWrittenText + "/" + totalSizeText);
                countText.setText(numberOfFile + "/" + selectedPaths.size());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Builds the dialog before any work starts. It sums the lengths of the selected hidden
         * files into totalSize and starts the display at 0 bytes and file 1 of n. A file that does
         * not exist adds 0 to the total.
         */
        @Override
        protected void onPreExecute() {

            progressDialog = new Dialog(VideosHiddenActivity.this);
            progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            progressDialog.setContentView(R.layout.dialog_progress_dialog_custom);
            progressDialog.setCancelable(false);
            progressView = progressDialog.findViewById(R.id.donut_progress);
            titleText = progressDialog.findViewById(R.id.textViewTitle);
            titleText.setText(getString(R.string.strDecrypting));
            subText = progressDialog.findViewById(R.id.textViewSubText);
            countText = progressDialog.findViewById(R.id.textViewNumberOfFiles);

            totalSize = 0;
            for (int i = 0; i < selectedPaths.size(); i++) {
                totalSize += (new File(selectedPaths.get(i)).length());
            }
            progressView.setMax(100);
            subText.setText("0/" + AppUtils.formatFileSize(totalSize));
            countText.setText("1/" + selectedPaths.size());
            progressView.setProgress(0);
            progressDialog.show();
        }
    }

    /**
     * Deletes each selected hidden file on a background thread behind a non-cancelable progress
     * dialog. A file's database row is dropped only when its delete succeeds.
     */
    private class DeleteVideosTask extends AsyncTask<String, String, Boolean> {
        ProgressDialog progressDialog;

        @Override
        protected Boolean doInBackground(String... strings) {
            boolean isDeleted = false;
            for (int i = 0; i < selectedPaths.size(); i++) {

                String path = selectedPaths.get(i);

                isDeleted = (new File(path)).delete();

                if (isDeleted) {

                    items.remove(selectedPaths.get(i));
                    dbHelper.deleteHiddenFile(path);
                }
            }

            return isDeleted;
        }

        /**
         * Reloads the grid from the database, then onBackPressed clears both selection lists and
         * leaves selection mode.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            AppUtils.scheduleCloudBackup(VideosHiddenActivity.this, false);
            if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();

            loadHiddenVideos();

            onBackPressed();
        }

        /**
         * The dialog is shown before doInBackground starts and is dismissed in onPostExecute.
         */
        @Override
        protected void onPreExecute() {

            progressDialog = new ProgressDialog(VideosHiddenActivity.this);
            progressDialog.setTitle(VideosHiddenActivity.this.getString(R.string.strDeletingVideo));
            progressDialog.setMessage(VideosHiddenActivity.this.getString(R.string.strPleaseWait));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }
}
