// Shared helper of the ad SDK stand-ins in stubs/ (com.bytedance.sdk.openadsdk, com.qq.e,
// com.kwad.sdk.api, com.baidu.mobads.sdk.api, com.huawei.hms.ads); not outside code itself. It
// runs their callbacks on the main thread, checks slot ids, builds the plain placeholder view an
// ad shows (its text, and a close mark that asks to dislike it) and plays a full-screen ad over
// the activity. `log` hears what the SDKs were asked for, so a host can print it.
package adsim;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.function.Consumer;

public final class AdSim {
    /** How long a loaded ad stays valid, in ms. */
    public static long lifetimeMs = 30 * 60_000L;
    /** The eCPM (in cents) the loaded ads bid. */
    public static int ecpm = 300;
    /** The ad view now on screen. */
    public static View current;
    public static Consumer<String> log = s -> { };

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public static void post(Runnable r) {
        MAIN.post(r);
    }

    public static void report(String line) {
        log.accept(line);
    }

    /** A slot id the networks accept: letters, digits and '_'. */
    public static boolean wellFormed(String id) {
        return id != null && id.matches("[0-9A-Za-z_]+");
    }

    /** A tappable ad view with its text and, when onClose is given, a close mark. */
    public static View view(Context c, String text, Runnable onClick, Runnable onClose) {
        LinearLayout box = new LinearLayout(c);
        box.setBackgroundColor(Color.LTGRAY);
        box.setMinimumHeight(120);
        TextView label = new TextView(c);
        label.setText(text);
        box.addView(label, new LinearLayout.LayoutParams(0, 120, 1));
        if (onClose != null) {
            TextView close = new TextView(c);
            close.setText("×");
            close.setTag("ad_close");
            close.setOnClickListener(v -> onClose.run());
            box.addView(close, new LinearLayout.LayoutParams(120, 120));
        }
        box.setOnClickListener(v -> onClick.run());
        return box;
    }

    /** Calls onShow once the view is on screen. */
    public static void onAttach(View v, Runnable onShow) {
        v.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View view) {
                if (!inside(view, current)) current = view;
                onShow.run();
            }

            @Override
            public void onViewDetachedFromWindow(View view) {
            }
        });
    }

    private static boolean inside(View v, View root) {
        for (Object p = v.getParent(); root != null && p instanceof View; p = ((View) p).getParent()) {
            if (p == root) return true;
        }
        return false;
    }

    /** Puts the view over the activity and reports the steps in order; the last after removing it. */
    public static void play(Activity a, View v, Runnable... steps) {
        for (int i = 0; i < steps.length; i++) {
            Runnable step = steps[i];
            boolean first = i == 0;
            boolean last = i == steps.length - 1;
            post(() -> {
                if (first) {
                    ((ViewGroup) a.findViewById(android.R.id.content)).addView(v, new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    current = v;
                }
                if (last && v.getParent() != null) {
                    ((ViewGroup) v.getParent()).removeView(v);
                }
                step.run();
            });
        }
    }
}
