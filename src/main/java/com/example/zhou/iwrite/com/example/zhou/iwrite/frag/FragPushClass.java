/*
 * Builds a three-page screen from a TabLayout whose tabs carry custom text views and a ViewPager
 * whose pages are three child fragments, each created once and kept in an array. Tabs and pages
 * are kept in step by hand in both directions: choosing a tab moves the pager, and changing the
 * page selects the matching tab. onViewCreated must run init_UI before initTabView, because the
 * tab setup uses mTabLayout and the pager that init_UI assigns. It then opens the second tab.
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
import com.example.zhou.iwrite.fragattach.FragAllStoreList;
import com.example.zhou.iwrite.fragattach.FragHisArticalList;
import com.example.zhou.iwrite.fragattach.FragMerterialContent;
import com.google.android.material.tabs.TabLayout;

///发布内容类别
public class FragPushClass extends Fragment implements View.OnClickListener
{
    private TabLayout mTabLayout;
    /**
     * Tab texts by position. Index i labels both tab i and page i, so this array and views must
     * keep the same length and order.
     */
    private static final String[] arrTabTitle = new String[]{
            "众藏", "分类", "足迹"};
    /**
     * Slots in views for each page fragment. They also equal the tab positions, so page 1
     * (FragMerterialContent) sits under the second tab.
     */
    public static final int PAGE_ITEM_LINE = 0;
    public static final int PAGE_ITEM_HOT = 1;
    public static final int PAGE_ITEM_HISTORY = 2;
    private ViewPager viewpager_writelist;
    private Fragment[] views;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.activity_push_article, null);
        return v;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        init_UI(view);
        initTabView();

        // The first added tab is already selected. Selecting position 1 fires onTabUnselected for
        // tab 0 and onTabSelected for tab 1, which moves the pager to page 1. The pager's
        // onPageSelected then selects tab 1 again, which only reaches the empty onTabReselected,
        // so the loop stops.
        TabLayout.Tab tab = mTabLayout.getTabAt(1);
        if (tab != null) {
            tab.select();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    private void initTabView() {
        // All tabs are added before any is styled, so getTabAt(i) below returns a tab for every
        // index. TabLayout selects the first tab added on its own.
        for (int i = 0; i < arrTabTitle.length; i++) {
            mTabLayout.addTab(mTabLayout.newTab());
        }
        for (int i = 0; i < arrTabTitle.length; i++) {

            TabLayout.Tab tab = mTabLayout.getTabAt(i);
            tab.setCustomView(R.layout.tab_item);
            //当tab的自定义视图不为空的时候
            if (tab.getCustomView() != null) {
                    TextView tv = (TextView) tab.getCustomView().findViewById(R.id.tv_tabtext);
                    tv.setText(arrTabTitle[i]);
                    // Tab 0 is styled as selected here because it was selected before the listener
                    // below existed, so no callback styled it.
                    if (i == 0) {
                        tab.getCustomView().findViewById(R.id.tv_tabtext).setSelected(true);//第一个tab被选中
                        tv.setTextAppearance(getActivity(), R.style.TabLayoutTextSelected);
                    }else {
                        tab.getCustomView().findViewById(R.id.tv_tabtext).setSelected(false);//其余tab未选中
                        tv.setTextAppearance(getActivity(), R.style.TabLayoutTextUnSelected);
                    }
            }
        }

            // Registered after styling, so adding tabs did not fire it. From here on, each change
            // restyles the old and new tab texts and moves the pager.
            mTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    if (tab.getCustomView() != null) {
                        View tabView = tab.getCustomView();
                        TextView tv_tab = tabView.findViewById(R.id.tv_tabtext);
                        tv_tab.setTextAppearance(getActivity(), R.style.TabLayoutTextSelected);
                        // Tab position equals page index; for example, tapping the third tab shows
                        // views[2].
                        viewpager_writelist.setCurrentItem(tab.getPosition());
                    }
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {
                    View tabView = tab.getCustomView();
                    TextView tv_tab = tabView.findViewById(R.id.tv_tabtext);
                    tv_tab.setTextAppearance(getActivity(), R.style.TabLayoutTextUnSelected);
                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {

                }
            });
    }

    private void init_UI(View view)
    {
        mTabLayout = view.findViewById(R.id.tab_main);

        viewpager_writelist = (ViewPager) view.findViewById(R.id.viewpager_writelist);
        views = new Fragment[3];//3页
        views[PAGE_ITEM_LINE] = new FragAllStoreList();
        views[PAGE_ITEM_HISTORY] = new FragHisArticalList();
        views[PAGE_ITEM_HOT] = new FragMerterialContent();

        WritePagerAdapter mAdapter = new WritePagerAdapter(getChildFragmentManager());
        viewpager_writelist.setAdapter(mAdapter);

        viewpager_writelist.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

                // Swiping to page n selects tab n. That runs onTabSelected, which calls
                // setCurrentItem(n) on the page already shown.
                TabLayout.Tab tab = mTabLayout.getTabAt(position);
                if(tab != null)
                    tab.select();
            }
        });

    }

    @Override
    public void onClick(View view)
    {

    }

    /**
     * Serves the prebuilt fragments from views through the child fragment manager, so the pages
     * belong to this fragment. Valid indexes run from 0 to 2.
     */
    public class WritePagerAdapter extends FragmentPagerAdapter
    {
        public WritePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            return views[i];
        }

        @Override
        public int getCount() {
            return views.length;
        }

        @Override
        public CharSequence getPageTitle(int index) {
            return arrTabTitle[index];
        }
    }
}
