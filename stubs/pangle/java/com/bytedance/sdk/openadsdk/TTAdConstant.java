package com.bytedance.sdk.openadsdk;

// Stand-in for the Pangle (CSJ) ad SDK's TTAdConstant.
public interface TTAdConstant {
    int INTERACTION_TYPE_DOWNLOAD = 4;
}
