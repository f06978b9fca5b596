/*
 * A plain holder that the OCR code fills with add and set calls. The point and index lists grow in
 * call order, and the getters return those live lists rather than copies, so a caller's changes
 * change the shape. The three scores stay 0 until they are set.
 */
package model;

import java.util.ArrayList;
import java.util.List;

import android.graphics.Point;

/** One text line as the native OCR engine reports it: its corners, char indices and scores. */
public class OcrShape {
    private final List<Point> points = new ArrayList<>();
    private final List<Integer> charIndices = new ArrayList<>();
    private float score;
    private float clsLabel;
    private float clsScore;

    public void addPoint(int x, int y) {
        points.add(new Point(x, y));
    }

    public void addCharIndex(int index) {
        charIndices.add(index);
    }

    public List<Point> getPoints() {
        return points;
    }

    public List<Integer> getCharIndices() {
        return charIndices;
    }

    public float getScore() {
        return score;
    }

    public void setScore(float score) {
        this.score = score;
    }

    public float getClsLabel() {
        return clsLabel;
    }

    public void setClsLabel(float clsLabel) {
        this.clsLabel = clsLabel;
    }

    public float getClsScore() {
        return clsScore;
    }

    public void setClsScore(float clsScore) {
        this.clsScore = clsScore;
    }
}
