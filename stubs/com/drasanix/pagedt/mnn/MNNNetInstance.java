package com.drasanix.pagedt.mnn;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import nativestub.PageFinder;

/**
 * Stand-in for MNN's Android wrapper (MNNNetInstance with its Session and Tensor) running the
 * page model polygon_best_fixed.mnn; neither the MNN runtime nor the model can be had here. Its
 * "model" finds the page in the 1x3xHxW input (RGB scaled to 0..1) with nativestub.PageFinder and
 * writes it to the outputs "646", "759", "872" (strides 8, 16, 32) in the model's layout:
 * [anchor 3][row][col][8 corner offsets in grid units, objectness logit, class logit].
 */
public class MNNNetInstance {
    private boolean active = true;

    public static class Config {
        public int numThread = 4;
        public int forwardType = MNNForwardType.FORWARD_CPU.getType();
        public boolean useFp16 = false;
    }

    /** Any model file is taken; a missing one gives null. */
    public static MNNNetInstance createFromFile(String path) {
        return new File(path).isFile() ? new MNNNetInstance() : null;
    }

    /**
     * The config is not read here, whereas MNN sets up the session by its thread count and forward
     * type; after release() this gives null.
     */
    public Session createSession(Config config) {
        return active ? new Session() : null;
    }

    public void release() {
        active = false;
    }

    public boolean isActive() {
        return active;
    }

    public static class Session {
        private final Tensor input = new Tensor(new int[] {1, 3, 480, 480});
        private final Map<String, Tensor> outputs = new HashMap<>();

        /**
         * The name is ignored and the single input is returned, whereas MNN looks the input up by
         * name.
         */
        public Tensor getInput(String name) {
            return input;
        }

        public Tensor getOutput(String name) {
            return outputs.get(name);
        }

        public void reshape() {
            input.data = new float[input.shape[1] * input.shape[2] * input.shape[3]];
        }

        public void run() {
            int h = input.shape[2], w = input.shape[3], plane = w * h;
            int[] px = new int[plane];
            for (int i = 0; i < plane; i++) {
                int r = channel(input.data[i]), g = channel(input.data[plane + i]), b = channel(input.data[2 * plane + i]);
                px[i] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
            float[] quad = PageFinder.find(px, w, h, true);
            String[] names = {"646", "759", "872"};
            int[] strides = {8, 16, 32};
            for (int s = 0; s < 3; s++) {
                int grid = w / strides[s];
                float[] out = new float[3 * grid * grid * 10];
                for (int k = 8; k < out.length; k += 10) {
                    out[k] = -20f;
                    out[k + 1] = -20f;
                }
                // The page goes into one cell of the coarsest head, the one under its centre.
                if (quad != null && s == 2) {
                    float cx = (quad[0] + quad[2] + quad[4] + quad[6]) / 4, cy = (quad[1] + quad[3] + quad[5] + quad[7]) / 4;
                    int col = Math.min(grid - 1, (int) (cx / strides[s])), row = Math.min(grid - 1, (int) (cy / strides[s]));
                    int k = (row * grid + col) * 10;
                    for (int j = 0; j < 4; j++) {
                        out[k + j * 2] = quad[j * 2] / strides[s] - col;
                        out[k + j * 2 + 1] = quad[j * 2 + 1] / strides[s] - row;
                    }
                    float p = Math.max(0.01f, Math.min(0.99f, quad[8]));
                    out[k + 8] = (float) Math.log(p / (1 - p));
                    out[k + 9] = 10f;
                }
                Tensor t = new Tensor(new int[] {1, 3, grid, grid, 10});
                t.data = out;
                outputs.put(names[s], t);
            }
        }

        private static int channel(float v) {
            return Math.max(0, Math.min(255, Math.round(v * 255)));
        }

        public static class Tensor {
            int[] shape;
            float[] data;

            Tensor(int[] shape) {
                this.shape = shape;
                int n = 1;
                for (int d : shape) n *= d;
                data = new float[n];
            }

            public void reshape(int[] dims) {
                shape = dims.clone();
            }

            public float[] getFloatData() {
                return data;
            }
        }
    }
}
