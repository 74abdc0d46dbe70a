// Stand-in for ML Kit's Text (ML Kit runs only as Android native code): the recognized blocks,
// their lines and the lines' words (elements), filled by TextRecognition.
package com.google.mlkit.vision.text;

import android.graphics.Point;

import java.util.ArrayList;
import java.util.List;

public class Text {

    private final List<TextBlock> textBlocks = new ArrayList<>();

    public List<TextBlock> getTextBlocks() {
        return textBlocks;
    }

    abstract static class TextBase {
        private final String text;
        private final String recognizedLanguage;
        private final Point[] cornerPoints;

        TextBase(String text, String recognizedLanguage, Point[] cornerPoints) {
            this.text = text;
            this.recognizedLanguage = recognizedLanguage;
            this.cornerPoints = cornerPoints;
        }

        public String getText() {
            return text;
        }

        public String getRecognizedLanguage() {
            return recognizedLanguage;
        }

        public Point[] getCornerPoints() {
            return cornerPoints;
        }
    }

    public static class TextBlock extends TextBase {
        private final List<Line> lines = new ArrayList<>();

        TextBlock(String text, String recognizedLanguage, Point[] cornerPoints) {
            super(text, recognizedLanguage, cornerPoints);
        }

        public List<Line> getLines() {
            return lines;
        }
    }

    public static class Line extends TextBase {
        private final float confidence;
        private final List<Element> elements = new ArrayList<>();

        Line(String text, float confidence, String recognizedLanguage, Point[] cornerPoints) {
            super(text, recognizedLanguage, cornerPoints);
            this.confidence = confidence;
        }

        public float getConfidence() {
            return confidence;
        }

        /** The angle of the line's top edge in degrees; Tesseract's boxes are upright. */
        public float getAngle() {
            // The corners from TextRecognition share one top y, so atan2(0, width) makes this
            // always 0, whereas ML Kit reports a line's actual rotation.
            Point[] corners = getCornerPoints();
            return (float) Math.toDegrees(Math.atan2(corners[1].y - corners[0].y, corners[1].x - corners[0].x));
        }

        public List<Element> getElements() {
            return elements;
        }
    }

    public static class Element extends TextBase {
        private final float confidence;

        Element(String text, float confidence, String recognizedLanguage, Point[] cornerPoints) {
            super(text, recognizedLanguage, cornerPoints);
            this.confidence = confidence;
        }

        public float getConfidence() {
            return confidence;
        }
    }
}
