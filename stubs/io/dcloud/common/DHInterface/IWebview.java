// Stand-in for the older ad host (io.dcloud.feature.ad and the io.dcloud.common parts it uses): the web page a native view belongs to.
package io.dcloud.common.DHInterface;

public interface IWebview {
}
