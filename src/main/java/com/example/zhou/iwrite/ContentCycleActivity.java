/*
 * Opens a pager over one of the two lists held by ContentCycleHelp, starting at that list's
 * current index. Each page is a new FragContent given the map at its position.
 */
package com.example.zhou.iwrite;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.example.zhou.iwrite.fragattach.FragContent;

import java.util.ArrayList;
import java.util.Map;

// Swipes through FragContent pages of ContentCycleHelp's write list (CNTTYPE 0) or push list (1), from its current index.
public class ContentCycleActivity extends AppCompatActivity {
    private ArrayList<Map<String, String>> mlst_Data;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contentcycle);
        // Any CNTTYPE other than 0, such as 1, selects the push list. A missing extra counts as 0.
        boolean bWriteList = getIntent().getIntExtra("CNTTYPE", 0) == 0;
        ContentCycleHelp help = ContentCycleHelp.Instance();
        mlst_Data = bWriteList ? help.getWriteListData() : help.getPushListData();
        // A null list becomes empty, so the pager shows zero pages instead of failing in getCount.
        if (mlst_Data == null)
            mlst_Data = new ArrayList<>();
        ViewPager vp_content = findViewById(R.id.vp_content);
        // The state adapter keeps only nearby fragments and creates them again from mlst_Data as
        // the user swipes.
        vp_content.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int i) {
                FragContent fragContent = new FragContent();
                fragContent.setContentData(mlst_Data.get(i));
                return fragContent;
            }

            @Override
            public int getCount() {
                return mlst_Data.size();
            }
        });
        vp_content.setCurrentItem(bWriteList ? help.getCurWriteIndex() : help.getCurPushIndex());
    }
}
