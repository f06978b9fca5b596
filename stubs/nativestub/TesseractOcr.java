/*
 * The constructor maps each dictionary line's first code point to its 1-based line number; for
 * duplicates the first line wins. forward scales the bitmap to destWidth x destHeight only when
 * its size differs, writes it to a temporary PNG and runs tesseract on it with OMP_THREAD_LIMIT
 * set to threads. It multiplies the boxes by the source-to-destination ratio to return them to
 * source pixels. records groups word rows (level 5) under their line row (level 4) by block,
 * paragraph and line number. It scores a line by its mean non-negative word confidence over 100,
 * and drops lines under boxScoreThresh or with no such word. Characters missing from the
 * dictionary are left out.
 */
package nativestub;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import android.graphics.Bitmap;

/**
 * libNative's OCR (Paddle Lite det, cls and rec models), stand-in work: recognition is done by
 * Debian's tesseract (command line, TSV output), one record per text line in the layout of
 * OCRPredictorNative.forward: point count, char count, score, 4 corners in the source image's
 * pixels, char indices into the dictionary (1..n its lines, n + 1 the space; 0 is the CTC blank),
 * cls label and cls score.
 */
final class TesseractOcr {
    private static String langs;
    private final Map<Integer, Integer> index = new HashMap<>();
    private final int spaceIndex;
    private final int threads;
    private final float boxScoreThresh;

    TesseractOcr(String dictPath, int threads, float boxScoreThresh) throws IOException {
        List<String> lines = Files.readAllLines(new File(dictPath).toPath(), StandardCharsets.UTF_8);
        for (int i = 0; i < lines.size(); i++) {
            if (!lines.get(i).isEmpty()) index.putIfAbsent(lines.get(i).codePointAt(0), i + 1);
        }
        spaceIndex = lines.size() + 1;
        this.threads = Math.max(1, threads);
        this.boxScoreThresh = boxScoreThresh;
    }

    /** The tesseract languages to use (Chinese and English where installed), or null without tesseract. */
    static synchronized String languages() {
        if (langs == null) {
            try {
                String out = run(new ProcessBuilder("tesseract", "--list-langs"));
                langs = out.contains("\nchi_sim") ? (out.contains("\neng") ? "chi_sim+eng" : "chi_sim") : "eng";
            } catch (IOException e) {
                return null;
            }
        }
        return langs;
    }

    float[] forward(Bitmap origin, int destWidth, int destHeight, int runCls) throws IOException {
        Bitmap img = origin.getWidth() == destWidth && origin.getHeight() == destHeight
            ? origin : Bitmap.createScaledBitmap(origin, destWidth, destHeight, true);
        float sx = origin.getWidth() / (float) destWidth, sy = origin.getHeight() / (float) destHeight;
        File png = File.createTempFile("ocr", ".png");
        try {
            try (FileOutputStream out = new FileOutputStream(png)) {
                img.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            ProcessBuilder pb = new ProcessBuilder("tesseract", png.getPath(), "stdout", "-l", languages(), "tsv");
            pb.environment().put("OMP_THREAD_LIMIT", String.valueOf(threads));
            return records(run(pb), sx, sy, runCls != 0);
        } finally {
            png.delete();
        }
    }

    private float[] records(String tsv, float sx, float sy, boolean runCls) {
        // Rows: level page block par line word left top width height conf text.
        Map<String, int[]> boxes = new LinkedHashMap<>();
        Map<String, StringBuilder> texts = new HashMap<>();
        Map<String, float[]> confs = new HashMap<>();
        for (String row : tsv.split("\n")) {
            String[] c = row.split("\t", -1);
            if (c.length < 12 || !c[0].matches("\\d+")) continue;
            String key = c[2] + "." + c[3] + "." + c[4];
            if (c[0].equals("4")) {
                boxes.put(key, new int[] {Integer.parseInt(c[6]), Integer.parseInt(c[7]), Integer.parseInt(c[8]), Integer.parseInt(c[9])});
            } else if (c[0].equals("5") && !c[11].trim().isEmpty()) {
                StringBuilder sb = texts.computeIfAbsent(key, k -> new StringBuilder());
                String word = c[11].trim();
                if (sb.length() > 0 && !(isCjk(sb.codePointBefore(sb.length())) && isCjk(word.codePointAt(0)))) sb.append(' ');
                sb.append(word);
                float conf = Float.parseFloat(c[10]);
                if (conf >= 0) {
                    float[] acc = confs.computeIfAbsent(key, k -> new float[2]);
                    acc[0] += conf;
                    acc[1]++;
                }
            }
        }
        List<Float> out = new ArrayList<>();
        for (Map.Entry<String, int[]> line : boxes.entrySet()) {
            StringBuilder text = texts.get(line.getKey());
            float[] acc = confs.get(line.getKey());
            if (text == null || acc == null) continue;
            float score = acc[0] / acc[1] / 100f;
            if (score < boxScoreThresh) continue;
            List<Float> chars = new ArrayList<>();
            text.codePoints().forEach(cp -> {
                Integer i = cp == ' ' ? Integer.valueOf(spaceIndex) : index.get(cp);
                if (i != null) chars.add((float) i);
            });
            int[] b = line.getValue();
            out.add(4f);
            out.add((float) chars.size());
            out.add(score);
            float x0 = b[0] * sx, y0 = b[1] * sy, x1 = (b[0] + b[2]) * sx, y1 = (b[1] + b[3]) * sy;
            float[] corners = {x0, y0, x1, y0, x1, y1, x0, y1};
            for (float v : corners) out.add(v);
            out.addAll(chars);
            // tesseract reads upright lines only: the angle classifier's label is always 0 (0 degrees).
            out.add(0f);
            out.add(runCls ? 1f : 0f);
        }
        float[] res = new float[out.size()];
        for (int i = 0; i < res.length; i++) res[i] = out.get(i);
        return res;
    }

    private static boolean isCjk(int cp) {
        return cp >= 0x2E80;
    }

    private static String run(ProcessBuilder pb) throws IOException {
        pb.redirectError(ProcessBuilder.Redirect.DISCARD);
        Process p = pb.start();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try (InputStream in = p.getInputStream()) {
            in.transferTo(buf);
            if (!p.waitFor(120, TimeUnit.SECONDS) || p.exitValue() != 0) {
                p.destroy();
                throw new IOException("tesseract failed");
            }
        } catch (InterruptedException e) {
            p.destroy();
            throw new IOException(e);
        }
        return buf.toString(StandardCharsets.UTF_8);
    }
}
