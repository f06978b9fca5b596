// Stand-in for the Weex host's module base class: mWXSDKInstance and mUniSDKInstance are the
// same instance.
package com.taobao.weex.common;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.common.UniModule;

public class WXModule extends UniModule {
    public UniSDKInstance mWXSDKInstance;

    @Override
    public void bindInstance(UniSDKInstance instance) {
        super.bindInstance(instance);
        mWXSDKInstance = instance;
    }
}
