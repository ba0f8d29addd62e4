/*
 * Shows the device's videos as a grid of folders and opens the tapped folder in
 * VideosGalleryVideosActivity. Each resume starts LoadVideosTask, which reads video file paths
 * from MediaStore off the main thread. Back on the main thread, groupVideosByFolder and
 * sortFoldersByName rebuild three parallel lists in which one index describes one folder. The grid
 * adapter reads those lists together with filePaths and columnWidth, and within this class they
 * are replaced only from the task's main-thread callbacks. The theme and the ad setup are chosen
 * from stored preferences in onCreate.
 */
package com.ixlevik.torchplus.plus.videos;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.ixlevik.torchplus.R;
import com.ixlevik.torchplus.activities.BaseActivity;
import com.ixlevik.torchplus.utils.AppUtils;
import com.ixlevik.torchplus.utils.TorchPlusDbHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.ece.owngallery.ui.helpercomponent.ApplicationOwnGallery;

public class VideosGalleryFoldersActivity extends BaseActivity {
    GridView gridView;
    FloatingActionButton fab;
    ProgressBar progressBar;
    TorchPlusDbHelper dbHelper;
    /**
     * Edge length in pixels of each square tile; 100 is used only until onPostExecute computes it
     * from the screen width.
     */
    int columnWidth = 100;
    /**
     * Every video path from the last MediaStore query, newest first; countVideosInFolder scans it
     * for each tile, so it has to match the folder lists built from it.
     */
    ArrayList<String> filePaths = new ArrayList<>();
    /**
     * Parallel lists: index i of folderNames, folderPaths and videoPaths gives the same folder's
     * last path segment, full directory path and thumbnail video, so any reorder must move all
     * three together.
     */
    ArrayList<String> folderNames = new ArrayList<>();
    ArrayList<String> folderPaths = new ArrayList<>();
    ArrayList<String> videoPaths = new ArrayList<>();
    int themeIndex;
    /**
     * Received as an intent extra in onCreate and forwarded unchanged when a folder is opened;
     * stays empty when the intent has no extras.
     */
    String folderName = "";

    /**
     * Sorts by name with String natural order, which is case-sensitive, so "Zoo" comes before
     * "apps". Each sorted name is looked up in the remaining originals and that entry is then
     * removed from all three lists. The removal lets duplicate names work: with two folders named
     * Camera under /a and /b, the first lookup finds /a, it is removed, and the second lookup
     * finds /b.
     */
    private void sortFoldersByName() {
        List<String> sortedFolderNames = new ArrayList<>(folderNames);
        List<String> sortedFolderPaths = new ArrayList<>();
        List<String> sortedVideoPaths = new ArrayList<>();
        Collections.sort(sortedFolderNames);
        for (int i = 0; i < sortedFolderNames.size(); i++) {
            int oldIndex = folderNames.indexOf(sortedFolderNames.get(i));
            sortedFolderPaths.add(folderPaths.get(oldIndex));
            sortedVideoPaths.add(videoPaths.get(oldIndex));

            folderNames.remove(oldIndex);
            folderPaths.remove(oldIndex);
            videoPaths.remove(oldIndex);
        }
        folderNames = new ArrayList<>(sortedFolderNames);
        folderPaths = new ArrayList<>(sortedFolderPaths);
        videoPaths = new ArrayList<>(sortedVideoPaths);
    }

    private boolean isTablet(Context context) {
        // The size bits are masked out of screenLayout; large and xlarge both count as tablets.
        boolean xlarge = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
        boolean large = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
        return (xlarge || large);
    }

