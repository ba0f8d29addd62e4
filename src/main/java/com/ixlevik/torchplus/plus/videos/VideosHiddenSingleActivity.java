/*
 * Full-screen pager over the hidden videos of one folder, reloaded from the database on every
 * resume, with bottom buttons to decrypt (restore), share or delete the current video. The
 * starting page and folder come from the intent, and scrolling keeps position and the title in
 * step with the visible page. Delete and decrypt run as AsyncTasks that capture the pager's
 * current item in onPreExecute, do the file and database work in the background, and then drop
 * that index from both lists and refresh the adapter. The activity finishes once no videos remain.
 */
package com.ixlevik.torchplus.plus.videos;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.documentfile.provider.DocumentFile;
import androidx.viewpager.widget.ViewPager;

import com.github.lzyzsd.circleprogress.DonutProgress;
import com.ixlevik.torchplus.R;
import com.ixlevik.torchplus.datalist.HiddenVideoItem;
import com.ixlevik.torchplus.utils.AppUtils;
import com.ixlevik.torchplus.utils.TorchPlusDbHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class VideosHiddenSingleActivity extends Activity implements
		View.OnClickListener {
	
	ViewPager viewPager ;
	/**
	 * hiddenVideos and fileNames are parallel: entry i of each comes from the same database row,
	 * and fileNames is the list the adapter pages over, so every removal must hit both at the same
	 * index.
	 */
	ArrayList<HiddenVideoItem> hiddenVideos = new ArrayList<HiddenVideoItem>();
	ArrayList<String> fileNames = new ArrayList<String>();
	
	TextView titleView ;
	TorchPlusDbHelper database ;
	
	String folderName = "" ;
	
	DisplayImageOptions displayOptions ;
	VideoPagerAdapter pagerAdapter ;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	
	/**
	 * Static views, cleared in onDestroy so they do not outlive this activity.
	 */
	public static RelativeLayout menuTopLayout,menuLayout ;

	/**
	 * Page to show: taken from the extras, then updated as pages scroll, and read by onResume and
	 * shareVideo.
	 */
	int position = 0 ;
	
	File currentFile ;
	
	SharedPreferences preferences ;

	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.applyAppLocale(this);
        setContentView(R.layout.image_viewer_activity_for_hidden);
        
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		displayOptions = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.nophotos)
		.showImageForEmptyUri(R.drawable.nophotos)
		.showImageOnFail(R.drawable.nophotos)
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.considerExifParams(true).build();
        
		imageLoader.init(ImageLoaderConfiguration.createDefault(this));
       
        Bundle extras = getIntent().getExtras();
        if(extras != null){
        	// With no extras, folderName stays "" and position stays 0.
        	folderName = extras.getString("FOLDER_NAME");
        	position = extras.getInt("POSITION");
        }
        
        database = new TorchPlusDbHelper(this);
        
        preferences = getSharedPreferences("preferences",MODE_PRIVATE);
        
        menuTopLayout = (RelativeLayout)findViewById(R.id.menu_layoutTop);
        menuLayout = (RelativeLayout)findViewById(R.id.menu_layout);
        
        viewPager = (ViewPager)findViewById(R.id.viewpager);
 
        ImageView decryptHiddenPicture = (ImageView)findViewById( R.id.imageView2);
        decryptHiddenPicture.setColorFilter(Color.parseColor("#FFFFFF"));
        
        ImageView shareIcon = (ImageView)findViewById( R.id.ImageView01);
        shareIcon.setColorFilter(Color.parseColor("#FFFFFF"));
        
        findViewById(R.id.imageView1).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
        
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener(){
			@Override
			public void onPageScrollStateChanged(int value) {
				
			}

			@Override
			public void onPageSelected(int value) {
				
			}
	
			@Override
			public void onPageScrolled(int pagePosition, float offset, int offsetPixels) {
				
				// ViewPager reports the leftmost visible page here, many times per drag, so
				// currentFile, position and the title follow the page being dragged before it
				// settles.
				currentFile = new File(hiddenVideos.get(pagePosition).getPath());
				
				position = pagePosition;
				// Keeps the text after the last "/": "/x/y/clip.mp4" gives "clip.mp4", and a path
				// with no slash is kept whole because lastIndexOf gives -1 and the start becomes
				// 0.
				titleView.setText(hiddenVideos.get(pagePosition).getPath().substring(hiddenVideos.get(position).getPath().lastIndexOf("/")+1, hiddenVideos.get(position).getPath().length()));
				
			}
		
		});
        
        
		final LinearLayout decrypt = (LinearLayout)findViewById(R.id.linearLayout1);
		final LinearLayout share = (LinearLayout)findViewById(R.id.linearLayout2);
		final LinearLayout delete = (LinearLayout)findViewById(R.id.linearLayout3);
		
		decrypt.setOnClickListener(this);
		share.setOnClickListener(this);
		delete.setOnClickListener(this);
        
    }
    
    
	public void onDestroy() {
		 
		  menuTopLayout = null ;
		  menuLayout = null ;
		 	 
	     super.onDestroy();
	}
	
	
	/**
	 * Method to load the hidden videos of the folder
	 */
	private void loadVideos(){
		
		// Both lists are replaced by new objects, so any adapter built on the old fileNames no
		// longer sees changes; onResume builds a new adapter for that reason.
		hiddenVideos = new ArrayList<HiddenVideoItem>();
		fileNames = new ArrayList<String>();
		// A null cursor or one with no rows leaves both lists empty.
		Cursor cursor = database.queryHiddenFilesByTypeAndFolder(folderName,"Videos");
		
		if(cursor != null){
			if(cursor.moveToFirst()){
				do{
					int columnIndex = cursor.getColumnIndexOrThrow("HiddenFilesColumnID");
					String columnID = String.valueOf(cursor.getInt(columnIndex));
					
					int index = cursor.getColumnIndexOrThrow("HiddenFilesNewName");
					String newFileName = cursor.getString(index);
					
					index = cursor.getColumnIndexOrThrow("HiddenFilesOldName");
					String oldFileName = cursor.getString(index);
					
					index = cursor.getColumnIndexOrThrow("HiddenFilesIsSync");
					int isSync = cursor.getInt(index);
					
					// The total row count of the query, so every item gets the same value.
					String rowCount = String.valueOf(cursor.getCount());
					
					HiddenVideoItem item = new HiddenVideoItem(columnID, AppUtils.getFileName(newFileName), newFileName, rowCount, oldFileName, isSync);
					hiddenVideos.add(item);
					// The same newFileName string goes to fileNames, which feeds the thumbnails
					// and shareVideo.
					fileNames.add(newFileName);
					
				}while(cursor.moveToNext());
			}
			cursor.close();
		}
		
	}

	@Override
	public void onResume() {
		
		super.onResume();
		
		loadVideos();
		
		// A new adapter is needed each time because loadVideos just replaced the fileNames object.
		pagerAdapter = new VideoPagerAdapter(this, fileNames);
        viewPager.setAdapter(pagerAdapter);
        
        // ViewPager clamps an out-of-range item to the valid pages.
        viewPager.setCurrentItem(position);
        
        titleView = (TextView)findViewById(R.id.textView2);
				
        // The bounds check is needed because the saved position can exceed the reloaded list, for
        // example after videos were removed elsewhere; then the title is left as it was.
        if(hiddenVideos.size() > position)
		titleView.setText(hiddenVideos.get(position).getPath().substring(hiddenVideos.get(position).getPath().lastIndexOf("/")+1, hiddenVideos.get(position).getPath().length()));
				
	}
	
	/**
	 * Show delete Video Dialog
	 */
	public void showDeleteDialog(){
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
        
        builder.setTitle(getString(R.string.strDeleteVideo))
                .setMessage(getString(R.string.strAreYouSureYouWantToDeleteThisVideo))
               .setPositiveButton(getString(R.string.strDelete), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The negative button's handler does nothing, so only the positive button
						// deletes.
						new DeleteVideoTask().execute();						
					}
				})
               .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							
						}
					})
               .show();
		
	}

	
	/**
	 * Decrypt the current Video
	 */
	public void decryptVideo(){
		
		new DecryptVideoTask().execute();
	}
	
	/**
	 * Share Video
	 */
	public void shareVideo(){
		
		ArrayList<String> fileListArr = new ArrayList<String>();
		// Shares a one-element list holding the hidden path at position, that is, the last page
		// reported by onPageScrolled.
		fileListArr.add(fileNames.get(position));
		
		AppUtils.shareVideoPaths(this, fileListArr);
				
	}
	/***
	 * Delete Video Task
	 */
	private class DeleteVideoTask extends AsyncTask<String, String, Boolean>{
		
		ProgressDialog progressDialog ;
		/**
		 * Set on the main thread in onPreExecute, so doInBackground and onPostExecute act on the
		 * same entry even if the user swipes meanwhile.
		 */
		int index = 0 ;
		
		@Override
		protected Boolean doInBackground(String... params) {
			
			String filePath = hiddenVideos.get(index).getPath();
			
			//Delete File
			boolean result = new File(filePath).delete();
			if(result){
				// The database row is removed only when the file delete returned true, so a failed
				// delete leaves both file and row in place.
				database.deleteHiddenFile(filePath);				
			}
			
			return result;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			
			// A backup is scheduled whether or not the delete succeeded.
			AppUtils.scheduleCloudBackup(VideosHiddenSingleActivity.this, false);
			
			if(progressDialog != null && progressDialog.isShowing())
				progressDialog.dismiss();
			
			if(result){
				// Removing at the same index from both lists keeps them aligned; the adapter reads
				// fileNames, so notifyDataSetChanged drops the page.
				hiddenVideos.remove(index);
				fileNames.remove(index);
				pagerAdapter.notifyDataSetChanged();
				
				if(hiddenVideos.size() == 0){
					finish();
				}
			}
			else
				Toast.makeText(VideosHiddenSingleActivity.this, getString(R.string.strUnableToDeleteVideo), Toast.LENGTH_SHORT).show();
		}
		
		@Override
		protected void onPreExecute() {
			
			progressDialog = new ProgressDialog(VideosHiddenSingleActivity.this);
			progressDialog.setTitle(getString(R.string.strDeletingVideo));
			progressDialog.setMessage(getString(R.string.strPleaseWait));
			progressDialog.setCancelable(false);
			progressDialog.show();
			
			index = viewPager.getCurrentItem();
			
		}
		
	}
	
	/***
	 * Decrypt Video Task
	 */
	private class DecryptVideoTask extends AsyncTask<String, String, Boolean>{
		
		Dialog progressDialog ;
		
		DonutProgress progressRing ;
		TextView titleText,subText,countText ;
		
		/**
		 * Filled in doInBackground, which runs after onPreExecute, so the dialog first shows a
		 * total of zero until the first progress update.
		 */
		long fileSize = 0 ;
		long copiedBytes = 0 ;
		long lastUpdateTime = 0 ;
		int index = 0 ;
		
		@Override
		protected Boolean doInBackground(String... params) {
			
			String filePath = hiddenVideos.get(index).getPath();
			fileSize = new File(filePath).length();
			String newFilePath = hiddenVideos.get(index).getOriginalPath(); 
			String fileName = AppUtils.getFileName(newFilePath);
			
			// Type 0 moves the file with a rename and type 1 copies it and then deletes it; for
			// any other type nothing is moved and the task reports failure because the hidden file
			// still exists.
			int type = AppUtils.getStorageType(VideosHiddenSingleActivity.this,newFilePath);			
			
			if(type == 0){
				//Move the file back to its original path
				copiedBytes = copiedBytes + new File(filePath).length();
				publishProgress("1", String.valueOf(fileSize), String.valueOf(copiedBytes));
				
				// When renameTo returns false nothing else happens; the file stays hidden, the row
				// stays, and the return below is false.
				if(new File(filePath).renameTo(new File(newFilePath))){				
					//Scan Media
					AppUtils.scanMediaFile(VideosHiddenSingleActivity.this, newFilePath);
					//Delete Item from Database
					database.deleteHiddenFile(filePath);
				}
			}
			else if(type == 1){
			String[] params1 = new String[3];
				
				String extURi = preferences.getString("pref_ext_uri_tree", "");
				boolean result = true ;
				
				// With no saved tree URI, the copy goes through plain file streams into a folder
				// built from two preferences, not the original folder, and newFilePath is replaced
				// to match.
				if(extURi.equals("")){
										
					String folderPath = preferences.getString("pref_int_storage_name", "")+"/"+preferences.getString(".torchplus", "");
					newFilePath = folderPath+"/"+fileName;
				
					try (InputStream in = new FileInputStream(filePath);
			            OutputStream out = new FileOutputStream(newFilePath)) {
	
			            // Transfer bytes from in to out
			            byte[] buf = new byte[8192];
			            int len;
			            // read returns -1 at end of stream, which ends the loop.
			            while ((len = in.read(buf)) > 0) {
			                out.write(buf, 0, len);
			                
			                copiedBytes = copiedBytes + len ;
			                
			                long currentTime = System.currentTimeMillis();
	                        // Progress is published at most once per 500 ms. Since lastUpdateTime
	                        // starts at 0, the first chunk always publishes.
	                        if((currentTime-lastUpdateTime) > 500){
	                        	
	                        	lastUpdateTime = currentTime ;
	                        	params1[0] = "1";
	    						params1[1] = String.valueOf(fileSize);
	    						params1[2] = String.valueOf(copiedBytes);
	    						publishProgress(params1);
	                        }
			            }
			            in.close();
			            out.close();
			        }
					catch (IOException e) {
			            result = false ;
			            e.printStackTrace();
			        }           
				}
				else{
					
					// With a tree URI, the destination is the parent folder of the original path:
					// "/a/Movies/v.mp4" gives "/a/Movies", and a file named like the original is
					// created there with an empty MIME type.
					String folderPath = newFilePath.substring(0,newFilePath.lastIndexOf("/"));
					//Create the destination document file
					DocumentFile folderDf = AppUtils.findDocumentFile(folderPath, VideosHiddenSingleActivity.this);
					DocumentFile file = folderDf == null ? null : folderDf.createFile("", fileName);
									
					try (InputStream in = new FileInputStream(filePath);
			            OutputStream out = file == null ? null : getContentResolver().openOutputStream(file.getUri())) {
	
			            // Transfer bytes from in to out
			            byte[] buf = new byte[8192];
			            int len;
			            while ((len = in.read(buf)) > 0) {
			            	// If there is no stream, bytes are still counted as copied but
			            	// nothing is written, and the copy counts as failed.
			            	if(out != null)
			                out.write(buf, 0, len);
			                
			                copiedBytes = copiedBytes + len ;
			                
			                long currentTime = System.currentTimeMillis();
	                        if((currentTime-lastUpdateTime) > 500){
	                        	
	                        	lastUpdateTime = currentTime ;
	                        	params1[0] = "1";
	    						params1[1] = String.valueOf(fileSize);
	    						params1[2] = String.valueOf(copiedBytes);
	    						publishProgress(params1);
	                        }
			            }
			            in.close();
			            
			            if(out != null)
			        	out.close();
			            else result = false ;
			        }
					catch (IOException e) {
			            result = false ;
			            e.printStackTrace();
			        }
			        
				}
								
				// The hidden source is deleted only after a copy with no IOException that wrote to
				// a stream, and the database row only after that delete succeeds.
				if(result){
					if(new File(filePath).delete()){
						//Scan Media
						AppUtils.scanMediaFile(VideosHiddenSingleActivity.this, newFilePath);
						//Delete Item from Database
						database.deleteHiddenFile(filePath);
					}
				}
				
			}
			
			// True when the hidden file has left the vault, that is, the video was restored.
			return !new File(filePath).exists();
		}
		
		@Override
		protected void onProgressUpdate(String... values) {
			super.onProgressUpdate(values);
			
			try {
				String fileSize = AppUtils.formatFileSize(Long.parseLong(values[1]));
				String copiedSize = AppUtils.formatFileSize(Long.parseLong(values[2]));
				
				// The division is done on longs before the float conversion, so it truncates: 1500
				// of 4000 bytes gives 150000/4000 = 37. A size of 0 throws ArithmeticException,
				// which the catch swallows, so that update is skipped.
				float progress = (100 * Long.parseLong(values[2]) ) / Long.parseLong(values[1]);
				
				progressRing.setProgress((int) progress);
				
				subText.setText(copiedSize+"/"+fileSize);
				// The task always handles exactly one video.
				countText.setText("1/1");
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			
			AppUtils.scheduleCloudBackup(VideosHiddenSingleActivity.this, false);
			
			// The item is removed only when the video was restored; a failed restore stays in the
			// pager.
			if(result){
				hiddenVideos.remove(index);
				fileNames.remove(index);
				pagerAdapter.notifyDataSetChanged();
			}
			
			// The dialog is dismissed only after the lists are updated, so the pager has already
			// dropped the restored page.
			if(progressDialog != null && progressDialog.isShowing())
				progressDialog.dismiss();
			
			// Checked whatever the result, so the activity closes whenever the list is empty.
			if(hiddenVideos.size() == 0){
				finish();
			}
		}
		
		@Override
		protected void onPreExecute() {
			
			progressDialog = new Dialog(VideosHiddenSingleActivity.this);
			progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			progressDialog.setContentView(R.layout.dialog_progress_dialog_custom);
			progressDialog.setCancelable(false);
			
			progressRing = (DonutProgress)progressDialog.findViewById(R.id.donut_progress);
			
			titleText = (TextView)progressDialog.findViewById(R.id.textViewTitle);
			titleText.setText(getString(R.string.strDecrypting));
			
			subText = (TextView)progressDialog.findViewById(R.id.textViewSubText);
			countText = (TextView)progressDialog.findViewById(R.id.textViewNumberOfFiles);
			
			progressRing.setMax(100);
			subText.setText("0 KB/"+AppUtils.formatFileSize(fileSize));
			countText.setText("1/1");
			progressRing.setProgress(0);
			
			progressDialog.show();
			
			// The current item is read on the main thread before doInBackground starts, and that
			// index is used for both the file and the list removal.
			index = viewPager.getCurrentItem();
			
		}
		
	}

	@Override
	public void onBackPressed() {
		
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		
		// The three bottom buttons share this listener and are told apart by view id; any other id
		// is ignored.
		switch (v.getId()) {
		case R.id.linearLayout1:
			decryptVideo();
			break;
		case R.id.linearLayout2:
			shareVideo();
			break;
		case R.id.linearLayout3:
			showDeleteDialog();
			break;

		default:
			break;
		}
		
	}
	
	
}
