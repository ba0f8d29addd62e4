/*
 * Shows the device's image folders as a grid of square tiles and opens the image list of whichever
 * folder is tapped. Each onResume starts LoadFoldersTask, which reads every image path from
 * MediaStore off the main thread, newest first. Back on the main thread, onPostExecute stores
 * those paths, groups them by parent directory with buildFolderLists, reorders the result with
 * sortFoldersByName, sizes the tiles, and then attaches or refreshes folderAdapter. The adapter
 * reads three parallel lists by position and counts each folder's images from allImagePaths, so
 * all four lists must be rebuilt together before the grid is told of a change.
 */
package com.ixlevik.torchplus.plus.images;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.ixlevik.torchplus.R;
import com.ixlevik.torchplus.activities.BaseActivity;
import com.ixlevik.torchplus.utils.AppUtils;
import com.ixlevik.torchplus.utils.TorchPlusDbHelper;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.ece.owngallery.ui.helpercomponent.ApplicationOwnGallery;

public class ImagesGalleryFoldersActivity extends BaseActivity {


    GridView gridView;

    FloatingActionButton fab;
    ProgressBar progressBar;
    TorchPlusDbHelper dbHelper;

    /**
     * Theme index read from preferences in onCreate; applyTheme maps 0 to 24 onto a style and
     * leaves the default theme for any other value.
     */
    int selectedAppNumber;
    /**
     * Side length in pixels of every tile; stays 100 until the first load finishes and recomputes
     * it from the screen width.
     */
    int itemSize = 100;

    /**
     * Every image path from the latest query, newest first; folder counts are taken from this
     * list, not from the folder lists.
     */
    ArrayList<String> allImagePaths = new ArrayList<String>();
    /**
     * Index i of folderNames, folderPaths and firstImagePaths describes the same folder, so any
     * reorder or removal must be applied to all three at once.
     */
    ArrayList<String> folderNames = new ArrayList<String>();
    ArrayList<String> folderPaths = new ArrayList<String>();
    ArrayList<String> firstImagePaths = new ArrayList<String>();


    /**
     * Taken from the FOLDER_NAME extra and passed on unchanged when a folder is opened; stays
     * empty without extras, and becomes null if extras exist but lack that key.
     */
    String folderName = "";


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences sharedPref;
        sharedPref = getSharedPreferences("preferences", Context.MODE_PRIVATE);
        selectedAppNumber = sharedPref.getInt("pref_selected_app_number", 0);
        // The theme is applied before setContentView because a theme set after inflation does not
        // restyle views that already exist.
        applyTheme();

        AppUtils.applyAppLocale(this);

