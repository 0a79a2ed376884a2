/*
 * Turns two-pointer touch events into rotation callbacks on an OnRotateListener, using the pointer
 * vectors from TwoFingerGestureDetector. A second finger resets state and becomes the reference
 * event. Begin is asked for at once unless a pointer lies near a screen edge; in that case each
 * move checks again until both pointers are clear. Later moves report rotation against the
 * reference, and pointer up or cancel reports the end only if begin was reached.
 */
package com.melletor.gesture;

import android.content.Context;
import android.view.MotionEvent;

/**
 * Detects rotating gestures.
 */
public class RotateGestureDetector extends TwoFingerGestureDetector {

    /**
     * Listener which must be implemented which is used by RotateGestureDetector
     * to perform callbacks to any implementing class which is registered to a
     * RotateGestureDetector via the constructor.
     */
    public interface OnRotateListener {
        public boolean onRotate(RotateGestureDetector detector);

        public boolean onRotateBegin(RotateGestureDetector detector);

        public void onRotateEnd(RotateGestureDetector detector);
    }

    private final OnRotateListener listener;
    /**
     * True while begin is held back because a pointer is near an edge; onRotateEnd is sent only
     * when it is false.
     */
    private boolean rotating;

    public RotateGestureDetector(Context context, OnRotateListener listener) {
        super(context);
        this.listener = listener;
    }

    @Override
    protected void handleAction(int action, MotionEvent event) {
        switch (action) {
            case MotionEvent.ACTION_POINTER_DOWN:
                reset();

                // Copy that later moves are measured against; here updateVectors compares the
                // event with itself, so both vectors start out equal.
                previousEvent = MotionEvent.obtain(event);
                timeDelta = 0;

                updateVectors(event);

                // See if we are near an edge.
                rotating = isNearEdge(event);

                if (!rotating)
                    gestureInProgress = listener.onRotateBegin(this);
                break;

            case MotionEvent.ACTION_MOVE:
                if (rotating) {
                    rotating = isNearEdge(event);

                    if (!rotating)
                        gestureInProgress = listener.onRotateBegin(this);
                }

                break;

            case MotionEvent.ACTION_POINTER_UP:
                boolean wasRotating = rotating;
                break;
        }
    }

    @Override
    protected void handleActionEnd(int action, MotionEvent event) {
        switch (action) {
            case MotionEvent.ACTION_MOVE:
                updateVectors(event);
                float threshold = currSpan / prevSpan;

                // A ratio of 0.67 or less skips the step, e.g. a span going from 300 to 180 gives
                // 0.6 and no onRotate.
                if (threshold > 0.67f) {
                    if (listener.onRotate(this)) {
                        // The reference advances only when the listener consumes the step;
                        // otherwise small steps accumulate against the older event.
                        previousEvent.recycle();
                        previousEvent = MotionEvent.obtain(event);
                    }
                }

                break;
            case MotionEvent.ACTION_POINTER_UP:
                updateVectors(event);

                if (!rotating)
                    listener.onRotateEnd(this);

                reset();
                break;
            case MotionEvent.ACTION_CANCEL:
                if (!rotating)
                    listener.onRotateEnd(this);

                reset();
                break;
        }
    }

    @Override
    protected void reset() {
        super.reset();
        rotating = false;
    }

    /**
     * Return the rotation in degrees between the previous and the current
     * pointer vectors.
     */
    public float getRotationDegrees() {
        // For example, (100,0) to (0,100) gives 0 - 90 = -90 degrees; the difference is not
        // wrapped into ±180.
        return (float) (180 * (Math.atan2(prevDiffY, prevDiffX) - Math.atan2(
                currDiffY, currDiffX)) / Math.PI);
    }
}
