package com.example.zhou.iwrite.fragattach;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.ArrayList;

// Pages over a list of fragments that may be replaced (every page is rebuilt on notifyDataSetChanged).
public class FragPagerAdapter extends FragmentStatePagerAdapter {
    private final ArrayList<Fragment> pages;

    public FragPagerAdapter(FragmentManager fm, ArrayList<Fragment> pages) {
        super(fm);
        this.pages = pages;
    }

    @Override
    public Fragment getItem(int position) {
        return pages.get(position);
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
