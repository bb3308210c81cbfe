/*
 * Hosts three list fragments in a ViewPager with matching tab titles. The TabLayout is linked to
 * the pager, so tabs and pages switch together. The back button finishes the activity.
 */
package com.example.zhou.iwrite;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.example.zhou.iwrite.fragattach.FragWriteHotList;
import com.example.zhou.iwrite.fragattach.FragWriteNatureList;
import com.example.zhou.iwrite.fragattach.FragWriteNewList;
import com.google.android.material.tabs.TabLayout;

// 热门作文：今日热点、最新、原创三页
public class WriteHotActivity extends AppCompatActivity {
    /**
     * Indexed in parallel with views, so both arrays must keep the same order and length.
     */
    private static final String[] arrTabTitle = new String[]{"热点", "最新", "原创"};
    /**
     * Created with the activity and returned by getItem. FragmentPagerAdapter calls getItem only
     * when the fragment manager has no fragment yet for that page.
     */
    private final Fragment[] views = {new FragWriteHotList(), new FragWriteNewList(), new FragWriteNatureList()};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_writehot);
        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ViewPager viewpager = findViewById(R.id.viewpager_writelist);
        viewpager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int i) {
                return views[i];
            }

            @Override
            public int getCount() {
                return views.length;
            }

            @Override
            public CharSequence getPageTitle(int i) {
                return arrTabTitle[i];
            }
        });
        ((TabLayout) findViewById(R.id.tab_main)).setupWithViewPager(viewpager);
    }
}
