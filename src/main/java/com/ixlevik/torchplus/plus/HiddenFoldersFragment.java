/*
 * Shows the hidden-video folders as a grid of square cells whose size comes from the screen width,
 * with every read and write going through TorchPlusDbHelper. onCreateView sets up the database
 * helper, preferences, theme colour, cell size and, for users without the pro purchase, a banner
 * ad; onResume then calls loadFolders, which rebuilds the folders list and attaches or refreshes
 * folderAdapter. Each cell's menu button opens a dialog leading to rename
 * (showCreateFolderDialog), delete (confirmDeleteFolder, then DeleteFolderTask) or move
 * (showMoveDialog with moveToAdapter). Each of these paths ends by calling loadFolders after
 * changing data. The fields folders, folderNames and targetFolder are shared state that the two
 * adapters read on every redraw.
 */
package com.ixlevik.torchplus.plus;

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
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.ixlevik.torchplus.R;
import com.ixlevik.torchplus.datalist.FolderRecord;
import com.ixlevik.torchplus.plus.videos.VideosHiddenActivity;
import com.ixlevik.torchplus.utils.AppUtils;
import com.ixlevik.torchplus.utils.TorchPlusDbHelper;

import java.io.File;
import java.util.ArrayList;

import org.ece.owngallery.ui.helpercomponent.ApplicationOwnGallery;

public class HiddenFoldersFragment extends Fragment {

    private GridView foldersGrid;
    /**
     * Placeholder cell size in pixels, used until onCreateView computes the real size from the screen width.
     */
    private int thumbnailSize = 100;
    /**
     * Created in onCreateView; every folder and hidden-file query, insert, update and delete in
     * this class goes through it.
     */
    private TorchPlusDbHelper videoDatabase;
    /**
     * Replaced with a new list, not cleared, by loadFolders. Each record holds the folder id, its
     * name, the path of its first hidden video (used as the thumbnail, "" when empty) and the
     * video count as a String.
     */
    private ArrayList<FolderRecord> folders = new ArrayList<>();
    /**
     * Read from preferences in onCreateView, falling back to colorPrimary, and used to tint dialog
     * titles, dialog buttons and the create button.
     */
    private int appColor;
    private SharedPreferences preferences;
    /**
     * Assigned only when the pro purchase flag is false; otherwise it stays null and loadAd is
     * never called.
     */
    private AdView adView;

    //	Folder Grid View
    private BaseAdapter folderAdapter = new BaseAdapter() {

        @Override
        public int getCount() {
            return folders.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns null; the click listeners in getView find their record through the position
            // stored in view tags, not through getItem.
            return null;
        }

        @Override
        public long getItemId(int arg0) {
            return 0;
        }

        @SuppressLint({"ViewHolder", "InflateParams"})
        @Override
        public View getView(final int position, View convertView, ViewGroup arg2) {
            // A recycled view is reused as is; a new one is inflated against the parent without
            // attaching, so it already carries layout params for the next step to resize.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) requireActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.plus_fragment_images_folder_list_items, arg2, false);
            }

            // Forces each cell to a thumbnailSize square, the same value used as the grid column
            // width in onCreateView.
            ViewGroup.LayoutParams layoutParams = convertView.getLayoutParams();
            layoutParams.width = thumbnailSize;
            layoutParams.height = thumbnailSize;
            convertView.setLayoutParams(layoutParams);

            TextView txtFolderName = convertView.findViewById(R.id.textViewFolderName);
            TextView txtFolderItemCount = convertView.findViewById(R.id.textViewFolderItemCount);
            ImageView imgMenu = convertView.findViewById(R.id.imageViewMenu);
            imgMenu.setImageResource(R.mipmap.ic_more_vert_white_24dp);
            ImageView imageView = convertView.findViewById(R.id.imageView1);
            // Default
            imageView.setImageResource(R.drawable.ic_video_placeholder);

            // Positions are written into the tags on every bind because recycled views move
            // between positions; the listeners read the tag at click time to find the current
            // record.
            convertView.setTag(position);
            txtFolderName.setTag(position);
            imgMenu.setTag(position);

            txtFolderName.setText(folders.get(position).getName());
            // The count is stored as a String in loadFolders, so this sets text rather than
            // looking up a resource id.
            txtFolderItemCount.setText(folders.get(position).getCount());
            try {
                // The first hidden video's path: when present Glide loads that file
                // centre-cropped, showing the video placeholder if loading fails; an empty folder
                // gets the image placeholder instead.
                String folderImage = folders.get(position).getNewName();
                if(!folderImage.equals("")) {
                    Glide.with(convertView.getContext()).load(new File(folderImage)).centerCrop().error(R.drawable.ic_video_placeholder).into(imageView);
                } else {
                    imageView.setImageResource(R.drawable.ic_image_placeholder);
                }
            } catch(Exception e) {
                e.printStackTrace();
            }

            imgMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // The id drives the rename and delete paths, while the name is what
                    // hidden-file rows are queried and relabelled by.
                    showFolderMenu(folders.get((int) arg0.getTag()).getId(), folders.get((int) arg0.getTag()).getName());
                }
            });
            // Tapping the cell or its name opens VideosHiddenActivity with the folder name passed
            // under "FOLDER_NAME".
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    Intent intent = new Intent(requireActivity(), VideosHiddenActivity.class);
                    intent.putExtra("FOLDER_NAME", folders.get((int) arg0.getTag()).getName());
                    requireActivity().startActivity(intent);
                }
            });
            txtFolderName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    Intent intent = new Intent(requireActivity(), VideosHiddenActivity.class);
                    intent.putExtra("FOLDER_NAME", folders.get((int) arg0.getTag()).getName());
                    requireActivity().startActivity(intent);
                }
            });
            return convertView;
        }
    };

