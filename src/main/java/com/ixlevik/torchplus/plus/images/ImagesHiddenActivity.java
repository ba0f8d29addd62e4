/*
 * Shows the hidden images of one folder as a grid of square thumbnails and lets the user restore
 * selected images to their original places, delete them, or share them. loadImages rebuilds the
 * items list from the database on every resume and sizes the grid cells, and the adapter draws
 * each cell from items and the selectedPaths list. A long press or the edit menu turns on
 * selection mode, where taps add or remove items from two parallel selection lists, and
 * onBackPressed turns it off again. DeleteTask and RestoreTask do the file work on a background
 * thread, remove the matching database rows, schedule a cloud backup, reload the grid and leave
 * selection mode. Banner and interstitial ads load only while the pro purchase flag is off.
 */
package com.ixlevik.torchplus.plus.images;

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

import androidx.annotation.NonNull;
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

import org.ece.owngallery.ui.helpercomponent.ApplicationOwnGallery;

/**
 * Acts as the click listener for the three bottom-menu buttons and as the grid's long-click
 * listener; the long-click listener is detached on entering selection mode and reattached by
 * onBackPressed.
 */
public class ImagesHiddenActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemLongClickListener {

    /**
     * Starting cell size in pixels; loadImages replaces it with a width derived from the screen
     * before it first attaches the adapter, so cells are drawn at the computed width.
     */
    int itemSize = 100; //Given icon size
    /**
     * While true, taps toggle an item's selection instead of opening the single-image viewer, and
     * back leaves selection mode instead of closing the activity.
     */
    boolean selectionMode = false;

    /**
     * Replaced as a whole by loadImages; grid positions, the selection counter and the select-all
     * check all index into whatever list this field holds at the time.
     */
    ArrayList<HiddenVideoItem> items = new ArrayList<HiddenVideoItem>();
    /**
     * Hidden paths of the selected items; selectedOriginalPaths holds their original paths, added,
     * removed and rebuilt together and in the same order, because RestoreTask pairs the two lists
     * by index.
     */
    ArrayList<String> selectedPaths = new ArrayList<String>();
    ArrayList<String> selectedOriginalPaths = new ArrayList<String>();

    FloatingActionButton fab;
    GridView gridView;
    TextView selectCountText;
    ImageView selectAllIcon;
    ImageView hideIcon;
    ImageView deleteIcon;
    ImageView shareIcon;
    LinearLayout bottomMenu;
    LinearLayout topLayout;
    LinearLayout hideButton;
    LinearLayout deleteButton;
    LinearLayout shareButton;
    TorchPlusDbHelper dbHelper;
    RelativeLayout noPhotoLayout;
    MenuItem editMenuItem;

    int themeIndex;
    int appColor;
    SharedPreferences prefs;
    /**
     * Set once the first interstitial is requested, so at most one interstitial load happens per
     * activity instance.
     */
    private boolean interstitialRequested = false;
    /**
     * Taken from the FOLDER_NAME extra; filters the database query and is passed on to the
     * activities started from here.
     */
    String folderName = "";
    private InterstitialAd interstitialAd;

