package com.belrazo.meetsdk.screenshare;

import android.graphics.Point;

import androidx.annotation.Nullable;

import java.util.List;

/**
 * Screen share operations used by the SDK's own views: annotations on the shared screen go out
 * through these calls.
 */
public interface MxScreenShareProvider {

    enum DSAnnotationType {
        DS_ANNOTATIONEVENT_NONE(0),
        DS_ANNOTATIONEVENT_STROKE_RECTANGLE(1),
        DS_ANNOTATIONEVENT_STROKE_ELLIPSE(2),
        DS_ANNOTATIONEVENT_STROKE_POINTS(3),
        DS_ANNOTATIONEVENT_FILL_POINTS(4);

        private final int value;

        DSAnnotationType(int value) {
            this.value = value;
        }

        public int value() {
            return value;
        }
    }

    /**
     * Shows a pointer in the given color at a page point.
     */
    void annoIndicator(Point point, int color);

    void annoEraser(Point point);

    void annoUndo();

    void annoRedo();

    /**
     * Sends one shape: its points in page coordinates, its ARGB color and stroke width.
     */
    void annoElement(DSAnnotationType type, int argb, int width, List<Point> points);

    /**
     * Asks the engine to redraw the current share, for example after the view was re-created.
     */
    void refreshSharingInfo();

    void setAnnotator(@Nullable IMxScreenShareAnnotator annotator);
}
