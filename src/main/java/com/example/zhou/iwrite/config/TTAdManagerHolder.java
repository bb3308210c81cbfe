package com.example.zhou.iwrite.config;

import android.content.Context;

import com.bytedance.sdk.openadsdk.TTAdManager;

// Holds the Pangle (CSJ) ad manager, made on first use.
public class TTAdManagerHolder {
    private static TTAdManager manager;

    public static TTAdManager get(Context context) {
        if (manager == null)
            manager = new TTAdManager();
        return manager;
    }
}
