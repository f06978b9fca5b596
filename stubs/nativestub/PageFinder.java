/*
 * Works on packed ARGB pixels in rows of w. The background colour is the mean of the border
 * pixels, and a pixel is foreground when its summed channel distance from that colour exceeds 90.
 * An explicit stack labels the 4-connected regions. A largest region under one percent of the
 * image gives null: for 100x100 pixels, that is any region under 100.
 */
package nativestub;

/**
 * The page models' stand-in work (libNative's page model and the MNN page model): finds the
 * page as the largest region that stands out from the background (the mean colour of the image's
 * border) and takes that region's extreme points as its corners.
 */
public final class PageFinder {
    private PageFinder() {}

    /**
     * Returns {x0, y0, x1, y1, x2, y2, x3, y3, score} (TL, TR, BR, BL), or null when no page stands
     * out. With letterbox, pure black pixels are the input's zero padding: neither background nor
     * page, unless the background itself is black.
     */
    public static float[] find(int[] px, int w, int h, boolean letterbox) {
        long r = 0, g = 0, b = 0;
        int n = 0;
        for (int x = 0; x < w; x++) {
            for (int y : new int[] {0, h - 1}) {
                int p = px[y * w + x];
                if (letterbox && (p & 0xffffff) == 0) continue;
                r += (p >> 16) & 0xff; g += (p >> 8) & 0xff; b += p & 0xff; n++;
            }
        }
        for (int y = 0; y < h; y++) {
            for (int x : new int[] {0, w - 1}) {
                int p = px[y * w + x];
                if (letterbox && (p & 0xffffff) == 0) continue;
                r += (p >> 16) & 0xff; g += (p >> 8) & 0xff; b += p & 0xff; n++;
            }
        }
        n = Math.max(n, 1);
        int br = (int) (r / n), bg = (int) (g / n), bb = (int) (b / n);
        boolean skipZero = letterbox && br + bg + bb > 0;
        boolean[] fg = new boolean[w * h];
        for (int i = 0; i < fg.length; i++) {
            int p = px[i];
            fg[i] = !(skipZero && (p & 0xffffff) == 0) && Math.abs(((p >> 16) & 0xff) - br) + Math.abs(((p >> 8) & 0xff) - bg) + Math.abs((p & 0xff) - bb) > 90;
        }
        // The largest 4-connected region of foreground pixels.
        int[] label = new int[w * h];
        int[] stack = new int[w * h];
        int best = 0, bestSize = 0, next = 0;
        for (int start = 0; start < fg.length; start++) {
            if (!fg[start] || label[start] != 0) continue;
            next++;
            int size = 0, top = 0;
            stack[top++] = start;
            label[start] = next;
            while (top > 0) {
                int i = stack[--top];
                size++;
                int x = i % w, y = i / w;
                int[] nb = {x > 0 ? i - 1 : -1, x < w - 1 ? i + 1 : -1, y > 0 ? i - w : -1, y < h - 1 ? i + w : -1};
                for (int j : nb) {
                    if (j >= 0 && fg[j] && label[j] == 0) {
                        label[j] = next;
                        stack[top++] = j;
                    }
                }
            }
            if (size > bestSize) {
                bestSize = size;
                best = next;
            }
        }
        if (bestSize < w * h / 100) return null;
        int[] tl = null, tr = null, brc = null, bl = null;
        for (int i = 0; i < label.length; i++) {
            if (label[i] != best) continue;
            int x = i % w, y = i / w;
            if (tl == null || x + y < tl[0] + tl[1]) tl = new int[] {x, y};
            if (brc == null || x + y > brc[0] + brc[1]) brc = new int[] {x, y};
            if (tr == null || x - y > tr[0] - tr[1]) tr = new int[] {x, y};
            if (bl == null || x - y < bl[0] - bl[1]) bl = new int[] {x, y};
        }
        float[] q = {tl[0], tl[1], tr[0], tr[1], brc[0], brc[1], bl[0], bl[1], 0};
        // Shoelace area of the quad; the score is the share of it that the region fills.
        double area = 0;
        for (int j = 0; j < 4; j++) {
            int k = (j + 1) % 4;
            area += q[j * 2] * q[k * 2 + 1] - q[k * 2] * q[j * 2 + 1];
        }
        area = Math.abs(area) / 2;
        q[8] = area < 1 ? 0f : (float) Math.min(1.0, bestSize / area);
        return q;
    }
}
