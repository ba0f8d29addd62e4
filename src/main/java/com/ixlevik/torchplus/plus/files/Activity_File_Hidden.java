/*
 * Lists the files that a database records as hidden under one folder name, and lets the user
 * unhide, delete, share or open them, either one at a time from an options dialog or in bulk from
 * a selection mode. Each resume runs loadFiles, which rebuilds files from the database and
 * refreshes the adapter, the empty-state layout and the options menu. The selection lives in two
 * index-paired lists, selectedPaths and selectedOriginalPaths, shared by the adapter, the toggle
 * methods and both background tasks; each task reads them off the UI thread and clears them in
 * onPostExecute before reloading. Single-file actions reuse the same lists and tasks and set
 * stayAfterTask so the screen stays as it is afterwards. Banner and interstitial ads load only
 * when a network is available and the purchase preference is not set.
 */
package com.ixlevik.torchplus.plus.files;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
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
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.ixlevik.torchplus.R;
import com.ixlevik.torchplus.activities.BaseActivity;
import com.ixlevik.torchplus.datalist.HiddenVideoItem;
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

/**
 * Hidden files list activity
 */
public class Activity_File_Hidden extends BaseActivity implements View.OnClickListener, AdapterView.OnItemLongClickListener {

    private ListView listView;

    private TorchPlusDbHelper dbHelper;

    private RelativeLayout noPhotoLayout;

    /**
     * Rows shown by the adapter. Each loadFiles call replaces this with a new list. The adapter
     * reads the field on every call, so it always sees the latest list.
     */
    private ArrayList<HiddenVideoItem> files = new ArrayList<>();
    /**
     * Hidden paths of the selected rows. Index i here and index i in selectedOriginalPaths must
     * describe the same file, because RestoreFilesTask pairs the two lists by index.
     */
    private ArrayList<String> selectedPaths = new ArrayList<>();
    private ArrayList<String> selectedOriginalPaths = new ArrayList<>();

    /**
     * True while the top selection bar and bottom menu are shown. It decides whether a tap toggles
     * a row or opens the options dialog, and whether back leaves selection mode or finishes the
     * activity.
     */
    private boolean selectionMode = false;
    private FloatingActionButton fab;

    private LinearLayout topLayout;
    private LinearLayout bottomMenu;
    private ImageView selectAllIcon;
    private TextView selectCountText;

    private MenuItem editMenuItem;

    private int accentColor;

    /**
     * Set from the FOLDER_NAME extra. It is used as the database key in loadFiles and passed on to
     * the picker. It stays empty when the intent carries no extras.
     */
    private String folderName = "";

    /**
     * Interstitial ad
     */
    private InterstitialAd interstitialAd;

    /**
     * Read in onCreate before setContentView, so applyTheme can set the style before any layout is
     * inflated.
     */
    private int themeIndex;