//	Show folder options
    private void showFolderMenu(String folderID, String folderName) {
        final Dialog dialog = new Dialog(requireActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_folder_menu);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        final TextView textViewTitle = dialog.findViewById(R.id.textViewTitle);
        textViewTitle.setText(folderName);
        textViewTitle.setBackgroundColor(appColor);
        LinearLayout layRename = dialog.findViewById(R.id.layRename);
        LinearLayout layDelete = dialog.findViewById(R.id.layDelete);
        LinearLayout layMove = dialog.findViewById(R.id.layMove);

        // With only one folder row, delete and move are hidden, so the last remaining folder can
        // be neither removed nor emptied into another.
        Cursor myFolders = videoDatabase.queryFoldersVideos();
        if (myFolders != null) {
            if (myFolders.getCount() == 1) {
                layDelete.setVisibility(View.GONE);
                layMove.setVisibility(View.GONE);
            }
            myFolders.close();
        }
        // Move is also hidden when the folder holds no videos, since there would be nothing to
        // relabel; both cursors are only counted and then closed.
        Cursor c = videoDatabase.queryHiddenFilesByTypeAndFolder(folderName, "Videos");
        if (c != null) {
            if (c.getCount() == 0) {
                layMove.setVisibility(View.GONE);
            }
            c.close();
        }

        layRename.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A non-empty id puts the shared create dialog into rename mode.
                showCreateFolderDialog(folderID, folderName);
                dialog.dismiss();
            }
        });

        layDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDeleteFolder(folderID, folderName);
                dialog.dismiss();
            }
        });

        layMove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMoveDialog(folderName);
                dialog.dismiss();
            }
        });

        dialog.show();
    }

