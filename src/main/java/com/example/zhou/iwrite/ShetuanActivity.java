/*
 * Hosts one fragment chosen from the TITLE extra, placed in the window's root content view with no
 * layout of its own.
 */
package com.example.zhou.iwrite;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.example.zhou.iwrite.fragattach.FragShetuan;
import com.example.zhou.iwrite.fragattach.FragShetuanWriteList;

// 社团：社团首页（FragShetuan）；TITLE 为“美文”时显示社团美文列表
public class ShetuanActivity extends AppCompatActivity {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing TITLE gives null, which equals() handles, and maps to FragShetuan.
        Fragment frag = "美文".equals(getIntent().getStringExtra("TITLE")) ? new FragShetuanWriteList() : new FragShetuan();
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, frag).commit();
    }
}
