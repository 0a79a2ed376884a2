/*
 * Supplies two-pointer state to gesture detectors: the vector from the first to the second pointer
 * in the previous and the current event, and a check for pointers near the screen edges.
 * Subclasses implement handleAction and handleActionEnd, and must set previousEvent before calling
 * updateVectors.
 */
package com.melletor.gesture;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

public abstract class TwoFingerGestureDetector extends BaseGestureDetector {

    protected float prevDiffY;
    protected float prevDiffX;
    protected float currDiffY;
    protected float currDiffX;
    private float screenWidth;
    private float screenHeight;
    /**
     * Edge band width in pixels, taken from the platform's density-scaled edge slop.
     */
    private final float edgeSlop;
    private float prevFocusX;
    private float prevFocusY;

    public TwoFingerGestureDetector(Context context) {
        super(context);
        final ViewConfiguration config = ViewConfiguration.get(context);
        edgeSlop = config.getScaledEdgeSlop();
    }

    @Override
    protected void updateVectors(MotionEvent event) {
        super.updateVectors(event);
        final MotionEvent prev = previousEvent;
        prevFocusX = -1;
        prevFocusY = -1;

        // Previous of 1st and 2nd pointer
        final float px0 = prev.getX(0);
        final float py0 = prev.getY(0);
        final float px1 = prev.getX(1);
        final float py1 = prev.getY(1);
        prevDiffX = px1 - px0;
        prevDiffY = py1 - py0;

        // Current of 1st and 2nd pointer
        final float cx0 = event.getX(0);
        final float cy0 = event.getY(0);
        final float cx1 = event.getX(1);
        final float cy1 = event.getY(1);
        currDiffX = cx1 - cx0;
        currDiffY = cy1 - cy0;
    }

    /**
     * Return a raw pointer X based on the current view bounds.
     */
    protected static float getRawPointerX(MotionEvent event, int pointerIndex) {
        // Shifts a pointer's view coordinate by the offset between the event's raw and view-local
        // X. For example, rawX 150 and getX 50 give an offset of 100, so a pointer at view x 80
        // maps to 180. An index past the pointer count returns 0.
        float offset = event.getRawX() - event.getX();

        if (pointerIndex < event.getPointerCount())
            return event.getX(pointerIndex) + offset;

        return 0f;
    }

    /**
     * Return a raw pointer Y based on the current view bounds.
     */
    protected static float getRawPointerY(MotionEvent event, int pointerIndex) {
        float offset = event.getRawY() - event.getY();

        if (pointerIndex < event.getPointerCount())
            return event.getY(pointerIndex) + offset;

        return 0f;
    }

    protected boolean isNearEdge(MotionEvent event) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();

        // The allowed area runs from edgeSlop to the display size minus edgeSlop, e.g. 1080 wide
        // with slop 24 gives x from 24 to 1056; both fields are recomputed on every call.
        screenWidth = metrics.widthPixels - edgeSlop;
        screenHeight = metrics.heightPixels - edgeSlop;

        float border = edgeSlop;
        float maxX = screenWidth;
        float maxY = screenHeight;

        boolean nearEdge0 = false;
        float x0 = event.getRawX();
        float y0 = event.getRawY();

        boolean nearEdge1 = false;
        // With only one pointer these return 0, which falls inside the left and top band, so the
        // check reports near edge.
        float x1 = getRawPointerX(event, 1);
        float y1 = getRawPointerY(event, 1);

        if (x0 < border || y0 < border || x0 > maxX || y0 > maxY) {
            nearEdge0 = true;
        }

        if (x1 < border || y1 < border || x1 > maxX || y1 > maxY) {
            nearEdge1 = true;
        }

        // Either pointer in the band is enough to return true.
        if (nearEdge0 && nearEdge1)
            return true;
        else if (nearEdge0 || nearEdge1)
            return true;

        return false;
    }

    @Override
    protected abstract void handleAction(int action, MotionEvent event);

    @Override
    protected abstract void handleActionEnd(int action, MotionEvent event);

}
