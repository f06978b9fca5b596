// Stand-in for the CSJ (Pangle) ad SDK, com.bytedance.sdk.openadsdk: plain, no network; see adsim.AdSim.
package com.bytedance.sdk.openadsdk;

public class TTImage {
    private final String url;
    private final int width;
    private final int height;

    TTImage(String url, int width, int height) {
        this.url = url;
        this.width = width;
        this.height = height;
    }

    public boolean isValid() { return url != null && width > 0 && height > 0; }
    public String getImageUrl() { return url; }
    public int getWidth() { return width; }
    public int getHeight() { return height; }
}
