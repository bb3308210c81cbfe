/*
 * Adds the weekly journal fragment as the whole content view. It does so only on a fresh start,
 * since a recreated activity gets the fragment back from the fragment manager.
 */
package com.example.zhou.iwrite;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.example.zhou.iwrite.fragattach.FragQikan;

// Hosts the weekly journal (FragQikan).
public class QikanActivity extends AppCompatActivity {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, new FragQikan()).commit();
    }
}