    /**
     * List adapter class
     */
    private BaseAdapter adapter = new BaseAdapter() {

        // The row count follows files. getItem and getItemId carry no data, so every caller works
        // with positions into files.
        @Override
        public int getCount() {
            return files.size();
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
        public View getView(final int position, View convertView, ViewGroup arg2) {
            // A recycled row still shows the file it last displayed. Every branch below therefore
            // sets the background, tick, image and tint again instead of relying on the inflated
            // defaults.
            if (convertView == null)
                convertView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                        .inflate(R.layout.plus_activity_files_hidden_list_items, arg2, false);

            ImageView tick = (ImageView) convertView.findViewById(R.id.checkBox1);
            LinearLayout frame = (LinearLayout) convertView.findViewById(R.id.layMain);

            // Membership is checked by hidden path, so the highlight and tick follow the file
            // rather than the row position.
            if (selectedPaths.contains(files.get(position).getPath())) {
                frame.setBackgroundColor(Color.parseColor("#4D0097A7"));
                tick.setVisibility(View.VISIBLE);
            } else {
                frame.setBackgroundColor(Color.TRANSPARENT);
                tick.setVisibility(View.GONE);
            }

            ImageView coverImage = (ImageView) convertView.findViewById(R.id.imageViewCoverImage);
            // The accent tint is applied first so the audio and generic icons keep it. The image
            // and video branches clear it once the thumbnail request has been handed to the
            // loader.
            coverImage.setColorFilter(accentColor);
            // Images get a 256 by 256 center-cropped Picasso thumbnail, videos get a Glide frame,
            // and audio and all other files get a fixed icon.
            if (AppUtils.isImageFile(files.get(position).getPath())) {
                try {
                    String url = files.get(position).getPath();
                    // An empty path cannot be loaded, so the placeholder is set directly and the
                    // accent tint stays on it.
                    if (!url.equals("")) {
                        Picasso.get().load(new File(url)).resize(256, 256).error(R.drawable.ic_image_placeholder).centerCrop()
                                .into(coverImage);
                        coverImage.clearColorFilter();
                    } else
                        coverImage.setImageResource(R.drawable.ic_image_placeholder);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // Glide shows the video placeholder while loading and when loading fails. The
                // catch only covers a failure while the request is being built.
                if (AppUtils.isVideoFile(files.get(position).getPath())) {
                    try {
                        String url = files.get(position).getPath();
                        com.bumptech.glide.Glide.with(Activity_File_Hidden.this)
                                .load(new File(url))
                                .centerCrop()
                                .placeholder(R.drawable.ic_video_placeholder)
                                .error(R.drawable.ic_video_placeholder)
                                .into(coverImage);
                        coverImage.clearColorFilter();
                    } catch (Exception e) {
                        coverImage.setImageResource(R.drawable.ic_video_placeholder);
                        e.printStackTrace();
                    }
                } else {
                    if (AppUtils.isAudioFile(files.get(position).getPath())) {
                        coverImage.setImageResource(R.drawable.ic_file_audio);
                    } else {
                        coverImage.setImageResource(R.drawable.ic_file_file);
                    }
                }
            }

            TextView name = (TextView) convertView.findViewById(R.id.textViewFolderName);
            name.setText(files.get(position).getName());

            return convertView;
        }

    };

    @Override
    public void onBackPressed() {
        // Leaving selection mode clears both selection lists, restores the long-click listener
        // removed on entry, puts back the arrow indicator and shows the edit action again. This
        // returns the screen to its state before selection began.
        if (selectionMode) {
            selectedPaths.clear();
            selectedOriginalPaths.clear();
            adapter.notifyDataSetChanged();

            selectionMode = false;
            fab.show();
            bottomMenu.setVisibility(View.GONE);
            topLayout.setVisibility(View.GONE);
            listView.setOnItemLongClickListener(this);

            if(getSupportActionBar() != null)
                getSupportActionBar().setHomeAsUpIndicator(R.mipmap.ic_arrow_back_white_24dp);

            if (editMenuItem != null)
                editMenuItem.setVisible(true);

        } else
            finish();
    }

    @Override
    public void onClick(View v) {

        // The three ids belong to the bottom menu, which is visible only in selection mode, so
        // these actions always work on the current selection.
        switch (v.getId()) {
            case R.id.layHide:
                if (AppUtils.isNetworkAvailable(this)) {
                    if (!AppUtils.getBooleanPref(this, "pref_pro_app_purchased", false)) {
                        // The flag limits the interstitial to one request per activity instance.
                        // The request is made only with a network and without the purchase
                        // preference. The restore below starts whether or not an ad loads.
                        if (!interstitialADRunned) {
                            interstitialADRunned = true;
                            loadInterstitialAd();
                        }
                    }
                }

                startRestoreTask();
                break;

            case R.id.layDelete:
                showDeleteConfirm();
                break;

            case R.id.layShare:
                shareSelected();
                break;

            default:
                break;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /**
         * get selected theme index
         */
        themeIndex = AppUtils.getIntPref(this, "pref_selected_app_number", 0);

        /*
         * get selected accent color
         */
        int colorPrimary = ContextCompat.getColor(this, R.color.colorPrimary);

        // The same preference tints the fab here and becomes accentColor further down, with the
        // primary color as the default in both places.
        int fabColor = AppUtils.getIntPref(this, "pref_selected_app_color", colorPrimary);

        /**
         * initialize selected theme
         */
        applyTheme();

        // The theme has to be chosen before this call, because views inflated here keep the theme
        // that was active at inflation time.
        setContentView(R.layout.plus_activity_files_hidden);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        dbHelper = new TorchPlusDbHelper(this);

        /**
         * initialize fab button
         */
        fab = (FloatingActionButton) findViewById(R.id.fab);
        // A state list with a single entry gives the button the one chosen color.
        fab.setBackgroundTintList(new ColorStateList(new int[][]{new int[]{0}}, new int[]{fabColor}));
        fab.setOnClickListener(this::openFilePicker);

        /**
         * GEt folder name from intent
         */
        Bundle extras = getIntent().getExtras();
        // Without extras, folderName stays empty and the title keeps its default.
        if (extras != null) {
            folderName = extras.getString("FOLDER_NAME");
            setTitle(folderName);
        }

        /**
         * Initialize all other widgets
         */
        listView = (ListView) findViewById(R.id.listView1);
        noPhotoLayout = (RelativeLayout) findViewById(R.id.layNoPhoto);
        TextView noPhotoTitle = (TextView) findViewById(R.id.textViewNoPhoto);
        noPhotoTitle.setText(getString(R.string.strNoHiddenFilesFound));

        // Taps are dispatched by onListItemClick: they toggle a row in selection mode and open the
        // options dialog otherwise.
        listView.setOnItemClickListener(this::onListItemClick);
        listView.setOnItemLongClickListener(this);

        topLayout = (LinearLayout) findViewById(R.id.layTop);
        topLayout.setVisibility(View.GONE);

        bottomMenu = (LinearLayout) findViewById(R.id.layBottomMenu);
        // Used for the row icon tint, the bottom menu background and the options dialog header.
        accentColor = AppUtils.getIntPref(this, "pref_selected_app_color", ContextCompat.getColor(this, R.color.colorPrimary));
        bottomMenu.setBackgroundColor(accentColor);

        bottomMenu.setVisibility(View.GONE);

        LinearLayout layHide = (LinearLayout) findViewById(R.id.layHide);
        layHide.setOnClickListener(this);

        LinearLayout layDelete = (LinearLayout) findViewById(R.id.layDelete);
        layDelete.setOnClickListener(this);

        LinearLayout layShare = (LinearLayout) findViewById(R.id.layShare);
        layShare.setOnClickListener(this);

        selectCountText = (TextView) findViewById(R.id.textViewSelectImages);

        selectAllIcon = (ImageView) findViewById(R.id.imageViewSelectAll);
        selectAllIcon.setImageResource(R.drawable.ic_uncheck);

        ImageView hideIcon = (ImageView) findViewById(R.id.imageViewHide);
        ImageView deleteIcon = (ImageView) findViewById(R.id.imageViewDelete);
        ImageView shareIcon = (ImageView) findViewById(R.id.imageViewShare);

        // The bottom menu icons are drawn white over the accent-colored background.
        hideIcon.setColorFilter(Color.parseColor("#FFFFFF"));
        deleteIcon.setColorFilter(Color.parseColor("#FFFFFF"));
        shareIcon.setColorFilter(Color.parseColor("#FFFFFF"));

        selectAllIcon.setOnClickListener(this::toggleSelectAll);

        TextView hideText = (TextView) findViewById(R.id.textViewHide);
        // The menu's hide action is relabeled as unhide with an unlock icon. Its click runs the
        // restore through onClick.
        hideText.setText(getString(R.string.strUnhide));
        hideIcon.setImageResource(R.drawable.ic_unlock);

        // The banner is requested only when a network is available and the purchase preference is
        // false.
        if (AppUtils.isNetworkAvailable(this)) {
            if (!AppUtils.getBooleanPref(this, "pref_pro_app_purchased", false))
                loadBannerAd();
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_edit, menu);
        // The edit action is the first menu item. Keeping a reference lets selection mode hide it
        // and onBackPressed show it again.
        editMenuItem = menu.getItem(0);

        // loadFiles rebuilds the menu through invalidateOptionsMenu, so the edit action is visible
        // only while at least one file is listed.
        if (files.size() == 0)
            menu.getItem(0).setVisible(false);
        else
            menu.getItem(0).setVisible(true);

        return true;

    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

        if (selectionMode) {
            selectionMode = false;
            fab.show();
            bottomMenu.setVisibility(View.GONE);
            topLayout.setVisibility(View.GONE);
        } else {
            // Entering selection mode hides the fab, shows both bars and removes the long-click
            // listener until onBackPressed restores it. The pressed row then becomes the first
            // selected item.
            selectionMode = true;
            fab.hide();
            bottomMenu.setVisibility(View.VISIBLE);
            topLayout.setVisibility(View.VISIBLE);
            listView.setOnItemLongClickListener(null);

            if (getSupportActionBar() != null)
                getSupportActionBar().setHomeAsUpIndicator(R.mipmap.ic_close_white_24dp);

            if (editMenuItem != null)
                editMenuItem.setVisible(false);

            toggleSelection(position);

        }

        // Returning true consumes the long press.
        return true;

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.action_edit:

                // Entering through the edit action selects nothing, so the counter starts at zero
                // over the file count, e.g. "(0/7)" for seven files, after the label from the
                // string resource.
                if (!selectionMode) {
                    selectionMode = true;
                    fab.hide();
                    bottomMenu.setVisibility(View.VISIBLE);
                    topLayout.setVisibility(View.VISIBLE);
                    listView.setOnItemLongClickListener(null);

                    if (getSupportActionBar() != null)
                        getSupportActionBar().setHomeAsUpIndicator(R.mipmap.ic_close_white_24dp);

                    if (editMenuItem != null)
                        editMenuItem.setVisible(false);

                    selectCountText.setText(getString(R.string.strSelectFiles)
                            .concat(" ")
                            .concat("(")
                            .concat(String.valueOf(selectedPaths.size()))
                            .concat("/")
                            .concat(String.valueOf(files.size()))
                            .concat(")"));

                    selectAllIcon.setImageResource(R.drawable.ic_uncheck);

                }

                return true;

            case android.R.id.home:
                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);

    }

    @Override
    public void onResume() {
        super.onResume();
        // Made visible before loading; loadFiles hides it again if at least one row is found.
        noPhotoLayout.setVisibility(View.VISIBLE);
        loadFiles();
    }

    /**
     * Load all hidden files of the selected folder
     */
    private void loadFiles() {

        // Replacing the list drops rows that a finished task removed from the database.
        files = new ArrayList<>();
        // Rows are matched on the folder name and the fixed type "Files". A null cursor or an
        // empty result leaves files empty and shows the empty-state layout.
        Cursor cur = dbHelper.queryHiddenFilesByTypeAndFolder(folderName, "Files");
        if (cur != null && cur.moveToFirst()) {
            do {
                String hiddenPath;
                String originalPath;

                // The id column is stored as a string. The new-name column is the current hidden
                // path, and the old-name column is where a restore puts the file back.
                int colID = cur.getInt(cur.getColumnIndexOrThrow("HiddenFilesColumnID"));
                String id = String.valueOf(colID);

                colID = cur.getColumnIndexOrThrow("HiddenFilesNewName");
                hiddenPath = cur.getString(colID);

                colID = cur.getColumnIndexOrThrow("HiddenFilesOldName");
                originalPath = cur.getString(colID);

                colID = cur.getColumnIndexOrThrow("HiddenFilesIsSync");
                int isSync = cur.getInt(colID);

                // getCount is the same for every row, so every item receives the total row count
                // of the query as its fourth argument.
                int count = cur.getCount();
                // The display name comes from the hidden path, not from the original path.
                files.add(new HiddenVideoItem(id, AppUtils.getFileName(hiddenPath), hiddenPath, String.valueOf(count), originalPath, isSync));

            } while (cur.moveToNext());
        }
        if (cur != null)
            cur.close();

        // The adapter is attached on the first load only; later loads just notify it.
        if (listView.getAdapter() == null)
            listView.setAdapter(adapter);
        else
            adapter.notifyDataSetChanged();

        if (files.size() == 0)
            noPhotoLayout.setVisibility(View.VISIBLE);
        else
            noPhotoLayout.setVisibility(View.GONE);

        // Makes onCreateOptionsMenu run again, so the edit action follows the new file count.
        invalidateOptionsMenu();
    }

    /**
     * Event when user press on list item
     */
    private void onListItemClick(AdapterView<?> parent, View view, int position, long id) {

        if (selectionMode)
            toggleSelection(position);
        else
            showFileOptions(position);
    }

    /**
     * Event when click to select all button
     */
    private void toggleSelectAll(View v) {

        // When every row is selected, the press clears the selection; this includes an empty list,
        // where both counts are 0. Otherwise it selects every row, whatever was selected before.
        // Both lists are rebuilt in file order so their indexes stay paired.
        if (selectedPaths.size() == files.size()) {
            selectedOriginalPaths = new ArrayList<>();
            selectedPaths = new ArrayList<>();
            selectAllIcon.setImageResource(R.drawable.ic_uncheck);
        } else {
            if (selectedPaths.size() > 0) {
                selectedOriginalPaths = new ArrayList<>();
                selectedPaths = new ArrayList<>();
                for (int position = 0; position < files.size(); position++) {
                    selectedPaths.add(files.get(position).getPath());
                    selectedOriginalPaths.add(files.get(position).getOriginalPath());
                }
            } else {
                selectedOriginalPaths = new ArrayList<>();
                selectedPaths = new ArrayList<>();
                for (int position = 0; position < files.size(); position++) {
                    selectedPaths.add(files.get(position).getPath());
                    selectedOriginalPaths.add(files.get(position).getOriginalPath());
                }
            }
            selectAllIcon.setImageResource(R.drawable.ic_check);
        }
        // The counter shows selected over total, e.g. three of seven rows gives "(3/7)".
        selectCountText.setText(getString(R.string.strSelectFiles)
                .concat(" ")
                .concat("(")
                .concat(String.valueOf(selectedPaths.size()))
                .concat("/")
                .concat(String.valueOf(files.size()))
                .concat(")"));

        adapter.notifyDataSetChanged();
    }

    /**
     * Toggle between select & deselect item
     */
    private void toggleSelection(int position) {

        // The hidden path decides membership. A removal takes out the first equal entry from each
        // list.
        if (selectedPaths.contains(files.get(position).getPath())) {
            selectedPaths.remove(files.get(position).getPath());
            selectedOriginalPaths.remove(files.get(position).getOriginalPath());
        } else {
            selectedPaths.add(files.get(position).getPath());
            selectedOriginalPaths.add(files.get(position).getOriginalPath());
        }
        selectCountText.setText(getString(R.string.strSelectFiles)
                .concat(" ")
                .concat("(")
                .concat(String.valueOf(selectedPaths.size()))
                .concat("/")
                .concat(String.valueOf(files.size()))
                .concat(")"));

        // The check icon follows the counts, so selecting the last unselected row by hand also
        // shows it checked.
        if (selectedPaths.size() == files.size())
            selectAllIcon.setImageResource(R.drawable.ic_check);
        else
            selectAllIcon.setImageResource(R.drawable.ic_uncheck);

        adapter.notifyDataSetChanged();
    }

    /**
     * Set by the single-file unhide and delete. When true, a finished task leaves the screen and
     * selection mode as they are, and each task sets it back to false when it ends.
     */
    private boolean stayAfterTask = false;

    /**
     * Ask to delete selected files when click on bottom toolbar button
     */
    private void showDeleteConfirm() {

        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(Activity_File_Hidden.this);
        builder.setTitle(getString(R.string.strDelete));
        builder.setMessage(getString(R.string.strAreYouSureYouWantToDeleteSelectedFiles));
        // Confirming runs DeleteFilesTask over whatever selectedPaths holds at that moment.
        builder.setPositiveButton(getString(R.string.strDelete), this::onDeleteConfirmed);
        // The negative handler does nothing, because the alert dialog closes itself when a button
        // is pressed.
        builder.setNegativeButton(android.R.string.no, Activity_File_Hidden::dismissDialog);
        builder.show();

    }

    private void onDeleteConfirmed(DialogInterface dialog, int which) {

        new DeleteFilesTask().execute();

    }

    private static void dismissDialog(DialogInterface dialog, int which) {
    }

    /**
     * Restore selected files to original path when click on bottom toolbar button
     */
    private void startRestoreTask() {

        // An empty selection only shows a toast, so RestoreFilesTask never starts with nothing to
        // do.
        if (selectedPaths.size() == 0)
            Toast.makeText(this, getString(R.string.strNoFilesSelected), Toast.LENGTH_SHORT).show();
        else
            new RestoreFilesTask().execute();

    }

    /**
     * Show file picker to add new vault files
     */
    private void openFilePicker(View v) {

        // The picker gets the same folder name. Files it adds appear when onResume reloads after
        // the user returns.
        Intent i = new Intent(this, Activity_File_Picker.class);
        i.putExtra("FOLDER_NAME", folderName);
        startActivity(i);

    }

    /**
     * Background task for file restore
     */
    private class RestoreFilesTask extends AsyncTask<String, String, Boolean> {

        /**
         * Progress counters: totalBytes is summed in onPreExecute before anything moves, and
         * copiedBytes grows as each file is renamed or copied.
         */
        long totalBytes = 0;
        long copiedBytes = 0;
        Dialog progressDialog;
        DonutProgress donutProgress;
        TextView titleText;
        TextView subText;
        TextView countText;
        /**
         * Starts at 0, so the first copied chunk always publishes progress.
         */
        long lastProgressTime = 0;

        @Override
        protected Boolean doInBackground(String... arg0) {

            boolean created = false;

            // Walks both selection lists by the same index. Each file is handled on its own, so a
            // failure leaves only that file hidden and the loop moves on to the next one.
            for (int i = 0; i < selectedPaths.size(); i++) {

                String hiddenPath = selectedPaths.get(i);
                String originalPath = selectedOriginalPaths.get(i);

                // Missing folders of the original location are created first so the rename or copy
                // has a destination. The mkdirs result is only logged.
                File parentFolder = new File(originalPath).getParentFile();
                if (parentFolder != null && !parentFolder.exists()) {
                    created = parentFolder.mkdirs();
                    Log.d("PARENT", String.valueOf(created));
                }

                String fileName = AppUtils.getFileName(originalPath);
                // Storage type 0 is restored by rename only, and type 1 by rename with a byte-copy
                // fallback. Any other value skips the file, which stays in the database and in the
                // list.
                int storageType = AppUtils.getStorageType(Activity_File_Hidden.this, originalPath);

                if (storageType == 0) {

                    // The whole file size is counted before the rename, so progress advances for
                    // this file even if the rename fails.
                    copiedBytes = copiedBytes + new File(hiddenPath).length();
                    publishProgress(String.valueOf(i + 1), String.valueOf(totalBytes), String.valueOf(copiedBytes));

                    // Only a successful rename rescans the restored path and removes the database
                    // row. A failed one leaves the file hidden and listed.
                    created = new File(hiddenPath).renameTo(new File(originalPath));
                    if (created) {
                        AppUtils.scanMediaFile(Activity_File_Hidden.this, originalPath);
                        dbHelper.deleteHiddenFile(hiddenPath);
                    }

                } else if (storageType == 1) {

                    // the size has to be read before the file is moved away
                    long fileLength = new File(hiddenPath).length();
                    // For type 1 a rename is tried first. Its bytes are counted only when it
                    // works, using the length read before the move.
                    created = new File(hiddenPath).renameTo(new File(originalPath));
                    if (created) {
                        copiedBytes = copiedBytes + fileLength;
                        publishProgress(String.valueOf(i + 1), String.valueOf(totalBytes), String.valueOf(copiedBytes));
                    }

                    // A failed rename falls back to copying the bytes and then deleting the hidden
                    // file.
                    if (!created) {
                        String uriTree = AppUtils.getStringPref(Activity_File_Hidden.this, "pref_ext_uri_tree", "");
                        boolean internalCopied = false;
                        // With no stored tree URI, the copy writes straight to the original path.
                        // Otherwise it goes through a document created in the granted storage
                        // tree.
                        if (uriTree.equals("")) {

                            // The try closes both streams when a read or write throws.
                            try (InputStream inputStream = new FileInputStream(hiddenPath);
                                 OutputStream output = new FileOutputStream(originalPath)) {

                                byte[] buffer = new byte[8192];
                                int length;
                                // Copies in 8 KB chunks until read returns -1 at end of file.
                                while ((length = inputStream.read(buffer)) > 0) {
                                    output.write(buffer, 0, length);
                                    copiedBytes = copiedBytes + length;

                                    long currentTime = System.currentTimeMillis();
                                    // Progress is published at most about once every 500 ms, so a
                                    // copy of 10 MB that takes 2 seconds publishes roughly four
                                    // times rather than once per chunk.
                                    if ((currentTime - lastProgressTime) > 500) {
                                        lastProgressTime = currentTime;
                                        publishProgress(String.valueOf(i + 1), String.valueOf(totalBytes), String.valueOf(copiedBytes));
                                    }
                                }
                                inputStream.close();
                                output.close();

                                internalCopied = true;

                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        } else {

                            // The parent folder is everything before the last "/" of the original
                            // path, e.g. "/storage/X/DCIM/a.jpg" gives "/storage/X/DCIM", and the
                            // new document is created there under the original file name.
                            // A parent folder missing from the tree gives no document, and the
                            // file stays hidden.
                            DocumentFile parentDocument = AppUtils.findDocumentFile(originalPath.substring(0, originalPath.lastIndexOf("/")), Activity_File_Hidden.this);
                            DocumentFile documentFile = parentDocument == null ? null : parentDocument.createFile("", fileName);

                            if (documentFile != null) {

                                // The try closes both streams, also when the output is null or
                                // a read or write throws.
                                try (InputStream inputStream = new FileInputStream(hiddenPath);
                                     OutputStream output = getContentResolver().openOutputStream(documentFile.getUri())) {

                                    // openOutputStream may return null. In that case nothing is
                                    // written, internalCopied stays false and the hidden file is
                                    // kept.
                                    if (output != null) {

                                        byte[] buffer = new byte[8192];

                                        int length;
                                        while ((length = inputStream.read(buffer)) > 0) {
                                            output.write(buffer, 0, length);

                                            copiedBytes = copiedBytes + length;

                                            long currentTime = System.currentTimeMillis();
                                            if ((currentTime - lastProgressTime) > 500) {
                                                lastProgressTime = currentTime;
                                                publishProgress(String.valueOf(i + 1), String.valueOf(totalBytes), String.valueOf(copiedBytes));
                                            }
                                        }
                                        inputStream.close();
                                        output.close();

                                        internalCopied = true;

                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }

                            }
                        }

                        // The hidden file is deleted only after a complete copy. If that delete
                        // fails, created stays false, so the database row and the list entry
                        // remain.
                        if (internalCopied) {
                            boolean deleted = new File(hiddenPath).delete();
                            if (deleted)
                                created = true;
                        }

                    }

                    // Reached after both the rename and the copy path; either success rescans the
                    // restored file and removes its database row.
                    if (created) {
                        AppUtils.scanMediaFile(Activity_File_Hidden.this, originalPath);
                        dbHelper.deleteHiddenFile(hiddenPath);
                    }

                }

            }

            return false;
        }

        @Override
        protected void onPostExecute(Boolean rslt) {
            AppUtils.setTaskRunning(Activity_File_Hidden.this, false);
            // The lists are cleared before loadFiles, so no restored row still counts as selected.
            // The reload then drops rows whose database entries were removed.
            selectedPaths = new ArrayList<>();
            selectedOriginalPaths = new ArrayList<>();
            loadFiles();
            adapter.notifyDataSetChanged();

            if (progressDialog != null) {
                if (progressDialog.isShowing())
                    progressDialog.dismiss();
            }

            // A bulk restore starts from selection mode, so onBackPressed here leaves selection
            // mode instead of finishing. A single-file restore sets stayAfterTask and skips this
            // step.
            if (!stayAfterTask)
                onBackPressed();

            stayAfterTask = false;
        }

        @Override
        protected void onProgressUpdate(String... val) {
            super.onProgressUpdate(val);

            try {
                String position = val[0];
                String total = AppUtils.formatFileSize(Long.parseLong(val[1]));
                String done = AppUtils.formatFileSize(Long.parseLong(val[2]));

                // Percent of bytes done, e.g. 30 MB copied of 120 MB gives 25. With totalBytes 0
                // the division throws, and the catch leaves the dialog unchanged.
                long progress = (Long.parseLong(val[2]) * 100) / Long.parseLong(val[1]);
                donutProgress.setProgress((int) progress);
                subText.setText(done.concat("/").concat(total));
                // The denominator is the selection size, which stays fixed until onPostExecute
                // clears the lists.
                countText.setText(position.concat("/").concat(String.valueOf(selectedPaths.size())));
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        @Override
        protected void onPreExecute() {
            progressDialog = new Dialog(Activity_File_Hidden.this);
            progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            progressDialog.setContentView(R.layout.dialog_progress_dialog_custom);
            // The dialog cannot be cancelled, so it stays until onPostExecute dismisses it.
            progressDialog.setCancelable(false);
            donutProgress = (DonutProgress) progressDialog.findViewById(R.id.donut_progress);
            titleText = (TextView) progressDialog.findViewById(R.id.textViewTitle);
            titleText.setText(Activity_File_Hidden.this.getString(R.string.strDecrypting));
            subText = (TextView) progressDialog.findViewById(R.id.textViewSubText);
            countText = (TextView) progressDialog.findViewById(R.id.textViewNumberOfFiles);

            // The total is the sum of the hidden file sizes, taken on the UI thread before the
            // background loop starts.
            totalBytes = 0;
            for (int i = 0; i < selectedPaths.size(); i++)
                totalBytes = totalBytes + new File(selectedPaths.get(i)).length();

            donutProgress.setMax(100);
            subText.setText("0".concat("/").concat(AppUtils.formatFileSize(totalBytes)));
            // The counter starts at the first file; onProgressUpdate advances it as files are
            // processed.
            countText.setText("1".concat("/").concat(String.valueOf(selectedPaths.size())));
            donutProgress.setProgress(0);
            progressDialog.show();
        }
    }

    /**
     * Background task to delete all selected files
     */
    private class DeleteFilesTask extends AsyncTask<String, String, Boolean> {

        ProgressDialog progressDialog;

        @Override
        protected Boolean doInBackground(String... arg0) {

            boolean deleted = false;
            // Each file is deleted from disk first. Its database row is removed only when that
            // deletion succeeded, so a file that fails to delete stays listed.
            for (int i = 0; i < selectedPaths.size(); i++) {

                String hiddenPath = selectedPaths.get(i);

                deleted = new File(hiddenPath).delete();
                if (deleted)
                    dbHelper.deleteHiddenFile(hiddenPath);

            }

            // The result reflects only the last file in the selection.
            return deleted;
        }

        @Override
        protected void onPostExecute(Boolean rslt) {
            AppUtils.setTaskRunning(Activity_File_Hidden.this, false);
            if (progressDialog != null) {
                if (progressDialog.isShowing())
                    progressDialog.dismiss();
            }

            // The lists are cleared before the reload so the deleted paths no longer count as
            // selected.
            selectedPaths = new ArrayList<>();
            selectedOriginalPaths = new ArrayList<>();
            loadFiles();

            // The same rule as the restore task applies: a bulk delete leaves selection mode, and
            // a single-file delete keeps the screen as it is.
            if (!stayAfterTask)
                onBackPressed();

            stayAfterTask = false;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(Activity_File_Hidden.this);
            progressDialog.setTitle(Activity_File_Hidden.this.getString(R.string.strDeleting));
            progressDialog.setMessage(Activity_File_Hidden.this.getString(R.string.strPleaseWait));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    /**
     * Unhide or remove from torch+ vault only without delete from disk
     */
    private void unhideSingleFile(Integer position, DialogInterface dialog, int which) {
        // The options dialog opens only outside selection mode, where the lists have been cleared.
        // That makes this file the whole selection for the restore.
        selectedPaths.add(files.get(position).getPath());
        selectedOriginalPaths.add(files.get(position).getOriginalPath());
        // Without this flag, onPostExecute would call onBackPressed, which finishes the activity
        // outside selection mode.
        stayAfterTask = true;
        startRestoreTask();
    }

    private static void ignoreUnhideDialog(DialogInterface dialog, int which) {
    }

    private void confirmUnhideFile(Integer position, Dialog fileOptionsDialog, View v) {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(Activity_File_Hidden.this);
        builder.setMessage(getString(R.string.strAreYouSureYouWantToUnhide).concat(" ").concat(files.get(position).getName()).concat("?"));
        // The lambda captures the position, so the confirmation acts on the row that opened the
        // options dialog.
        builder.setPositiveButton(getString(R.string.strUnhide), (d, which) -> unhideSingleFile(position, d, which));
        builder.setNegativeButton(getString(R.string.strNo), (d, which) -> ignoreUnhideDialog(d, which));
        builder.create().show();

        // The options dialog closes as soon as the confirmation is shown.
        fileOptionsDialog.dismiss();
    }


    /**
     * Deletes one file from disk along with its database row, reusing the bulk task through the
     * shared lists, with stayAfterTask set so the screen stays afterwards.
     */
    private void deleteSingleFile(Integer position, DialogInterface dialog, int which) {
        selectedPaths.add(files.get(position).getPath());
        selectedOriginalPaths.add(files.get(position).getOriginalPath());
        stayAfterTask = true;
        new Activity_File_Hidden.DeleteFilesTask().execute();
    }

    private static void ignoreDialog(DialogInterface dialog, int which) {
    }

    private void confirmDeleteFile(Integer position, Dialog fileOptionsDialog, View v) {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.strAreYouSureYouWantToDelete).concat(" ").concat(files.get(position).getName()).concat("?"));
        builder.setPositiveButton(getString(R.string.strDelete), (d, which) -> deleteSingleFile(position, d, which));
        builder.setNegativeButton(getString(R.string.strNo), (d, which) -> ignoreDialog(d, which));
        builder.create().show();

        fileOptionsDialog.dismiss();
        fileOptionsDialog.dismiss();
    }

    /**
     * Open the file with an external viewer app
     */
    private void openFile(Integer position, Dialog fileOptionsDialog, View v) {
        try {
            File file = new File(files.get(position).getPath());
            // The content URI uses the authority packageName + ".provider". The read grant lets
            // the viewer app open the hidden file through that URI.
            Uri uri = FileProvider.getUriForFile(Activity_File_Hidden.this, getPackageName() + ".provider", file);
            Intent newIntent = new Intent(Intent.ACTION_VIEW, uri);
            newIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(newIntent);
        } catch (ActivityNotFoundException e) {
            // When no app handles the file type, a toast replaces the crash that startActivity
            // would otherwise cause.
            Toast.makeText(Activity_File_Hidden.this, getString(R.string.strUnknownFileType), Toast.LENGTH_SHORT).show();
        }

        // The options dialog closes whether or not a viewer was found.
        fileOptionsDialog.dismiss();
    }

    /**
     * Share the file as a normal file
     */
    private void shareFile(Integer position, Dialog fileOptionsDialog, View v) {
        ArrayList<File> filesList = new ArrayList<>();
        // The single hidden file goes through the same share helper as a one-item list.
        filesList.add(new File(files.get(position).getPath()));
        AppUtils.shareImageFiles(Activity_File_Hidden.this, filesList);

        fileOptionsDialog.dismiss();
    }

    /**
     * Show file options dialog for unhide, open, share or delete
     */
    private void showFileOptions(Integer position) {


        // A new dialog is built on each tap, and the tapped position is bound into every button's
        // lambda.
        final Dialog fileOptionsDialog = new Dialog(Activity_File_Hidden.this);
        fileOptionsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        fileOptionsDialog.setContentView(R.layout.dialog_vault_files_single);
        // The window is widened to the full screen width and wraps its height.
        if (fileOptionsDialog.getWindow() != null)
            fileOptionsDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        TextView header = (TextView) fileOptionsDialog.findViewById(R.id.textViewTitle);
        header.setText(files.get(position).getName());
        header.setBackgroundColor(accentColor);

        LinearLayout layHide = (LinearLayout) fileOptionsDialog.findViewById(R.id.layHide);
        LinearLayout layOpen = (LinearLayout) fileOptionsDialog.findViewById(R.id.layOpen);
        LinearLayout layShare = (LinearLayout) fileOptionsDialog.findViewById(R.id.layShare);
        LinearLayout layDelete = (LinearLayout) fileOptionsDialog.findViewById(R.id.layDelete);

        TextView hideText = (TextView) fileOptionsDialog.findViewById(R.id.textViewHide);
        hideText.setText(getString(R.string.strUnhide));

        /**
         * Unhide or remove file from vault
         */
        layHide.setOnClickListener(v -> confirmUnhideFile(position, fileOptionsDialog, v));

        /**
         * Open the file with an external viewer app
         */
        layOpen.setOnClickListener(v -> openFile(position, fileOptionsDialog, v));

        /**
         * Share the file
         */
        layShare.setOnClickListener(v -> shareFile(position, fileOptionsDialog, v));

        /**
         *  Delete files from system
         */
        layDelete.setOnClickListener(v -> confirmDeleteFile(position, fileOptionsDialog, v));
        // Each action dismisses this dialog itself once it has been chosen.
        fileOptionsDialog.show();

    }

    private void shareSelected() {
        // Shares the hidden paths of the current selection; the selection is not cleared
        // afterwards.
        AppUtils.shareImagePaths(Activity_File_Hidden.this, selectedPaths);
    }

    // Admob banner ad loading method
    private void loadBannerAd() {

        // The ad view becomes visible only in onAdLoaded, so a failed load leaves it as the layout
        // defines it.
        final AdView adView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        adView.setAdListener(new AdListener() {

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


    // Whether the interstitial ad was already requested
    private boolean interstitialADRunned = false;

    // Admob interstitial ad loading method
    private void loadInterstitialAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        // Loading is asynchronous. One of the callbacks runs later and either stores and shows the
        // ad or sets the field to null.
        InterstitialAd.load(this,getString(R.string.adsInterstitialID), adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdFailedToLoad(@androidx.annotation.NonNull LoadAdError loadAdError) {
                        Log.i("ADS_INTERSTITIAL", loadAdError.getMessage());
                        interstitialAd = null;
                    }

                    @Override
                    public void onAdLoaded(@androidx.annotation.NonNull InterstitialAd ad) {
                        interstitialAd = ad;
                        // The interstitial is shown as soon as it loads; the field is cleared once
                        // it is shown so a used ad is not shown again.
                        showInterstitialAd();
                    }

                });
    }

    // Admob interstitial ad showing method
    private void showInterstitialAd() {
        // A local copy keeps the null check and the show on the same reference.
        InterstitialAd interstitialAd=this.interstitialAd;
        if (interstitialAd != null) {
            interstitialAd.show(this);
            this.interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    // Clearing the field once the ad is on screen means a later call to
                    // showInterstitialAd finds null and does nothing.
                    Activity_File_Hidden.this.interstitialAd = null;
                }

                @Override
                public void onAdFailedToShowFullScreenContent(@androidx.annotation.NonNull AdError adError) {
                }
            });
        }
    }

    /**
     * Method to apply selected theme
     */
    private void applyTheme() {
        // Indexes 0 to 24 each select one style. Any other stored value sets nothing here and
        // leaves the theme the activity already had.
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

}
