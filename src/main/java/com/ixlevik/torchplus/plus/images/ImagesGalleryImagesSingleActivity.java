/*
 * Shows a full-screen, swipeable viewer over a list of image paths passed in the launching intent,
 * with buttons to hide (move), share or delete the image on screen. The ViewPager's current item
 * and currentPosition index into imagePaths, a list the adapter also holds, so each removal is
 * followed by notifyDataSetChanged and the activity finishes once the list is empty. Deleting and
 * moving run in AsyncTasks that read the pager position in onPreExecute, do the file work in
 * doInBackground and update the list in onPostExecute. When no DocumentFile for the image's folder
 * can be found, a dialog asks the user to pick a document tree; onActivityResult saves that tree's
 * URI to preferences and retries the delete through deleteCurrentFile.
 */
package com.ixlevik.torchplus.plus.images;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import com.github.lzyzsd.circleprogress.DonutProgress;
import com.ixlevik.torchplus.R;
import com.ixlevik.torchplus.activities.BaseActivity;
import com.ixlevik.torchplus.utils.AppUtils;
import com.ixlevik.torchplus.utils.TorchPlusDbHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class ImagesGalleryImagesSingleActivity extends BaseActivity implements View.OnClickListener
{
	// Activity global variables
	public static RelativeLayout menuLayout;
	/**
	 * Static references to the two menu bars; onDestroy nulls both so they do not outlive this
	 * activity's views.
	 */
	public static RelativeLayout topMenuLayout;
	com.nostra13.universalimageloader.core.DisplayImageOptions displayOptions;
	SharedPreferences prefs;
	ImagePagerAdapter adapter;
	TorchPlusDbHelper dbHelper;
	ViewPager viewPager;
	File currentFile;
	/**
	 * The same list object is handed to ImagePagerAdapter, so any add or remove here must be
	 * followed by adapter.notifyDataSetChanged().
	 */
	ArrayList<String> imagePaths = new ArrayList<String>();
	/**
	 * Starts from the intent's "POSITION" extra and follows the page listener; shareImage reads it
	 * to pick the path to share.
	 */
	int currentPosition = 0;
	private com.nostra13.universalimageloader.core.ImageLoader imageLoader = com.nostra13.universalimageloader.core.ImageLoader.getInstance();
	/**
	 * Stored with every hidden file record written by MoveImagesTask through insertHiddenFile.
	 */
	String folderName = "";

	/**
	 * Only the positive button starts DeleteImageTask; the negative button just closes the dialog.
	 */
	private void showDeleteDialog()
	{
		new androidx.appcompat.app.AlertDialog.Builder(this).setTitle(getString(R.string.strDeleteImage))
				.setMessage(getString(R.string.strAreYouSureYouWantToDeleteThisImage))
				.setPositiveButton(getString(R.string.strDelete), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						new DeleteImageTask().execute();
					}
				}).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		}).show();

	}

	private void startMoveTask()
	{
		new MoveImagesTask().execute();
	}

	private void shareImage()
	{
		// AppUtils.shareImagePaths takes a list, so the single current path is wrapped in one.
		ArrayList<String> paths = new ArrayList<>();
		paths.add(imagePaths.get(currentPosition));
		AppUtils.shareImagePaths(this, paths);
	}

	/**
	 * Synchronously deletes the page on screen through the DocumentFile of its parent folder, and
	 * is called again after write access is granted. Returns false when the file document is
	 * missing or any exception is thrown. The list entry is removed only when the file document
	 * was found, and the activity finishes if nothing is left.
	 */
	private boolean deleteCurrentFile() {
		boolean result = false;
		try {
			// The folder is everything before the last '/', e.g. "/a/b/c.jpg" gives "/a/b".
			String folderPath = imagePaths.get(viewPager.getCurrentItem()).substring(0, imagePaths.get(viewPager.getCurrentItem()).lastIndexOf("/"));
			androidx.documentfile.provider.DocumentFile df = AppUtils.findDocumentFile(folderPath, ImagesGalleryImagesSingleActivity.this);
			if (df != null) {

				String fName =  AppUtils.getFileNameWithoutExtension(imagePaths.get(viewPager.getCurrentItem()));
				String external_storage_path = prefs.getString("pref_ext_storage_path", "");
				androidx.documentfile.provider.DocumentFile imageDocument = df.findFile(AppUtils.getFileName(imagePaths.get(viewPager.getCurrentItem())));
				if( imageDocument != null)
				{
					result = imageDocument.delete();
					// Rescans the old path so the media index drops the deleted file; this reads
					// the list before the entry is removed.
					AppUtils.scanMediaFile(ImagesGalleryImagesSingleActivity.this, imagePaths.get(viewPager.getCurrentItem()));
					imagePaths.remove(imagePaths.get(viewPager.getCurrentItem()));
					adapter.notifyDataSetChanged();
				}
				if(imagePaths.size()==0)
					finish();
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		}
		return result;
	}

	/**
	 * The dialog's button opens the system folder-tree picker, and the picked tree comes back to
	 * onActivityResult under request code 42.
	 */
	@SuppressLint("InlinedApi")
	public void showWriteAccessDialog()
	{
		final Dialog dialog = new Dialog(ImagesGalleryImagesSingleActivity.this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(com.ixlevik.torchplus.R.layout.dialog_tutorial_for_write_access);
		final WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.copyFrom(dialog.getWindow().getAttributes());
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.MATCH_PARENT;
		dialog.getWindow().setAttributes(lp);
		int selectedAppColor = prefs.getInt("pref_selected_app_color", androidx.core.content.ContextCompat.getColor(this, R.color.colorPrimary));
		((TextView) dialog.findViewById(R.id.textViewContinue)).setTextColor(selectedAppColor);
		((LinearLayout) dialog.findViewById(R.id.button1)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
				// Asks for read, write, persistable and prefix grants on the picked tree so they
				// can be kept past this session.
				i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
						| Intent.FLAG_GRANT_WRITE_URI_PERMISSION
						| Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
						| Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
				startActivityForResult(i, 42);
				dialog.dismiss();
			}
		});

		dialog.show();
	}

	@Override
	@SuppressLint("NewApi")
	public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
		super.onActivityResult(requestCode, resultCode, resultData);
		if(resultCode==RESULT_OK && requestCode == 42) {
			Uri treeUri = resultData.getData();
			final int takeFlags = resultData.getFlags();
			// Only the read and write bits of the returned flags are passed on, since
			// takePersistableUriPermission takes just those.
			int modeFlags = takeFlags & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			getContentResolver().takePersistableUriPermission(treeUri, modeFlags);
			androidx.documentfile.provider.DocumentFile documentFile = androidx.documentfile.provider.DocumentFile.fromTreeUri(this, treeUri);
			// The tree is accepted only when it directly contains a child named "Android";
			// otherwise a toast is shown and nothing is saved.
			androidx.documentfile.provider.DocumentFile foundFile = documentFile.findFile("Android");
			if (foundFile != null) {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("pref_ext_uri_tree", treeUri.toString());
				editor.apply();
				// With the tree URI saved, deleting the current image is retried.
				deleteCurrentFile();
			}else
				Toast.makeText(this,getString(R.string.strInvalidDirectoryChosen), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onClick(View v)
	{
		// The three bottom buttons map to hide (move), share and delete.
		switch(v.getId())
		{
			case R.id.linearLayout1:startMoveTask();break;
			case R.id.linearLayout2:shareImage();break;
			case R.id.linearLayout3:showDeleteDialog();break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The locale is applied before setContentView so the inflated layout picks up localized
		// strings.
		AppUtils.applyAppLocale(ImagesGalleryImagesSingleActivity.this);
		setContentView(R.layout.image_viewer_activity);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		displayOptions = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder()
		.showImageOnLoading(com.ixlevik.torchplus.R.drawable.nophotos)
		.showImageForEmptyUri(com.ixlevik.torchplus.R.drawable.nophotos)
		.showImageOnFail(com.ixlevik.torchplus.R.drawable.nophotos)
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.considerExifParams(true)
		.build();
	   // Initializes the shared ImageLoader instance with its default configuration.
	   imageLoader.init(com.nostra13.universalimageloader.core.ImageLoaderConfiguration.createDefault(this));
		// Get data passed during launching this activity
		Bundle bundle = getIntent().getExtras();
		// The extras must be read before the adapter is built so the pager shows the passed list
		// and position.
		if(bundle!=null)
		{
			// List of items
			imagePaths = bundle.getStringArrayList("LIST");
			// Position of currently selected item
			currentPosition = bundle.getInt("POSITION");
			folderName = bundle.getString("FOLDER_NAME");
		}
		// Initialize variables
		prefs = getSharedPreferences("preferences", Context.MODE_PRIVATE);
		dbHelper = new TorchPlusDbHelper(this);
		topMenuLayout = (RelativeLayout) findViewById(R.id.menu_layoutTop);
		menuLayout = (RelativeLayout) findViewById(R.id.menu_layout);
		viewPager = (ViewPager) findViewById(R.id.viewpager);
		((ImageView) findViewById(R.id.imageView2)).setColorFilter(Color.parseColor("#FFFFFF"));
		((ImageView) findViewById(R.id.ImageView01)).setColorFilter(Color.parseColor("#FFFFFF"));
		// Close activity
		((ImageView) findViewById(R.id.imageView1)).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				ImagesGalleryImagesSingleActivity.this.finish();
			}
		});

		final TextView titleView=(TextView)findViewById(R.id.textView2);
		// The title is the part after the last '/', e.g. "/a/b/c.jpg" shows "c.jpg".
		if(imagePaths.size()>=currentPosition)
			titleView.setText(imagePaths.get(currentPosition).substring(imagePaths.get(currentPosition).lastIndexOf("/")+1, imagePaths.get(currentPosition).length()));
		// Initialize view pager and set adapter for it
		adapter = new ImagePagerAdapter(ImagesGalleryImagesSingleActivity.this, imagePaths);
		viewPager.setAdapter(adapter);
		viewPager.setCurrentItem(currentPosition);
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				// Runs on every scroll callback, so currentFile, currentPosition and the title
				// follow the page being dragged, not only the page that settles.
				currentFile = new File(imagePaths.get(position));
				currentPosition = position;
				titleView.setText(imagePaths.get(position).substring(imagePaths.get(currentPosition).lastIndexOf("/")+1, imagePaths.get(currentPosition).length()));
			}

			@Override
			public void onPageSelected(int arg0) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}

		});
		LinearLayout layout1 = (LinearLayout) findViewById(R.id.linearLayout1);
		LinearLayout layout2 = (LinearLayout) findViewById(R.id.linearLayout2);
		LinearLayout layout3 = (LinearLayout) findViewById(R.id.linearLayout3);
		layout1.setOnClickListener(this);
		layout2.setOnClickListener(this);
		layout3.setOnClickListener(this);
	}

	@Override
	public void onDestroy()
	{
		topMenuLayout = null;
		menuLayout = null;
		super.onDestroy();
	}

	/**
	 * Deletes the image at the index captured in onPreExecute, so the background and result steps
	 * act on the same entry even if the user swipes meanwhile.
	 */
	private class DeleteImageTask extends AsyncTask<String, String, Boolean>
	{
		ProgressDialog progressDialog;
		int position = 0;

		@Override
		protected Boolean doInBackground(String... params)
		{
			String fileFullPath = imagePaths.get(position);
			String fileName = AppUtils.getFileName(fileFullPath);
			// Storage type 0 is deleted with File.delete; any other type goes through the folder's
			// DocumentFile.
			if (AppUtils.getStorageType(ImagesGalleryImagesSingleActivity.this,fileFullPath.substring(0, fileFullPath.lastIndexOf("/"))) == 0) {
				return new File(fileFullPath).delete();
			} else {
				androidx.documentfile.provider.DocumentFile df = AppUtils.findDocumentFile(fileFullPath.substring(0, fileFullPath.lastIndexOf("/")), ImagesGalleryImagesSingleActivity.this);
				if (df != null) {
					return df.findFile(fileName).delete();
				} else {
					// Dialogs must be created on the UI thread
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							showWriteAccessDialog();
						}
					});
				}
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			if(progressDialog!=null && progressDialog.isShowing())
				progressDialog.dismiss();
			
			if(result)
			{
				// The scan reads imagePaths.get(position), so it must come before the entry is
				// removed.
				AppUtils.scanMediaFile(ImagesGalleryImagesSingleActivity.this, imagePaths.get(position));
				// Remove deleted item from the list and refresh the adapter
				imagePaths.remove(position);
				adapter.notifyDataSetChanged();
				if(imagePaths.size()==0)
					finish();
			}
			else
				Toast.makeText(ImagesGalleryImagesSingleActivity.this, getString(R.string.strUnableToDeleteImage), Toast.LENGTH_SHORT).show();
		}

		@Override
		protected void onPreExecute()
		{
			progressDialog = new ProgressDialog(ImagesGalleryImagesSingleActivity.this);
			progressDialog.setTitle(getString(R.string.strDeletingImage));
			progressDialog.setMessage(getString(R.string.strPleaseWait));
			progressDialog.setCancelable(false);
			progressDialog.show();
			position = viewPager.getCurrentItem();
		}
	}
	
	/**
	 * Hides the current image by moving it to a hidden path, records old and new paths in the
	 * database and schedules a cloud backup, while a donut progress dialog shows bytes moved.
	 * pathToRemove is set only in the branches below; if it stays null, remove(null) in
	 * onPostExecute matches no path entry.
	 */
	private class MoveImagesTask extends AsyncTask<String, String, Boolean>
	{
		int position;

		int mode;
		long totalBytes=0;
		long copiedBytes=0;
		long lastUpdateMillis = 0L;
		Dialog dialog;
		TextView titleView,subTextView,countView;
		DonutProgress donutProgress;
		androidx.documentfile.provider.DocumentFile documentFile = null;
		String pathToRemove;

		@Override
		protected Boolean doInBackground(String... params)
		{
			String oldFullPath = imagePaths.get(position);
			// The source size, measured before any move, is the denominator of the progress
			// percentage.
			totalBytes = new File(oldFullPath).length();
			String fName = AppUtils.getFileNameWithoutExtension(oldFullPath);
			mode = AppUtils.getStorageType(ImagesGalleryImagesSingleActivity.this,oldFullPath.substring(0, oldFullPath.lastIndexOf("/")));
			// A folder document is looked up only when a tree URI has already been saved.
			if (mode == 1) {
					if(!prefs.getString("pref_ext_uri_tree","").equals(""))
						documentFile = AppUtils.findDocumentFile(oldFullPath.substring(0, oldFullPath.lastIndexOf("/")),ImagesGalleryImagesSingleActivity.this);
			}
			if(mode==0)
			{
				// A rename moves no bytes one by one, so the whole size is reported as done in one
				// update.
				copiedBytes += new File(oldFullPath).length();
				publishProgress("" + 1, String.valueOf(totalBytes), String.valueOf(copiedBytes));
				// The new path comes from AppUtils.freeHiddenPath given the hidden directory and
				// the name without extension.
				String newFullPath = AppUtils.freeHiddenPath(Environment.getExternalStorageDirectory() + "/.torchplus/" + ".torchplus_DoNotDelete/" + ".file", fName);
				boolean renamed = false;
				renamed = new File(oldFullPath).renameTo(new File(newFullPath));
				if (renamed)
				{
					AppUtils.scanMediaFile(ImagesGalleryImagesSingleActivity.this, oldFullPath);
					dbHelper.insertHiddenFile(oldFullPath, newFullPath, folderName, "Images", 0);
					AppUtils.scheduleCloudBackup(ImagesGalleryImagesSingleActivity.this, false);

				}
				pathToRemove = oldFullPath;
			}
			else if(mode==1)
			{
				// Mode 1 copies the bytes to a path under "pref_ext_storage_path", then deletes
				// the original through its DocumentFile.
				String newFullPath = AppUtils.freeHiddenPath(prefs.getString("pref_ext_storage_path", ""), fName);
				String path = oldFullPath;
				try (InputStream in = new FileInputStream(oldFullPath);
					 OutputStream out = new FileOutputStream(newFullPath))
				{
					byte[] buf = new byte[1024];
					int len;
					while ((len = in.read(buf)) > 0) 
					{
						out.write(buf, 0, len);
						copiedBytes+=len;
						long now = System.currentTimeMillis();
						// Limits progress updates to about one per 500 ms; a copy lasting two
						// seconds posts about four updates.
						if(now-lastUpdateMillis>500) {
							lastUpdateMillis = now;
							publishProgress("" + 1,String.valueOf(totalBytes),String.valueOf(copiedBytes));
						}
					}
					// The database row is written only after the whole copy finished without an
					// IOException.
					dbHelper.insertHiddenFile(oldFullPath, newFullPath, folderName, "Images", 0);
					AppUtils.scheduleCloudBackup(ImagesGalleryImagesSingleActivity.this, false);
				}
				catch(IOException e)
				{
					e.printStackTrace();
					// A failed copy keeps the original, which is then not deleted.
					return false;
				}
				// The original is deleted, and its path removed from the list, only when the
				// folder document was found.
				if (documentFile != null) {
					String fileName = AppUtils.getFileName(oldFullPath);
					androidx.documentfile.provider.DocumentFile df = documentFile.findFile(fileName);
					if (df.delete()) {
						AppUtils.scanMediaFile(ImagesGalleryImagesSingleActivity.this, path);
						pathToRemove = path;
					}
				}
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			imagePaths.remove(pathToRemove);
			// The write-access dialog is shown only for mode 1 with no folder document and no
			// saved tree; in that case the adapter is not notified.
			if(mode==1 && documentFile==null && prefs.getString("pref_ext_uri_tree","").equals("")) {
				showWriteAccessDialog();
			}
			else
			adapter.notifyDataSetChanged();
			if(dialog!=null && dialog.isShowing())
				dialog.dismiss();
			if(imagePaths.size()==0)
				finish();
		}

		@Override
		protected void onProgressUpdate(String... values)
		{
			super.onProgressUpdate(values);
			try
			{
				String copiedFileIndex = values[0];
				String totalSizeText = AppUtils.formatFileSize(Long.parseLong(values[1]));
				String copiedSizeText = AppUtils.formatFileSize(Long.parseLong(values[2]));
				// The percentage is computed with long division before the float conversion, e.g.
				// 300 of 1000 bytes gives 30; a total of zero throws ArithmeticException, which
				// the catch below absorbs.
				float value = Long.parseLong(values[2])*100/Long.parseLong(values[1]);
				donutProgress.setProgress((int) value);
				subTextView.setText(copiedSizeText + "/" + totalSizeText);
				countView.setText("1/1");
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}

		@Override
		protected void onPreExecute()
		{
			dialog = new Dialog(ImagesGalleryImagesSingleActivity.this);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.dialog_progress_dialog_custom);
			dialog.setCancelable(false);
			donutProgress = (DonutProgress) dialog.findViewById(R.id.donut_progress);
			titleView = (TextView)dialog.findViewById(R.id.textViewTitle);
			subTextView = (TextView)dialog.findViewById(R.id.textViewSubText);
			countView = (TextView)dialog.findViewById(R.id.textViewNumberOfFiles);
			donutProgress.setMax(100);
			subTextView.setText("0 KB/" + AppUtils.formatFileSize(totalBytes));
			countView.setText("1/1");
			donutProgress.setProgress(0);
			dialog.show();
			// The pager index is captured here, on the UI thread, before doInBackground reads it.
			position = viewPager.getCurrentItem();
		}
	}
}
