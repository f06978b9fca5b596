// Stand-in for the uni-app host's module base class (io.dcloud.feature.uniapp.common.UniModule):
// only the members this project calls. The host creates the module and hands it its instance.
package io.dcloud.feature.uniapp.common;

import android.content.Intent;

import io.dcloud.feature.uniapp.UniSDKInstance;

public class UniModule {
    public UniSDKInstance mUniSDKInstance;

    /** Called by the host before any method of the module. */
    public void bindInstance(UniSDKInstance instance) {
        mUniSDKInstance = instance;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
