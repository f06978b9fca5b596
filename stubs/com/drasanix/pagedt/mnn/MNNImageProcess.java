package com.drasanix.pagedt.mnn;

import android.graphics.Bitmap;
import android.graphics.Matrix;

/**
 * Stand-in for MNN's MNNImageProcess (the MNN runtime can't be had here): fills a tensor from a
 * bitmap, each tensor pixel taken from the bitmap point the matrix maps it to, as
 * (value - mean) * normal per channel; points outside the bitmap give zero.
 */
public class MNNImageProcess {
    public enum Format { RGB }

    public enum Wrap { ZERO }

    public enum Filter { BILINEAL }

    public static class Config {
        public float[] mean = {0f, 0f, 0f};
        public float[] normal = {1f, 1f, 1f};
        public Format dest = Format.RGB;
        public Wrap wrap = Wrap.ZERO;
        public Filter filter = Filter.BILINEAL;
    }

    /**
     * Only mean and normal are read from the config, whereas MNN's image process also applies
     * dest, wrap and filter.
     */
    public static boolean convertBitmap(Bitmap src, MNNNetInstance.Session.Tensor tensor, Config config, Matrix matrix) {
        int sw = src.getWidth(), sh = src.getHeight();
        int[] px = new int[sw * sh];
        src.getPixels(px, 0, sw, 0, 0, sw, sh);
        int h = tensor.shape[2], w = tensor.shape[3], plane = w * h;
        float[] m = new float[9];
        matrix.getValues(m);
        float[] rgb = new float[3];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                float fx = m[0] * x + m[1] * y + m[2], fy = m[3] * x + m[4] * y + m[5];
                int i = y * w + x;
                if (fx < 0 || fy < 0 || fx > sw - 1 || fy > sh - 1) {
                    for (int c = 0; c < 3; c++) tensor.data[c * plane + i] = 0f;
                    continue;
                }
                sample(px, sw, sh, fx, fy, rgb);
                for (int c = 0; c < 3; c++) tensor.data[c * plane + i] = (rgb[c] - config.mean[c]) * config.normal[c];
            }
        }
        return true;
    }

    /** Bilinear sample of the R, G, B values at (x, y). */
    private static void sample(int[] px, int w, int h, float x, float y, float[] out) {
        int x0 = (int) x, y0 = (int) y, x1 = Math.min(x0 + 1, w - 1), y1 = Math.min(y0 + 1, h - 1);
        float ax = x - x0, ay = y - y0;
        for (int c = 0; c < 3; c++) {
            int shift = 16 - 8 * c;
            float top = ((px[y0 * w + x0] >> shift) & 0xff) * (1 - ax) + ((px[y0 * w + x1] >> shift) & 0xff) * ax;
            float bottom = ((px[y1 * w + x0] >> shift) & 0xff) * (1 - ax) + ((px[y1 * w + x1] >> shift) & 0xff) * ax;
            out[c] = top * (1 - ay) + bottom * ay;
        }
    }
}