    /**
     * Maps a stored index from 0 to 24 to one of the AppThemeForAll styles; any other value sets
     * no theme, so the activity keeps its default. It has to run before setContentView, because
     * setTheme does not restyle views that are already inflated.
     */
    private void applyTheme() {
        if (themeIndex == 0) {
            setTheme(R.style.AppThemeForAll);
        }
        if (themeIndex == 1) {
            setTheme(R.style.AppThemeForAll1);
        }   if (themeIndex == 2) {
            setTheme(R.style.AppThemeForAll2);
        }   if (themeIndex == 3) {
            setTheme(R.style.AppThemeForAll3);
        }   if (themeIndex == 4) {
            setTheme(R.style.AppThemeForAll4);
        }   if (themeIndex == 5) {
            setTheme(R.style.AppThemeForAll5);
        }   if (themeIndex == 6) {
            setTheme(R.style.AppThemeForAll6);
        }   if (themeIndex == 7) {
            setTheme(R.style.AppThemeForAll7);
        }   if (themeIndex == 8) {
            setTheme(R.style.AppThemeForAll8);
        }   if (themeIndex == 9) {
            setTheme(R.style.AppThemeForAll9);
        }   if (themeIndex == 10) {
            setTheme(R.style.AppThemeForAll10);
        }   if (themeIndex == 11) {
            setTheme(R.style.AppThemeForAll11);
        }   if (themeIndex == 12) {
            setTheme(R.style.AppThemeForAll12);
        }   if (themeIndex == 13) {
            setTheme(R.style.AppThemeForAll13);
        }   if (themeIndex == 14) {
            setTheme(R.style.AppThemeForAll14);
        }   if (themeIndex == 15) {
            setTheme(R.style.AppThemeForAll15);
        }   if (themeIndex == 16) {
            setTheme(R.style.AppThemeForAll16);
        }   if (themeIndex == 17) {
            setTheme(R.style.AppThemeForAll17);
        }   if (themeIndex == 18) {
            setTheme(R.style.AppThemeForAll18);
        }   if (themeIndex == 19) {
            setTheme(R.style.AppThemeForAll19);
        }   if (themeIndex == 20) {
            setTheme(R.style.AppThemeForAll20);
        }   if (themeIndex == 21) {
            setTheme(R.style.AppThemeForAll21);
        }   if (themeIndex == 22) {
            setTheme(R.style.AppThemeForAll22);
        }   if (themeIndex == 23) {
            setTheme(R.style.AppThemeForAll23);
        }   if (themeIndex == 24) {
            setTheme(R.style.AppThemeForAll24);
        }

    }
    /**
     * Requests a banner for the adView in the layout; the listener makes the view visible only
     * once onAdLoaded fires.
     */
    private void setupAds() {
        final AdView adView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);


        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(LoadAdError error) {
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
     * Rebuilds the three folder lists from filePaths, adding one entry per distinct parent
     * directory in the order folders are first met. The existence check is a linear scan over
     * folderPaths, so the cost grows with files times folders.
     */
    public void groupVideosByFolder() {
        folderNames = new ArrayList<>();
        folderPaths = new ArrayList<>();
        videoPaths = new ArrayList<>();
        for (int i = 0; i < filePaths.size(); i++) {
            String fullPath = filePaths.get(i);
            String videoPath = filePaths.get(i);
            // Trace: "/storage/emulated/0/DCIM/Camera/a.mp4" becomes the path
            // "/storage/emulated/0/DCIM/Camera" and the name "Camera". Paths without a slash would
            // fail here, so doInBackground filters them out.
            fullPath = fullPath.substring(0, fullPath.lastIndexOf("/"));
            String folderName = fullPath.substring(fullPath.lastIndexOf("/") + 1, fullPath.length());
            // The empty-list case and the not-found case add the same three entries. The first
            // video met for a folder becomes its thumbnail, which is its newest one because the
            // query is sorted by DATE_MODIFIED descending.
            if (folderPaths.size() == 0) {
                folderNames.add(folderName);
                folderPaths.add(fullPath);
                videoPaths.add(videoPath);
            } else {
                boolean folderExists = false;
                for (int j = 0; j < folderPaths.size(); j++) {
                    if (folderPaths.get(j).equals(fullPath)) {
                        // The flag is set when the folder already exists, so true
                        // means skip adding.
                        folderExists = true;
                    }
                }
                if (!folderExists) {
                    folderNames.add(folderName);
                    folderPaths.add(fullPath);
                    videoPaths.add(videoPath);
                }
            }
        }
    }

    /**
     * Counts files whose parent directory equals folderPath exactly, so videos in subfolders are
     * not included: for "/x/Camera", "/x/Camera/a.mp4" counts but "/x/Camera/old/b.mp4" does not.
     * The count is returned as a String for setText and is recomputed over all paths on each call.
     */
    public String countVideosInFolder(String folderPath) {
        int count = 0;
        for (int i = 0; i < filePaths.size(); i++) {
            String fullPath = filePaths.get(i);
            fullPath = fullPath.substring(0, fullPath.lastIndexOf("/"));
            if (fullPath.equals(folderPath))
                count++;
        }
        return count + "";
    }

    /**
     * Reloads the video list on each resume. The background step only queries; filePaths and the
     * folder lists that the adapter reads are replaced on the main thread in onPostExecute.
     */
    private class LoadVideosTask extends AsyncTask<String, String, String> {
        ContentResolver cr;
        ArrayList<String> loadedPaths = new ArrayList<String>();

        /**
         * Only filePaths is cleared here; the folder lists keep their old entries, so the grid
         * still shows the previous tiles until onPostExecute replaces them.
         */
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
            filePaths = new ArrayList<String>();
        }

        protected String doInBackground(String... paths) {
            try {
                cr = getContentResolver();
                String[] projection = {MediaStore.Video.Media._ID, MediaStore.Video.Media.TITLE,
                        MediaStore.Video.Media.DATA, MediaStore.Video.Media.MIME_TYPE,
                        MediaStore.Video.Media.SIZE, MediaStore.Video.Media.DATE_MODIFIED};
                // Query all videos on external storage, newest first
                Cursor cursor = cr.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection,
                        null, null, MediaStore.Video.Media.DATE_MODIFIED + " DESC");
                // moveToFirst returns false on an empty result, so a device with no videos leaves
                // loadedPaths empty and the grid ends with no tiles.
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        int dataColumnIndex = cursor
                                .getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
                        String filePath = cursor.getString(dataColumnIndex);
                        // A row without a usable path is skipped, so it cannot stop the grouping.
                        if (filePath != null && filePath.contains("/"))
                            loadedPaths.add(filePath);
                    } while (cursor.moveToNext());
                }
                if (cursor != null)
                    cursor.close();

            } catch (Exception e) {

            }

            // Any exception from the query is swallowed and the paths read so far are kept. The
            // return value carries nothing, and onPostExecute ignores its argument.
            return null;
        }

        /**
         * Runs on the main thread, swapping in the new paths and then grouping before sorting,
         * since sorting works on the grouped lists.
         */
        protected void onPostExecute(String dummy) {
            super.onPostExecute("");
            filePaths = loadedPaths;
            groupVideosByFolder();
            sortFoldersByName();

            // Four columns on large or xlarge screens, otherwise two. The width leaves a 10 dp gap
            // before, between and after the columns: if dpToPx(10) gives 30 on a 1080-pixel-wide
            // display, two columns give (1080 - 30 * 3) / 2 = 495.
            int columnCount = isTablet(VideosGalleryFoldersActivity.this) ? 4 : 2;
            columnWidth = (ApplicationOwnGallery.displaySize.x - (ApplicationOwnGallery.dpToPx(10.0F) * (columnCount
                    + 1))) / columnCount;
            gridView.setColumnWidth(columnWidth);

            // The adapter is attached on the first load only; later resumes just notify it,
            // because it reads the fields that were replaced.
            if (gridView.getAdapter() == null)
                gridView.setAdapter(adapter);
            else
                adapter.notifyDataSetChanged();
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * getItem and getItemId return placeholders; getView and the click listener use the position
     * directly as an index into the parallel folder lists.
     */
    private BaseAdapter adapter = new BaseAdapter() {
        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        public int getCount() {
            return folderPaths.size();
        }

        @SuppressLint({"ViewHolder", "InflateParams"})
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled tile is refilled in full below, including the menu icon's visibility, so
            // nothing from its previous folder remains.
            if (convertView == null) {
                LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = mInflater.inflate(
                        R.layout.plus_fragment_videos_folder_list_items, parent, false);
            }
            try {
                // The layout params exist because the view was inflated against the grid with
                // attachToRoot false; setting width and height to columnWidth keeps every tile
                // square.
                ViewGroup.LayoutParams layoutParams = convertView.getLayoutParams();
                layoutParams.width = columnWidth;
                layoutParams.height = columnWidth;
                convertView.setLayoutParams(layoutParams);

                TextView textViewFolderName = (TextView) convertView
                        .findViewById(R.id.textViewFolderName);
                TextView textViewFolderItemCount = (TextView) convertView
                        .findViewById(R.id.textViewFolderItemCount);
                ImageView imageView = (ImageView) convertView
                        .findViewById(R.id.imageView1);
                ImageView imageViewMenu = (ImageView) convertView
                        .findViewById(R.id.imageViewMenu);
                imageViewMenu.setImageResource(R.drawable.ic_sd_card);
                textViewFolderName.setText(folderNames.get(position));
                textViewFolderItemCount.setText(countVideosInFolder(folderPaths.get(position)));
                String video_path = videoPaths.get(position);

                // Glide loads an image from the folder's thumbnail video file, crops it to fill
                // the tile, and shows the placeholder drawable if that load fails.
                RequestBuilder<Drawable> builder = Glide.with(convertView.getContext()).load(new File(video_path));
                builder.centerCrop().error(R.drawable.ic_video_placeholder).into(imageView);

                // Strip the app-specific suffix to get the external storage root
                String ext_path = getSharedPreferences("preferences", Context.MODE_PRIVATE).getString("pref_ext_storage_path", "").replace(("Android/data/" + getPackageName()) + "/files/" + ".torchplus_DoNotDelete/.file", "");
                // For example, a stored
                // "/storage/sdcard1/Android/data/<package>/files/.torchplus_DoNotDelete/.file"
                // becomes "/storage/sdcard1/", and the SD card icon is shown only for folders
                // under that root. An empty preference hides the icon on every tile.
                if (!ext_path.equals("")) {
                    String folderPath = folderPaths.get(position);
                    if (folderPath.startsWith(ext_path)) {
                        imageViewMenu.setVisibility(View.VISIBLE);
                    } else {
                        imageViewMenu.setVisibility(View.GONE);
                    }
                } else {
                    imageViewMenu.setVisibility(View.GONE);
                }
            } catch (Exception e) {

            }
            // Any failure while filling the tile is swallowed, and the view is returned as far as
            // it got filled.
            return convertView;
        }

    };

    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences settings = getSharedPreferences("preferences", Context.MODE_PRIVATE);
        themeIndex = settings.getInt("pref_selected_app_number", 0);

            // Applied after super.onCreate but before setContentView, so the inflated layout picks
            // up the theme.
            applyTheme();
        AppUtils.applyAppLocale(this);
        setContentView(R.layout.plus_fragment_images);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setTitle(getString(R.string.strAddVideos));

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // If the bundle lacks this key, getString gives null, and that null is forwarded as it
            // is.
            folderName = extras.getString("FOLDER_NAME");
        }
        gridView = findViewById(R.id.gridView1);
        fab = findViewById(R.id.fab);
        fab.hide();
        progressBar = findViewById(R.id.progressBar);
        dbHelper = new TorchPlusDbHelper(this);

        // The position indexes folderPaths directly. The FOLDER_NAME extra passed on is this
        // screen's own extra, not the tapped folder's name.
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                Intent intent = new Intent(VideosGalleryFoldersActivity.this,
                        VideosGalleryVideosActivity.class);
                intent.putExtra("FOLDER_PATH", folderPaths.get(position));
                intent.putExtra("FOLDER_NAME", folderName);
                startActivity(intent);
            }
        });
        // Ads are requested only while the purchase preference is false, so with the flag set the
        // adView is never loaded.
        if (!AppUtils.getBooleanPref(this, "pref_pro_app_purchased", false)) {
            setupAds();
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new task is created on every resume because an AsyncTask instance can run only once;
        // this reloads the folders each time the screen returns to the foreground.
        new LoadVideosTask().execute();
    }

}
