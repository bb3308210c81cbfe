/*
 * Adds the reading-history fragment as the whole content view.
 */
package com.example.zhou.iwrite;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.example.zhou.iwrite.fragattach.FragHisArticalList;

// Hosts the reading history (FragHisArticalList).
public class HisArticalListActivity extends AppCompatActivity {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a recreation the fragment manager restores the fragment itself, so it is added
        // only on a fresh start.
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, new FragHisArticalList()).commit();
    }
}
