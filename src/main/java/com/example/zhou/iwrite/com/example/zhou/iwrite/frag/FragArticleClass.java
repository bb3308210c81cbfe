/*
 * Shows a four-tab library screen: a TabLayout of custom tab views above a ViewPager that pages
 * through four child fragments. Tabs and pages are matched only by index, so arrTabTitle and the
 * views array must keep the same length and order. Selection is kept in step both ways: a swipe
 * selects the matching tab, and a selected tab moves the pager and swaps the tab text between the
 * selected and unselected styles.
 */
package com.example.zhou.iwrite.com.example.zhou.iwrite.frag;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.example.zhou.iwrite.R;
import com.example.zhou.iwrite.fragattach.FragMerterialShare;
import com.example.zhou.iwrite.fragattach.FragTuijianWrite;
import com.example.zhou.iwrite.fragattach.FragWriteContent;
import com.example.zhou.iwrite.fragattach.FragWriteLianzaiList;
import com.google.android.material.tabs.TabLayout;

///文库：推荐、分类、连载、素材
public class FragArticleClass extends Fragment
{
    private static final String[] arrTabTitle = new String[]{
            "推荐", "分类", "连载", "素材"};
    private TabLayout mTabLayout;
    private ViewPager viewpager_writelist;
    private Fragment[] views;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // With null as parent, the layout_ attributes on the root of the XML are not applied; the
        // container decides the size.
        return inflater.inflate(R.layout.activity_push_article, null);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mTabLayout = view.findViewById(R.id.tab_main);
        viewpager_writelist = (ViewPager) view.findViewById(R.id.viewpager_writelist);
        // New child fragments are made each time the view is built, and the adapter uses the child
        // fragment manager, so the pages belong to this fragment and not to the activity.
        views = new Fragment[]{new FragTuijianWrite(), new FragWriteContent(), new FragWriteLianzaiList(), new FragMerterialShare()};
        viewpager_writelist.setAdapter(new FragmentPagerAdapter(getChildFragmentManager()) {
            @Override
            public Fragment getItem(int i) {
                return views[i];
            }

            @Override
            public int getCount() {
                return views.length;
            }
        });
        // Selecting the tab here runs onTabSelected below, which asks the pager for the page it
        // already shows.
        viewpager_writelist.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                TabLayout.Tab tab = mTabLayout.getTabAt(position);
                if (tab != null)
                    tab.select();
            }
        });

        for (int i = 0; i < arrTabTitle.length; i++) {
            TabLayout.Tab tab = mTabLayout.newTab().setCustomView(R.layout.tab_item);
            TextView tv = (TextView) tab.getCustomView().findViewById(R.id.tv_tabtext);
            tv.setText(arrTabTitle[i]);
            // The first tab is styled as selected up front: addTab selects the first tab added to
            // an empty TabLayout, and that happens before the listener at the next step is
            // registered, so onTabSelected never styles it.
            tv.setTextAppearance(getActivity(), i == 0 ? R.style.TabLayoutTextSelected : R.style.TabLayoutTextUnSelected);
            mTabLayout.addTab(tab);
        }
        // Registered only after all tabs exist, so building the tabs triggers no style change or
        // page move.
        mTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                ((TextView) tab.getCustomView().findViewById(R.id.tv_tabtext)).setTextAppearance(getActivity(), R.style.TabLayoutTextSelected);
                viewpager_writelist.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                ((TextView) tab.getCustomView().findViewById(R.id.tv_tabtext)).setTextAppearance(getActivity(), R.style.TabLayoutTextUnSelected);
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
    }
}
