package com.melletor.gesture;

import android.content.Context;
import android.view.MotionEvent;

/**
 * Base for gesture detectors fed with touch events. Until a gesture is in progress each event
 * goes to handleAction, which may begin one; after that to handleActionEnd. Keeps the previous
 * event, the time between it and the current one, and the span between the first two pointers in
 * both.
 */
public abstract class BaseGestureDetector {

    protected final Context context;
    protected boolean gestureInProgress;

    protected MotionEvent previousEvent;

    // spans between pointer 0 and pointer 1 in the previous and the current event
    protected float prevSpan;
    protected float currSpan;

    // milliseconds between the previous and the current event
    protected long timeDelta;

    public BaseGestureDetector(Context context) {
        this.context = context;
    }

    public boolean onTouchEvent(MotionEvent event) {
        final int action = event.getAction() & MotionEvent.ACTION_MASK;
        if (!gestureInProgress) {
            handleAction(action, event);
        } else {
            handleActionEnd(action, event);
        }
        return true;
    }

    protected abstract void handleAction(int action, MotionEvent event);

    protected abstract void handleActionEnd(int action, MotionEvent event);

    protected void updateVectors(MotionEvent event) {
        timeDelta = event.getEventTime() - previousEvent.getEventTime();
        prevSpan = span(previousEvent);
        currSpan = span(event);
    }

    private static float span(MotionEvent event) {
        if (event.getPointerCount() < 2) {
            return 0f;
        }
        return (float) Math.hypot(event.getX(1) - event.getX(0), event.getY(1) - event.getY(0));
    }

    protected void reset() {
        if (previousEvent != null) {
            previousEvent.recycle();
            previousEvent = null;
        }
        gestureInProgress = false;
    }
}
