/*
 * Lists the user's file folders from the database and lets them create, rename and delete folders,
 * and move a folder's contents elsewhere, all through dialogs. reloadFolders rebuilds the shared
 * folders list from the folder rows plus one hidden-files query per folder, and folderAdapter
 * renders that list. A click on a row or on its name opens Activity_File_Hidden with the folder
 * name, and the row menu opens showFolderMenu. Create and rename share one dialog and are told
 * apart by whether the id is empty. Deletion runs on an AsyncTask that removes files, then rows,
 * then reloads. Moving uses a second adapter over folderNames, with one selectedFolder shared by
 * the dialog, its radio rows and the confirm handler. onCreateView must run first, because it sets
 * database, listView and themeColor, which the other methods read.
 */
package com.ixlevik.torchplus.plus;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.ixlevik.torchplus.R;
import com.ixlevik.torchplus.datalist.FolderRecord;
import com.ixlevik.torchplus.plus.files.Activity_File_Hidden;
import com.ixlevik.torchplus.utils.AppUtils;
import com.ixlevik.torchplus.utils.TorchPlusDbHelper;

import java.io.File;
import java.util.ArrayList;

/**
 * A simple {@link androidx.fragment.app.Fragment} subclass.
 */
public class FilesFragment extends Fragment {

    /**
     * Main folder list; assigned in onCreateView and given its adapter lazily by the first
     * reloadFolders call.
     */
    private ListView listView;
    private TorchPlusDbHelper database;
    private AdView adView;
    /**
     * Accent colour read from preferences in onCreateView and applied to icons, titles, buttons
     * and the add button.
     */
    private int themeColor;
    /**
     * Replaced wholesale by reloadFolders; the adapter reads this field on every call, so it
     * always sees the newest list.
     */
    private ArrayList<FolderRecord> folders = new ArrayList<>();
    /**
     * Renders one row per entry in folders; the row position is stored as a view tag so click
     * handlers can map a view back to its folder.
     */
    private BaseAdapter folderAdapter = new BaseAdapter() {
        @SuppressLint({"ViewHolder", "InflateParams"})
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when one is offered, so every field and listener below is
            // reset on each call.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) requireActivity()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.plus_fragment_files_list_items, parent, false);
            }
            TextView textViewFolderName = (TextView) convertView.findViewById(R.id.textViewFolderName);
            TextView textViewCount = (TextView) convertView.findViewById(R.id.textViewFolderItemCount);
            ImageView imageViewMenu = (ImageView) convertView.findViewById(R.id.imageViewMenu);
            imageViewMenu.setImageResource(R.mipmap.ic_more_vert_white_24dp);
            imageViewMenu.setColorFilter(ContextCompat.getColor(requireActivity(), R.color.textColorGrey));

/** 封面图片*/            ImageView imageViewCoverImage = (ImageView) convertView.findViewById(R.id.imageViewCoverImage);

            imageViewCoverImage.setImageResource(R.drawable.ic_file_folder);
            imageViewCoverImage.setColorFilter(themeColor);

            // Tags must be rewritten on each bind, because a recycled view may still carry the
            // position of another row.
            convertView.setTag(position);
            textViewFolderName.setTag(position);
            imageViewMenu.setTag(position);

