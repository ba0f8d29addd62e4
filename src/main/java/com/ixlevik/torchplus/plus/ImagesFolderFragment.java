/*
 * Shows the hidden image folders as a grid of square tiles and lets the user create, rename,
 * delete or merge them. reloadFolders rebuilds the folders list from the database helper on every
 * resume and after each change. For each folder it takes the first hidden image's path as the
 * thumbnail and the row count as the item count, then binds or refreshes folderAdapter. Tapping a
 * tile opens ImagesHiddenActivity, while the menu icon opens showFolderMenu, which leads to the
 * rename, delete-confirm or move dialogs. Deletion runs in DeleteFolderTask off the main thread,
 * and the helper, preferences, colour and tile size set in onCreateView are read by every later
 * step.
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

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.ixlevik.torchplus.R;
import com.ixlevik.torchplus.datalist.FolderRecord;
import com.ixlevik.torchplus.plus.images.ImagesHiddenActivity;
import com.ixlevik.torchplus.utils.AppUtils;
import com.ixlevik.torchplus.utils.TorchPlusDbHelper;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

import org.ece.owngallery.ui.helpercomponent.ApplicationOwnGallery;

/**
 * Fragment listing image folders; the two adapters below read the folders and folderNames fields
 * on each call, so replacing those lists and notifying is enough to refresh the views.
 */
@SuppressLint("InflateParams")
public class ImagesFolderFragment extends Fragment {

    private TorchPlusDbHelper hiddenFilesDb;
    private SharedPreferences preferences;
    private GridView folderGrid;
    /**
     * Theme colour read from preferences in onCreateView and applied to dialog titles, dialog
     * button text and the floating button tint.
     */
    private int selectedColor;
    /**
     * Side length of each tile in pixels; the default of 100 is only used until onCreateView
     * recomputes it from the screen width.
     */
    private int itemSize = 100;

    /**
     * Only assigned when the pro purchase preference is false; otherwise it stays null and loadAd
     * is never called.
     */
    private AdView adView;