    /**
     * Reads items and selectedPaths directly, so every change to either needs notifyDataSetChanged
     * before the grid shows it.
     */
    private BaseAdapter adapter = new BaseAdapter() {

        @Override
        @SuppressLint({"ViewHolder", "InflateParams"})
        public View getView(int position, View convertView, ViewGroup parent) {

            // A recycled cell is reused as is; only a null convertView inflates a new layout.
            View vi = convertView;
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                vi = inflater.inflate(R.layout.plus_activity_images_hidden_list_items, parent, false);
            }

            //set the icon size
            ViewGroup.LayoutParams layoutParams = vi.getLayoutParams();
            // Width and height both come from itemSize, so every cell is a square that matches the
            // grid's column width.
            layoutParams.height = itemSize;
            layoutParams.width = itemSize;
            vi.setLayoutParams(layoutParams);

            ImageView imageSelected = vi.findViewById(R.id.imageView2);  //Show Selected icon
            ImageView checkbox = vi.findViewById(R.id.checkBox1); //Checkbox
            ImageView playButton = vi.findViewById(R.id.imageViewPlay);
            ImageView cloudIcon = vi.findViewById(R.id.imageViewCloud);
            // Image cells never show the play overlay.
            playButton.setVisibility(View.GONE);

            // A sync status of 0 hides the cloud badge; any other value shows it.
            if (items.get(position).getSyncStatus() == 0) {
                cloudIcon.setVisibility(View.GONE);
            } else {
                cloudIcon.setVisibility(View.VISIBLE);
            }

            // A cell counts as selected when its hidden path is in selectedPaths, so the overlay
            // and the checkbox show or hide together.
            if (selectedPaths.contains(items.get(position).getPath())) {
                imageSelected.setVisibility(View.VISIBLE);
                checkbox.setVisibility(View.VISIBLE);
            } else {
                imageSelected.setVisibility(View.GONE);
                checkbox.setVisibility(View.GONE);
            }

            ImageView image = vi.findViewById(R.id.imageView1); //Thumbnail image

            try {
                String path = items.get(position).getPath();
                // Picasso decodes the file off the main thread, scales it to 256 by 256 pixels
                // with a center crop, and shows the placeholder drawable if the file cannot be
                // loaded.
                Picasso.get()
                        .load(new File(path))
                        .resize(256, 256)
                        .centerCrop()
                        .error(R.drawable.ic_image_placeholder)
                        .into(image);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return vi;
        }

        @Override
        public Object getItem(int position) {
            // The click handlers in this class read items by position, not through getItem or
            // getItemId.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public int getCount() {
            return items.size();
        }
    };

