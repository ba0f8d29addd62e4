/*
 * Keeps two parallel lists, fragments and titles, that addFragment fills together, so index i
 * gives both page i and its tab title; the pager reads them through getItem, getCount and
 * getPageTitle.
 */
package com.ixlevik.torchplus.plus;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class TabsPagerAdapter extends FragmentPagerAdapter {

    private final List<Fragment> fragments = new ArrayList<>();
    private final List<String> titles = new ArrayList<String>();

    /** ---- CONSTRUCTOR ----*/
    public TabsPagerAdapter(FragmentManager manager) {
        // Only the visible page is moved to the resumed state; the other pages stop at started.
        super(manager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    }

    /** ---- ADAPTER OVERRIDE ----*/
    @Override
    public Fragment getItem(int pos) {
        return fragments.get(pos);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }


    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }

    /** ---- ADITIONAL ----*/
    public void addFragment(Fragment fragment, String title) {
        fragments.add(fragment);
        titles.add(title);
    }

}
