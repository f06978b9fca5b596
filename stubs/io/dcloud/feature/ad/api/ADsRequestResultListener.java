// Stand-in for the older ad host (io.dcloud.feature.ad and the io.dcloud.common parts it uses): what the host hears back from a feed-ad request, with the request facts a provider sets on it.
package io.dcloud.feature.ad.api;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class ADsRequestResultListener {
    public String appid, adpid, provider, tid;
    public long startLoadTime;
    public int failCode;
    public String failMessage;
    public boolean succeeded;

    public abstract void success(JSONArray ads, String provider);
    public abstract void fail(JSONObject error, String provider);

    public void setAppid(String v) { appid = v; }
    public void setAdpid(String v) { adpid = v; }
    public void setProvider(String v) { provider = v; }
    public void setTid(String v) { tid = v; }
    public void setStartLoadTime(long t) { startLoadTime = t; }
    public void setFail(int code, String message) { failCode = code; failMessage = message; }
    public void setSuccess() { succeeded = true; }
}
