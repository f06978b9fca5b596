// Stand-in for the older ad host (io.dcloud.feature.ad and the io.dcloud.common parts it uses): a provider's view inside the host's AdFlowView.
package io.dcloud.feature.ad;

import org.json.JSONObject;

public abstract class IADFlowView {
    public abstract Object getADData();
    public abstract void bind(IAdEntry entry);
    public abstract void renderBind(IAdEntry entry);
    public abstract void setStyle(JSONObject style, boolean animate);
    public abstract void changeDownloadStatus();
    public abstract void clearNativeViewData();
    public abstract void configurationChange();
}
