/*
 * Shows one image full screen and closes on a tap.
 */
package com.example.zhou.iwrite;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;

// A chat image (imgUrl) full screen; a tap closes it. Club-corner images come from the second image server.
public class ImgShowActivity extends AppCompatActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_imgshow);
        String strImgUrl = getIntent().getStringExtra("imgUrl");
        // servfrom "zlqcorner" builds the full address with getUserImgWholeURL1, while any other
        // value or none uses getUserImgWholeURL. Calling equals on the constant keeps a missing
        // extra from throwing.
        if ("zlqcorner".equals(getIntent().getStringExtra("servfrom")))
            strImgUrl = CacheInfoMgr.getUserImgWholeURL1(getResources(), strImgUrl);
        else
            strImgUrl = CacheInfoMgr.getUserImgWholeURL(getResources(), strImgUrl);
        ImageView iv_showimg = (ImageView) findViewById(R.id.iv_showimg);
        Glide.with(this).load(strImgUrl).into(iv_showimg);
        iv_showimg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
