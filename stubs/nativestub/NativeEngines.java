/*
 * Keeps every loaded engine in one shared map under ids from an incrementing counter, so the first
 * handle is 1 and 0 is left to mean failure. ocrInit stores a TesseractOcr, while pgInit stores
 * only a copy of the input shape. ocrForward and pgRun throw IllegalStateException when the handle
 * holds no engine of their kind, as after release.
 */
package nativestub;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import android.graphics.Bitmap;

/**
 * Stand-in for the native library Native (a Paddle Lite build with the OCR det/rec/cls models,
 * structure analysis and the page model): stubs/native/Native/native.c forwards each of its JNI
 * functions here. Handles are positive ids; 0 means the model could not be loaded.
 */
public final class NativeEngines {
    private static final Map<Long, Object> engines = new ConcurrentHashMap<>();
    private static final AtomicLong lastId = new AtomicLong();

    private NativeEngines() {}

    /** Loads when the model files are there and tesseract runs. */
    public static long ocrInit(String det, String rec, String dict, int threads, int maxSideLen, float boxScoreThresh) {
        if (det == null || rec == null || dict == null || !new File(det).isFile() || !new File(rec).isFile()
                || TesseractOcr.languages() == null) {
            return 0;
        }
        try {
            return add(new TesseractOcr(dict, threads, boxScoreThresh));
        } catch (IOException e) {
            return 0;
        }
    }

    public static float[] ocrForward(long handle, Bitmap origin, int destWidth, int destHeight, int orientation) throws IOException {
        Object engine = engines.get(handle);
        if (!(engine instanceof TesseractOcr)) throw new IllegalStateException("no ocr engine " + handle);
        return ((TesseractOcr) engine).forward(origin, destWidth, destHeight, orientation);
    }

    public static int[] analyzeStruct(Bitmap bitmap) {
        return bitmap == null ? null : StructAnalyzer.analyze(bitmap);
    }

    public static long pgInit(String modelPath, int[] inputShape, int batch, int threads, int device) {
        return modelPath != null && new File(modelPath).isFile() ? add(inputShape.clone()) : 0;
    }

    /**
     * The page in the bitmap scaled to the model's shortSide x shortSide input, mapped back with
     * scaleWidth/scaleHeight and widened by paddingFactor: 11 floats per box (4 corners, conf,
     * class id, combined conf), none when its score is under scoreThreshold.
     */
    public static float[] pgRun(long handle, Bitmap bitmap, float scaleWidth, float scaleHeight, float scoreThreshold,
                                int shortSide, float paddingFactor) {
        if (!(engines.get(handle) instanceof int[])) throw new IllegalStateException("no page model " + handle);
        Bitmap input = Bitmap.createScaledBitmap(bitmap, shortSide, shortSide, true);
        int[] px = new int[shortSide * shortSide];
        input.getPixels(px, 0, shortSide, 0, 0, shortSide, shortSide);
        float[] q = PageFinder.find(px, shortSide, shortSide, false);
        if (q == null || q[8] < scoreThreshold) return new float[0];
        float cx = (q[0] + q[2] + q[4] + q[6]) / 4, cy = (q[1] + q[3] + q[5] + q[7]) / 4;
        float[] out = new float[11];
        for (int j = 0; j < 4; j++) {
            out[j * 2] = (cx + (q[j * 2] - cx) * (1 + paddingFactor)) * scaleWidth;
            out[j * 2 + 1] = (cy + (q[j * 2 + 1] - cy) * (1 + paddingFactor)) * scaleHeight;
        }
        out[8] = q[8];
        out[9] = 0;
        out[10] = q[8];
        return out;
    }

    public static void release(long handle) {
        engines.remove(handle);
    }

    private static long add(Object engine) {
        long id = lastId.incrementAndGet();
        engines.put(id, engine);
        return id;
    }
}
