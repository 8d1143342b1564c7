package com.belrazo.meetsdk.screenshare;

import com.belrazo.meetsdk.fileshare.MxAnnotationToolProvider;

/**
 * Local drawing tool over a watched screen share; what it draws is sent through
 * MxScreenShareProvider.
 */
public interface IMxScreenShareAnnotator {
    void start();

    void stop();

    void cancel();

    void undo();

    void redo();

    void setColor(int color);

    void setType(MxAnnotationToolProvider.MxAnnotationType type);

    void setStrokeWidth(float width);
}
