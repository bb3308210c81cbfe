/*
 * Each load ignores its slot and posts onError, unlike the SDK, which requests ads.
 */
package com.bytedance.sdk.openadsdk;

import android.os.Handler;
import android.os.Looper;

import java.util.List;

// Stand-in for the Pangle (CSJ) ad SDK's TTAdNative: every load ends in onError.
public class TTAdNative {
    public void loadInteractionExpressAd(AdSlot slot, NativeExpressAdListener listener) {
        noAd(listener);
    }

    public void loadBannerExpressAd(AdSlot slot, NativeExpressAdListener listener) {
        noAd(listener);
    }

    public void loadNativeExpressAd(AdSlot slot, NativeExpressAdListener listener) {
        noAd(listener);
    }

    private void noAd(NativeExpressAdListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onError(20001, "no ad"));
    }

    public interface NativeExpressAdListener {
        void onError(int code, String message);
        void onNativeExpressAdLoad(List<TTNativeExpressAd> ads);
    }
}
