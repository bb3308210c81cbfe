package com.example.zhou.iwrite.TagView;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

// A container of tags (API of co.lujun's androidtagview); the code sets no tags, only the click listener.
public class TagContainerLayout extends LinearLayout {
    private TagView.OnTagClickListener listener;

    public TagContainerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnTagClickListener(TagView.OnTagClickListener listener) {
        this.listener = listener;
    }
}
