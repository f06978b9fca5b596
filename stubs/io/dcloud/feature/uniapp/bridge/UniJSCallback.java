// Stand-in for the uni-app host's callback into JS: the host command prints what it is given.
package io.dcloud.feature.uniapp.bridge;

import com.taobao.weex.bridge.JSCallback;

public interface UniJSCallback extends JSCallback {
}
