/*
 * Shows three ranking pages in a ViewPager with tabs, plus a button that opens SearchUserActivity.
 * The TabLayout is bound to the pager with setupWithViewPager, which builds the tabs from the
 * adapter and keeps tab and page selection in step without hand-written listeners. All views and
 * pages are created in init_UI once the fragment's view exists.
 */
package com.example.zhou.iwrite.com.example.zhou.iwrite.frag;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.example.zhou.iwrite.R;
import com.example.zhou.iwrite.SearchUserActivity;
import com.example.zhou.iwrite.fragattach.FragUserBang1;
import com.example.zhou.iwrite.fragattach.FragUserBang2;
import com.example.zhou.iwrite.fragattach.FragUserBang3;
import com.google.android.material.tabs.TabLayout;

public class FragTalkClass extends Fragment implements View.OnClickListener
{

    private Fragment[] views;
    private TabLayout mTabLayout;
    /**
     * Page titles by index. setupWithViewPager reads them through getPageTitle to label each tab,
     * so this array must match views in length and order.
     */
    private static final String[] arrTabTitle = new String[]{
            "答优榜", "金币榜", "高赞榜"};
    public static final int PAGE_ITEM_BANG1 = 0;
    public static final int PAGE_ITEM_BANG2 = 1;
    public static final int PAGE_ITEM_BANG3 = 2;

    private Button btn_shop;

    private ViewPager viewpager_writelist;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.activity_topuser_list, null);
        return v;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        init_UI(view);
    }

    private void init_UI(View view)
    {
        btn_shop = (Button)view.findViewById(R.id.btn_shop);
        btn_shop.setOnClickListener(this);

        mTabLayout = view.findViewById(R.id.tab_main);

        viewpager_writelist = (ViewPager) view.findViewById(R.id.viewpager_writelist);
        views = new Fragment[3];//3页
        // Each fragment is stored at its constant's index, which is also its tab position; for
        // example, index 0 holds FragUserBang1 under the first title.
        views[PAGE_ITEM_BANG1] = new FragUserBang1();
        views[PAGE_ITEM_BANG2] = new FragUserBang2();
        views[PAGE_ITEM_BANG3] = new FragUserBang3();

        BangPagerAdapter mAdapter = new BangPagerAdapter(getChildFragmentManager());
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

            }
        });

        // Must follow setAdapter. The tabs are built from the adapter already on the pager, one
        // per page (three here), each titled by getPageTitle.
        mTabLayout.setupWithViewPager(viewpager_writelist);
    }

    /**
     * Hands the prebuilt fragments to the child fragment manager. getItem returns views[i] for i
     * from 0 to 2.
     */
    public class BangPagerAdapter extends FragmentPagerAdapter
    {
        public BangPagerAdapter(FragmentManager fm) {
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

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onClick(View v)
    {
        // Only btn_shop registers this fragment as its click listener, so any other id falls
        // through and nothing happens.
        if(v.getId() == R.id.btn_shop)
        {
            Intent it = new Intent(getActivity(), SearchUserActivity.class);
            startActivity(it);
        }
    }

}
