/*
 * Shows a browsable list of a storage directory's folders and files, and lets the user delete,
 * share, open or move files into a hidden directory, recording each move in a database. onCreate
 * reads the start directory, extension filter, hidden-file flag and folder name from the Intent.
 * onResume and folder navigation call loadFiles, which refills the shared files list that
 * FileListAdapter draws. Selection lives in selectedFiles and selectionMode, which the click
 * handlers, onBackPressed and both background tasks read and reset. When a move on removable
 * storage cannot delete an original, a tree-access request follows, and onActivityResult finishes
 * it through moveSelectedFiles.
 */
package com.ixlevik.torchplus.plus.files;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;

import com.bumptech.glide.Glide;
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
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Listens to its own bottom-menu buttons through onClick, and to long presses on list rows through
 * onItemLongClick, which turns on selection mode.
 */
public class Activity_File_Picker extends BaseActivity implements View.OnClickListener, AdapterView.OnItemLongClickListener{

    /**
     * Database helper; each successful move inserts one row holding the source path, target path,
     * folderName, the label "Files" and 0.
     */
    private TorchPlusDbHelper vaultManager;

    private TextView textViewNoImagesFound, textViewSelectImages;
    private ListView listView;
    private FileListAdapter adapter;
    private ImageView imageViewSelectAll;

    private LinearLayout layBottomMenu, layTop;

    /**
     * Read once from a preference, with the primary colour as the default; it colours the bottom
     * bar, row icons and the single-file dialog title.
     */
    private int accentColor;

    /**
     * Directory whose entries fill files; it starts at the external storage directory or the
     * "file_path" extra, and item taps and back presses change it.
     */
    private File currentDirectory;
    /**
     * The same list instance is handed to every FileListAdapter, so loadFiles can clear and refill
     * it and then only needs notifyDataSetChanged; after loading it holds folders first, then
     * names in case-insensitive order.
     */
    private ArrayList<File> files = new ArrayList<>();
    /**
     * Files picked for a bulk action; several places assign a new list instead of clearing this
     * one, so no other code should keep a reference to it.
     */
    private ArrayList<File> selectedFiles = new ArrayList<>();
    /**
     * Set when an interstitial load succeeds; set back to null when the ad shows or a load fails.
     */
    private InterstitialAd interstitialAd;
    /**
     * Name suffixes passed to ExtensionFilter; the empty array set in onCreate means every name is
     * accepted.
     */
    private String[] acceptedExtensions;
    private boolean showHiddenFiles = false;
    /**
     * Stored with every vault row; Bundle.getString returns null when the "FOLDER_NAME" key is
     * absent, so this can become null.
     */
    private String folderName = "";
    // 0: internal storage, 1: external SD card
    private int storageMode = 0;
    /**
     * First item of the options menu; null until onCreateOptionsMenu runs, which is why each use
     * checks for null.
     */
    private MenuItem editItem;
    /**
     * True while rows toggle selection instead of opening; the bottom bar and top bar are visible
     * only while it is true.
     */
    private boolean selectionMode = false;

    /**
     * Makes the hide button request an interstitial at most once per activity instance.
     */
    private boolean isAdShown = false;
    /**
     * Set by the single-file delete and hide actions so that, when a task ends, onBackPressed is
     * skipped and the user stays in the current folder instead of moving to its parent.
     */
    private boolean finishAfterTask = false;