            textViewFolderName.setText(folders.get(position).getName());
            textViewCount.setVisibility(View.VISIBLE);
            // Shows the count with the localized word appended, e.g. "3" becomes "3 " followed by
            // the strFiles text.
            textViewCount.setText(folders.get(position).getCount().concat(" ").concat(getString(R.string.strFiles)));
            textViewFolderName.setText(folders.get(position).getName());
            imageViewMenu.setOnClickListener(view -> showMenu(view));
            convertView.setOnClickListener(view -> openFolder(view));
            textViewFolderName.setOnClickListener(view -> openFolderFromName(view));
            return convertView;
        }

        // Reads the position from the tag, then passes the folder name as the FOLDER_NAME extra to
        // the hidden-files screen.
        private void openFolderFromName(View view) {
            int i = (int) view.getTag();
            Intent intent = new Intent(requireActivity(), Activity_File_Hidden.class);
            intent.putExtra("FOLDER_NAME", folders.get(i).getName());
            requireActivity().startActivity(intent);
        }

        private void openFolder(View view) {
            Intent intent = new Intent(requireActivity(), Activity_File_Hidden.class);
            intent.putExtra("FOLDER_NAME", folders.get((int) view.getTag()).getName());
            requireActivity().startActivity(intent);
        }

        // Both id and name come from the same tagged position, so the menu acts on the folder that
        // was tapped.
        private void showMenu(View view) {
            showFolderMenu(folders.get((int) view.getTag()).getId(), folders.get((int) view.getTag()).getName());
        }

        @Override
        public int getCount() {
            return folders.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }
    };

    /**
     * Builds the per-folder action dialog; which actions are offered depends on two database
     * queries made before it is shown.
     */
    private void showFolderMenu(String id, String name) {
        final Dialog dialog = new Dialog(requireActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_folder_menu);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setLayout(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
        }

        TextView textViewTitle = (TextView) dialog.findViewById(R.id.textViewTitle);
        textViewTitle.setText(name);
        textViewTitle.setBackgroundColor(themeColor);

        final LinearLayout layRename = (LinearLayout) dialog.findViewById(R.id.layRename);
        final LinearLayout layDelete = (LinearLayout) dialog.findViewById(R.id.layDelete);
        final LinearLayout layMove = (LinearLayout) dialog.findViewById(R.id.layMove);

        Cursor cursor;
        cursor = database.queryFoldersFiles();
        if (cursor != null) {
            // When only one folder row exists, delete and move are hidden, so at least one folder
            // always remains and a move always has a target.
            if (cursor.getCount() == 1) {
                layDelete.setVisibility(View.GONE);
                layMove.setVisibility(View.GONE);
            }
            cursor.close();
        }

        // A folder with no hidden files has nothing to move, so the move action is hidden.
        cursor = database.queryHiddenFilesByTypeAndFolder(name, "Files");
        if (cursor != null) {
            if (cursor.getCount() == 0) {
                layMove.setVisibility(View.GONE);
            }
            cursor.close();
        }

        // Each action dismisses this menu after opening its own dialog.
        layRename.setOnClickListener(v -> onRenameClicked(id, name, dialog, v));
        layDelete.setOnClickListener(v -> onDeleteClicked(id, name, dialog, v));
        layMove.setOnClickListener(v -> onMoveClicked(name, dialog, v));

        dialog.show();
    }

    public FilesFragment() {
        // Required empty public constructor
    }

    /**
     * Serves both create (id and name empty) and rename (existing id and name), prefilling the
     * field with the current name.
     */
    private void showNewFolderDialog(final String id, final String name) {
        final Dialog dialog = new Dialog(requireActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_new_folder);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }

        final EditText editTextFolderName = (EditText) dialog.findViewById(R.id.editTextFolderName);
        LinearLayout layCancel = (LinearLayout) dialog.findViewById(R.id.layCancel);
        LinearLayout layCreate = (LinearLayout) dialog.findViewById(R.id.layCreate);
        TextView textViewTitle = (TextView) dialog.findViewById(R.id.textViewTitle);
        textViewTitle.setBackgroundColor(themeColor);
        TextView textViewCreate = (TextView) dialog.findViewById(R.id.textViewCreate);
        TextView textViewCancel = (TextView) dialog.findViewById(R.id.textViewCancel);
        textViewCreate.setTextColor(themeColor);
        textViewCancel.setTextColor(themeColor);

        editTextFolderName.setText(name);
        // Puts the cursor after the prefilled text, e.g. position 6 for "Photos".
        editTextFolderName.setSelection(name.length());

        // The title is switched to the rename text only when an existing name was passed in.
        if (!name.equals("")) {
            textViewTitle.setText(getString(R.string.strRename));
        }

        layCancel.setOnClickListener(v -> onCancelClicked(dialog, v));
        // Validation and saving happen in onCreateFolderClicked; the dialog stays open if the
        // input is rejected.
        layCreate.setOnClickListener(v -> onCreateFolderClicked(editTextFolderName, id, dialog, name, v));
        dialog.show();
    }

    /**
     * Walks every hidden file of the folder, treating the stored new name as a file path on disk.
     */
    private void deleteHiddenFiles(String folderName) {
        Cursor cursor = database.queryHiddenFilesByTypeAndFolder(folderName, "Files");
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    String filePath = cursor.getString(cursor.getColumnIndexOrThrow("HiddenFilesNewName"));
                    File file = new File(filePath);
                    // The database row is removed only when the file deletion succeeds, so rows
                    // for files that could not be deleted stay recorded.
                    if (file.delete()) {
                        database.deleteHiddenFile(filePath);
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
    }

    /**
     * Only the positive button starts deletion; the negative button does nothing beyond closing
     * the dialog.
     */
    private void showDeleteConfirm(final String id, final String name) {
        DialogInterface.OnClickListener dialogClickListener = (dialog, which) ->
                onDeleteConfirmed(name, id, dialog, which);
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        builder.setTitle(getString(R.string.strDeleteFolder))
                .setMessage(getString(R.string.strDeleteFolderText)).setPositiveButton(getString(R.string.strDelete), dialogClickListener)
                .setNegativeButton(android.R.string.no, (dialog, which) ->
                        onNoClicked(dialog, which)).show();
    }

    /**
     * Rebuilds folders from scratch and then binds or refreshes the list; it runs on resume and
     * after each change.
     */
    private void reloadFolders() {
        folders = new ArrayList<>();
        Cursor cursor = database.queryFoldersFiles();
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    // The numeric column id is turned into a string, because FolderRecord and the
                    // dialogs pass ids as strings.
                    String id = String.valueOf(cursor.getInt(cursor.getColumnIndexOrThrow("FoldersTableFilesColumnID")));
                    String name = cursor.getString(cursor.getColumnIndexOrThrow("FoldersTableFilesName"));

                    // One extra query per folder gives the file count and the stored name of its
                    // first file.
                    Cursor hiddenFilesCursor = database.queryHiddenFilesByTypeAndFolder(name, "Files");
                    if (hiddenFilesCursor != null) {
                        if (hiddenFilesCursor.moveToFirst()) {
                            String newName = hiddenFilesCursor.getString(hiddenFilesCursor.getColumnIndexOrThrow("HiddenFilesNewName"));
                            // The count is the number of rows in the cursor, e.g. 4 hidden files
                            // give "4".
                            String count = String.valueOf(hiddenFilesCursor.getCount());
                            folders.add(new FolderRecord(id, name, newName, count));
                        } else {
                            // Both an empty result and a null cursor give count "0" and an empty
                            // stored name.
                            folders.add(new FolderRecord(id, name, "", "0"));
                        }
                        hiddenFilesCursor.close();
                    } else {
                        folders.add(new FolderRecord(id, name, "", "0"));
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        // The adapter is attached on the first load; later loads only notify it, because it
        // already reads the new folders field.
        if (listView.getAdapter() == null) {
            listView.setAdapter(folderAdapter);
        } else {
            folderAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Requests a banner ad; called only when adView was found in onCreateView.
     */
    private void loadAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(com.google.android.gms.ads.LoadAdError loadAdError) {
                super.onAdLoaded();
            }

            @Override
            public void onAdLoaded() {
                // The banner is shown only once an ad has actually loaded.
                adView.setVisibility(View.VISIBLE);
                super.onAdLoaded();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading here picks up changes made while away, such as files hidden or removed in
        // Activity_File_Hidden.
        reloadFolders();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        if (container == null) {
            // Without a container, no view is built, and none of the fields below are set.
            return null;
        }
        LinearLayout linearLayout = (LinearLayout) inflater.inflate(R.layout.plus_fragment_files, container,
                false);
        // The helper is kept for the fragment's life and shared by every query and update in this
        // class.
        database = new TorchPlusDbHelper(requireActivity());
        listView = (ListView) linearLayout.findViewById(R.id.listView1);
        FloatingActionButton fab = (FloatingActionButton) linearLayout.findViewById(R.id.fab);
        int defaultColor = ContextCompat.getColor(requireActivity(), R.color.colorPrimary);
        // Uses the saved colour preference, or the primary colour when none is saved.
        themeColor = AppUtils.getIntPref(requireActivity(), "pref_selected_app_color", defaultColor);
        fab.setBackgroundTintList(new ColorStateList(
                new int[][]{new int[]{0}},
                new int[]{themeColor}
        ));
        fab.setOnClickListener(v -> onAddFolderClicked(v));
        // Ads are set up only when the network is available and the pro purchase flag is false;
        // otherwise adView stays null.
        if (AppUtils.isNetworkAvailable(requireActivity())) {
            if (!AppUtils.getBooleanPref(requireActivity(), "pref_pro_app_purchased", false)) {
                adView = (AdView) linearLayout.findViewById(R.id.adView);
                loadAd();
            }
        }
        return linearLayout;
    }

    /**
     * Runs the slow file deletion off the main thread; it expects the folder name first and the
     * folder id second.
     */
    private class DeleteFoldersTask extends AsyncTask<String, String, Boolean> {

        ProgressDialog progressDialog;

        @Override
        protected Boolean doInBackground(String... strings) {
            // Files are deleted before the folder row, so their rows can still be found by folder
            // name.
            deleteHiddenFiles(strings[0]);
            database.deleteFoldersFile(strings[1]);
            // The result is always true and is not read by onPostExecute.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // Guards against the dialog having already been dismissed before the task finished.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            reloadFolders();
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(requireActivity());
            progressDialog.setTitle(getString(R.string.strDeleting));
            progressDialog.setMessage(getString(R.string.strPleaseWait));
            // A non-cancelable progress dialog blocks other actions until the task completes.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    private void onRenameClicked(String id, String name, Dialog dialog, View view) {
        showNewFolderDialog(id, name);
        // The menu closes after the next dialog is created, so the user moves straight from one to
        // the other.
        dialog.dismiss();
    }

    private void onDeleteClicked(String id, String name, Dialog dialog, View view) {
        showDeleteConfirm(id, name);
        dialog.dismiss();
    }

    private void onMoveClicked(String folderName, Dialog dialog, View view) {
        showMoveDialog(folderName);
        dialog.dismiss();
    }

    private static void onCancelClicked(Dialog dialog, View view) {
        dialog.dismiss();
    }

    /**
     * Rejects a blank name or an existing name with a toast and leaves the dialog open; otherwise
     * it creates or renames, reloads and closes.
     */
    private void onCreateFolderClicked(EditText editTextFolderName, String id, Dialog dialog, String name, View view) {
        String folderName = editTextFolderName.getText().toString();
        if (folderName.equals("")) {
            Toast.makeText(requireActivity(), getString(R.string.strFolderNameCanNotBeBlank),
                    Toast.LENGTH_SHORT).show();
        } else if (database.existsFoldersFile(folderName)) {
            Toast.makeText(requireActivity(), getString(R.string.strFolderNameAlreadyExists),
                    Toast.LENGTH_SHORT).show();
        } else {
            // An empty id means the dialog was opened from the add button, so a new row is
            // inserted with the saved password preference.
            if (id.equals("")) {
                database.insertFoldersFile(folderName,
                        AppUtils.getStringPref(requireActivity(), "password", ""));
                reloadFolders();
                dialog.dismiss();
            } else {
                // Hidden files are re-pointed to the new name before the folder row itself is
                // renamed, so they stay attached to it.
                database.updateHiddenFilesFolderName(name, folderName, "Files");
                database.updateFoldersFileName(id, folderName);
                reloadFolders();
                dialog.dismiss();
            }
        }
    }

    private void onDeleteConfirmed(String name, String id, DialogInterface dialog, int which) {
        // Argument order must match DeleteFoldersTask, which reads the name at index 0 and the id
        // at index 1.
        new DeleteFoldersTask().execute(name, id);
    }

    private static void onNoClicked(DialogInterface dialog, int which) {
    }

    /**
     * Moves every hidden file from folderName into the chosen folder; the source folder row is
     * kept, now holding zero files.
     */
    private void onMoveConfirmed(String folderName, Dialog dialog, View v) {
        if (selectedFolder.equals("")) {
            Toast.makeText(requireActivity(), getString(R.string.strPleaseSelectAFolderFirst), Toast.LENGTH_SHORT).show();
        } else {
            // Only the folder label on the file rows changes here; no files are moved on disk.
            database.updateHiddenFilesFolderName(folderName, selectedFolder, "Files");
            reloadFolders();
            dialog.dismiss();
        }
    }

    /**
     * Name chosen in the move dialog; an empty string marks that no choice has been made yet, and
     * showMoveDialog resets it.
     */
    private String selectedFolder = "";
    /**
     * Target names offered in the move dialog; rebuilt each time that dialog opens.
     */
    private ArrayList<String> folderNames = new ArrayList<>();
    /**
     * Draws each target name with a radio button that is checked only for the current
     * selectedFolder.
     */
    private BaseAdapter folderNameAdapter = new BaseAdapter() {

        @SuppressLint({"ViewHolder", "InflateParams"})
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) requireActivity()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.dialog_move_to_list_items, parent, false);
            }

            TextView textViewFolderName = (TextView) convertView.findViewById(R.id.textView6);
            RadioButton radioButton = (RadioButton) convertView.findViewById(R.id.radioButton);

            textViewFolderName.setText(folderNames.get(position));

            // Both branches set the radio state, because a recycled row may still show another
            // row's check.
            if (folderNames.get(position).equals(selectedFolder)) {
                radioButton.setChecked(true);
            } else {
                radioButton.setChecked(false);
            }

            return convertView;
        }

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
    };

    /**
     * Records the tapped name and redraws the rows, so only that row's radio button shows as
     * checked.
     */
    private void onFolderSelected(AdapterView<?> adapterView, View view, int position, long l) {
        selectedFolder = folderNames.get(position);
        folderNameAdapter.notifyDataSetChanged();
    }

    private static void dismissDialog(Dialog dialog, View v) {
        dialog.dismiss();
    }

    private void onAddFolderClicked(View v) {
        showNewFolderDialog("", "");
    }

    /**
     * Opens the move dialog listing every other folder as a target; this local listView is
     * separate from the main list field.
     */
    private void showMoveDialog(String folderName) {
        final Dialog dialog = new Dialog(requireActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_move_to);

        ListView listView = (ListView) dialog.findViewById(R.id.listView1);
        LinearLayout layCancel = (LinearLayout) dialog.findViewById(R.id.layCancel);
        LinearLayout layMove = (LinearLayout) dialog.findViewById(R.id.layMove);
        TextView textViewTitle = (TextView) dialog.findViewById(R.id.textViewTitle);
        textViewTitle.setBackgroundColor(themeColor);
        TextView textViewMove = (TextView) dialog.findViewById(R.id.textViewMove);
        TextView textViewCancel = (TextView) dialog.findViewById(R.id.textViewCancel);
        textViewMove.setTextColor(themeColor);
        textViewCancel.setTextColor(themeColor);

        // Starting with a fresh list and no selection keeps a choice from an earlier move dialog
        // from carrying over.
        folderNames = new ArrayList<>();
        selectedFolder = "";

        // Skips the source folder, e.g. folders A, B and C give targets A and C when moving from
        // B.
        for (int i = 0; i < folders.size(); i++) {
            if (!folders.get(i).getName().equals(folderName)) {
                folderNames.add(folders.get(i).getName());
            }
        }

        listView.setAdapter(folderNameAdapter);

        listView.setOnItemClickListener((adapterView, view, position, l) ->
                onFolderSelected(adapterView, view, position, l));

        layCancel.setOnClickListener(v -> dismissDialog(dialog, v));

        // The source folder name is captured here, and onMoveConfirmed reads the current
        // selectedFolder when pressed.
        layMove.setOnClickListener(v -> onMoveConfirmed(folderName, dialog, v));

        dialog.show();
    }
}