//	Create new folder
    private void showCreateFolderDialog(final String folderID, final String folderName) {
        final Dialog dialog = new Dialog(requireActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_new_folder);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }

        final EditText editTextFolderName = dialog.findViewById(R.id.editTextFolderName);
        LinearLayout layCancel = dialog.findViewById(R.id.layCancel);
        LinearLayout layCreate = dialog.findViewById(R.id.layCreate);

        final TextView textViewTitle = dialog.findViewById(R.id.textViewTitle);
        textViewTitle.setBackgroundColor(appColor);
        final TextView textViewCreate = dialog.findViewById(R.id.textViewCreate);
        final TextView textViewCancel = dialog.findViewById(R.id.textViewCancel);
        textViewCreate.setTextColor(appColor);
        textViewCancel.setTextColor(appColor);
        // The current name is prefilled with the cursor at its end; for a new folder both
        // arguments are "", so the field starts empty and the default title stays.
        editTextFolderName.setText(folderName);
        editTextFolderName.setSelection(folderName.length());
        // The title switches to the rename text only when an existing name was passed in.
        if (!folderName.equals("")) {
            textViewTitle.setText(getString(R.string.strRename));
        }

        layCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        layCreate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in order: a blank name is rejected, then a name the database already
                // has is rejected, then an empty folderID means create and any other id means
                // rename.
                String typedText = editTextFolderName.getText().toString();
                if (typedText.equals("")) {
                    Toast.makeText(requireActivity(),
                            getString(R.string.strFolderNameCanNotBeBlank),
                            Toast.LENGTH_SHORT).show();
                } else if (videoDatabase.existsFoldersVideo(typedText)) {
                    Toast.makeText(requireActivity(),
                            getString(R.string.strFolderNameAlreadyExists),
                            Toast.LENGTH_SHORT).show();
                } else if (folderID.equals("")) {
                    // A new folder row stores the saved "password" preference, or "" when none is
                    // saved.
                    videoDatabase.insertFoldersVideo(typedText, preferences.getString("password", ""));
                    loadFolders();
                    dialog.dismiss();
                } else if (!folderID.equals("")) {
                    // Hidden-file rows are relabelled by the old name and the folder row by its
                    // id; both must change, because loadFolders finds a folder's videos by
                    // querying with the folder's name.
                    videoDatabase.updateHiddenFilesFolderName(folderName, typedText, "Videos");
                    videoDatabase.updateFoldersVideoName(folderID, typedText);
                    loadFolders();
                    dialog.dismiss();
                }
            }
        });

        dialog.show();
    }

//	Delete all files in the folder that is going to be deleted
    private void deleteFolderFiles(String folderName) {
        // Walks the folder's hidden videos; a row is removed only after its file is deleted from
        // disk, so any file that cannot be deleted keeps its record.
        Cursor myFiles = videoDatabase.queryHiddenFilesByTypeAndFolder(folderName, "Videos");
        if (myFiles != null) {
            if (myFiles.moveToFirst()) {
                do {
                    String path = myFiles.getString(myFiles.getColumnIndexOrThrow("HiddenFilesNewName"));
                    File file = new File(path);
                    if (file.delete()) {
                        videoDatabase.deleteHiddenFile(path);
                    }
                } while (myFiles.moveToNext());
            }
            myFiles.close();
        }
    }

//	Delete videos and folders
    private class DeleteFolderTask extends AsyncTask<String, String, Boolean> {

        /**
         * Created and shown in onPreExecute and dismissed in onPostExecute, both on the UI thread.
         */
        ProgressDialog progressDialog;

        @Override
        protected Boolean doInBackground(String... arg0) {
            // Expects the folder name at index 0 and the folder id at index 1, as packed in
            // confirmDeleteFolder; files go first, then the folder row, all off the UI thread.
            deleteFolderFiles(arg0[0]);
            videoDatabase.deleteFoldersVideo(arg0[1]);
            // The result is always true and onPostExecute does not read it.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Dismisses the progress dialog, then reloads so the deleted folder leaves the grid.
            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
            loadFolders();
        }

        @Override
        protected void onPreExecute() {
            // The dialog cannot be cancelled, which keeps the user from acting on the grid while
            // deletion runs.
            progressDialog = new ProgressDialog(requireActivity());
            progressDialog.setTitle(getString(R.string.strDeleting));
            progressDialog.setMessage(getString(R.string.strPleaseWait));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

//	Check if the device is tablet
    private boolean isTablet(Context context) {
        // Both large and xlarge screens count as tablets.
        boolean xLarge = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
        // Masking screenLayout with SCREENLAYOUT_SIZE_MASK isolates the screen size class so it
        // can be compared with the large and xlarge constants.
        boolean large = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
        return (xLarge || large);
    }

//	Confirm delete a folder
    private void confirmDeleteFolder(final String folderID, final String folderName) {
        new androidx.appcompat.app.AlertDialog.Builder(requireActivity())
                .setTitle(getString(R.string.strDeleteFolder))
                .setMessage(getString(R.string.strDeleteFolderText))
                .setPositiveButton(getString(R.string.strDelete),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                // Name first, id second, matching the indexes doInBackground
                                // reads.
                                String[] s = new String[2];
                                s[0] = folderName;
                                s[1] = folderID;
                                new DeleteFolderTask().execute(s);
                            }
                        })
                .setNegativeButton(android.R.string.no,
                        new DialogInterface.OnClickListener() {
                            // Does nothing; the AlertDialog closes itself when a button is
                            // pressed.
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {

                            }
                        }).show();
    }

    /**
     * Move targets for showMoveDialog, rebuilt each time that dialog opens and read by
     * moveToAdapter.
     */
    private ArrayList<String> folderNames = new ArrayList<>();
    /**
     * Name of the chosen move target; "" means nothing has been chosen yet.
     */
    private String targetFolder = "";
