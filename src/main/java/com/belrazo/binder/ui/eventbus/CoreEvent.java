package com.belrazo.binder.ui.eventbus;

/**
 * Event posted on the default EventBus for the host to act on. The source is the binder id or
 * the View that raised it. Codes: 501 single tap (MotionEvent), 502 play video (map with "url"
 * and "fileName"), 503 play audio (path), 508 files deleted (sequences), 509 signature deleted,
 * 510 signature declined, 511 signature submitted, 512 flow deleted (sequence), 513 todo
 * reopened, 514 todo completed.
 */
public class CoreEvent {
    private final Object source;
    private final int code;
    private final Object data;

    private CoreEvent(Object source, int code, Object data) {
        this.source = source;
        this.code = code;
        this.data = data;
    }

    public static CoreEvent obtain(Object source, int code, Object data) {
        return new CoreEvent(source, code, data);
    }

    public Object getSource() {
        return source;
    }

    public int getCode() {
        return code;
    }

    public Object getData() {
        return data;
    }
}
