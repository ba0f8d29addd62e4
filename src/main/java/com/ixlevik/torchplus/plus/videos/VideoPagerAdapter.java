/*
 * Shows one page per video path in the list it is given, each page inflated from a layout, with a
 * thumbnail built from the video file and a play icon. Tapping the play icon starts
 * VideoPlayerActivity with the page's path in the "VIDEO_LINK" extra. The list is held by
 * reference, so a caller that removes entries and calls notifyDataSetChanged changes the page
 * count. Because getItemPosition always answers POSITION_NONE, each such call rebuilds every page.
 */
package com.ixlevik.torchplus.plus.videos;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.ixlevik.torchplus.R;

import java.util.ArrayList;

public class VideoPagerAdapter extends PagerAdapter {
	Context context ;
	LayoutInflater inflater;
	ArrayList<String> fileList ;
	
	public VideoPagerAdapter(Context context, ArrayList<String> fileList){
		this.context = context;
		this.fileList = fileList;
	}

	@Override
	public int getCount() {
		return fileList.size();
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return "";
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// The page object is the inflated root returned by instantiateItem, so this cast, and the
		// one in destroyItem, assume the layout's root is a RelativeLayout.
		return view == ((RelativeLayout) object);
	}
	
	@Override
	public Object instantiateItem(ViewGroup container, final int position) {
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View	v = inflater.inflate(R.layout.plus_activity_video_gallery_videos_single_list_item, container, false);
        
		// The path goes on the tag so the click handler can read it from the clicked view instead
		// of capturing position.
		v.setTag(fileList.get(position));
		
        ImageView imageView = (ImageView)v.findViewById(R.id.imageView1);
        android.view.View imageViewPlay = (ImageView)v.findViewById(R.id.imageViewPlay);
        imageViewPlay.setTag(fileList.get(position));
          
        try {
	        	// createVideoThumbnail returns null when no frame can be read, and setting a null
	        	// bitmap leaves the image empty; only thrown exceptions reach the catch, which
	        	// logs the path under a tag starting with the position.
	        	Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(fileList.get(position),MediaStore.Video.Thumbnails.MINI_KIND);
	        	
	        imageView.setImageBitmap(bitmap);
		} catch (Exception e) {
			
			e.printStackTrace();
			Log.d(position+" ERROR", fileList.get(position));
		}
        
        imageViewPlay.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent videoPlayerIntent = new Intent(context, VideoPlayerActivity.class);
    			videoPlayerIntent.putExtra("VIDEO_LINK",v.getTag().toString());
    			context.startActivity(videoPlayerIntent);
				
			}
		});
        
        ((ViewPager) container).addView(v);
        
        return v;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		((ViewPager) container).removeView((RelativeLayout) object);
	}

	@Override
	public float getPageWidth(int position) {
		
		return 1.00f;
	}
	
	@Override
	public int getItemPosition(Object object){
		// Forces ViewPager to destroy and re-create every page on notifyDataSetChanged, so a
		// removed path never leaves a stale page behind.
		return POSITION_NONE;
	}
    

}