//	Move folder dialog
    private void showMoveDialog(final String folderName) {
        final Dialog dialog = new Dialog(requireActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_move_to);

        ListView lv = dialog.findViewById(R.id.listView1);
        LinearLayout layCancel = dialog.findViewById(R.id.layCancel);
        LinearLayout layMove = dialog.findViewById(R.id.layMove);

        final TextView textViewTitle = dialog.findViewById(R.id.textViewTitle);
        textViewTitle.setBackgroundColor(appColor);
        final TextView textViewMove = dialog.findViewById(R.id.textViewMove);
        final TextView textViewCancel = dialog.findViewById(R.id.textViewCancel);
        textViewMove.setTextColor(appColor);
        textViewCancel.setTextColor(appColor);

        // Both are reset so an earlier selection does not carry over, and the source folder is
        // left out; for folders A, B and C, moving from B lists A and C.
        folderNames = new ArrayList<>();
        targetFolder = "";
        for (int a = 0; a < folders.size(); a++) {
            if (!folders.get(a).getName().equals(folderName)) {
                folderNames.add(folders.get(a).getName());
            }
        }
        lv.setAdapter(moveToAdapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Storing the choice and redrawing makes moveToAdapter re-check the radio buttons
                // against targetFolder.
                targetFolder = folderNames.get(position);
                moveToAdapter.notifyDataSetChanged();
            }
        });
        layCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        layMove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The move is refused until a row has been tapped.
                if (targetFolder.equals("")) {
                    Toast.makeText(requireActivity(),
                            getString(R.string.strPleaseSelectAFolderFirst),
                            Toast.LENGTH_SHORT).show();
                } else {
                    // Relabels the source folder's hidden-file rows to the target name; the files
                    // on disk and the source folder row stay, leaving the source folder empty.
                    videoDatabase.updateHiddenFilesFolderName(folderName, targetFolder, "Videos");
                    loadFolders();
                    dialog.dismiss();
                }
            }
        });
        dialog.show();
    }

//	Move folder Adapter
    private BaseAdapter moveToAdapter = new BaseAdapter() {

        @SuppressLint({"ViewHolder", "InflateParams"})
        @Override
        public View getView(final int position, View convertView, ViewGroup arg2) {
            // Same reuse-or-inflate pattern as the folder grid.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) requireActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.dialog_move_to_list_items, arg2, false);
            }

            TextView textViewName = convertView.findViewById(R.id.textView6);
            RadioButton radioButton = convertView.findViewById(R.id.radioButton);

            textViewName.setText(folderNames.get(position));
            // Set explicitly in both branches because a recycled row keeps its old checked state.
            if (folderNames.get(position).equals(targetFolder)) {
                radioButton.setChecked(true);
            } else {
                radioButton.setChecked(false);
            }

            return convertView;
        }

        @Override
        public Object getItem(int arg0) {
            return null;
        }

        @Override
        public long getItemId(int a) {
            return 0;
        }

        @Override
        public int getCount() {
            return folderNames.size();
        }
    };

