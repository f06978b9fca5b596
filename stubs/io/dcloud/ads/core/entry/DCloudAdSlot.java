// Stand-in for the newer ad host (io.dcloud.ads.core): the slot the host hands an adapter.
package io.dcloud.ads.core.entry;

public class DCloudAdSlot {
    private final String slotId;
    private final int adType;
    private final int orientation;
    private final int width;
    private final int height;
    private final String userId;
    private final String extra;

    public DCloudAdSlot(String slotId, int adType, int orientation, int width, int height, String userId, String extra) {
        this.slotId = slotId;
        this.adType = adType;
        this.orientation = orientation;
        this.width = width;
        this.height = height;
        this.userId = userId;
        this.extra = extra;
    }

    public String getSlotId() { return slotId; }
    public int getAdType() { return adType; }
    public int getOrientation() { return orientation; }
    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public String getUserId() { return userId; }
    public String getExtra() { return extra; }
}