    /**
     * Adds or removes the item's hidden and original paths together, then refreshes the
     * "(selected/total)" counter and the select-all icon. For example, with 2 of 5 items selected
     * the text ends in "(2/5)" and the icon is unchecked; selecting the other 3 gives "(5/5)" and
     * a checked icon.
     */
    private void toggleSelection(int position) {
        if (selectedPaths.contains(items.get(position).getPath())) {
            // remove(Object) takes out the first equal entry from each list.
            selectedPaths.remove(items.get(position).getPath());
            selectedOriginalPaths.remove(items.get(position).getOriginalPath());
        } else {
            selectedPaths.add(items.get(position).getPath());
            selectedOriginalPaths.add(items.get(position).getOriginalPath());
        }

        selectCountText.setText(getString(R.string.strSelectImages) + "(" + selectedPaths.size() + "/" + items.size() + ")");

        if (selectedPaths.size() == items.size()) {
            selectAllIcon.setImageResource(R.drawable.ic_check);
        } else {
            selectAllIcon.setImageResource(R.drawable.ic_uncheck);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Only the positive button starts DeleteTask; the negative button just closes the dialog and
     * keeps the selection.
     */
    private void showDeleteConfirm() {
        new AlertDialog.Builder(ImagesHiddenActivity.this)
                .setTitle(getString(R.string.strDeleteImage))
                .setMessage(getString(R.string.strAreYouSureYouWantToDeleteSelectedImages))
                .setPositiveButton(getString(R.string.strDelete), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new DeleteTask().execute();
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }

    private void startRestore() {
        // With nothing selected only a toast is shown; no task or progress dialog starts.
        if (selectedPaths.size() == 0) {
            Toast.makeText(ImagesHiddenActivity.this, getString(R.string.strNoImagesSelected), Toast.LENGTH_SHORT).show();
        } else {
            new RestoreTask().execute();
        }
    }

    //Delete images task,Delete images in background
    private class DeleteTask extends AsyncTask<String, String, Boolean> {

        /**
         * Non-cancelable dialog created in onPreExecute and dismissed in onPostExecute, so the
         * user cannot act on the grid while files are deleted.
         */
        ProgressDialog progressDialog;
        // Deleted items leave this copy, not the list the grid reads; the copy replaces it on the
        // main thread.
        ArrayList<HiddenVideoItem> remaining = new ArrayList<>(items);

        @Override
        protected Boolean doInBackground(String... params) {
            // Holds the outcome of the last delete only; onPostExecute does not read it.
            boolean result = false;
            for (int i = 0; i < selectedPaths.size(); i++) {
                String filePath = selectedPaths.get(i);
                // A file that cannot be deleted keeps both its database row and its entry in
                // remaining.
                result = new File(filePath).delete();

                if (result) { //delete items from the list
                    // The break right after remove is needed: going on with the for-each loop
                    // after changing the list would throw ConcurrentModificationException.
                    for (HiddenVideoItem hi : remaining) {
                        if (hi.getPath().equals(selectedPaths.get(i))) {
                            remaining.remove(hi);
                            break;
                        }
                    }
                    // The row is removed only after the file itself is gone.
                    dbHelper.deleteHiddenFile(filePath);
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean res) {
            // A backup is scheduled once per run, whether or not every delete succeeded.
            AppUtils.scheduleCloudBackup(ImagesHiddenActivity.this, false);
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // loadImages then rebuilds items from the database, which no longer holds the rows of
            // deleted files.
            items = remaining;
            loadImages(); //reload images so that the previously deleted image are removed.
            // The delete button lives in the bottom menu shown only in selection mode, so this
            // call leaves selection mode and clears both selection lists.
            onBackPressed();
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(ImagesHiddenActivity.this);
            progressDialog.setTitle(getString(R.string.strDeletingImage));
            progressDialog.setMessage(getString(R.string.strPleaseWait));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    //Moves the selected images back to their original locations in background
    private class RestoreTask extends AsyncTask<String, String, Boolean> {
        /**
         * Views of the custom progress dialog, looked up in onPreExecute and updated in
         * onProgressUpdate.
         */
        Dialog progressDialog;
        DonutProgress donutProgress;
        TextView titleText;
        TextView subText;
        TextView countText;

        /**
         * totalBytes is the size of all selected files, summed in onPreExecute; copiedBytes adds
         * up across every file in the run; lastUpdate holds the time of the last progress update
         * during stream copies.
         */
        long totalBytes = 0;
        long copiedBytes = 0;
        long lastUpdate = 0;

        @Override
        protected Boolean doInBackground(String... params) {
            File oldFile;
            String newName;

            for (int i = 0; i < selectedPaths.size(); i++) {
                String filePath = selectedPaths.get(i);
                boolean result = false;

                // selectedOriginalPaths is read by the same index as selectedPaths. The two lists must
                // stay parallel, one entry each per selected item.
                newName = selectedOriginalPaths.get(i);
                String name = AppUtils.getFileName(newName);

                oldFile = new File(filePath);
                // Storage type 0 moves the file with a rename and type 1 copies it and then
                // deletes the hidden file; any other value leaves the file hidden and its row in
                // place.
                int storageType = AppUtils.getStorageType(ImagesHiddenActivity.this, newName);
                if (storageType == 0) {
                    // A rename moves the whole file at once, so its full size is counted first and
                    // one progress update is published for each file.
                    long fileSize = oldFile.length();
                    copiedBytes += fileSize;
                    publishProgress(String.valueOf(i + 1), String.valueOf(totalBytes), String.valueOf(copiedBytes));

                    File newFile = new File(newName);
                    // If the rename fails, the file stays hidden and its database row is kept.
                    result = oldFile.renameTo(newFile);
                    if (result) {
                        AppUtils.scanMediaFile(ImagesHiddenActivity.this, newName);
                        dbHelper.deleteHiddenFile(filePath);
                    }
                } else if (storageType == 1) {
                    boolean copied = false;
                    // With no tree URI stored, the file is copied with plain file streams into a
                    // folder built from two preference values, under its own file name, and
                    // newName is changed to that target so the media scan below uses it.
                    if (prefs.getString("pref_ext_uri_tree", "").equals("")) {
                        String restoreFolder = prefs.getString("pref_int_storage_name", "") + "/" + prefs.getString(".torchplus", "");
                        newName = restoreFolder + "/" + name;
                        // try-with-resources closes both streams whether the copy finishes or
                        // throws.
                        try (InputStream in = new FileInputStream(filePath);
                             OutputStream out = new FileOutputStream(newName)) {

                            byte[] buffer = new byte[8192];
                            int length;

                            // read returns -1 at end of file; the loop stops at any count that is
                            // not positive.
                            while ((length = in.read(buffer)) > 0) {
                                out.write(buffer, 0, length);
                                copiedBytes += length;

                                long now = System.currentTimeMillis();
                                // Progress is published only when more than 500 ms have passed
                                // since the last update; for example, with chunks arriving every
                                // 10 ms only about one chunk in 50 triggers an update.
                                if (now - lastUpdate > 500) { //update every 500ms
                                    lastUpdate = now;
                                    publishProgress(String.valueOf(i + 1), String.valueOf(totalBytes), String.valueOf(copiedBytes));
                                }

                            }
                            copied = true;
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // Otherwise the target is a new document named after the file, created in
                        // the tree folder that matches the parent of the original path; for
                        // /a/b/c.jpg the folder is /a/b and the name is c.jpg.
                        DocumentFile newDocument = AppUtils.findDocumentFile(newName.substring(0, newName.lastIndexOf("/")), ImagesHiddenActivity.this);
                        // A missing folder leaves file null, which in turn gives a null output
                        // stream below.
                        DocumentFile file = newDocument == null ? null : newDocument.createFile("", name);

                        try (InputStream in = new FileInputStream(filePath);
                             OutputStream out = file == null ? null : getContentResolver().openOutputStream(file.getUri())) {
                            // With no folder, document or stream to write to, nothing is restored.
                            if (out == null) {
                                throw new IOException("Cannot write " + newName);
                            }

                            byte[] buffer = new byte[8192];
                            int length;

                            while ((length = in.read(buffer)) > 0) {
                                out.write(buffer, 0, length);
                                copiedBytes += length;
                                long now = System.currentTimeMillis();
                                if (now - lastUpdate > 500) { //update every 500ms
                                    lastUpdate = now;
                                    publishProgress(String.valueOf(i + 1), String.valueOf(totalBytes), String.valueOf(copiedBytes));
                                }

                            }
                            copied = true;
                        } catch (IOException e) {
                            e.printStackTrace();
                            // The partly written document is deleted so that a failed copy leaves
                            // no truncated file behind.
                            if (file != null) {
                                file.delete();
                            }
                        }
                    }
                    // The hidden file is deleted only after a full copy; if that delete fails, the
                    // copy stays at the target and the database row is kept.
                    if (copied) {
                        if (oldFile.delete()) {
                            AppUtils.scanMediaFile(ImagesHiddenActivity.this, newName);
                            dbHelper.deleteHiddenFile(filePath);
                        }
                    }
                }
            }
            // onPostExecute does not read the result.
            return false;
        }

        @Override
        protected void onPostExecute(Boolean res) {
            AppUtils.scheduleCloudBackup(ImagesHiddenActivity.this, false);
            // The selection lists are replaced here, so the onBackPressed call below only clears
            // lists that are already empty before it leaves selection mode.
            selectedPaths = new ArrayList<>();
            selectedOriginalPaths = new ArrayList<>();
            loadImages(); //reload images so that the previously restored images are removed.
            adapter.notifyDataSetChanged();
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            onBackPressed();
        }

        @Override
        protected void onProgressUpdate(String... params) {
            super.onProgressUpdate(params);

            try {
                String currentItem = params[0];
                String total = AppUtils.formatFileSize(Long.parseLong(params[1]));
                String copied = AppUtils.formatFileSize(Long.parseLong(params[2]));
                // The percentage uses integer division before the float conversion; for example,
                // 3,000,000 copied of 12,000,000 gives 25. A total of 0 throws
                // ArithmeticException, which the catch below takes, leaving the dialog as it was.
                float progress = Long.parseLong(params[2]) * 100 / Long.parseLong(params[1]);

                donutProgress.setProgress((int) progress);
                subText.setText(copied + "/" + total);
                // The first value is the 1-based index of the file in progress, shown against the
                // size of the selection.
                countText.setText(currentItem + "/" + selectedPaths.size());

            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        @Override
        protected void onPreExecute() {
            // A dialog with no title that cannot be cancelled, so no other action can start while
            // files are moved.
            progressDialog = new Dialog(ImagesHiddenActivity.this);
            progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            progressDialog.setContentView(R.layout.dialog_progress_dialog_custom);
            progressDialog.setCancelable(false);

            donutProgress = progressDialog.findViewById(R.id.donut_progress);
            titleText = progressDialog.findViewById(R.id.textViewTitle);
            titleText.setText(getString(R.string.strDecrypting));
            subText = progressDialog.findViewById(R.id.textViewSubText);
            countText = progressDialog.findViewById(R.id.textViewNumberOfFiles);

            // Sizes are read before any file moves, so they are the total the copied bytes are
            // measured against; a missing file adds 0.
            long total = 0;
            for (int i = 0; i < selectedPaths.size(); i++) {
                File f = new File(selectedPaths.get(i));
                total = total + f.length();
            }
            totalBytes = total;
            donutProgress.setMax(100);
            subText.setText("0/" + AppUtils.formatFileSize(total));
            // The file counter starts at 1 so the first file reads as "1/n" before any progress is
            // published.
            countText.setText("1/" + selectedPaths.size());
            donutProgress.setProgress(0);

            progressDialog.show();
        }
    }

    /**
     * Loads images from the database
     */
    private void loadImages() {
        // A new list is used rather than clearing the old one; the adapter reads the field, so it
        // sees the new list.
        items = new ArrayList<>();

        // Rows are filtered by folderName and the type "Images".
        Cursor fileCursor = dbHelper.queryHiddenFilesByTypeAndFolder(folderName, "Images");
        if (fileCursor != null && fileCursor.moveToFirst()) {
            do {
                String id = String.valueOf(fileCursor.getInt(fileCursor.getColumnIndexOrThrow("HiddenFilesColumnID")));
                // HiddenFilesNewName is the hidden file the grid shows, and HiddenFilesOldName is
                // the original path a restore moves it back to.
                String hiddenPath = fileCursor.getString(fileCursor.getColumnIndexOrThrow("HiddenFilesNewName"));
                String absolutePath = fileCursor.getString(fileCursor.getColumnIndexOrThrow("HiddenFilesOldName"));
                int syncStatus = fileCursor.getInt(fileCursor.getColumnIndexOrThrow("HiddenFilesIsSync"));

                // getCount is the number of rows in the whole query, so every item gets the same
                // count.
                String itemCount = String.valueOf(fileCursor.getCount());
                HiddenVideoItem item = new HiddenVideoItem(id, AppUtils.getFileName(hiddenPath), hiddenPath, itemCount, absolutePath, syncStatus);

                this.items.add(item); //add items to arraylist
            } while (fileCursor.moveToNext());
        }
        if (fileCursor != null) {
            fileCursor.close();
        }

        int numColumns; //calculate the number of columns
        // Large and extra-large screens get 5 columns; all others get 3.
        if (isTablet(this)) {
            numColumns = 5;
        } else {
            numColumns = 3;
        }
        // Cell width is the screen width minus (numColumns + 1) gaps of
        // ApplicationOwnGallery.dpToPx(1.0F) each, split over the columns. For example, with a width of
        // 1080, 3 columns and a gap of 3, the width is (1080 - 4 * 3) / 3 = 356.
        itemSize = (ApplicationOwnGallery.displaySize.x - ((numColumns + 1) * ApplicationOwnGallery.dpToPx(1.0F))) / numColumns;
        gridView.setColumnWidth(itemSize);

        // The adapter is attached on the first load only; later loads just notify it of the new
        // items.
        if (gridView.getAdapter() == null) {
            gridView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }

        // The empty-state layout is shown only when the query returned no rows.
        if (this.items.size() == 0) {
            noPhotoLayout.setVisibility(View.VISIBLE);
        } else {
            noPhotoLayout.setVisibility(View.GONE);
        }

        // Rerunning onCreateOptionsMenu makes the edit item's visibility follow the new item
        // count.
        invalidateOptionsMenu(); // <- refresh the menu, So that the edit option is hidden if there are no privacy library items
    }

    private boolean isTablet(Context context) {
        // Both large and xlarge screens get 5 columns.
        boolean xlarge = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
        boolean large = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
        return (xlarge || large);
    }


    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.layDelete) {
            showDeleteConfirm();
        } else if (id == R.id.layHide) {
            // An interstitial is requested only when a network is available and the pro purchase
            // flag is off, and only on the first unhide tap.
            if (AppUtils.isNetworkAvailable(this) && !AppUtils.getBooleanPref(this, "pref_pro_app_purchased", false)) {
                if (!interstitialRequested) {
                    interstitialRequested = true;
                    loadInterstitialAd();
                }
            }
            // The restore starts right away and does not wait for the ad to load or be shown.
            startRestore();
        } else if (id == R.id.layShare) {
            shareSelected();
        }
    }

    private void applyTheme() {
        // Indices 0 to 24 each pick one theme; any other value leaves the activity's current
        // theme. This must run before setContentView so the inflated views use the chosen theme.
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
        // Shares the hidden file paths of the current selection.
        AppUtils.shareImagePaths(ImagesHiddenActivity.this, selectedPaths);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The same preferences file supplies the theme index, the app color and the restore-folder
        // values RestoreTask reads.
        prefs = getSharedPreferences("preferences", Context.MODE_PRIVATE);
        themeIndex = prefs.getInt("pref_selected_app_number", 0);
        appColor = prefs.getInt("pref_selected_app_color", ContextCompat.getColor(this,
                R.color.colorPrimary));

        applyTheme();
        AppUtils.applyAppLocale(this);

        setContentView(R.layout.plus_activity_images_hidden);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        dbHelper = new TorchPlusDbHelper(this);
        noPhotoLayout = findViewById(R.id.layNoPhoto);

        fab = findViewById(R.id.fab);
        ColorStateList colorStateList = new ColorStateList(
                new int[][]{
                        new int[]{0}
                },
                new int[]{
                        appColor
                }
        );
        // The floating button is tinted with the chosen app color.
        fab.setBackgroundTintList(colorStateList);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ImagesHiddenActivity.this, ImagesGalleryFoldersActivity.class);
                // Passes folderName on so the gallery activity works on the same folder.
                intent.putExtra("FOLDER_NAME", folderName);
                startActivity(intent);
            }
        });


        Bundle extras = getIntent().getExtras();
        // Without extras, folderName keeps its initial value and the title is not changed.
        if (extras != null) {
            folderName = extras.getString("FOLDER_NAME");
            setTitle(folderName);
        }

        gridView = findViewById(R.id.gridView1);

        TextView noImageText = findViewById(R.id.textViewNoPhoto);
        ImageView noImageIcon = findViewById(R.id.imageViewNoPhoto);
        noImageText.setText(getString(R.string.strNoImagesAvailable));
        noImageIcon.setBackgroundResource(R.drawable.ic_no_image);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // In selection mode a tap toggles the item; otherwise it opens the single-image
                // viewer at that position in the folder.
                if (selectionMode) {
                    toggleSelection(position);
                } else {
                    Intent intent = new Intent(ImagesHiddenActivity.this, ImagesHiddenSingleActivity.class);
                    intent.putExtra("FOLDER_NAME", folderName);
                    intent.putExtra("POSITION", position);
                    startActivity(intent);
                }
            }
        });
        gridView.setOnItemLongClickListener(this);

        // The top bar and the bottom menu are visible only while selection mode is on.
        topLayout = findViewById(R.id.layTop);
        topLayout.setVisibility(View.GONE);

        bottomMenu = findViewById(R.id.layBottomMenu);
        int selectedColor = prefs.getInt("pref_selected_app_color", ContextCompat.getColor(this,
                R.color.colorPrimary));
        bottomMenu.setBackgroundColor(selectedColor);
        bottomMenu.setVisibility(View.GONE);

        hideButton = findViewById(R.id.layHide);
        hideButton.setOnClickListener(this);
        deleteButton = findViewById(R.id.layDelete);
        deleteButton.setOnClickListener(this);
        shareButton = findViewById(R.id.layShare);
        shareButton.setOnClickListener(this);

        selectCountText = findViewById(R.id.textViewSelectImages);
        selectAllIcon = findViewById(R.id.imageViewSelectAll);
        selectAllIcon.setImageResource(R.drawable.ic_uncheck);

        hideIcon = findViewById(R.id.imageViewHide);
        deleteIcon = findViewById(R.id.imageViewDelete);
        shareIcon = findViewById(R.id.imageViewShare);

        // The three bottom-menu icons are drawn white over the colored bottom menu.
        hideIcon.setColorFilter(Color.parseColor("#FFFFFF"));
        deleteIcon.setColorFilter(Color.parseColor("#FFFFFF"));
        shareIcon.setColorFilter(Color.parseColor("#FFFFFF"));

        selectAllIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // If every item is selected, both lists are emptied; otherwise both are rebuilt
                // from every item in order, so they stay parallel and index-aligned.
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
                selectCountText.setText(getString(R.string.strSelectImages) + "(" + selectedPaths.size() + "/" + items.size() + ")");
                adapter.notifyDataSetChanged();
            }
        });

        TextView hideTextView = findViewById(R.id.textViewHide);
        hideTextView.setText(getString(R.string.strUnhide));
        hideIcon.setImageResource(R.drawable.ic_unlock);

        // Banner ads load only while the pro purchase flag is off.
        if (!AppUtils.getBooleanPref(this, "pref_pro_app_purchased", false)) {
            loadBannerAd();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_edit, menu);
        // The edit action is taken to be the first item of the inflated menu.
        editMenuItem = menu.getItem(0);
        // The edit action is hidden when the folder has no images, since there is nothing to
        // select.
        if (items.size() == 0) {
            editMenuItem.setVisible(false); //hides the edit (i.e) select multiple items
        } else {
            editMenuItem.setVisible(true);
        }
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
            selectionMode = true;
            fab.hide();
            bottomMenu.setVisibility(View.VISIBLE);
            topLayout.setVisibility(View.VISIBLE);

            // The long-click listener is detached while selecting, so further long presses act as
            // ordinary clicks; onBackPressed reattaches it.
            gridView.setOnItemLongClickListener(null);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setHomeAsUpIndicator(R.mipmap.ic_close_white_24dp);
            }
            if (editMenuItem != null) {
                editMenuItem.setVisible(false);
            }
            toggleSelection(position);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (id == R.id.action_edit) {
            // Unlike a long press, the edit action turns on selection mode with nothing selected
            // and shows a count of zero.
            if (!selectionMode) {
                selectionMode = true;
                fab.hide();
                bottomMenu.setVisibility(View.VISIBLE);
                topLayout.setVisibility(View.VISIBLE);

                gridView.setOnItemLongClickListener(null);
                if (getSupportActionBar() != null) {
                    getSupportActionBar().setHomeAsUpIndicator(R.mipmap.ic_close_white_24dp);
                }
                if (editMenuItem != null) {
                    editMenuItem.setVisible(false);
                }

                selectCountText.setText(getString(R.string.strSelectImages) + "(" + selectedPaths.size() + "/" + items.size() + ")");
                selectAllIcon.setImageResource(R.drawable.ic_uncheck);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // In selection mode, back clears both selection lists, restores the normal bars and icon,
        // and reattaches the long-click listener; it closes the activity only outside selection
        // mode.
        if (selectionMode) {
            selectedPaths.clear();
            selectedOriginalPaths.clear();
            adapter.notifyDataSetChanged();
            selectionMode = false;
            fab.show();
            bottomMenu.setVisibility(View.GONE);
            topLayout.setVisibility(View.GONE);
            gridView.setOnItemLongClickListener(this);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setHomeAsUpIndicator(R.mipmap.ic_arrow_back_white_24dp);
            }
            if (editMenuItem != null) {
                editMenuItem.setVisible(true);
            }
        } else {
            finish();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The empty-state layout is shown first and then hidden by loadImages if any rows come
        // back; the reload on every resume picks up changes made in the activities started from
        // here.
        noPhotoLayout.setVisibility(View.VISIBLE);
        loadImages();
    }

    private void loadBannerAd() {
        // The banner becomes visible only once an ad has loaded.
        final AdView adView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                adView.setVisibility(View.VISIBLE);
                super.onAdLoaded();
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                super.onAdLoaded();
            }
        });
    }

    private void loadInterstitialAd() {
        AdRequest adRequest = new AdRequest.Builder().build();

        // The interstitial is shown as soon as it loads; on failure the message is logged and no
        // ad is kept.
        InterstitialAd.load(this, getString(R.string.adsInterstitialID), adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                Log.i("ADS_INTERSTITIAL", loadAdError.getMessage());
                interstitialAd = null;
            }

            @Override
            public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                ImagesHiddenActivity.this.interstitialAd = interstitialAd;
                showInterstitialAd();
            }

        });
    }

    private void showInterstitialAd() {
        if (interstitialAd != null) {
            // The callback is set after show; the reference is dropped once the ad has been shown,
            // so it is not shown twice.
            interstitialAd.show(ImagesHiddenActivity.this);
            interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {

                @Override
                public void onAdDismissedFullScreenContent() {
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    interstitialAd = null;
                }
            });
        }
    }
}