//	Load all existing folders
    private void loadFolders() {
        // For each folder row, its hidden videos are queried: with rows, the first row's path
        // becomes the thumbnail and the cursor count becomes the count; with no rows or a null
        // cursor, "" and "0" are used. A folder with three videos gives count "3" and its first
        // video's path.
        folders = new ArrayList<>();
        Cursor myFoldersVideos = videoDatabase.queryFoldersVideos();
        if (myFoldersVideos != null) {
            if (myFoldersVideos.moveToFirst()) {
                do {
                    String id = String.valueOf(myFoldersVideos.getInt(myFoldersVideos.getColumnIndexOrThrow("FoldersTableVideosColumnID")));
                    String name = myFoldersVideos.getString(myFoldersVideos.getColumnIndexOrThrow("FoldersTableVideosName"));
                    Cursor myHidden = videoDatabase.queryHiddenFilesByTypeAndFolder(name, "Videos");
                    if (myHidden != null) {
                        if (myHidden.moveToFirst()) {
                            String newName = myHidden.getString(myHidden.getColumnIndexOrThrow("HiddenFilesNewName"));
                            String count = String.valueOf(myHidden.getCount());
                            folders.add(new FolderRecord(id, name, newName, count));
                        } else {
                            folders.add(new FolderRecord(id, name, "", "0"));
                        }
                        myHidden.close();
                    } else {
                        folders.add(new FolderRecord(id, name, "", "0"));
                    }

                } while (myFoldersVideos.moveToNext());
            }
            myFoldersVideos.close();
        }
        // The first call attaches the adapter and later calls only notify it; because the adapter
        // reads the folders field on each call, it picks up the newly assigned list.
        if (foldersGrid.getAdapter() == null) {
            foldersGrid.setAdapter(folderAdapter);
        } else {
            folderAdapter.notifyDataSetChanged();
        }
    }

//    Loading ad
    private void loadAd() {
        // The ad view is made visible only in onAdLoaded, so a failed request leaves it as the
        // layout defined it.
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(com.google.android.gms.ads.LoadAdError error) {
                // Code to be executed when an ad request fails.
                super.onAdLoaded();
            }

            @Override
            public void onAdLoaded() {
                // Code to be executed when an ad finishes loading.
                adView.setVisibility(View.VISIBLE);
                super.onAdLoaded();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Folders are reloaded every time onResume runs, so changes made in other screens appear on
        // return.
        loadFolders();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without a container, no view is inflated and null is returned.
        if (container == null) {
            return null;
        }

        RelativeLayout rl = (RelativeLayout) inflater.inflate(R.layout.plus_fragment_images, container, false);

        foldersGrid = rl.findViewById(R.id.gridView1);
        FloatingActionButton fabCreateFolder = rl.findViewById(R.id.fab);

        // The helper and preferences are set up here, before onResume's loadFolders needs them.
        videoDatabase = new TorchPlusDbHelper(requireActivity());
        preferences = requireActivity().getSharedPreferences("preferences", Context.MODE_PRIVATE);
        appColor = preferences.getInt("pref_selected_app_color", androidx.core.content.ContextCompat.getColor(requireActivity(), R.color.colorPrimary));
        fabCreateFolder.setBackgroundTintList(new ColorStateList(new int[][]{new int[]{0}}, new int[]{appColor}));

        int columns;
        // Check if the device is tablet or mobile
        if (isTablet(requireActivity())) {
            // Four columns on large or xlarge screens, two otherwise; the count feeds the cell
            // size formula below.
            columns = 4;
        } else {
            columns = 2;
        }
        // Width left after (columns + 1) gaps of dpToPx(10), split evenly. For example, a width of 1080
        // with dpToPx(10) giving 30 and 2 columns: (1080 - 3 * 30) / 2 = 495.
        thumbnailSize = (ApplicationOwnGallery.displaySize.x - ((columns + 1) * ApplicationOwnGallery.dpToPx(10))) / columns;
        // The column width matches the square size getView forces on each cell.
        foldersGrid.setColumnWidth(thumbnailSize);

        fabCreateFolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty id and name open the dialog in create mode.
                showCreateFolderDialog("", "");
            }
        });
//        Check if the app purchased
        if (!AppUtils.getBooleanPref(requireActivity(), "pref_pro_app_purchased", false)) {
            // The banner is looked up and loaded only when the pro purchase flag is false.
            adView = rl.findViewById(R.id.adView);
            loadAd();
        }
        return rl;
    }
}
