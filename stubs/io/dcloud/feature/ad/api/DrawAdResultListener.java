// Stand-in for the older ad host (io.dcloud.feature.ad and the io.dcloud.common parts it uses): what the host hears back from a draw-ad request.
package io.dcloud.feature.ad.api;

import org.json.JSONArray;

import java.util.List;

import io.dcloud.feature.ad.IAdEntry;

public abstract class DrawAdResultListener {
    public String appid, adpid, provider, tid;
    public long startLoadTime;
    public int failCode;
    public String failMessage;
    public boolean succeeded;

    public abstract void success(List<IAdEntry> entries, JSONArray ads, String provider);
    public abstract void fail(String code, String provider);

    public void setAppid(String v) { appid = v; }
    public void setAdpid(String v) { adpid = v; }
    public void setProvider(String v) { provider = v; }
    public void setTid(String v) { tid = v; }
    public void setStartLoadTime(long t) { startLoadTime = t; }
    public void setFail(int code, String message) { failCode = code; failMessage = message; }
    public void setSuccess() { succeeded = true; }
}
