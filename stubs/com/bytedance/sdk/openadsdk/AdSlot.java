// Stand-in for the CSJ (Pangle) ad SDK, com.bytedance.sdk.openadsdk: plain, no network; see adsim.AdSim.
// The request a loader sends.
package com.bytedance.sdk.openadsdk;

public class AdSlot {
    public String codeId;
    public int adCount = 1;
    public int orientation;
    public float expressWidth;
    public float expressHeight;
    public int imageWidth;
    public int imageHeight;
    public String userId;
    public String mediaExtra;

    @Override
    public String toString() {
        return "codeId=" + codeId + " count=" + adCount + " orientation=" + orientation + " express="
                + expressWidth + "x" + expressHeight + " image=" + imageWidth + "x" + imageHeight
                + " userId=" + userId + " extra=" + mediaExtra;
    }

    public static class Builder {
        private final AdSlot s = new AdSlot();

        public Builder setCodeId(String id) { s.codeId = id; return this; }
        public Builder setAdCount(int n) { s.adCount = n; return this; }
        public Builder setOrientation(int o) { s.orientation = o; return this; }
        public Builder setExpressViewAcceptedSize(float w, float h) { s.expressWidth = w; s.expressHeight = h; return this; }
        public Builder setImageAcceptedSize(int w, int h) { s.imageWidth = w; s.imageHeight = h; return this; }
        /**
         * The deep-link flag is dropped here, unlike the CSJ SDK's builder, which keeps it in the
         * slot.
         */
        public Builder setSupportDeepLink(boolean b) { return this; }
        public Builder setUserID(String id) { s.userId = id; return this; }
        public Builder setMediaExtra(String e) { s.mediaExtra = e; return this; }
        public AdSlot build() { return s; }
    }
}
