package com.example.zhou.iwrite.com.example.zhou.iwrite.circleimgview;

import android.content.Context;
import android.util.AttributeSet;

// The app's round image view: de.hdodenhof's CircleImageView under the name the code imports.
public class CircleImageView extends de.hdodenhof.circleimageview.CircleImageView {
    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
