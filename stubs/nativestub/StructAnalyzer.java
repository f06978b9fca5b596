/*
 * Scales the bitmap so that its longer side is at most 1000 pixels, turns it into 0..255 grey with
 * 299/587/114 weights, and counts grey above 200 as white. Sobel edges weaker than 200 are
 * skipped, and lines are traced through grey under 128. A crossing needs the vertical line's
 * middle column within the horizontal line's span, and the horizontal line's middle row within the
 * vertical line's span, each widened by 3 pixels.
 */
package nativestub;

import java.util.ArrayList;
import java.util.List;

import android.graphics.Bitmap;

/**
 * libNative's structure analysis, stand-in work: pixel statistics of a page image. Returns
 * {white share x100, share of near-horizontal edges that lie within 3 degrees of level x100,
 * vertical lines, horizontal lines, line intersections}.
 */
public final class StructAnalyzer {
    private StructAnalyzer() {}

    public static int[] analyze(Bitmap bitmap) {
        Bitmap bmp = bitmap;
        int side = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (side > 1000) {
            bmp = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() * 1000 / side, bitmap.getHeight() * 1000 / side, true);
        }
        int w = bmp.getWidth(), h = bmp.getHeight();
        int[] px = new int[w * h];
        bmp.getPixels(px, 0, w, 0, 0, w, h);
        int[] gray = new int[w * h];
        int white = 0;
        for (int i = 0; i < px.length; i++) {
            int p = px[i];
            gray[i] = (((p >> 16) & 0xff) * 299 + ((p >> 8) & 0xff) * 587 + (p & 0xff) * 114) / 1000;
            if (gray[i] > 200) white++;
        }
        // Sobel edges: of those running closer to horizontal than vertical, the share that is level.
        int flat = 0, horizontal = 0;
        for (int y = 1; y < h - 1; y++) {
            for (int x = 1; x < w - 1; x++) {
                int i = y * w + x;
                int gx = gray[i - w + 1] + 2 * gray[i + 1] + gray[i + w + 1] - gray[i - w - 1] - 2 * gray[i - 1] - gray[i + w - 1];
                int gy = gray[i + w - 1] + 2 * gray[i + w] + gray[i + w + 1] - gray[i - w - 1] - 2 * gray[i - w] - gray[i - w + 1];
                if (Math.abs(gx) + Math.abs(gy) < 200 || Math.abs(gy) < Math.abs(gx)) continue;
                horizontal++;
                if (Math.abs(gx) * 20 <= Math.abs(gy)) flat++;
            }
        }
        List<int[]> hLines = lines(gray, w, h, true);
        List<int[]> vLines = lines(gray, w, h, false);
        int crossings = 0;
        for (int[] hl : hLines) {
            for (int[] vl : vLines) {
                int vx = (vl[0] + vl[1]) / 2, hy = (hl[0] + hl[1]) / 2;
                if (vx >= hl[2] - 3 && vx <= hl[3] + 3 && hy >= vl[2] - 3 && hy <= vl[3] + 3) crossings++;
            }
        }
        return new int[] {white * 100 / px.length, horizontal == 0 ? 0 : flat * 100 / horizontal,
            vLines.size(), hLines.size(), crossings};
    }

    /**
     * Straight dark lines along rows (or columns): each row's longest dark run of at least a fifth
     * of the row, runs of neighbouring rows that overlap joined into one line, kept when it is at
     * least 15 times as long as it is thick (so letters' strokes are no lines). Each line is
     * {first row, last row, start, end}.
     */
    private static List<int[]> lines(int[] gray, int w, int h, boolean rows) {
        int count = rows ? h : w, len = rows ? w : h;
        List<int[]> out = new ArrayList<>();
        int[] cur = null;
        int longest = 0;
        for (int a = 0; a <= count; a++) {
            int s = -1, e = -1;
            if (a < count) {
                int runStart = -1;
                for (int b = 0; b <= len; b++) {
                    boolean dark = b < len && gray[rows ? a * w + b : b * w + a] < 128;
                    if (dark && runStart < 0) runStart = b;
                    if (!dark && runStart >= 0) {
                        if (b - runStart > e - s) { s = runStart; e = b; }
                        runStart = -1;
                    }
                }
                if (e - s < len / 5) s = -1;
            }
            if (cur != null && (s < 0 || s > cur[3] || e < cur[2])) {
                if (longest >= 15 * (cur[1] - cur[0] + 1)) out.add(cur);
                cur = null;
            }
            if (s >= 0) {
                if (cur == null) {
                    cur = new int[] {a, a, s, e};
                    longest = 0;
                }
                cur[1] = a;
                cur[2] = Math.min(cur[2], s);
                cur[3] = Math.max(cur[3], e);
                longest = Math.max(longest, e - s);
            }
        }
        return out;
    }
}