        setContentView(R.layout.plus_fragment_images);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setTitle(getString(R.string.strAddImages));

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            folderName = bundle.getString("FOLDER_NAME");
        }

        gridView = (GridView) findViewById(R.id.gridView1);
        fab = (FloatingActionButton) findViewById(R.id.fab);
        // The floating button is not used on this screen, so it is hidden from the start.
        fab.hide();
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        dbHelper = new TorchPlusDbHelper(this);

        // Ads are requested only while the pro purchase flag is false.
        if (!AppUtils.getBooleanPref(this, "pref_pro_app_purchased", false)) {
            loadAd();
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

    /**
     * getItem and getItemId return placeholders; each tile instead carries its position in its
     * tag, and the lists are read directly.
     */
    private BaseAdapter folderAdapter = new BaseAdapter() {

        @Override
        public int getCount() {
            return folderPaths.size();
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

            // A recycled view is reused and fully rebound below, including its size, tag, texts,
            // image and click listener.
            if (convertView == null) {
                LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = vi.inflate(R.layout.plus_fragment_images_folder_list_items, parent, false);
            }

            try {

                // The layout params exist because the view was inflated with the parent; setting
                // both sides to itemSize keeps every tile square.
                ViewGroup.LayoutParams params = convertView.getLayoutParams();
                params.height = itemSize;
                params.width = itemSize;
                convertView.setLayoutParams(params);

                // The click listener reads the position from the tag at click time, so the folder
                // opened always matches the data last bound to this view.
                convertView.setTag(position);

                TextView textViewFolderName =
                        (TextView) convertView.findViewById(R.id.textViewFolderName);

                TextView textViewFolderItemCount =
                        (TextView) convertView.findViewById(R.id.textViewFolderItemCount);

                ImageView imageView1 =
                        (ImageView) convertView.findViewById(R.id.imageView1);

                final ImageView imageViewMenu =
                        (ImageView) convertView.findViewById(R.id.imageViewMenu);
                imageViewMenu.setImageResource(R.drawable.ic_sd_card);

                textViewFolderName.setText(folderNames.get(position));
                // The count is recomputed by a full scan of allImagePaths every time a tile is
                // bound.
                textViewFolderItemCount.setText(countImagesInFolder(folderPaths.get(position)));

                // Because the query is newest first and buildFolderLists keeps the first path seen
                // per folder, this is the folder's most recently modified image.
                String imgPath = firstImagePaths.get(position);
                Picasso.get().load(new File(imgPath))
                        .resize(256, 256).centerCrop().into(imageView1);

                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = (Integer) v.getTag();
                        Intent i = new Intent(ImagesGalleryFoldersActivity.this, ImagesGalleryImagesActivity.class);
                        i.putExtra("FOLDER_PATH", folderPaths.get(position));
                        i.putExtra("FOLDER_NAME", folderName);
                        startActivity(i);
                    }
                });

                // Strip the app-specific suffix to get the external storage root; folders under it get the SD card icon
                SharedPreferences sharedPref;
                sharedPref = getSharedPreferences("preferences", Context.MODE_PRIVATE);
                String extStoragePath = sharedPref.getString("pref_ext_storage_path", "");
                extStoragePath = extStoragePath.replace("Android/data/" + getPackageName() + "/files/.torchplus_DoNotDelete/.file", "");

                // An empty stored path, or one that shrinks to empty, shows no storage icon on any
                // tile; otherwise the icon shows for folders whose path starts with the remaining
                // root. For example, a stored path ending in the app suffix shown above keeps only
                // the part before Android/data.
                if (!extStoragePath.equals("")) {
                    if (folderPaths.get(position).startsWith(extStoragePath)) {
                        imageViewMenu.setVisibility(View.VISIBLE);
                    } else {
                        imageViewMenu.setVisibility(View.GONE);
                    }
                } else {
                    imageViewMenu.setVisibility(View.GONE);
                }

            } catch (Exception e) {


            }
            return convertView;
        }
    };

    /**
     * Sorts the names, then moves each folder's path and image into the same sorted order. Each
     * match is removed after use, so duplicate names still map to distinct folders. Example: names
     * [b, a, b] with paths [p1, p2, p3] give sorted names [a, b, b] and paths [p2, p1, p3]. The
     * sort is plain String order, so uppercase names come before lowercase ones.
     */
    private void sortFoldersByName() {
        List<String> foldrNames = new ArrayList<>(folderNames);

        List<String> fldrPaths = new ArrayList<String>();
        List<String> imagePaths = new ArrayList<String>();

        Collections.sort(foldrNames);

        for (int i = 0; i < foldrNames.size(); i++) {
            String currentName = foldrNames.get(i);
            // indexOf returns the first remaining match; removing it below lets the next equal
            // name find the following folder.
            int index = folderNames.indexOf(currentName);
            fldrPaths.add(folderPaths.get(index));
            imagePaths.add(firstImagePaths.get(index));

            folderNames.remove(index);
            folderPaths.remove(index);
            firstImagePaths.remove(index);
        }

        folderNames = new ArrayList<>(foldrNames);
        folderPaths = new ArrayList<>(fldrPaths);
        firstImagePaths = new ArrayList<>(imagePaths);
    }

    /**
     * Masks the size bits of screenLayout; a large or xlarge screen counts as a tablet and gets
     * four grid columns instead of two.
     */
    private boolean isTabletLayout(Context ctx) {
        boolean xlarge = ((ctx.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
        boolean large = ((ctx.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
        return (large || xlarge);
    }

    class LoadFoldersTask extends AsyncTask<String, String, String> {

        ContentResolver cr;
        ArrayList<String> imagePaths;

        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... strings) {


            imagePaths = new ArrayList<String>();
            cr = getContentResolver();

            String[] columns = {
                    MediaStore.Images.Media._ID,
                    MediaStore.Images.Media.TITLE,
                    MediaStore.Images.Media.DATA,
                    MediaStore.Images.Media.MIME_TYPE,
                    MediaStore.Images.Media.SIZE,
                    MediaStore.Images.Media.DATE_MODIFIED,
            };

            // DATA holds each image's file path; DATE_MODIFIED DESC puts newest images first,
            // which decides each folder's cover image.
            Cursor cur = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, null, null,
                    MediaStore.Images.Media.DATE_MODIFIED +
                            " DESC");

            if (cur != null && cur.moveToFirst()) {

                do {
                    String imagePath = cur.getString(cur.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));

                    imagePaths.add(imagePath);
                } while (cur.moveToNext());

            }

            if (cur != null) {
                cur.close();
            }

            // The result is not used; onPostExecute reads imagePaths from the task instead.
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute("");

            // The lists the adapter reads are replaced here, on the main thread, just before it is
            // told of the change.
            allImagePaths = imagePaths;
            // Folders must be built before they are sorted, and both must finish before the
            // adapter is attached or notified.
            buildFolderLists();
            sortFoldersByName();

            int colNumber = isTabletLayout(ImagesGalleryFoldersActivity.this) ? 4 : 2;
            // Screen width minus one 10 dp gap on each side of every column, split evenly among
            // the columns. Example: a width of 1080 px, two columns and 10 dp equal to 30 px give
            // (1080 - 3 * 30) / 2 = 495.
            itemSize = (ApplicationOwnGallery.displaySize.x - (colNumber + 1) * ApplicationOwnGallery.dpToPx(10.0F)) / colNumber;
            gridView.setColumnWidth(itemSize);

            // The first load attaches the adapter; later loads, after each resume, only refresh
            // it.
            if (gridView.getAdapter() == null) {
                gridView.setAdapter(folderAdapter);
            } else {
                folderAdapter.notifyDataSetChanged();
            }

            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Groups images by parent directory. For "/sdcard/DCIM/Camera/a.jpg" the path is
     * "/sdcard/DCIM/Camera" and the name is "Camera". Each path must contain a '/', since
     * lastIndexOf returns -1 otherwise and substring throws. Each new path is checked against
     * every folder found so far, so the cost grows with images times folders.
     */
    public void buildFolderLists() {

        folderNames = new ArrayList<String>();
        folderPaths = new ArrayList<String>();
        firstImagePaths = new ArrayList<String>();


        for (int i = 0; i < allImagePaths.size(); i++) {

            String currentImagePath = allImagePaths.get(i);


            String firstImgPath = allImagePaths.get(i);

            String path = currentImagePath;
            path = path.substring(0, path.lastIndexOf("/"));
            String fldName = path.substring(path.lastIndexOf("/") + 1, path.length());

            // An empty list and a path not yet seen are handled the same way: the folder is added
            // with this image as its cover.
            if (folderPaths.size() == 0) {
                folderNames.add(fldName);
                folderPaths.add(path);
                firstImagePaths.add(firstImgPath);
            } else {

                boolean alreadyExists = false;
                for (int j = 0; j < folderPaths.size(); j++) {
                    if (folderPaths.get(j).equals(path)) {
                        alreadyExists = true;
                    }

                }

                if (!alreadyExists) {
                    folderNames.add(fldName);
                    folderPaths.add(path);
                    firstImagePaths.add(firstImgPath);
                }

            }
        }

    }

    /**
     * Counts only images whose parent directory equals folderPath exactly, so images in subfolders
     * are not included. Returns a String so the result can go straight into setText.
     */
    public String countImagesInFolder(String folderPath) {
        int count = 0;

        for (int j = 0; j < allImagePaths.size(); j++) {

            String currentImagePath = allImagePaths.get(j);
            String currentFolderPath = currentImagePath.substring(0, currentImagePath.lastIndexOf("/"));
            if (currentFolderPath.equals(folderPath)) {
                count++;
            }
        }

        return count + "";
    }

    @Override
    public void onResume() {
        super.onResume();
        // Folders are reloaded each time the screen returns to the foreground, which picks up
        // images added while away.
        new LoadFoldersTask().execute();
    }

    private void applyTheme() {

        if (selectedAppNumber == 0) {
            setTheme(R.style.AppThemeForAll);
        }
        if (selectedAppNumber == 1) {

            setTheme(R.style.AppThemeForAll1);
        }
        if (selectedAppNumber == 2) {

            setTheme(R.style.AppThemeForAll2);
        }
        if (selectedAppNumber == 3) {

            setTheme(R.style.AppThemeForAll3);
        }
        if (selectedAppNumber == 4) {

            setTheme(R.style.AppThemeForAll4);
        }
        if (selectedAppNumber == 5) {

            setTheme(R.style.AppThemeForAll5);
        }
        if (selectedAppNumber == 6) {

            setTheme(R.style.AppThemeForAll6);
        }
        if (selectedAppNumber == 7) {

            setTheme(R.style.AppThemeForAll7);
        }
        if (selectedAppNumber == 8) {

            setTheme(R.style.AppThemeForAll8);
        }
        if (selectedAppNumber == 9) {

            setTheme(R.style.AppThemeForAll9);
        }
        if (selectedAppNumber == 10) {

            setTheme(R.style.AppThemeForAll10);
        }
        if (selectedAppNumber == 11) {

            setTheme(R.style.AppThemeForAll11);
        }
        if (selectedAppNumber == 12) {

            setTheme(R.style.AppThemeForAll12);
        }
        if (selectedAppNumber == 13) {

            setTheme(R.style.AppThemeForAll13);
        }
        if (selectedAppNumber == 14) {

            setTheme(R.style.AppThemeForAll14);
        }
        if (selectedAppNumber == 15) {

            setTheme(R.style.AppThemeForAll15);
        }
        if (selectedAppNumber == 16) {

            setTheme(R.style.AppThemeForAll16);
        }
        if (selectedAppNumber == 17) {

            setTheme(R.style.AppThemeForAll17);
        }
        if (selectedAppNumber == 18) {

            setTheme(R.style.AppThemeForAll18);
        }
        if (selectedAppNumber == 19) {

            setTheme(R.style.AppThemeForAll19);
        }
        if (selectedAppNumber == 20) {

            setTheme(R.style.AppThemeForAll20);
        }
        if (selectedAppNumber == 21) {

            setTheme(R.style.AppThemeForAll21);
        }
        if (selectedAppNumber == 22) {

            setTheme(R.style.AppThemeForAll22);
        }
        if (selectedAppNumber == 23) {

            setTheme(R.style.AppThemeForAll23);
        }
        if (selectedAppNumber == 24) {

            setTheme(R.style.AppThemeForAll24);
        }
    }

    /**
     * The ad view is shown only after an ad has loaded; a failed request leaves it with the
     * visibility set in the layout.
     */
    private void loadAd() {
        final AdView adView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        adView.loadAd(adRequest);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                // Code to be executed when an ad request fails.
                super.onAdLoaded();
            }

            @Override
            public void onAdLoaded() {
                adView.setVisibility(View.VISIBLE);
                super.onAdLoaded();
            }
        });
    }
}
