// Stand-in for the older ad host (io.dcloud.feature.ad and the io.dcloud.common parts it uses): the host's native view that a feed ad renders into; it hands rendering, click and dislike on to
// the host's Listener.
package io.dcloud.feature.ad;

import android.content.Context;

import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.feature.nativeObj.NativeView;

public class AdFlowView extends NativeView {
    public interface Listener {
        void onRendering(int code, int width, int height);
        void onClicked();
        void onDislike(String reason);
    }

    public int mInnerWidth;
    public int mInnerTop;
    public int mInnerLeft;
    private final IWebview webview;
    private IADFlowView child;
    private Listener listener;

    public AdFlowView(Context context, IWebview webview) {
        super(context);
        this.webview = webview;
    }

    public IWebview getIWebview() { return webview; }
    public IADFlowView getChildView() { return child; }
    public void setChildView(IADFlowView child) { this.child = child; }
    public void setListener(Listener listener) { this.listener = listener; }

    public void callRenderingListener(int code, int width, int height) {
        if (listener != null) listener.onRendering(code, width, height);
    }

    public void callClickedListener() {
        if (listener != null) listener.onClicked();
    }

    public void callDislikeListener(String reason) {
        if (listener != null) listener.onDislike(reason);
    }
}
