package com.qq.e.ads.nativ;

// Stand-in for the GDT (Tencent) ad SDK's ADSize.
public class ADSize {
    public ADSize(int width, int height) {
    }
}
