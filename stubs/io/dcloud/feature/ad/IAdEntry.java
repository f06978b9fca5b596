// Stand-in for the older ad host (io.dcloud.feature.ad and the io.dcloud.common parts it uses): one loaded ad as the host keeps it.
package io.dcloud.feature.ad;

public interface IAdEntry {
    String getProvider();
    int get__id();
    Object getAd();
    String getAdpid();
    String getDcloudAdpid();
    String getExt();
}
