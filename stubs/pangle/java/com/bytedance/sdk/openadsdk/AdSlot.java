/*
 * Every Builder setter ignores its argument, unlike the SDK, which keeps them.
 */
package com.bytedance.sdk.openadsdk;

// Stand-in for the Pangle (CSJ) ad SDK's AdSlot.
public class AdSlot {
    public static final int TYPE_BANNER = 1;

    public static class Builder {
        public Builder setCodeId(String codeId) {
            return this;
        }

        public Builder setSupportDeepLink(boolean support) {
            return this;
        }

        public Builder setAdCount(int count) {
            return this;
        }

        public Builder setExpressViewAcceptedSize(float width, float height) {
            return this;
        }

        public Builder setNativeAdType(int type) {
            return this;
        }

        public AdSlot build() {
            return new AdSlot();
        }
    }
}
