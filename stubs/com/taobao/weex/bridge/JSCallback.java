// Stand-in for the Weex host's callback into JS (com.taobao.weex.bridge.JSCallback).
package com.taobao.weex.bridge;

/**
 * Only invoke is declared here; Weex's JSCallback also has invokeAndKeepAlive.
 */
public interface JSCallback {
    void invoke(Object data);
}
