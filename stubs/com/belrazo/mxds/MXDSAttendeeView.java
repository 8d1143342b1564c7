// Plain stand-in for the native desktop-share engine's attendee view (a device/native media engine
// that can't run here): an empty frame where the shared screen would be drawn.
package com.belrazo.mxds;

import android.content.Context;
import android.widget.FrameLayout;

public class MXDSAttendeeView extends FrameLayout {
    public MXDSAttendeeView(Context context) {
        super(context);
    }
}
