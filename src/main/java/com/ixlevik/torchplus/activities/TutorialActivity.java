/*
 * Shows a three-page swipeable introduction, then forwards to NavigationActivity. onCreate fills
 * pages with FileRecord objects whose id holds a drawable resource, name the title and path the
 * description. pagerAdapter inflates one page view per position from that list, and the TabLayout
 * mirrors the pager position. Both Skip and Next past the last page start NavigationActivity and
 * finish this activity, so back does not return to the tutorial.
 */
package com.ixlevik.torchplus.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.ixlevik.torchplus.R;
import com.ixlevik.torchplus.datalist.FileRecord;
import com.ixlevik.torchplus.utils.AppUtils;

import java.util.ArrayList;

public class TutorialActivity extends BaseActivity implements View.OnClickListener {

    private ViewPager viewPager;
    /**
     * Starts empty so getCount is 0 until onCreate fills it.
     */
    private ArrayList<FileRecord> pages = new ArrayList<>();

    /**
     * Reads pages at call time, so it sees the list built in onCreate.
     */
    PagerAdapter pagerAdapter = new PagerAdapter() {
        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as the key, so identity comparison is
            // enough.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // attachToRoot is false because the view is added to the container explicitly below.
            View itemView = inflater.inflate(R.layout.activity_tutorial_pager_adapter_list_items, container, false);

            ImageView imageViewTutorial = (ImageView) itemView.findViewById(R.id.imageViewTutorial);
            TextView textViewTitle = (TextView) itemView.findViewById(R.id.textViewTitle);
            TextView textViewDescription = (TextView) itemView.findViewById(R.id.textViewDescription);

            // The FileRecord id carries a drawable resource, which is shown as the image
            // background.
            imageViewTutorial.setBackgroundResource(pages.get(position).getId());
            textViewTitle.setText(pages.get(position).getName());
            textViewDescription.setText(pages.get(position).getPath());

            container.addView(itemView);

            return itemView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The key is the inflated page view, so the layout root must be a LinearLayout for
            // this cast to succeed.
            container.removeView((LinearLayout) object);
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.textViewSkip:
                startActivity(new Intent(this, NavigationActivity.class));
                finish();
                break;

            case R.id.imageViewNext:
                int currentPageIndex = this.viewPager.getCurrentItem();
                // For example, from index 1 the next index is 2 and the pager advances; from index
                // 2 it is 3 and the activity leaves.
                int nextNavigationPageIndex = currentPageIndex + 1;
                // After the last of the three pages, move on to the app
                if (nextNavigationPageIndex == 3) {
                    startActivity(new Intent(this, NavigationActivity.class));
                    finish();
                } else {
                    this.viewPager.setCurrentItem(nextNavigationPageIndex);
                }
                break;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.applyAppLocale(this);
        this.setContentView(R.layout.activity_tutorial);

        if (this.getSupportActionBar() != null) {
            this.getSupportActionBar().hide();
        }

        this.viewPager = this.findViewById(R.id.viewPager);
        TabLayout tabLayout = findViewById(R.id.tabLayout);
        TextView textViewSkip = findViewById(R.id.textViewSkip);
        ImageView imageViewNext = findViewById(R.id.imageViewNext);

        textViewSkip.setOnClickListener(this);
        imageViewNext.setOnClickListener(this);

        // Replaces the initial list, so pages is rebuilt each time the activity is created.
        pages = new ArrayList<>();
        pages.add(new FileRecord(R.drawable.tutorial_d_1, this.getString(R.string.app_name), this.getString(R.string.strUseCalculatorAsACover)));
        pages.add(new FileRecord(R.drawable.tutorial_d_2, this.getString(R.string.strCategoriseYourSecretMedia), this.getString(R.string.strCreateFoldersToCategoriseYourSecretMedia)));
        pages.add(new FileRecord(R.drawable.tutorial_d_3, this.getString(R.string.strRemoveAds), this.getString(R.string.strPayToRemoveAdsForLifeTime)));

        // The adapter is set after the list is filled, so the pager sees three pages from its
        // first layout.
        viewPager.setAdapter(pagerAdapter);
        // Passing true keeps the tabs in sync if the adapter's data changes.
        tabLayout.setupWithViewPager(viewPager, true);
    }
}
