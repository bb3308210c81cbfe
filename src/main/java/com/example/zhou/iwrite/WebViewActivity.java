/*
 * Shows the LINK extra in an embedded WebView with JavaScript on, under the TITLE extra, with a
 * back button that finishes the activity.
 */
package com.example.zhou.iwrite;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

// A web page (LINK) under a title bar (TITLE).
public class WebViewActivity extends AppCompatActivity {

    private WebView wv_show;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        ((TextView) findViewById(R.id.tv_TitleInfo)).setText(getIntent().getStringExtra("TITLE"));
        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        wv_show = (WebView) findViewById(R.id.wv_show);
        // Off by default in WebView, so pages that build their content with script would not
        // render without this.
        wv_show.getSettings().setJavaScriptEnabled(true);
        // With a plain WebViewClient set, links clicked in the page load inside this WebView
        // rather than being handed to an external browser app.
        wv_show.setWebViewClient(new WebViewClient());
        wv_show.loadUrl(getIntent().getStringExtra("LINK"));
    }
}
