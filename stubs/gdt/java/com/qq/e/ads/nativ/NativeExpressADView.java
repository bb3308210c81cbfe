package com.qq.e.ads.nativ;

import android.content.Context;
import android.widget.FrameLayout;

// Stand-in for the GDT (Tencent) ad SDK's NativeExpressADView: an empty view.
public class NativeExpressADView extends FrameLayout {
    public NativeExpressADView(Context context) {
        super(context);
    }

    public void render() {
    }

    public void destroy() {
    }
}
