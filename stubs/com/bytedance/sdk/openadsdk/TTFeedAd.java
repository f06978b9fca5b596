// Stand-in for the CSJ (Pangle) ad SDK, com.bytedance.sdk.openadsdk: plain, no network; see adsim.AdSim.
// A self-rendered feed ad: its texts and one image of the accepted size (a large-image ad).
package com.bytedance.sdk.openadsdk;

import android.app.Activity;

import java.util.Collections;
import java.util.List;

public class TTFeedAd {
    private final AdSlot slot;
    private final int index;

    TTFeedAd(AdSlot slot, int index) {
        this.slot = slot;
        this.index = index;
    }

    /**
     * Does nothing here, whereas the CSJ SDK uses this activity for its app-download prompts.
     */
    public void setActivityForDownloadApp(Activity activity) { }
    /**
     * These values are fixed here, whereas the CSJ SDK reports each ad's own type and mode.
     */
    public int getInteractionType() { return 3; }
    public int getImageMode() { return 3; }
    public String getButtonText() { return "View"; }
    public String getDescription() { return "CSJ feed ad " + index + " of " + slot.codeId; }
    public String getTitle() { return "CSJ feed " + slot.codeId + " #" + index; }

    public List<TTImage> getImageList() {
        return Collections.singletonList(new TTImage("https://ad.invalid/csj/" + slot.codeId + "/" + index + ".png",
                slot.imageWidth, slot.imageHeight));
    }
}