    /**
     * The theme is applied before setContentView so that the layout inflates with the chosen
     * style; the list itself is first filled by onResume, not here.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        applyAppTheme();

        setContentView(R.layout.activity_file_picker);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setTitle(getString(R.string.strSelectFiles));
        // Default start directory, replaced below when the Intent carries a non-null "file_path".
        currentDirectory = Environment.getExternalStorageDirectory();

        vaultManager = new TorchPlusDbHelper(this);

        textViewNoImagesFound = (TextView) findViewById(R.id.textViewNoFilesFound);
        textViewSelectImages = (TextView) findViewById(R.id.textViewSelectImages);

        imageViewSelectAll = (ImageView) findViewById(R.id.imageViewSelectAll);
        imageViewSelectAll.setImageResource(R.drawable.ic_uncheck);

        adapter = new FileListAdapter(this, files);
        listView = (ListView) findViewById(R.id.listView1);
        listView.setAdapter(adapter);

        // An empty array makes ExtensionFilter accept every name unless the Intent supplies
        // extensions.
        acceptedExtensions = new String[0];
        if (getIntent().hasExtra("file_path")) {
            String path = getIntent().getStringExtra("file_path");
            if (path != null)
                currentDirectory = new File(path);
        }

        Bundle mBundle = getIntent().getExtras();
        if(mBundle != null) {
            folderName = mBundle.getString("FOLDER_NAME");
        }

        if (getIntent().hasExtra("show_hidden_files")) {
            showHiddenFiles = getIntent().getBooleanExtra("show_hidden_files", false);
        }
        if (getIntent().hasExtra("accepted_file_extensions")) {
            ArrayList<String> extensions = getIntent().getStringArrayListExtra("accepted_file_extensions");
            if (extensions != null)
                this.acceptedExtensions = extensions.toArray(new String[0]);

        }

        // Events
        listView.setOnItemClickListener((adapterView, view, position, l) -> {
            // In selection mode a tap toggles a regular file and ignores folders; otherwise a
            // folder is entered and a file opens the options dialog.
            File file = files.get(position);

            if (selectionMode) {
                if (file.isFile()) {
                    if (selectedFiles.contains(file)) {
                        selectedFiles.remove(file);
                    } else {
                        selectedFiles.add(file);
                    }
                    adapter.notifyDataSetChanged();
                    // The denominator counts every listed entry, folders included; two files
                    // picked among eight entries reads "(2/8)".
                    String txt = getString(R.string.strSelectFiles) + " (" + selectedFiles.size() + "/" + files.size() + ")";
                    textViewSelectImages.setText(txt);
                }
            } else {

                if (file.isDirectory()) {
                    currentDirectory = file;
                    // Passing true makes loadFiles build a new adapter, so the new folder starts
                    // scrolled to the top.
                    loadFiles(true);
                } else {
                    showFileOptionsDialog(position);
                }
            }
        });

        listView.setOnItemLongClickListener(this);

        adapter = new FileListAdapter(this, files);
        listView.setAdapter(adapter);

        layTop = (LinearLayout) findViewById(R.id.layTop);
        layTop.setVisibility(View.GONE);

        layBottomMenu = (LinearLayout) findViewById(R.id.layBottomMenu);
        // The same preference key and default colour give accentColor, which the adapter also uses
        // for icon tints.
        accentColor = AppUtils.getIntPref(this, "pref_selected_app_color", ContextCompat.getColor(this, R.color.colorPrimary));
        layBottomMenu.setBackgroundColor(accentColor);
        layBottomMenu.setVisibility(View.GONE);

        LinearLayout layHide = (LinearLayout) findViewById(R.id.layHide);
        LinearLayout layDelete = (LinearLayout) findViewById(R.id.layDelete);
        LinearLayout layShare = (LinearLayout) findViewById(R.id.layShare);

        layHide.setOnClickListener(this);
        layDelete.setOnClickListener(this);
        layShare.setOnClickListener(this);

        textViewSelectImages = (TextView) findViewById(R.id.textViewSelectImages);
        imageViewSelectAll = (ImageView) findViewById(R.id.imageViewSelectAll);
        imageViewSelectAll.setImageResource(R.drawable.ic_uncheck);

        ImageView imageViewHide = (ImageView) findViewById(R.id.imageViewHide);
        ImageView imageViewDelete = (ImageView) findViewById(R.id.imageViewDelete);
        ImageView imageViewShare = (ImageView) findViewById(R.id.imageViewShare);

        imageViewHide.setColorFilter(Color.parseColor("#FFFFFF"));
        imageViewDelete.setColorFilter(Color.parseColor("#FFFFFF"));
        imageViewShare.setColorFilter(Color.parseColor("#FFFFFF"));


        // Select all
        imageViewSelectAll.setOnClickListener(view -> {

            // Only files can be selected, so folders are left out.
            ArrayList<File> allFiles = new ArrayList<>();
            for (File file : files)
                if (file.isFile())
                    allFiles.add(file);
            // Works as a toggle by comparing counts: with 3 files and 2 folders listed and all 3
            // files selected, the selection empties; with any other count it becomes exactly those
            // 3 files.
            if (selectedFiles.size() == allFiles.size()) {
                selectedFiles = new ArrayList<>();
                imageViewSelectAll.setImageResource(R.drawable.ic_uncheck);
            } else {
                selectedFiles = allFiles;
                imageViewSelectAll.setImageResource(R.drawable.ic_check);
            }
            String txt = getString(R.string.strSelectFiles) + " (" + selectedFiles.size() + "/" + files.size() + ")";
            textViewSelectImages.setText(txt);
            adapter.notifyDataSetChanged();
        });


        //change hide option icon
        imageViewHide.setImageResource(R.drawable.ic_lock);


        //show banner ads only if user is not purchased pro app
        if (AppUtils.isNetworkAvailable(this)) {
            // Banner ads load only with a network connection and when the pro preference is false.
            if (!AppUtils.getBooleanPref(this, "pref_pro_app_purchased", false)) {
                loadBannerAd();
            }
        }
    }

    //Load banner ad
    private void loadBannerAd() {

        // Loads into the AdView from the layout; the listener shows the view once an ad has been
        // received.
        AdView adView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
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

    /**
     * Requests an interstitial for the ad unit ID in the string resources; a successful load shows
     * it at once through showInterstitialAd.
     */
    private void loadInterstitialAd() {
        AdRequest adRequest = new AdRequest.Builder().build();

        InterstitialAd.load(this, getString(R.string.adsInterstitialID), adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                //if AdError, interstitial ad is not fully loaded
                Log.i("ADS_INTERSTITIAL", loadAdError.getMessage());
                interstitialAd = null;
            }

            @Override
            public void onAdLoaded(InterstitialAd ad) {
                interstitialAd = ad;
                //interstitial ad loaded, show ad here
                showInterstitialAd();
            }
        });
    }

    /**
     * Does nothing while no ad is loaded; the callback clears the reference once the ad is on
     * screen, so a loaded ad is shown once.
     */
    private void showInterstitialAd() {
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
                    interstitialAd = null;
                }
            });
        }
    }

    /**
     * This rebuilds the list for currentDirectory, sorted with folders first. enteringFolder forces a new
     * adapter so that the scroll position resets when entering a folder.
     */
    protected void loadFiles(boolean enteringFolder) {
        files.clear();
        // Reset so that edit-item visibility reflects only the directory being listed now.
        hasFileEntries = false;

        FilenameFilter filter = new ExtensionFilter(acceptedExtensions);

        //do not go above the root of the storage being browsed, the SD card's (when one is set) or the external storage's
        String sdCardRoot = AppUtils.getStringPref(this, "pref_ext_storage_name", "");
        // Browsing root: the saved SD card root when that preference is non-empty and the current
        // path is on storage type 1, and the external storage directory otherwise.
        String storageRoot = !sdCardRoot.isEmpty() && AppUtils.getStorageType(this, currentDirectory.getAbsolutePath()) == 1
                ? sdCardRoot : Environment.getExternalStorageDirectory().getAbsolutePath();
        // Only lengths are compared: with root "/a/b" (4 characters) and current "/a" (2), the
        // listing is refused. Outside selection mode each parent is shorter again, so the repeated
        // onBackPressed calls climb to the filesystem root and finish the activity.
        if (currentDirectory.getAbsolutePath().length() < storageRoot.length()){

            onBackPressed();
            return;
        }

        // listFiles returns null when the path is not a readable directory; ExtensionFilter keeps
        // every folder and only files whose names match.
        File[] listFiles = currentDirectory.listFiles(filter);

        if (listFiles != null && listFiles.length > 0) {
            for (File file : listFiles) {

                // Hidden entries are skipped unless the Intent turned showHiddenFiles on.
                if (file.isHidden()){
                    if (!showHiddenFiles)
                        continue;
                }

                // A directory holding only folders leaves this false, which hides the edit menu
                // item.
                if(file.isFile())
                    hasFileEntries = true;

                files.add(file);
            }

            // FileComparator puts folders before files and orders names without regard to case.
            Collections.sort(files, new FileComparator());
        }

        // A directory named exactly "0" is titled with the internal-storage string; any other
        // directory uses its own name.
        if (currentDirectory.getName().equals("0"))
            setTitle(getString(R.string.strInternalStorage));
        else
            setTitle(currentDirectory.getName());

        // When enteringFolder is false and an adapter already exists, only a data refresh is needed,
        // because the adapter holds the same files list.
        if (listView.getAdapter() == null || enteringFolder) {
            adapter = new FileListAdapter(this, files);
            listView.setAdapter(adapter);
        } else
            adapter.notifyDataSetChanged();


        // The empty-state message appears whenever nothing passed the filters, including when
        // listFiles returned null.
        if (files.size() == 0)
            textViewNoImagesFound.setVisibility(View.VISIBLE);
        else
            textViewNoImagesFound.setVisibility(View.GONE);

        // Before the menu exists editItem is null; onCreateOptionsMenu then applies hasFileEntries
        // itself.
        if (editItem != null) {
            if(hasFileEntries)
                editItem.setVisible(true);
            else
                editItem.setVisible(false);
        }

    }

    /**
     * Draws one row per File in the shared list, choosing an icon or thumbnail and marking rows
     * found in the activity's selectedFiles.
     */
    class FileListAdapter extends BaseAdapter {

        ArrayList<File> fileList;
        Context context;

        FileListAdapter(Context context, ArrayList<File> fileList) {
            this.context = context;
            this.fileList = fileList;
        }

        @Override
        public int getCount() {
            return fileList.size();
        }

        @Override
        public Object getItem(int position) {
            return fileList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the row ID, so IDs change whenever the list is reloaded.
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {


            // A recycled row keeps its child views in the tag, so inflation and findViewById run
            // only for new rows.
            ViewHolder holder;
            if (view == null) {
                LayoutInflater inflater = getLayoutInflater();
                view = inflater.inflate(R.layout.plus_activity_files_hidden_list_items, parent, false);
                holder = new ViewHolder();
                holder.fileName = (TextView) view.findViewById(R.id.textViewFolderName);
                holder.imageViewCoverImage = (ImageView) view.findViewById(R.id.imageViewCoverImage);
                holder.container = (LinearLayout) view.findViewById(R.id.layMain);
                holder.checkbox = (ImageView) view.findViewById(R.id.checkBox1);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            // The tint is set again on every bind because a recycled row may have had it cleared
            // for a thumbnail.
            holder.imageViewCoverImage.setColorFilter(accentColor);

            File file = fileList.get(position);
            holder.fileName.setText(file.getName());

            // Folder or file icon first; the image, video and audio branches below replace it.
            if (file.isDirectory())
                holder.imageViewCoverImage.setImageResource(R.drawable.ic_file_folder);
            else
                holder.imageViewCoverImage.setImageResource(R.drawable.ic_file_file);

            // Picasso decodes the image at 256 by 256, center-cropped, with a placeholder on
            // error; the tint is cleared so the photo is not coloured.
            if (AppUtils.isImageFile(file.getAbsolutePath())) {
                try {
                    String path = file.getAbsolutePath();
                    if (!path.equals("")) {
                        Picasso.get().load(new File(path)).resize(256, 256)
                                .error(R.drawable.ic_image_placeholder).centerCrop().into(holder.imageViewCoverImage);
                        holder.imageViewCoverImage.clearColorFilter();
                    } else {
                        holder.imageViewCoverImage.setImageResource(R.drawable.ic_image_placeholder);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (AppUtils.isVideoFile(file.getAbsolutePath())) {
                try {
                    String path = file.getAbsolutePath();
                    // Glide loads a preview from the local file with a video placeholder while
                    // loading and on error; the catch sets the same placeholder if the call
                    // throws.
                    Glide.with(Activity_File_Picker.this)
                            .load(new File(path))
                            .centerCrop()
                            .placeholder(R.drawable.ic_video_placeholder)
                            .error(R.drawable.ic_video_placeholder)
                            .into(holder.imageViewCoverImage);
                    holder.imageViewCoverImage.clearColorFilter();

                } catch (Exception e) {
                    holder.imageViewCoverImage.setImageResource(R.drawable.ic_video_placeholder);
                    e.printStackTrace();
                }
            } else if (AppUtils.isAudioFile(file.getAbsolutePath())) {
                // Audio files get a fixed icon and keep the accent tint.
                holder.imageViewCoverImage.setImageResource(R.drawable.ic_file_audio);
            }

            // Selected rows get a tinted background and a visible check mark; the others reset
            // both, which recycled rows need.
            if (selectedFiles.contains(files.get(position))) {
                holder.container.setBackgroundColor(Color.parseColor("#4D0097A7"));
                holder.checkbox.setVisibility(View.VISIBLE);
            } else {
                holder.container.setBackgroundColor(Color.TRANSPARENT);
                holder.checkbox.setVisibility(View.GONE);
            }

            return view;
        }

        /**
         * Cached child views of one row, kept in the row's tag.
         */
        class ViewHolder {
            TextView fileName;
            ImageView imageViewCoverImage;
            LinearLayout container;
            ImageView checkbox;
        }

    }

    //inner class to help filter out some file extensions
    private static class ExtensionFilter implements FilenameFilter {

        /**
         * Suffixes to match; null or empty accepts every name.
         */
        private String[] extensions;

        ExtensionFilter(String[] extensions) {
            this.extensions = extensions;
        }

        @Override
        public boolean accept(File pathname, String name) {

            // Folders always pass, so navigation works whatever the extension list holds.
            if (new File(pathname, name).isDirectory())
                return true;

            // Plain case-sensitive suffix test: with {".jpg"}, "a.jpg" passes and "a.JPG" does
            // not.
            if (extensions != null && extensions.length > 0) {

                for (String extension : extensions) {

                    if (name.endsWith(extension)) {
                        return true;
                    }
                }

                return false;
            } else
                return true;
        }
    }

    /**
     * Orders folders before files, and otherwise compares names ignoring case; "b" (folder),
     * "A.txt" and "a" (folder) sort as a, b, A.txt.
     */
    private static class FileComparator implements Comparator<File> {

        @Override
        public int compare(File f1, File f2) {

            // Identity shortcut; entries that are neither both folders nor both files in the two
            // tested mixes fall through to the name comparison.
            if (f1 == f2)
                return 0;
            else if (f1.isDirectory() && f2.isFile())
                return -1;
            else if (f1.isFile() && f2.isDirectory())
                return 1;
            else
                return f1.getName().compareToIgnoreCase(f2.getName());
        }
    }

    /**
     * Inflates the edit menu and sets the edit item's visibility from the current listing.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_edit, menu);

        // The edit action is expected to be the first item of menu_edit.
        editItem = menu.getItem(0);

        if (files.size() == 0)
            editItem.setVisible(false);
        else
            editItem.setVisible(true);

        // The final visibility follows hasFileEntries, as loadFiles computed it for the current
        // directory.
        if(hasFileEntries)
            editItem.setVisible(true);
        else
            editItem.setVisible(false);

        return true;
    }

    /**
     * True when the current listing contains at least one regular file.
     */
    boolean hasFileEntries = false;

    /**
     * Home acts like back, and the edit action turns on selection mode.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            // onBackPressed leaves selection mode first, and otherwise moves to the parent
            // directory.
            case android.R.id.home:
                onBackPressed();
                return true;

            // Entering selection mode from the menu keeps any existing selection and shows the
            // count with the select-all icon unchecked.
            case R.id.action_edit:
                if (!selectionMode) {
                    selectionMode = true;
                    layBottomMenu.setVisibility(View.VISIBLE);
                    layTop.setVisibility(View.VISIBLE);
                    // Long presses are switched off while selecting; onBackPressed restores the
                    // listener.
                    listView.setOnItemLongClickListener(null);
                    if (getSupportActionBar() != null)
                        getSupportActionBar().setHomeAsUpIndicator(R.mipmap.ic_close_white_24dp);
                    if (editItem != null)
                        editItem.setVisible(false);

                    String txt = getString(R.string.strSelectFiles) + " (" + selectedFiles.size() + "/" + files.size() + ")";
                    textViewSelectImages.setText(txt);
                    imageViewSelectAll.setImageResource(R.drawable.ic_uncheck);
                }
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }

    }

    /**
     * A long press on a file turns on selection mode and selects that file.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id) {

        if (selectionMode) {
            selectionMode = false;
            layBottomMenu.setVisibility(View.GONE);
            layTop.setVisibility(View.GONE);
            return false;
        }

        // A long press on a folder does nothing, but true is still returned, which consumes the
        // press so no click follows.
        File file = files.get(pos);

        if (file.isFile()) {
            selectionMode = true;
            layBottomMenu.setVisibility(View.VISIBLE);
            layTop.setVisibility(View.VISIBLE);
            listView.setOnItemLongClickListener(null);

            if (getSupportActionBar() != null)
                getSupportActionBar().setHomeAsUpIndicator(R.mipmap.ic_close_white_24dp);
            if (editItem != null)
                editItem.setVisible(false);

            toggleSelection(pos);
        }
        return true;
    }

    /**
     * Flips one entry's membership, then refreshes the counter, the select-all icon and the rows.
     */
    private void toggleSelection(int pos){

        if(selectedFiles.contains(files.get(pos)))
            selectedFiles.remove(files.get(pos));
        else
            selectedFiles.add(files.get(pos));

        String txt = getString(R.string.strSelectFiles) + " (" + selectedFiles.size() + "/" + files.size() + ")";
        textViewSelectImages.setText(txt);

        // The check icon needs the selected count to equal every listed entry, folders included; 2
        // of 2 files in a folder that also lists 1 subfolder gives 2 against 3 and stays
        // unchecked.
        if(selectedFiles.size() == files.size())
            imageViewSelectAll.setImageResource(R.drawable.ic_check);
        else
            imageViewSelectAll.setImageResource(R.drawable.ic_uncheck);

        adapter.notifyDataSetChanged();
    }

    /**
     * Has three cases in order: leave selection mode, go to the parent directory, or finish when
     * no parent exists.
     */
    @Override
    public void onBackPressed() {

        // Leaving selection mode clears the selection, hides both bars, restores long presses and
        // the back arrow, and shows the edit item again.
        if (selectionMode) {
            selectedFiles.clear();
            adapter.notifyDataSetChanged();
            selectionMode = false;
            layBottomMenu.setVisibility(View.GONE);
            layTop.setVisibility(View.GONE);
            listView.setOnItemLongClickListener(this);
            if (getSupportActionBar() != null)
                getSupportActionBar().setHomeAsUpIndicator(R.mipmap.ic_arrow_back_white_24dp);
            if (editItem != null)
                editItem.setVisible(true);
        } else if (currentDirectory.getParentFile() != null) {
            // loadFiles(false) keeps the adapter and only refreshes the rows.
            currentDirectory = currentDirectory.getParentFile();
            loadFiles(false);
        } else {
            // Reached only at the filesystem root, where getParentFile returns null.
            finish();
        }

    }

    /**
     * Reloads the current directory so changes made while away are listed; both tasks also call
     * this directly to refresh after they finish.
     */
    @Override
    protected void onResume() {
        super.onResume();

        loadFiles(false);
    }

    /**
     * Handles the three buttons of the bottom bar, which act on selectedFiles.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            case R.id.layHide:

                // The interstitial request does not delay the move, which starts right away.
                if (AppUtils.isNetworkAvailable(this)) {
                    // show interstitial ad if user is not purhsased pro app
                    if (!AppUtils.getBooleanPref(this, "pref_pro_app_purchased", false)) {
                        if (!isAdShown) {
                            isAdShown = true;
                            loadInterstitialAd();
                        }
                    }
                }

                // startMoveTask shows a message instead of running when nothing is selected.
                startMoveTask();
                break;

            case R.id.layDelete:
                showDeleteConfirm();
                break;

            case R.id.layShare:
                shareSelectedFiles();
                break;

        }
    }

    /**
     * Passes the whole selection to AppUtils.shareImageFiles, whatever the file types.
     */
    private void shareSelectedFiles() {
        AppUtils.shareImageFiles(this, selectedFiles);
    }

    /*
     * Delete selected files
     */
    private void showDeleteConfirm(){

        // Deletion starts only from the positive button; the negative button runs a no-op
        // listener.
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.strDelete))
                .setMessage(getString(R.string.strAreYouSureYouWantToDeleteSelectedFiles))
                .setPositiveButton(getString(R.string.strDelete), (dialog, which) -> startDeleteTask(dialog, which))
                .setNegativeButton(android.R.string.no, (dialog, which) -> ignoreDialogClick(dialog, which)).show();
    }

    /**
     * Matches the dialog listener signature; it starts DeleteFilesTask on the current selection.
     */
    private void startDeleteTask(DialogInterface dialog, int which){
        new DeleteFilesTask().execute();
    }

    //actual delete task
    private class DeleteFilesTask extends AsyncTask<String, String, Boolean> {

        /**
         * Modal, non-cancelable dialog shown for the whole deletion.
         */
        ProgressDialog progressDialog;

        /**
         * Runs off the main thread and deletes files one by one; java.io delete reports failure by
         * returning false rather than throwing.
         */
        protected Boolean doInBackground(final String... args) {

            boolean result = false;

            // Each successfully deleted path goes to the media scanner so media indexes can drop
            // it.
            for (int i = 0; i < selectedFiles.size(); i++) {

                result = selectedFiles.get(i).delete();

                if(result) {
                    //created to scan the deleted file
                    AppUtils.scanMediaFile(Activity_File_Picker.this, selectedFiles.get(i).getAbsolutePath());
                }
            }

            // Only the last file's delete result is returned.
            return result;
        }

        /**
         * Runs on the main thread after doInBackground.
         */
        protected void onPostExecute(Boolean result) {

            if(progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();

            // The selection is reset before the refresh; for a bulk delete the following
            // onBackPressed then leaves selection mode.
            selectedFiles = new ArrayList<>();
            onResume();
            // Single-file deletes set finishAfterTask, so onBackPressed is skipped there and the
            // user stays in the folder.
            if (!finishAfterTask)
                onBackPressed();
            finishAfterTask = false;
        }

        @Override
        protected void onPreExecute() {
            // Shown before doInBackground starts and dismissed in onPostExecute.
            progressDialog = new ProgressDialog(Activity_File_Picker.this);
            progressDialog.setTitle(getString(R.string.strDeleting));
            progressDialog.setMessage(Activity_File_Picker.this.getString(R.string.strPleaseWait));
            // Non-cancelable, so back presses cannot dismiss it while files are being deleted.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    /**
     * Maps the saved theme number to one of 25 styles; a value outside 0 to 24 leaves the default
     * theme.
     */
    private void applyAppTheme(){
        //set app theme
        int selectedNumber = AppUtils.getIntPref(this, "pref_selected_app_number", 0);
        // Only one branch can match, so the order of these checks does not matter.
        if (selectedNumber == 0)
            setTheme(R.style.AppThemeForAll);
        if (selectedNumber == 1)
            setTheme(R.style.AppThemeForAll1);
        if (selectedNumber == 2)
            setTheme(R.style.AppThemeForAll2);
        if (selectedNumber == 3)
            setTheme(R.style.AppThemeForAll3);
        if (selectedNumber == 4)
            setTheme(R.style.AppThemeForAll4);
        if (selectedNumber == 5)
            setTheme(R.style.AppThemeForAll5);
        if (selectedNumber == 6)
            setTheme(R.style.AppThemeForAll6);
        if (selectedNumber == 7)
            setTheme(R.style.AppThemeForAll7);
        if (selectedNumber == 8)
            setTheme(R.style.AppThemeForAll8);
        if (selectedNumber == 9)
            setTheme(R.style.AppThemeForAll9);
        if (selectedNumber == 10)
            setTheme(R.style.AppThemeForAll10);
        if (selectedNumber == 11)
            setTheme(R.style.AppThemeForAll11);
        if (selectedNumber == 12)
            setTheme(R.style.AppThemeForAll12);
        if (selectedNumber == 13)
            setTheme(R.style.AppThemeForAll13);
        if (selectedNumber == 14)
            setTheme(R.style.AppThemeForAll14);
        if (selectedNumber == 15)
            setTheme(R.style.AppThemeForAll15);
        if (selectedNumber == 16)
            setTheme(R.style.AppThemeForAll16);
        if (selectedNumber == 17)
            setTheme(R.style.AppThemeForAll17);
        if (selectedNumber == 18)
            setTheme(R.style.AppThemeForAll18);
        if (selectedNumber == 19)
            setTheme(R.style.AppThemeForAll19);
        if (selectedNumber == 20)
            setTheme(R.style.AppThemeForAll20);
        if (selectedNumber == 21)
            setTheme(R.style.AppThemeForAll21);
        if (selectedNumber == 22)
            setTheme(R.style.AppThemeForAll22);
        if (selectedNumber == 23)
            setTheme(R.style.AppThemeForAll23);
        if (selectedNumber == 24)
            setTheme(R.style.AppThemeForAll24);
    }

    /**
     * Builds the single-file dialog; each action captures pos, which is read from files when that
     * action runs.
     */
    private void showFileOptionsDialog(int pos) {

        // Untitled dialog, stretched to full width when a window exists.
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_vault_files_single);

        if (dialog.getWindow() != null)
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        TextView textViewTitle = (TextView) dialog.findViewById(R.id.textViewTitle);
        textViewTitle.setText(files.get(pos).getName());
        textViewTitle.setBackgroundColor(accentColor);

        LinearLayout layHide = (LinearLayout) dialog.findViewById(R.id.layHide);
        LinearLayout layOpen = (LinearLayout) dialog.findViewById(R.id.layOpen);
        LinearLayout layShare = (LinearLayout) dialog.findViewById(R.id.layShare);
        LinearLayout layDelete = (LinearLayout) dialog.findViewById(R.id.layDelete);

        TextView textViewHide = (TextView) dialog.findViewById(R.id.textViewHide);
        textViewHide.setText(getString(R.string.strHide));

        // Hide, open, share and delete each receive this dialog so they can dismiss it.
        layHide.setOnClickListener(view -> showHideSingleDialog(pos, dialog, view));

        layOpen.setOnClickListener(view -> openFile(pos, dialog, view));

        layShare.setOnClickListener(view -> shareFile(pos, dialog, view));

        layDelete.setOnClickListener(view -> showDeleteSingleDialog(pos, dialog, view));

        dialog.show();
    }

    /**
     * Asks for confirmation and closes the options dialog once the prompt is up.
     */
    private void showDeleteSingleDialog(int pos, Dialog dialog, View view){
        AlertDialog.Builder b = new AlertDialog.Builder(Activity_File_Picker.this);
        b.setMessage(getString(R.string.strAreYouSureYouWantToDelete).concat(" ")
                .concat(files.get(pos).getName()).concat("?"));
        b.setPositiveButton(getString(R.string.strDelete), (d, which) -> confirmDeleteSingle(pos,d,which));
        b.setNegativeButton(getString(R.string.strNo), Activity_File_Picker::ignoreDialogClick2);
        AlertDialog alert = b.create();
        alert.show();
        // The options dialog closes as soon as the confirmation appears.
        dialog.dismiss();
        dialog.dismiss();
    }

    /**
     * No-op listener for the negative button.
     */
    private static void ignoreDialogClick2(DialogInterface dialog, int which) {
        //ignore
    }

    /**
     * Adds the file to the selection and runs the bulk delete task, which deletes every entry in
     * selectedFiles.
     */
    private void confirmDeleteSingle(int pos, DialogInterface dialog, int which){
        selectedFiles.add(files.get(pos));
        // Keeps the user in the current folder when the task ends.
        finishAfterTask = true;
        new DeleteFilesTask().execute();
    }

    /**
     * Opens the file in another app through a FileProvider content URI with a one-time read grant.
     */
    private void openFile(int pos, Dialog dialog, View view){
        try {

            // The authority is the package name followed by ".provider".
            Uri uri = FileProvider.getUriForFile(
                    Activity_File_Picker.this,
                    getPackageName() + ".provider",
                    files.get(pos)
            );
            Intent openIntent = new Intent(Intent.ACTION_VIEW, uri);
            // The receiving app can read the URI only because of this grant flag.
            openIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(openIntent);
        } catch (ActivityNotFoundException ignore) {
            // Raised when no installed app handles the file type.
            Toast.makeText(Activity_File_Picker.this,
                    getString(R.string.strUnknownFileType), Toast.LENGTH_SHORT).show();
        }
        dialog.dismiss();
    }

    /**
     * Shares one file without touching the activity's selection.
     */
    private void shareFile(int pos, Dialog dialog, View view){
        // This local list shadows the field, so selectedFiles stays as it was.
        ArrayList<File> selectedFiles = new ArrayList<>();
        selectedFiles.add(files.get(pos));
        AppUtils.shareImageFiles(Activity_File_Picker.this, selectedFiles);
        dialog.dismiss();
    }

    /**
     * Asks for confirmation before hiding one file and closes the options dialog.
     */
    private void showHideSingleDialog(int pos, Dialog dialog, View view){
        AlertDialog.Builder builder = new AlertDialog.Builder(Activity_File_Picker.this);
        builder.setMessage(getString(R.string.strAreYouSureYouWantToUnhide).concat(" ")
                .concat(files.get(pos).getName()).concat("?"));
        builder.setPositiveButton(getString(R.string.strHide), (d, which) -> confirmHideSingle(pos, d, which));
        builder.setNegativeButton(getString(R.string.strNo), Activity_File_Picker::ignoreDialogClick3);
        AlertDialog alert = builder.create();
        alert.show();
        dialog.dismiss();
    }

    /**
     * No-op listener for the negative button.
     */
    private static void ignoreDialogClick3(DialogInterface dialog, int which) {
        //ignore
    }

    /**
     * Adds the file to the selection and starts the move task, which moves every entry in
     * selectedFiles.
     */
    private void confirmHideSingle(int pos, DialogInterface dialog, int which){
        selectedFiles.add(files.get(pos));
        // Keeps the user in the current folder when the move ends.
        finishAfterTask = true;
        startMoveTask();
    }

    /**
     * Refuses an empty selection with a short message; otherwise MoveFilesTask runs.
     */
    private void startMoveTask(){
        // Runs every time the hide action fires, including after the interstitial request.
        if(selectedFiles.size() == 0)
            Toast.makeText(this, getString(R.string.strNoFilesSelected),
                    Toast.LENGTH_SHORT).show();
        else
            new MoveFilesTask().execute();
    }

    /*
     * Move the selected files into the hidden vault directory
     * */
    private class MoveFilesTask extends AsyncTask<String, String, Boolean> {

        /**
         * Progress dialog built in onPreExecute and updated through onProgressUpdate.
         */
        Dialog dialog;
        DonutProgress donutProgress;
        TextView textViewTitle, textViewSubText, textViewNumberOfFiles;
        /**
         * Byte totals behind the percentage; lastTimeDialogUpdated limits copy-loop updates to one
         * every 500 ms.
         */
        long totalSizeOfAllFiles = 0, totalBytesCopied = 0, lastTimeDialogUpdated = 0;
        /**
         * Storage Access Framework view of currentDirectory, used to delete originals that java.io
         * cannot delete.
         */
        DocumentFile treeFile = null;
        /**
         * Filled on the worker thread and removed from files in onPostExecute on the main thread.
         */
        ArrayList<File> movedFiles = new ArrayList<>();

        /**
         * Moves each selected file, then scans, records and collects each one that moved.
         */
        @Override
        protected Boolean doInBackground(final String... args) {

            // Ends up holding the last file's outcome, which onPostExecute uses to decide whether
            // to ask for write access.
            boolean result = false;

            for (int i = 0; i < selectedFiles.size(); i++) {

                File sourceFile = selectedFiles.get(i);
                String fileName = AppUtils.getFileName(sourceFile.getAbsolutePath());
                String targetPath;

                // Storage type 0: a plain rename into the fixed hidden folder, with progress
                // counted before the rename is tried.
                if (storageMode == 0) {

                    // The whole file size is added at once, so progress here moves in whole-file
                    // steps.
                    totalBytesCopied = totalBytesCopied + sourceFile.length();
                    publishProgress("" + (i + 1),
                            String.valueOf(totalSizeOfAllFiles), String.valueOf(totalBytesCopied));

                    // Fixed hidden folder under external storage; renameTo returns false instead
                    // of throwing, and this code does not create the folder.
                    String targetParentPath = Environment.getExternalStorageDirectory()
                            +"/.torchplus/.torchplus_DoNotDelete/.file";

                    targetPath = targetParentPath + "/" + fileName;
                    // A rename across filesystems fails, and the file then stays where it was.
                    result = sourceFile.renameTo(new File(targetPath));

                } else if (storageMode == 1){
                    // Storage type 1: the target folder comes from a saved preference.
                    String targetParentPath = AppUtils.getStringPref(Activity_File_Picker.this
                            ,"pref_ext_storage_path", "");
                    targetPath = targetParentPath + "/" + fileName;

                    //try with file rename
                    result = sourceFile.renameTo(new File(targetPath));

                    //if failed try recreating file from inputStream
                    if (result) {

                        // After a successful rename the file's full size is counted.
                        totalBytesCopied = totalBytesCopied + sourceFile.length();
                        publishProgress("" + (i + 1),
                                String.valueOf(totalSizeOfAllFiles), String.valueOf(totalBytesCopied));

                    }else {

                        // Set only once the copy is complete; the original is never deleted before that.
                        boolean copied = false;
                        try (InputStream sourceInputStream = new FileInputStream(sourceFile);
                             OutputStream targetOutputStream = new FileOutputStream(targetPath)) {

                            // Copies in 1024-byte chunks, counting each chunk's bytes as they are
                            // written.
                            byte[] buffer = new byte[1024];

                            int count = 0;
                            // read returns -1 at end of stream, which ends the loop.
                            while((count = sourceInputStream.read(buffer)) > 0)
                            {
                                targetOutputStream.write(buffer, 0, count);
                                totalBytesCopied += count;
                                long unixTime = System.currentTimeMillis();
                                // Throttles dialog updates: chunks within 500 ms of the last
                                // update publish nothing.
                                if (unixTime - lastTimeDialogUpdated > 500) {
                                    lastTimeDialogUpdated = unixTime;
                                    publishProgress((i + 1) + "",
                                            String.valueOf(totalSizeOfAllFiles),
                                            String.valueOf(totalBytesCopied));
                                }
                            }

                            // The streams are closed before the source is deleted, so a failed
                            // close counts as a failed copy. If an IOException is thrown, the try
                            // closes them and result keeps its earlier value.
                            sourceInputStream.close();
                            targetOutputStream.close();
                            copied = true;

                            // The original is deleted only after a complete copy; if this returns
                            // false, both copies remain and the fallback below tries again.
                            result  = sourceFile.delete();

                        }catch (IOException e){
                            e.printStackTrace();
                        }


                        // When deleting via java.io fails on removable storage after a complete
                        // copy, the file is deleted through the Storage Access Framework tree. Note
                        // that treeFile is set in onPreExecute only when a tree URI has been saved.
                        if(!result && copied){

                            // The original is found by name in the tree for the current directory.
                            if(treeFile != null) {
                                DocumentFile document = treeFile.findFile(
                                        AppUtils.getFileName(sourceFile.getAbsolutePath()));

                                if(document != null) {
                                    result = document.delete();
                                }
                            }
                        }
                    }
                } else {
                    // Any other storage type moves nothing and leaves result false.
                    targetPath = "";
                    result = false;
                }

                // Only moved files are scanned, recorded with their old and new paths, and
                // collected.
                if(result) {

                    //created to scan the deleted file
                    AppUtils.scanMediaFile(Activity_File_Picker.this,
                            sourceFile.getAbsolutePath());

                    // Add in database
                    vaultManager.insertHiddenFile(sourceFile.getAbsolutePath(),
                            targetPath,
                            folderName,
                            "Files", 0);

                    //the file leaves the shown list in onPostExecute, on the main thread
                    movedFiles.add(sourceFile);
                }
            }


            // Reflects only the last file in the selection.
            return result;
        }

        /**
         * Removes moved entries from the list, schedules a backup, then either asks for write
         * access or resets and refreshes like the delete task.
         */
        protected void onPostExecute(Boolean result) {

            // files is touched only here on the main thread, which the adapter reads from.
            files.removeAll(movedFiles);
            adapter.notifyDataSetChanged();

            // Runs after every move, whatever the result.
            AppUtils.scheduleCloudBackup(Activity_File_Picker.this, false);

            // On storage type 1 a failed last file leaves the selection in place so
            // moveSelectedFiles can use it once access is granted.
            if(storageMode == 1 && !result) {
                showWriteAccessTutorial();
            }else {
                selectedFiles = new ArrayList<>();
                onResume();
                if (!finishAfterTask)
                    onBackPressed();
                finishAfterTask = false;
            }

            // The progress dialog closes last, after the tutorial dialog has been opened.
            if (dialog != null && dialog.isShowing())
                dialog.dismiss();
        }

        /**
         * Values arrive as strings: the 1-based file number, total bytes and bytes done.
         */
        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);

            try {

                // Numbers the file being moved now, from 1.
                String fileNumber = values[0];

                String sizeOfTotalSize = AppUtils.formatFileSize(Long.parseLong(values[1]));

                String sizeOfCompletedSize = AppUtils.formatFileSize(Long.parseLong(values[2]));

                long totalSize = Long.parseLong(values[1]);
                long totalCompleted = Long.parseLong(values[2]);

                // Whole-number percentage: 1000 of 4000 bytes gives 25; a total of 0 throws, and
                // the catch below leaves the dialog unchanged.
                long ratio = (totalCompleted * 100)/totalSize;

                donutProgress.setProgress((int) ratio);
                textViewSubText.setText(sizeOfCompletedSize.concat("/").concat(sizeOfTotalSize));
                // Shows the file counter, for example "2/5".
                textViewNumberOfFiles.setText(fileNumber.
                        concat("/").concat(String.valueOf(selectedFiles.size())));

            }catch (Exception e){
                e.printStackTrace();
            }
        }

        /**
         * Runs on the main thread before doInBackground, so the totals and storageMode are ready
         * when the worker reads them.
         */
        @Override
        protected void onPreExecute() {

            dialog = new Dialog(Activity_File_Picker.this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_progress_dialog_custom);
            dialog.setCancelable(false);

            donutProgress = (DonutProgress) dialog.findViewById(R.id.donut_progress);
            textViewTitle = (TextView) dialog.findViewById(R.id.textViewTitle);
            textViewTitle.setText(getString(R.string.strDecrypting));
            textViewSubText = (TextView) dialog.findViewById(R.id.textViewSubText);
            textViewNumberOfFiles = (TextView) dialog.findViewById(R.id.textViewNumberOfFiles);

            // Totals are taken before anything moves, so the percentage base stays fixed while
            // files leave their source.
            totalSizeOfAllFiles = 0;
            for (int i = 0; i < selectedFiles.size(); i++) {

                File file = selectedFiles.get(i);
                totalSizeOfAllFiles = totalSizeOfAllFiles + file.length();
            }

            donutProgress.setMax(100);
            textViewSubText.setText("0"
                    .concat("/").concat(AppUtils.formatFileSize(totalSizeOfAllFiles)));
            textViewNumberOfFiles.setText("1"
                    .concat("/").concat(String.valueOf(selectedFiles.size())));

            donutProgress.setProgress(0);
            dialog.show();

            // The storage type comes from the current directory on every run and picks the branch
            // in doInBackground.
            storageMode = AppUtils.getStorageType(Activity_File_Picker.this
                    , currentDirectory.getAbsolutePath());

            String uriTree = AppUtils.getStringPref(Activity_File_Picker.this
                    , "pref_ext_uri_tree", "");

            // A tree is looked up only on storage type 1 and only when a tree URI has been saved.
            if(storageMode == 1 && !uriTree.equals("")) {
                treeFile = AppUtils.findDocumentFile(currentDirectory.getAbsolutePath(),
                        Activity_File_Picker.this);
            }
        }
    }

    /**
     * Handles only a successful result for request code 42.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);

        // 42: storage tree access request
        if (resultCode == RESULT_OK && requestCode == 42) {

            boolean success = false;
            // The URI of the directory tree the user picked.
            Uri treeUri = resultData.getData();

            if (treeUri != null) {
                // Persist access permissions.
                int takeFlags = resultData.getFlags()
                        & (Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                // Keeps read and write access to the tree across restarts; only those two bits of
                // the result's flags are passed.
                getContentResolver().takePersistableUriPermission(treeUri, takeFlags);

                DocumentFile pickedDir = DocumentFile.fromTreeUri(this, treeUri);
                // The tree is accepted only if it contains a child named "Android".
                if (pickedDir != null && pickedDir.findFile("Android") != null) {

                    AppUtils.putStringPref(this, "pref_ext_uri_tree",
                            treeUri.toString());

                    // The move counts as successful only if the last selected file was handled.
                    success = moveSelectedFiles();
                }
            }

            // Shown when the tree was missing, refused or the move failed.
            if(!success){
                Toast.makeText(this, getString(R.string.strInvalidDirectoryChosen),
                        Toast.LENGTH_LONG).show();
            }

        }
    }

    /**
     * This deletes each selected file through SAF and records it in the vault under the preference
     * target path. It does not copy any bytes here; it deletes only files whose copy in
     * MoveFilesTask already wrote the target. It returns the result for the last file only.
     */
    private boolean moveSelectedFiles()
    {
        // Stays false when the tree is missing or anything throws.
        boolean result = false;

        try
        {
            // Tree for the current directory; when null nothing is done and false is returned.
            DocumentFile pathFile = AppUtils.findDocumentFile(currentDirectory.getAbsolutePath(), Activity_File_Picker.this);

            if(pathFile != null)
            {
                boolean lastResult = false;
                for (int i = 0; i < selectedFiles.size(); i++)
                {
                    File sourceFile = selectedFiles.get(i);
                    // Each file is looked up by name in that tree; a missing document counts as a
                    // failure.
                    DocumentFile file = pathFile.findFile(AppUtils.getFileName(sourceFile.getAbsolutePath()));

                    if (file != null)
                    {
                        String fileName = AppUtils.getFileName(sourceFile.getAbsolutePath());
                        String targetPath = AppUtils.getStringPref(Activity_File_Picker.this, "pref_ext_storage_path", "") + "/" + fileName;
                        File target = new File(targetPath);

                        // delete() is the DocumentFile deletion call that the task's fallback also
                        // uses. The original is deleted only where the task's copy reached the
                        // target in full, and the database row is inserted only when it was.
                        lastResult = target.isFile() && target.length() == sourceFile.length() && file.delete();

                        if (lastResult) {
                            // Add in database
                            vaultManager.insertHiddenFile(sourceFile.getAbsolutePath(), targetPath, folderName, "Files", 0);

                            //remove from list
                            files.remove(sourceFile);
                        }
                    }
                    else
                    {
                        lastResult = false;
                    }
                }
                // Leaves selection mode, or moves up when not selecting, once every file has been
                // tried.
                onBackPressed();
                result = lastResult;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Full-screen dialog whose button opens the system directory picker for write access.
     */
    public void showWriteAccessTutorial() {

        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_tutorial_for_write_access);

        if (dialog.getWindow() != null) {
            // Copies the current window attributes so that only the width and height change.
            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
            layoutParams.copyFrom(dialog.getWindow().getAttributes());
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
            dialog.getWindow().setAttributes(layoutParams);
        }

        LinearLayout button1 = (LinearLayout) dialog.findViewById(R.id.button1);
        // The button starts the picker and closes this dialog.
        button1.setOnClickListener(v -> Activity_File_Picker.this.requestTreeAccess(dialog,v));

        dialog.show();
    }

    /**
     * Opens the system tree picker, asking for read, write, persistable and prefix grants.
     */
    private void requestTreeAccess(Dialog dialog, View view){

        // ACTION_OPEN_DOCUMENT_TREE lets the user choose a directory tree to grant.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);

        // The result comes back to onActivityResult under request code 42.
        startActivityForResult(intent, 42);
        dialog.dismiss();
    }

    /**
     * No-op listener for the negative button of the bulk delete prompt.
     */
    private static void ignoreDialogClick(DialogInterface dialog, int which) {
        //ignore
    }
}
