package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.view.View;

// Stand-in for the Pangle (CSJ) ad SDK's TTNativeExpressAd (never handed out: loads fail).
public interface TTNativeExpressAd {
    void render();
    void destroy();
    void setSlideIntervalTime(int ms);
    void showInteractionExpressAd(Activity activity);
    int getInteractionType();
    void setExpressInteractionListener(ExpressAdInteractionListener listener);
    void setDownloadListener(TTAppDownloadListener listener);

    interface ExpressAdInteractionListener {
        void onAdClicked(View view, int type);
        void onAdShow(View view, int type);
        void onRenderFail(View view, String msg, int code);
        void onRenderSuccess(View view, float width, float height);
    }

    interface AdInteractionListener extends ExpressAdInteractionListener {
        void onAdDismiss();
    }
}
