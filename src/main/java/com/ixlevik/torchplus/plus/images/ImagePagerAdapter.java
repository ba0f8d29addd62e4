/*
 * Supplies a ViewPager with one PhotoPreview page for each path in the list it is given, and each
 * page loads its own path. The list is held by reference, so entries the caller removes from it
 * disappear once it calls notifyDataSetChanged.
 */
package com.ixlevik.torchplus.plus.images;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

import org.ece.owngallery.ui.helpercomponent.PhotoPreview;

public class ImagePagerAdapter extends PagerAdapter {
    private ArrayList<String> fileNames = new ArrayList<String>();
    private Context context;

    public ImagePagerAdapter(Context context, ArrayList<String> fileNames) {
        this.context = context;
        this.fileNames = fileNames;
    }

    @Override
    public int getCount() {
        return fileNames.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return "";
    }

    @Override
    public float getPageWidth(int position) {
        return 1f;
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // The key that instantiateItem returns is the PhotoPreview view itself, so an identity
        // comparison is enough.
        return view == ((PhotoPreview) object);

    }

    @NonNull	@Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        PhotoPreview pv = new PhotoPreview(context);
        ((ViewPager) container).addView(pv);
        pv.loadImage(fileNames.get(position));
        return pv;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        ((ViewPager) container).removeView((PhotoPreview) object);
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        // Marks every page as stale, so after notifyDataSetChanged the pager rebuilds all pages
        // and a removed path loses its old view.
        return POSITION_NONE;
    }

}
