package com.belrazo.binder.ui.annotation.pageview.common;

import android.view.MotionEvent;

/**
 * Detects a two-finger rotation. The angle is the change, in degrees, of the line through the two
 * pointers since the second pointer went down; positive is counter-clockwise on screen.
 */
public class RotationGestureDetector {
    private static final int INVALID_POINTER_ID = -1;

    private final OnRotationGestureListener mListener;
    private float fX, fY, sX, sY;
    private int ptrID1 = INVALID_POINTER_ID, ptrID2 = INVALID_POINTER_ID;
    private float mAngle;

    public interface OnRotationGestureListener {
        void OnRotation(RotationGestureDetector rotationDetector);
    }

    public RotationGestureDetector(OnRotationGestureListener listener) {
        mListener = listener;
    }

    public float getAngle() {
        return mAngle;
    }

    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                ptrID1 = event.getPointerId(event.getActionIndex());
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                ptrID2 = event.getPointerId(event.getActionIndex());
                int index1 = event.findPointerIndex(ptrID1);
                int index2 = event.findPointerIndex(ptrID2);
                if (index1 < 0 || index2 < 0) {
                    ptrID2 = INVALID_POINTER_ID;
                    break;
                }
                sX = event.getX(index1);
                sY = event.getY(index1);
                fX = event.getX(index2);
                fY = event.getY(index2);
                mAngle = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                if (ptrID1 != INVALID_POINTER_ID && ptrID2 != INVALID_POINTER_ID) {
                    int i1 = event.findPointerIndex(ptrID1);
                    int i2 = event.findPointerIndex(ptrID2);
                    if (i1 < 0 || i2 < 0) {
                        break;
                    }
                    float nsX = event.getX(i1);
                    float nsY = event.getY(i1);
                    float nfX = event.getX(i2);
                    float nfY = event.getY(i2);
                    mAngle = angleBetweenLines(fX, fY, sX, sY, nfX, nfY, nsX, nsY);
                    if (mListener != null) {
                        mListener.OnRotation(this);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                ptrID1 = INVALID_POINTER_ID;
                ptrID2 = INVALID_POINTER_ID;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                int upId = event.getPointerId(event.getActionIndex());
                if (upId == ptrID1 || upId == ptrID2) {
                    ptrID2 = INVALID_POINTER_ID;
                    if (upId == ptrID1) {
                        ptrID1 = INVALID_POINTER_ID;
                    }
                }
                break;
        }
        return true;
    }

    /**
     * Screen y grows downwards, so the angles are taken with y negated. The result is folded into
     * (-180, 180].
     */
    private float angleBetweenLines(float fX, float fY, float sX, float sY,
                                    float nfX, float nfY, float nsX, float nsY) {
        float angle1 = (float) Math.atan2(-(fY - sY), fX - sX);
        float angle2 = (float) Math.atan2(-(nfY - nsY), nfX - nsX);
        float angle = (float) Math.toDegrees(angle2 - angle1) % 360;
        if (angle <= -180) {
            angle += 360;
        }
        if (angle > 180) {
            angle -= 360;
        }
        return angle;
    }
}
