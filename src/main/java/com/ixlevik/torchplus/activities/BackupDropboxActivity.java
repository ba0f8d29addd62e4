/*
 * Lets the user link a Dropbox account, see the backups stored there, and download, delete or
 * restore them. onResume takes the saved access token, or the one the OAuth flow hands back,
 * builds one DbxClientV2 and calls updateLoginState, which switches the views. When logged in,
 * updateLoginState also starts LoadBackupFilesTask to list the folder into backupFiles, keeping
 * the database backup apart in databaseFile. Long-press selection fills selectedFiles, which the
 * download and delete tasks walk, while the restore task writes databaseFile over the local
 * database and then fetches every listed file. The download, delete and restore tasks all finish
 * by calling onResume again, which reloads the list.
 */
package com.ixlevik.torchplus.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import com.dropbox.core.v2.files.Metadata;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.ixlevik.torchplus.R;
import com.ixlevik.torchplus.backup.BackupToCloudService;
import com.ixlevik.torchplus.utils.AppUtils;
import com.ixlevik.torchplus.utils.TorchPlusDbHelper;

import org.apache.commons.io.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class BackupDropboxActivity extends AppCompatActivity {

	/**
	 * Used twice: as the client identifier in the request config built by createDropboxClient, and
	 * as the app key for the OAuth2 flow started by startDropboxLogin.
	 */
	public static String DROPBOX_APP_KEY = "YOUR_DROPBOX_APP_KEY";
	/**
	 * Preference key that holds the access token. onResume reads it, and logout sets it back to an
	 * empty string, which onResume treats as not logged in.
	 */
	public static String ACCESS_TOKEN_PREF_KEY = "PREF_DROPBOX_ACCESS_TOKEN";
	/**
	 * Created at most once by createDropboxClient, and set to null on logout. Every task below
	 * uses it, so they may only run while it is non-null.
	 */
	private com.dropbox.core.v2.DbxClientV2 dropboxClient;

	/**
	 * Entries from the last successful listing, with the database backup taken out. Adapter
	 * positions and action-mode positions index straight into this list.
	 */
	private List<Metadata> backupFiles = new ArrayList<Metadata>();
	/**
	 * The subset of backupFiles checked in the action mode. It is cleared when that mode ends, and
	 * getView uses contains() on it to highlight rows.
	 */
	private List<Metadata> selectedFiles = new ArrayList<Metadata>();
	/**
	 * Set by LoadBackupFilesTask when an entry with the backup file name is found.
	 * RestoreBackupTask restores the database only when this is non-null.
	 */
	private com.dropbox.core.v2.files.FileMetadata databaseFile;

	private TextView emailText;
	private TextView loginStatusText;
	private Button loginButton;
	private LinearLayout emailLayout;
	private LinearLayout wifiLayout;
	private LinearLayout autoBackupLayout;
	private LinearLayout restoreLayout;
	private SwitchCompat wifiSwitch;
	private SwitchCompat autoBackupSwitch;
	private ListView listView;
	private ActionMode actionMode;
	private TorchPlusDbHelper databaseHelper;

	/**
	 * Kept so onCreateOptionsMenu can set the sync and logout items correctly even when the menu
	 * is built after updateLoginState has run.
	 */
	private boolean loggedIn = false;
	private MenuItem syncMenuItem;
	private MenuItem logoutMenuItem;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must run before setContentView so the layout is inflated with the chosen theme.
		applySelectedTheme();
		AppUtils.applyAppLocale(BackupDropboxActivity.this);

		setContentView(R.layout.activity_backup);

		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			setTitle(getString(R.string.strCloudBackup));
		}

		// Removes the StrictMode thread checks for the UI thread of this process.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);

		ImageView imageViewMainIcon = (ImageView) findViewById(R.id.imageViewMainIcon);
		imageViewMainIcon.setImageResource(R.drawable.ic_dropbox);

		listView = (ListView)findViewById(R.id.listView1);

		// The modal multi-choice mode starts an ActionMode on long press and reports each check
		// change to SelectionModeCallback.
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
		SelectionModeCallback selectionModeCallback = new SelectionModeCallback();
		listView.setMultiChoiceModeListener(selectionModeCallback);

		databaseHelper = new TorchPlusDbHelper(BackupDropboxActivity.this);

		emailText = (TextView) findViewById(R.id.textViewEmailID);
		loginStatusText = (TextView) findViewById(R.id.textViewLogin);
		loginButton = (Button) findViewById(R.id.btnLogin);
		// The saved app colour, falling back to colorPrimary when none has been stored.
		int color = AppUtils.getIntPref(BackupDropboxActivity.this, "pref_selected_app_color", ContextCompat.getColor(BackupDropboxActivity.this, R.color.colorPrimary));
		loginButton.setBackgroundColor(color);
		loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Login goes through the storage permission check first. startDropboxLogin runs
				// either directly or from onRequestPermissionsResult.
				requestStoragePermission();
			}
		});

		emailLayout = (LinearLayout) findViewById(R.id.layEmailID);
		autoBackupLayout = (LinearLayout) findViewById(R.id.layAutoBackup);
		wifiLayout = (LinearLayout) findViewById(R.id.layWiFi);
		autoBackupSwitch = (SwitchCompat) findViewById(R.id.switchAutoBackup);
		wifiSwitch = (SwitchCompat) findViewById(R.id.switchWiFi);

		autoBackupSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
				// The switches only write preferences here. updateLoginState sets their checked
				// state from the same keys, with auto backup defaulting to true and Wi-Fi only
				// defaulting to false.
				AppUtils.putBooleanPref(BackupDropboxActivity.this, "pref_dropbox_auto_backup", b);
			}
		});

		wifiSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
				AppUtils.putBooleanPref(BackupDropboxActivity.this, "pref_dropbox_only_on_wifi", b);
			}
		});

		restoreLayout = (LinearLayout)findViewById(R.id.layRestore);
		restoreLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				new AlertDialog.Builder(BackupDropboxActivity.this)
						.setTitle(getString(R.string.strAlert))
						.setMessage(getString(R.string.strReplaceExpenseRecords))
						.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// The empty string is ignored. RestoreBackupTask works from
								// databaseFile and backupFiles as loaded by the last
								// LoadBackupFilesTask.
								new RestoreBackupTask().execute("");
							}
						})
						.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}
						})
						.show();
			}
		});

		// Ads are set up only when the pro purchase flag is false.
		if (!AppUtils.getBooleanPref(BackupDropboxActivity.this, "pref_pro_app_purchased", false)) {
			setupAdView();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_backup, menu);
		// The item references are kept so updateLoginState can change visibility later. Until this
		// runs they are null, which updateLoginState checks for.
		syncMenuItem = menu.findItem(R.id.action_sync);
		logoutMenuItem = menu.findItem(R.id.action_logout);
		if (loggedIn) {
			syncMenuItem.setVisible(true);
			logoutMenuItem.setVisible(true);
		} else {
			syncMenuItem.setVisible(false);
			logoutMenuItem.setVisible(false);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		int id = item.getItemId();

		if (id == android.R.id.home) {
			onBackPressed();
			return true;
		}

		if (id == R.id.action_sync) {
			// Passes true to AppUtils.scheduleCloudBackup to start a cloud backup now. The upload
			// itself is not done in this class.
			AppUtils.scheduleCloudBackup(BackupDropboxActivity.this, true);
			return true;
		}

		if (id == R.id.action_logout) {
			new AlertDialog.Builder(BackupDropboxActivity.this)
					.setMessage(getString(R.string.strAreYouSureYouWantToLogout))
					.setPositiveButton(getString(R.string.strLogout), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Dropping the client together with both preferences makes the next
							// onResume see no token and no client, so it shows the logged-out
							// state.
							dropboxClient = null;
							AppUtils.putStringPref(BackupDropboxActivity.this, ACCESS_TOKEN_PREF_KEY, "");
							AppUtils.putStringPref(BackupDropboxActivity.this, "pref_dropbox_email_id", "");
							updateLoginState(false);
						}
					})
					.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					})
					.show();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	private String formatTimestamp(long timeInMillis) {
		// Day/month/year with a 24-hour clock. Locale.ENGLISH keeps the digits and separators the
		// same whatever the device language is.
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.ENGLISH);
		return sdf.format(new Date(timeInMillis));
	}

	/**
	 * Rows are built straight from backupFiles. getItem and getItemId are not used by getView, and
	 * selection goes by position.
	 */
	private BaseAdapter listAdapter = new BaseAdapter() {

		@Override
		public int getCount() {
			return backupFiles.size();
		}

		@Override
		public Object getItem(int i) {
			return null;
		}

		@Override
		public long getItemId(int i) {
			return 0;
		}

		@SuppressLint({ "ViewHolder", "InflateParams" })
		@Override
		public View getView(int position, View convertView, ViewGroup viewGroup) {
			// A new row is inflated on every call rather than reusing convertView, so each row
			// reflects the current selectedFiles and backupFiles.
			View rowView = LayoutInflater.from(viewGroup.getContext()).inflate(
					R.layout.activity_backup_list_items, viewGroup, false);
			TextView textViewNote = (TextView) rowView.findViewById(R.id.textViewNote);
			TextView textViewTimeStamp = (TextView) rowView
					.findViewById(R.id.textViewTimeStamp);
			ImageView imageViewThumb = (ImageView) rowView
					.findViewById(R.id.imageViewThumb);
			ImageView imageViewCloud = (ImageView) rowView
					.findViewById(R.id.imageViewCloud);
			imageViewCloud
					.setColorFilter(ContextCompat.getColor(BackupDropboxActivity.this,
							R.color.textColorGrey));
			imageViewCloud.setVisibility(View.GONE);

			// Relies on Metadata equality, so a row stays highlighted when it is rebuilt after
			// notifyDataSetChanged.
			if(selectedFiles.contains(backupFiles.get(position))){
				rowView.setBackgroundColor(Color.parseColor("#21212121"));
			} else {
				rowView.setBackgroundColor(ContextCompat.getColor(BackupDropboxActivity.this, R.color.textColorWhite));
			}

			// Only the last path segment of the decoded name is shown. For example, an entry named
			// a><><b><><photojpg decodes to a/b/photo and shows as photo.
			String path = decodeCloudName(backupFiles.get(position).getName());
			String filename = new File(path).getName();
			textViewNote.setText(filename);

			// Assumes every listed entry is a file, because the client-modified time exists only
			// on FileMetadata.
			com.dropbox.core.v2.files.FileMetadata listFolderEntry = (com.dropbox.core.v2.files.FileMetadata) backupFiles.get(position);
			Date date = listFolderEntry.getClientModified();
			textViewTimeStamp.setText(formatTimestamp(date.getTime()));

			try {
				// The icon is chosen from the raw cloud name, so a video stored as clipmp4 gets
				// the video icon even though it has no dot.
				if (backupFiles.get(position).getName().endsWith("mp4")) {
					imageViewThumb.setImageResource(R.drawable.ic_video_grey);
				} else {
					imageViewThumb.setImageResource(R.drawable.ic_image_grey);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return rowView;
		}
	};

	// Stored names use "><><" in place of "/"; images and videos (kept without extension) carry "jpg" / "mp4"
	// with no dot before it, "Files" entries carry just their own name
	private static String decodeCloudName(String name) {
		// Example: x><><photojpg becomes x/photo, since the char before jpg is not a dot.
		// x><><photo.jpg stays x/photo.jpg. x><><notes.txt becomes x/notes.txt with nothing
		// stripped.
		String path = name.replace("><><", "/");
		return path.matches(".*[^.](jpg|mp4)") ? path.substring(0, path.length() - 3) : path;
	}

	private void createDropboxClient(String accessToken) {

		// The null check means a new token is used only after logout has cleared the client.
		if (dropboxClient == null) {

			// OkHttp3Requestor with its default client carries all HTTP calls made by the
			// resulting DbxClientV2.
			com.dropbox.core.DbxRequestConfig config = com.dropbox.core.DbxRequestConfig.newBuilder(DROPBOX_APP_KEY).withHttpRequestor(new com.dropbox.core.http.OkHttp3Requestor(com.dropbox.core.http.OkHttp3Requestor.defaultOkHttpClient())).build();

			dropboxClient = new com.dropbox.core.v2.DbxClientV2(config, accessToken);
		}

	}

	private class LoadBackupFilesTask extends AsyncTask<String, Void, Boolean> {

		/**
		 * Set only by doInBackground on a DbxException. onPostExecute uses it, not the Boolean
		 * result, to choose between the error dialog and the list.
		 */
		private Exception error;
		private ProgressDialog progressDialog;
		private List<Metadata> entries;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			progressDialog = new ProgressDialog(BackupDropboxActivity.this);
			progressDialog.setMessage(getString(R.string.strPleaseWait));
			progressDialog.setCancelable(false);
			progressDialog.show();
			entries = new ArrayList<Metadata>();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			// An empty string, as passed by updateLoginState, names the root of the app's Dropbox
			// space in the v2 files API.
			String folder = params[0];
			try {
				// Built apart from the list the adapter shows, which onPostExecute replaces
				entries = dropboxClient.files().listFolder(folder).getEntries();
				// The database backup is kept apart from the media files
				for(Metadata entry : entries){
					// The break right after remove ends the for-each before its iterator is
					// advanced again on the changed list.
					if(entry.getName().equals(BackupToCloudService.backupFileName)){
						databaseFile = (com.dropbox.core.v2.files.FileMetadata) entry;
						entries.remove(entry);
						break;
					}
				}
				return true;
			} catch (com.dropbox.core.DbxException e) {
				error = e;
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);

			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}

			if (error != null) {
				AppUtils.showMessageDialog(BackupDropboxActivity.this,
						getResources().getString( R.string.strFailedToLoadBackupFiles));
			} else {
				// The list is swapped out wholesale, so positions held by an open action mode
				// refer to the new list from here on.
				backupFiles = entries;
				if (backupFiles.size() == 0) {
					loginStatusText.setText(getString(R.string.strNoBackupFilesFoundInToGoogleDrive));
					loginStatusText.setVisibility(View.VISIBLE);
				}

				// The adapter is attached on the first load and just refreshed afterwards.
				// updateLoginState(false) detaches it, so the next login attaches it again.
				if (listView.getAdapter() == null) {
					listView.setAdapter(listAdapter);
				} else {
					listAdapter.notifyDataSetChanged();
				}
			}
		}
	}

	private class FetchDropboxEmailTask extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			try {
				// Runs only when updateLoginState finds no stored email. Saving it means later
				// logins read it from preferences instead of calling the account API.
				String email = dropboxClient.users().getCurrentAccount().getEmail();
				AppUtils.putStringPref(BackupDropboxActivity.this, "pref_dropbox_email_id", email);
			} catch (com.dropbox.core.DbxException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			try {
				// Reads the preference rather than the task result, so on failure it shows
				// whatever value or default is stored.
				emailText.setText(AppUtils.getStringPref(BackupDropboxActivity.this, "pref_dropbox_email_id", "'"));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Single place that makes the views, menu and loggedIn agree. Calling it with true also starts
	 * a fresh listing every time.
	 */
	private void updateLoginState(boolean isLoggedIn) {
		loggedIn = isLoggedIn;

		if (isLoggedIn) {
			if (AppUtils.getStringPref(BackupDropboxActivity.this, "pref_dropbox_email_id", "").equals("")) {
				new FetchDropboxEmailTask().execute();
			} else {
				emailText.setText(AppUtils.getStringPref(BackupDropboxActivity.this, "pref_dropbox_email_id", "'"));
			}
			// Setting the checked state fires the listeners registered in onCreate, which write
			// the same values back to preferences.
			autoBackupSwitch.setChecked(AppUtils.getBooleanPref(BackupDropboxActivity.this, "pref_dropbox_auto_backup", true));
			wifiSwitch.setChecked(AppUtils.getBooleanPref(BackupDropboxActivity.this, "pref_dropbox_only_on_wifi", false));
			loginStatusText.setVisibility(View.GONE);
			loginButton.setVisibility(View.GONE);
			emailLayout.setVisibility(View.VISIBLE);
			wifiLayout.setVisibility(View.VISIBLE);
			autoBackupLayout.setVisibility(View.VISIBLE);
			restoreLayout.setVisibility(View.VISIBLE);
			new LoadBackupFilesTask().execute("");
		} else {
			loginStatusText.setText(getString(R.string.strYouAreNotLoggedInToDropbox));
			loginStatusText.setVisibility(View.VISIBLE);
			loginButton.setVisibility(View.VISIBLE);
			emailLayout.setVisibility(View.GONE);
			wifiLayout.setVisibility(View.GONE);
			autoBackupLayout.setVisibility(View.GONE);
			restoreLayout.setVisibility(View.GONE);
			// Detaching the adapter empties the list, so no rows remain after logout.
			if (listView.getAdapter() != null) {
				listView.setAdapter(null);
			}
		}

		// Reset Menu
		if (syncMenuItem != null && logoutMenuItem != null) {
			if (loggedIn) {
				syncMenuItem.setVisible(true);
				logoutMenuItem.setVisible(true);
			} else {
				syncMenuItem.setVisible(false);
				logoutMenuItem.setVisible(false);
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Matches the request code passed in requestStoragePermission. An empty grantResults
		// array, as when the request is interrupted, takes the toast branch.
		if(requestCode == 101){
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
				startDropboxLogin();
			}else {
				Toast.makeText(BackupDropboxActivity.this, getString(R.string.strWriteExternalStoragePermissionIsNecessaryForApp), Toast.LENGTH_SHORT).show();
			}
		}
	}

	private void requestStoragePermission(){
		int currentapiVersion = Build.VERSION.SDK_INT;
		// Example: on API 30 and above, and below API 23, the check is skipped and login starts at
		// once.
		if (currentapiVersion >= Build.VERSION_CODES.M && currentapiVersion <= Build.VERSION_CODES.Q) {
			// Storage permission is only requested on API 23 to 29
			if(ContextCompat.checkSelfPermission(BackupDropboxActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
				requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 101);
			}else {
				startDropboxLogin();
			}
		} else {
			startDropboxLogin();
		}
	}

	private void startDropboxLogin() {
		// Login starts only with a network. The OAuth result is picked up later by onResume when
		// the user comes back.
		if(AppUtils.isNetworkAvailable(BackupDropboxActivity.this)) {
			// Start Dropbox OAuth2
			com.dropbox.core.android.Auth.startOAuth2Authentication(this, DROPBOX_APP_KEY);
		}else{
			AppUtils.showMessageDialog(BackupDropboxActivity.this, getResources().getString(R.string.strInterConnOffline));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// When offline, the login state and views are left as they were and no client is built.
		if(!AppUtils.isNetworkAvailable(BackupDropboxActivity.this)) {
			AppUtils.showMessageDialog(BackupDropboxActivity.this, getResources().getString( R.string.strInterConnOffline));
		}else {

			String accessToken;
			// An empty stored token means this may be the return from the OAuth flow.
			// Auth.getOAuth2Token gives the new token, or null if there is none, and a non-null
			// token is saved for later launches.
			if (AppUtils.getStringPref(BackupDropboxActivity.this, ACCESS_TOKEN_PREF_KEY, "").equals("")) {
				accessToken = com.dropbox.core.android.Auth.getOAuth2Token();
				if (accessToken != null) {
					AppUtils.putStringPref(BackupDropboxActivity.this, ACCESS_TOKEN_PREF_KEY, accessToken);
				}
			} else {
				accessToken = AppUtils.getStringPref(BackupDropboxActivity.this, ACCESS_TOKEN_PREF_KEY, "");
			}

			// A stored or new token builds the client only once. With no token the client stays
			// null and the logged-out state is shown.
			if (accessToken != null && dropboxClient == null) {
				createDropboxClient(accessToken);
			}

			// Also called from the task callbacks, so every download, delete or restore ends with
			// a reload of the file list.
			if (dropboxClient != null) {
				updateLoginState(true);
			} else {
				updateLoginState(false);
			}
		}
	}

	private class SelectionModeCallback implements AbsListView.MultiChoiceModeListener {

		@Override
		public boolean onActionItemClicked(ActionMode arg0, MenuItem arg1) {
			// The ActionMode is stored so the task can finish it in onPostExecute, which in turn
			// clears selectedFiles through onDestroyActionMode.
			if (arg1.getItemId() == R.id.action_restore) {
				actionMode = arg0;
				new DownloadFilesTask().execute("");
			} else if (arg1.getItemId() == R.id.action_delete) {
				actionMode = arg0;
				new AlertDialog.Builder(BackupDropboxActivity.this)
						.setMessage(getString(R.string.strAreYouSureYouWantToDeleteSelectedFiles))
						.setPositiveButton(getString(R.string.strDelete), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								new DeleteFilesTask().execute("");
							}
						})
						.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}
						})
						.show();
			} else {
				return false;
			}
			return true;
		}

		@Override
		public boolean onCreateActionMode(ActionMode arg0, Menu arg1) {
			getMenuInflater().inflate(R.menu.menu_backup_long_press, arg1);
			arg0.setTitle(getResources()
					.getString(R.string.strSelectFiles));
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode arg0) {
			// Clearing here and notifying the adapter removes the highlight from every row when
			// the mode closes.
			selectedFiles.clear();
			listAdapter.notifyDataSetChanged();
		}

		@Override
		public void onItemCheckedStateChanged(ActionMode arg0, int arg1,
											  long arg2, boolean checked) {
			if(checked){
				// arg1 is the list position, which matches the index in backupFiles because the
				// adapter draws rows in that order.
				selectedFiles.add(backupFiles.get(arg1));
			}else{
				selectedFiles.remove(backupFiles.get(arg1));
			}
			listAdapter.notifyDataSetChanged();
			// The count comes from the ListView's own checked state, not from selectedFiles.
			// Example: with three rows checked it shows "3 " plus strFilesSelected.
			final int checkedCount = listView.getCheckedItemCount();
			if (checkedCount != 0) {

				if (checkedCount == 1) {

					arg0.setSubtitle("1 "
							+ getResources()
							.getString(R.string.strFileSelected));
				} else {
					arg0.setSubtitle(checkedCount
							+ " "
							+ getResources()
							.getString(R.string.strFilesSelected));
				}

			} else {
				arg0.setSubtitle(null);
			}

		}

		@Override
		public boolean onPrepareActionMode(ActionMode arg0, Menu arg1) {
			// Returning false tells the framework the menu was not changed, since it is set up
			// once in onCreateActionMode.
			return false;
		}

	}

	private class DownloadFilesTask extends AsyncTask<String, Integer, Boolean>{

		private ProgressDialog progressDialog;
		private String downloadDirectory;

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(BackupDropboxActivity.this);
			progressDialog.setIndeterminate(false);
			// The bar counts files, one step for each file that downloads without an exception.
			progressDialog.setMax(selectedFiles.size());
			progressDialog.setProgress(0);
			progressDialog.setMessage(getString(R.string.strDownloadingFilesPleaseWait));
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setCancelable(false);
			progressDialog.show();
			// Files are saved flat in this folder under the top level of external storage, not at
			// the paths encoded in their names.
			downloadDirectory = Environment.getExternalStorageDirectory() + "/torchplus";
		}

		@Override
		protected Boolean doInBackground(String... params) {

			// i starts at 1 and grows only after a file succeeds. Example: with 3 selected and one
			// failure, i ends at 3, and 3 > 3 is false.
			int i = 1;
			for(Metadata file : selectedFiles){
				try {
					com.dropbox.core.v2.files.FileMetadata listFolderEntry = (com.dropbox.core.v2.files.FileMetadata)file;
					// Keeps only the text after the last separator, skipping its four characters.
					// Example: a><><b><><photojpg gives photojpg.
					String fileName = listFolderEntry.getName().substring(listFolderEntry.getName().lastIndexOf("><><") + 4);
					String path = downloadDirectory + "/" + fileName;
					String decodedName = decodeCloudName(fileName);
					if (!decodedName.equals(fileName)) {
						// Puts back the dot that stored media names lack. Example: photojpg
						// decodes to photo, and the remaining suffix jpg gives photo.jpg.
						path = downloadDirectory + "/" + decodedName + "." + fileName.substring(decodedName.length());
					}
					try (FileOutputStream stream = new FileOutputStream(new File(path))) {
						dropboxClient.files().download(listFolderEntry.getPathLower(), listFolderEntry.getRev()).download(stream);
					}

					if (new File(path).exists()) {
						// Registers the new file with the media scanner so galleries can list it.
						AppUtils.scanMediaFile(BackupDropboxActivity.this, path);
					}

					// Reached only when the download did not throw, so failed files leave the bar
					// and the count behind.
					publishProgress(i++);
				} catch (IOException e) {
					e.printStackTrace();
				} catch (com.dropbox.core.v2.files.DownloadErrorException e) {
					e.printStackTrace();
				} catch (com.dropbox.core.DbxException e) {
					e.printStackTrace();
				}
			}

			// True only when every selected file was downloaded
			return i > selectedFiles.size();
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			progressDialog.setProgress(values[0]);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			try {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}

				// Finishing the mode clears selectedFiles through onDestroyActionMode, so this
				// must happen after doInBackground is done with it.
				actionMode.finish();
				AppUtils.showMessageDialog(BackupDropboxActivity.this, result ? getString(R.string.strAllFilesDownloadedTo) + " " + new File(downloadDirectory).getPath() : getString(R.string.strFailedToLoadBackupFiles));
				onResume();
			}catch (Exception e){
				e.printStackTrace();
			}
		}
	}

	private class DeleteFilesTask extends AsyncTask<String, Integer, Boolean>{

		private ProgressDialog progressDialog;

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(BackupDropboxActivity.this);
			progressDialog.setIndeterminate(false);
			progressDialog.setMax(selectedFiles.size());
			progressDialog.setProgress(0);
			progressDialog.setMessage(getString(R.string.strDeletingFilesPleaseWait));
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		@Override
		protected Boolean doInBackground(String... params) {

			// Progress advances for every file, even one whose delete failed, and the task always
			// reports true.
			int i = 1;
			for(Metadata file : selectedFiles){
				try {
					dropboxClient.files().delete(file.getPathLower());
					// The database row is matched by the decoded name and its sync flag is set to
					// 0. This runs only after the remote delete did not throw.
					databaseHelper.updateHiddenFileSyncByNewName(decodeCloudName(file.getName()), 0);
				} catch (com.dropbox.core.v2.files.DeleteErrorException e) {
					e.printStackTrace();
				} catch (com.dropbox.core.DbxException e) {
					e.printStackTrace();
				}
				publishProgress(i++);
			}

			return true;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			progressDialog.setProgress(values[0]);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			try {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}

				actionMode.finish();
				onResume();
			}catch (Exception e){
				e.printStackTrace();
			}
		}
	}
	private void applySelectedTheme() {

		// Values 0 to 24 each pick one style. Any other value leaves the activity theme unchanged.
		int selected_app_number = AppUtils.getIntPref(BackupDropboxActivity.this, "pref_selected_app_number", 0);
		if (selected_app_number == 0)
			setTheme(R.style.AppThemeForAll);
		if (selected_app_number == 1)
			setTheme(R.style.AppThemeForAll1);
		if (selected_app_number == 2)
			setTheme(R.style.AppThemeForAll2);
		if (selected_app_number == 3)
			setTheme(R.style.AppThemeForAll3);
		if (selected_app_number == 4)
			setTheme(R.style.AppThemeForAll4);
		if (selected_app_number == 5)
			setTheme(R.style.AppThemeForAll5);
		if (selected_app_number == 6)
			setTheme(R.style.AppThemeForAll6);
		if (selected_app_number == 7)
			setTheme(R.style.AppThemeForAll7);
		if (selected_app_number == 8)
			setTheme(R.style.AppThemeForAll8);
		if (selected_app_number == 9)
			setTheme(R.style.AppThemeForAll9);
		if (selected_app_number == 10)
			setTheme(R.style.AppThemeForAll10);
		if (selected_app_number == 11)
			setTheme(R.style.AppThemeForAll11);
		if (selected_app_number == 12)
			setTheme(R.style.AppThemeForAll12);
		if (selected_app_number == 13)
			setTheme(R.style.AppThemeForAll13);
		if (selected_app_number == 14)
			setTheme(R.style.AppThemeForAll14);
		if (selected_app_number == 15)
			setTheme(R.style.AppThemeForAll15);
		if (selected_app_number == 16)
			setTheme(R.style.AppThemeForAll16);
		if (selected_app_number == 17)
			setTheme(R.style.AppThemeForAll17);
		if (selected_app_number == 18)
			setTheme(R.style.AppThemeForAll18);
		if (selected_app_number == 19)
			setTheme(R.style.AppThemeForAll19);
		if (selected_app_number == 20)
			setTheme(R.style.AppThemeForAll20);
		if (selected_app_number == 21)
			setTheme(R.style.AppThemeForAll21);
		if (selected_app_number == 22)
			setTheme(R.style.AppThemeForAll22);
		if (selected_app_number == 23)
			setTheme(R.style.AppThemeForAll23);
		if (selected_app_number == 24)
			setTheme(R.style.AppThemeForAll24);
	}

	private void setupAdView() {

		// The ad view is made visible only once an ad has loaded.
		final AdView adView =
				(AdView) findViewById(R.id.adView);

		// Create an ad request.
		AdRequest.Builder adRequestBuilder = new AdRequest.Builder();

		// Start loading the ad.
		adView.loadAd(adRequestBuilder.build());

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

	private class RestoreBackupTask extends AsyncTask<String, Integer, Boolean>{

		private ProgressDialog progressDialog;

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(BackupDropboxActivity.this);
			progressDialog.setIndeterminate(false);
			// The bar counts the media files, and the database download before them adds no step.
			progressDialog.setMax(backupFiles.size());
			progressDialog.setProgress(0);
			progressDialog.setMessage(getString(R.string.strDownloadingFilesPleaseWait));
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			if (databaseFile != null) {
				try {
					// The local database file that the downloaded backup overwrites.
					String path = getDatabasePath("torchplusDB").getPath();
					// Written over the database only once the whole download has arrived; a failed one stops the restore
					ByteArrayOutputStream stream = new ByteArrayOutputStream();
					dropboxClient.files().download(databaseFile.getPathLower(), databaseFile.getRev()).download(stream);
					FileUtils.writeByteArrayToFile(new File(path), stream.toByteArray());
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					return false;
				} catch (com.dropbox.core.DbxException e) {
					e.printStackTrace();
					return false;
				} catch (IOException e) {
					e.printStackTrace();
					return false;
				}
			}

			int i = 1;
			for(Metadata file : backupFiles) {
				try {
					com.dropbox.core.v2.files.FileMetadata listFolderEntry = (com.dropbox.core.v2.files.FileMetadata) file;
					// The decoded name is the full path the file had when stored, so each file is
					// written back to that location.
					String fileName = decodeCloudName(listFolderEntry.getName());
					try (FileOutputStream stream = new FileOutputStream(new File(fileName))) {
						dropboxClient.files().download(listFolderEntry.getPathLower(), listFolderEntry.getRev()).download(stream);
					}

					if (new File(fileName).exists()) {
						AppUtils.scanMediaFile(BackupDropboxActivity.this, fileName);
					}

					// As in DownloadFilesTask, a failed file is skipped without moving the bar.
					// Once the database step has succeeded the result is true regardless.
					publishProgress(i++);
				} catch (IOException e) {
					e.printStackTrace();
				} catch (com.dropbox.core.v2.files.DownloadErrorException e) {
					e.printStackTrace();
				} catch (com.dropbox.core.DbxException e) {
					e.printStackTrace();
				}
			}

			return true;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			progressDialog.setProgress(values[0]);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			try {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}

				// onResume reloads the listing. The Boolean result is not shown to the user.
				onResume();
			}catch (Exception e){
				e.printStackTrace();
			}
		}
	}
}
