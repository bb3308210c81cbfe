package com.example.zhou.iwrite;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.example.zhou.iwrite.fragattach.FragQikan;
import com.example.zhou.iwrite.fragattach.FragWriteNatureList;

// Hosts the page its TITLE names: "期刊" the weekly journal, otherwise ("原创") the original essays.
public class PushArticalActivity extends AppCompatActivity {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only an exact "期刊" picks FragQikan. A null or any other title gives FragWriteNatureList.
        // Adding only on first creation keeps a restored fragment from being doubled.
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction().add(android.R.id.content,
                    "期刊".equals(getIntent().getStringExtra("TITLE")) ? new FragQikan() : new FragWriteNatureList()).commit();
    }
}
