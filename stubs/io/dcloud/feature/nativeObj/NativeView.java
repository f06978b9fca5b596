// Stand-in for the older ad host (io.dcloud.feature.ad and the io.dcloud.common parts it uses): the host's native view on a web page.
package io.dcloud.feature.nativeObj;

import android.content.Context;
import android.widget.FrameLayout;

public class NativeView extends FrameLayout {
    public NativeView(Context context) {
        super(context);
    }
}