    // Folders shown in the grid
    private ArrayList<FolderRecord> folders = new ArrayList<>();
    /**
     * Backs the folder grid; getCount reads the folders field each time, so it follows the new
     * list that reloadFolders assigns.
     */
    private BaseAdapter folderAdapter = new BaseAdapter() {

        @Override
        public int getCount() {
            return folders.size();
        }

        @Override
        public Object getItem(int position) {
            // Nothing in this class looks items up through the adapter; the click listeners index
            // folders directly by the view tag.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View folderView = convertView;
            // List view item layout
            if (folderView == null) {
                // Reuses convertView when the grid offers one; inflating against parent with
                // attachToRoot false creates grid layout params without adding the view twice.
                LayoutInflater inflater = (LayoutInflater) requireActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                folderView = inflater.inflate(R.layout.plus_fragment_images_folder_list_items, parent, false);
            }

            // Forces every tile into an itemSize square so it matches the column width given to
            // the grid in onCreateView.
            ViewGroup.LayoutParams layoutParams = folderView.getLayoutParams();
            layoutParams.width = itemSize;
            layoutParams.height = itemSize;
            folderView.setLayoutParams(layoutParams);

            TextView textViewFolder = folderView.findViewById(R.id.textViewFolderName);
            TextView textViewFolderItemCount = folderView.findViewById(R.id.textViewFolderItemCount);
            ImageView imageViewMenu = folderView.findViewById(R.id.imageViewMenu);
            imageViewMenu.setImageResource(R.mipmap.ic_more_vert_white_24dp);
            ImageView imageView = folderView.findViewById(R.id.imageView1);

            // The position is stored as a tag on the tile, the name and the menu icon; each
            // listener reads the folder back through the tag of the clicked view.
            folderView.setTag(position);
            textViewFolder.setTag(position);
            imageViewMenu.setTag(position);

            textViewFolder.setText(folders.get(position).getName());
            // The count was stored as a String by reloadFolders, for example "3", so it is shown
            // as text.
            textViewFolderItemCount.setText(folders.get(position).getCount());

            try {
                // getNewName holds the thumbnail path; reloadFolders sets it to an empty string
                // for a folder with no hidden images, which selects the placeholder instead.
                String imagePath = folders.get(position).getNewName();
                if (!imagePath.equals("")) {
                    // Picasso decodes the file, scales it to 256 by 256 and center-crops it, so
                    // thumbnails of any aspect ratio fill the square tile.
                    Picasso.get().load(new File(imagePath)).resize(256, 256).centerCrop().into(imageView);
                } else {
                    imageView.setImageResource(R.drawable.ic_image_placeholder);
                }

            } catch (Exception ex) {
                // A failing thumbnail load is only printed, so one bad entry does not stop the
                // rest of the tile from binding.
                ex.printStackTrace();
            }

            // Asign folder values to the visual widgets
            textViewFolder.setText(folders.get(position).getName());

            // Event listeners
            imageViewMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes the folder id, a string form of the integer id column, plus the name;
                    // rename, delete and move all start from these two values.
                    showFolderMenu(folders.get((int) v.getTag()).getId(), folders.get((int) v.getTag()).getName());
                }
            });

            folderView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tile and the name label both open ImagesHiddenActivity; the folder is
                    // identified to it by name under the "FOLDER_NAME" extra, not by id.
                    Intent intent = new Intent(requireActivity(), ImagesHiddenActivity.class);
                    intent.putExtra("FOLDER_NAME", folders.get((int) v.getTag()).getName());
                    requireActivity().startActivity(intent);
                }
            });

            textViewFolder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(requireActivity(), ImagesHiddenActivity.class);
                    intent.putExtra("FOLDER_NAME", folders.get((int) v.getTag()).getName());
                    requireActivity().startActivity(intent);
                }
            });

            return folderView;
        }
    };

    // Folder selection properties
    private ArrayList<String> folderNames = new ArrayList<>();
    // Property containing the current selected folder
    private String selectedFolder = "";
    /**
     * Backs the move-to list; each row shows one entry of folderNames, and selectedFolder, where
     * an empty string means no choice yet, marks the chosen row.
     */
    private BaseAdapter moveToAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return folderNames.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View folderView = convertView;
            // List view item layout
            if (folderView == null) {
                LayoutInflater inflater = (LayoutInflater) requireActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                folderView = inflater.inflate(R.layout.dialog_move_to_list_items, parent, false);
            }

            TextView title = folderView.findViewById(R.id.textView6);
            RadioButton radioButton = folderView.findViewById(R.id.radioButton);
            title.setText(folderNames.get(position));

            // The radio button is set in both branches because a recycled row keeps the checked
            // state from its previous position.
            if (folderNames.get(position).equals(selectedFolder)) {
                radioButton.setChecked(true);
            } else {
                radioButton.setChecked(false);
            }

            return folderView;
        }
    };

    // Dialog method to show the selected folder options
    private void showFolderMenu(final String folderId, final String folderName) {

        // Builds an untitled dialog stretched to full width that offers rename, delete and move
        // for one folder.
        final Dialog dialog = new Dialog(requireActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_folder_menu);

        if (dialog.getWindow() != null)
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        TextView textViewTitle = dialog.findViewById(R.id.textViewTitle);
        textViewTitle.setText(folderName);
        textViewTitle.setBackgroundColor(selectedColor);
        LinearLayout layRename = dialog.findViewById(R.id.layRename);
        LinearLayout layDelete = dialog.findViewById(R.id.layDelete);
        final LinearLayout layMove = dialog.findViewById(R.id.layMove);

        // If there is only one folder, we hide the delete and move options
        Cursor foldersCursor = hiddenFilesDb.queryFoldersImages();
        if (foldersCursor != null) {
            // When only one folder row exists, delete and move are hidden, so the last folder
            // cannot be removed and there is no other folder to move into.
            if (foldersCursor.getCount() == 1) {
                layDelete.setVisibility(View.GONE);
                layMove.setVisibility(View.GONE);
            }

            foldersCursor.close();
        }

        Cursor hiddenFilesCursor = hiddenFilesDb.queryHiddenFilesByTypeAndFolder(folderName, "Images");
        if (hiddenFilesCursor != null) {
            // Move is also hidden when this folder has no hidden images; both cursors are closed
            // right after counting.
            if (hiddenFilesCursor.getCount() == 0) {
                layMove.setVisibility(View.GONE);
            }

            hiddenFilesCursor.close();
        }

        // Events assignment
        layRename.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each option opens its follow-up dialog and then dismisses this menu.
                showNewFolderDialog(folderId, folderName);
                dialog.dismiss();
            }
        });

        layDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDeleteFolder(folderId, folderName);
                dialog.dismiss();
            }
        });

        layMove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMoveFolderDialog(folderName);
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    // Dialog view to show options to create new folder view
    private void showNewFolderDialog(final String folderId, final String folderName) {
        // Serves both creation, called from the floating button with an empty id and name, and
        // renaming, called from the folder menu with real values.
        final Dialog dialog = new Dialog(requireActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_new_folder);

        // Asks for the soft keyboard to show as soon as the dialog opens.
        if (dialog.getWindow() != null)
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        final EditText editTextFolderName = dialog.findViewById(R.id.editTextFolderName);
        LinearLayout layCancel = dialog.findViewById(R.id.layCancel);
        LinearLayout layCreate = dialog.findViewById(R.id.layCreate);
        TextView textViewTitle = dialog.findViewById(R.id.textViewTitle);
        textViewTitle.setBackgroundColor(selectedColor);

        TextView textViewCreate = dialog.findViewById(R.id.textViewCreate);
        TextView textViewCancel = dialog.findViewById(R.id.textViewCancel);
        textViewCreate.setTextColor(selectedColor);
        textViewCancel.setTextColor(selectedColor);

        editTextFolderName.setText(folderName);
        // Places the cursor at the end of the prefilled name, so renaming can continue typing
        // after it.
        editTextFolderName.setSelection(folderName.length());
        // The title switches to the rename text only when an existing name was passed in.
        if (!folderName.equals("")) {
            textViewTitle.setText(getString(R.string.strRename));
        }

        // Events assignment
        layCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        layCreate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String folderNameValue = editTextFolderName.getText().toString();

                // A blank name and a name for which existsFoldersImage is true are both rejected
                // with a toast before any database write, and the dialog stays open.
                if (folderNameValue.equals("")) {
                    Toast.makeText(requireActivity(), getString(R.string.strFolderNameCanNotBeBlank), Toast.LENGTH_SHORT).show();
                } else if (hiddenFilesDb.existsFoldersImage(folderNameValue)) {
                    Toast.makeText(requireActivity(), getString(R.string.strFolderNameAlreadyExists), Toast.LENGTH_SHORT).show();
                } else {

                    // An empty id means create: the new folder row is stored together with the
                    // saved "password" preference, defaulting to an empty string.
                    if (folderId.equals("")) {
                        hiddenFilesDb.insertFoldersImage(folderNameValue, preferences.getString("password", ""));

                        reloadFolders();

                        dialog.dismiss();
                    } else if (!folderId.equals("")) {
                        // Hidden file rows are linked to folders by name, since they are queried
                        // by name, so their folder name is changed from old to new before the
                        // folder row itself is renamed.
                        hiddenFilesDb.updateHiddenFilesFolderName(folderName, folderNameValue, "Images");
                        hiddenFilesDb.updateFoldersImageName(folderId, folderNameValue);

                        reloadFolders();

                        dialog.dismiss();
                    }
                }
            }
        });

        dialog.show();
    }

    // Method to delete all the files inside a folder
    private void deleteFolderFiles(String folderName) {
        // Deleting hidden files
        Cursor cursorHiddenFileToDelete = hiddenFilesDb.queryHiddenFilesByTypeAndFolder(folderName, "Images");
        // Called from DeleteFolderTask on a background thread with the name of the folder being
        // removed.
        if (cursorHiddenFileToDelete != null) {
            if (cursorHiddenFileToDelete.moveToFirst()) {
                do {
                    // For each hidden image in the folder, the file at HiddenFilesNewName is
                    // deleted from disk; its row is removed only if that delete returned true, so
                    // a file that could not be deleted keeps its row.
                    String tempFilePath = cursorHiddenFileToDelete.getString(cursorHiddenFileToDelete.getColumnIndexOrThrow("HiddenFilesNewName"));
                    File tempFile = new File(tempFilePath);
                    if (tempFile.delete()) {
                        hiddenFilesDb.deleteHiddenFile(tempFilePath);
                    }
                } while (cursorHiddenFileToDelete.moveToNext());
            }

            cursorHiddenFileToDelete.close();
        }
    }

    // Method to create the confirm delete dialog
    private void confirmDeleteFolder(final String folderId, final String folderName) {
        // Asks for confirmation before anything is removed; the negative button does nothing
        // beyond closing the dialog.
        new AlertDialog.Builder(requireActivity()).setTitle(getString(R.string.strDeleteFolder))
                .setMessage(getString(R.string.strDeleteFolderText))
                .setPositiveButton(getString(R.string.strDelete), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Index 0 holds the name and index 1 the id, the order in which
                        // DeleteFolderTask.doInBackground reads them.
                        String[] values = new String[2];
                        values[0] = folderName;
                        values[1] = folderId;

                        new DeleteFolderTask().execute(values);
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).show();
    }

    // Method to determine if a device is a tablet or not
    private boolean isTablet(Context context) {
        // Both xlarge and large count as tablet and get four columns instead of two.
        boolean xlarge = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
        // Masking screenLayout with SCREENLAYOUT_SIZE_MASK isolates the screen size class from the
        // other layout bits before comparing.
        boolean large = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
        return (xlarge || large);
    }

    // Dialog to move the folder's files to another folder
    private void showMoveFolderDialog(final String currentFolderName) {
        // Moves every image of a folder into another one by changing the folder name on its hidden
        // file rows; the source folder row is left in place, now empty.
        final Dialog dialog = new Dialog(requireActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_move_to);

        ListView listView1 = dialog.findViewById(R.id.listView1);
        LinearLayout layCancel = dialog.findViewById(R.id.layCancel);
        LinearLayout layMove = dialog.findViewById(R.id.layMove);
        TextView textViewTitle = dialog.findViewById(R.id.textViewTitle);
        textViewTitle.setBackgroundColor(selectedColor);

        TextView textViewMove = dialog.findViewById(R.id.textViewMove);
        TextView textViewCancel = dialog.findViewById(R.id.textViewCancel);
        textViewMove.setTextColor(selectedColor);
        textViewCancel.setTextColor(selectedColor);

        // A fresh list and a cleared selection on each opening keep an earlier choice from
        // carrying over.
        folderNames = new ArrayList<>();
        selectedFolder = "";

        // Candidates are every loaded folder except the current one; with folders A, B and C and
        // current folder B, the list becomes A and C.
        for (int i = 0; i < folders.size(); i++) {
            if (!folders.get(i).getName().equals(currentFolderName)) {
                folderNames.add(folders.get(i).getName());
            }
        }

        // Loading the List View
        listView1.setAdapter(moveToAdapter);

        listView1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Records the tapped name and redraws the list so only that row's radio button is
                // checked.
                selectedFolder = folderNames.get(position);
                moveToAdapter.notifyDataSetChanged();
            }
        });

        // Events assignment
        layCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        layMove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Moving requires a chosen target; otherwise a toast is shown and the dialog stays
                // open.
                if (selectedFolder.equals("")) {
                    Toast.makeText(requireActivity(), getString(R.string.strPleaseSelectAFolderFirst), Toast.LENGTH_SHORT).show();
                } else {
                    hiddenFilesDb.updateHiddenFilesFolderName(currentFolderName, selectedFolder, "Images");
                    reloadFolders();

                    dialog.dismiss();
                }
            }
        });

        dialog.show();
    }

    /**
     * Rebuilds folders from the database; for example, a folder with three hidden images gets the
     * first row's path as its thumbnail and "3" as its count, while an empty folder gets an empty
     * path and "0".
     */
    private void reloadFolders() {

        // A new list is assigned rather than the old one cleared, which works because
        // folderAdapter reads the field on every call.
        folders = new ArrayList<>();

        Cursor foldersCursor = hiddenFilesDb.queryFoldersImages();

        if (foldersCursor != null) {
            if (foldersCursor.moveToFirst()) {
                do {
                    String folderId = String.valueOf(foldersCursor.getInt(foldersCursor.getColumnIndexOrThrow("FoldersTableImagesColumnID")));
                    String folderName = foldersCursor.getString(foldersCursor.getColumnIndexOrThrow("FoldersTableImagesName"));

                    // Getting the first hidden file name (used for album thumbnail)
                    Cursor tempCursor = hiddenFilesDb.queryHiddenFilesByTypeAndFolder(folderName, "Images");
                    if (tempCursor != null) {
                        if (tempCursor.moveToFirst()) {
                            String imageThumbnailPath = tempCursor.getString(tempCursor.getColumnIndexOrThrow("HiddenFilesNewName"));
                            String itemCount = String.valueOf(tempCursor.getCount());

                            folders.add(new FolderRecord(folderId, folderName, imageThumbnailPath, itemCount));
                        } else {
                            folders.add(new FolderRecord(folderId, folderName, "", "0"));
                        }

                        tempCursor.close();
                    } else {
                        folders.add(new FolderRecord(folderId, folderName, "", "0"));
                    }
                } while (foldersCursor.moveToNext());
            }

            foldersCursor.close();
        }

        // The first call after the view is created binds the adapter; later calls only notify it.
        if (folderGrid.getAdapter() == null) {
            folderGrid.setAdapter(folderAdapter);
        } else {
            // Just reload the adapter
            folderAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Removes a folder's files and its folder row in the background while a blocking progress
     * dialog is shown.
     */
    @SuppressLint("StaticFieldLeak")
    private class DeleteFolderTask extends AsyncTask<String, String, Boolean> {

        ProgressDialog progressDialog;

        /**
         * Expects the name at index 0 and the id at index 1; the files are removed before the
         * folder row. It always returns true, and onPostExecute does not read the result.
         */
        @Override
        protected Boolean doInBackground(String... strings) {
            // Deleting folder files
            deleteFolderFiles(strings[0]);
            hiddenFilesDb.deleteFoldersImage(strings[1]);

            return true;
        }

        /**
         * Runs on the main thread after the background work, dismissing the dialog and then
         * reloading the grid.
         */
        @Override
        protected void onPostExecute(Boolean aBoolean) {
            // Hiding the progress dialog
            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }

            // Reloading data
            reloadFolders();
        }

        /**
         * The dialog is not cancelable, so the user cannot act on the folders while the deletion
         * runs.
         */
        @Override
        protected void onPreExecute() {
            // Displaying a dialog indicating progress
            progressDialog = new ProgressDialog(requireActivity());
            progressDialog.setTitle(getString(R.string.strDeleting));
            progressDialog.setMessage(getString(R.string.strPleaseWait));
            progressDialog.setCancelable(false);
            progressDialog.show();

        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        // Returns no view when there is no container; the fields below are then left unset.
        if (viewGroup == null) {
            return null;
        }

        RelativeLayout rl = (RelativeLayout) layoutInflater.inflate(R.layout.plus_fragment_images, viewGroup, false);

        // Initialize variables
        folderGrid = rl.findViewById(R.id.gridView1);
        FloatingActionButton fab = rl.findViewById(R.id.fab);

        // Assign the database class
        hiddenFilesDb = new TorchPlusDbHelper(requireActivity());

        // Shared Preferences
        preferences = requireActivity().getSharedPreferences("preferences", Context.MODE_PRIVATE);
        selectedColor = preferences.getInt("pref_selected_app_color", ContextCompat.getColor(requireActivity(), R.color.colorPrimary));

        // Tints the floating button with the stored theme colour.
        fab.setBackgroundTintList(new ColorStateList(new int[][]{new int[]{0}}, new int[]{selectedColor}));

        // Two columns on phones and four on large or extra-large screens.
        int columnNumber = 2;
        if (isTablet(requireActivity())) {
            columnNumber = 4;
        }

        // Leaves a 10dp gap before, between and after the columns (columnNumber + 1 gaps); with a
        // width of 1080 pixels, two columns and dpToPx(10) returning 30, the size is (1080 - 3 *
        // 30) / 2 = 495 pixels, with integer division dropping any remainder.
        itemSize = (ApplicationOwnGallery.displaySize.x - ((columnNumber + 1) * ApplicationOwnGallery.dpToPx(10.0F))) / columnNumber;

        folderGrid.setColumnWidth(itemSize);

        // Events assignment
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the folder dialog in create mode by passing an empty id and name.
                showNewFolderDialog("", "");
            }
        });

        // Ads are requested only when the pro purchase preference is false.
        boolean proAppPurchased = AppUtils.getBooleanPref(requireActivity(), "pref_pro_app_purchased", false);

        if (!proAppPurchased) {
            adView = rl.findViewById(R.id.adView);
            loadAd();
        }

        return rl;
    }

    // Method to load the ad
    private void loadAd() {
        AdRequest adRequest;
        // Builds a default request and starts loading; the listener makes the ad view visible once
        // an ad has loaded.
        adRequest = new AdRequest.Builder().build();

        adView.loadAd(adRequest);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(LoadAdError error) {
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

    @Override
    public void onResume() {
        super.onResume();

        // Reloading here, rather than only in onCreateView, keeps the grid in line with database
        // changes made while the fragment was not visible, such as after returning from an opened
        // folder.
        reloadFolders();
    }

}
