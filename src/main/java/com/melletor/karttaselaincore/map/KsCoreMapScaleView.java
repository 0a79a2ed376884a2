/*
 * Draws a map scale bar with a zoom-out icon and a zoom-in icon on either side, and turns presses
 * on it into zoom changes of the attached map. setMapView must run after this view is laid out and
 * has a parent. It builds the collapsed and expanded layout params, measures how many meters the
 * bar spans at the current zoom, rounds that down to a neat interval and places the icons. onDraw
 * paints from those fields, and the touch listener uses the same map, icons and params. The
 * dragging flag is shared by both, so during a drag the bar is highlighted and centered, and the
 * icons are hidden.
 */
package com.melletor.karttaselaincore.map;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.melletor.karttaselaincore.R;
import com.melletor.karttaselaincore.map.d.ZoomModeHelper;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.views.MapView;

public class KsCoreMapScaleView extends View {
    /**
     * Bar width in pixels, its left edge and the distance it stands for; setMapView sets all three
     * after rounding, and onDraw reads them.
     */
    private float barWidth;
    private float barLeft;
    private float barMeters;
    private Paint paint = new Paint();
    private Paint bitmapPaint = new Paint();
    private float textSize;
    private float lineThickness;
    /**
     * Ground meters per pixel along the first, unrounded bar, kept so the rounded distance can be
     * turned back into a width.
     */
    private float metersPerPixel;
    private MapView mapView;
    private Bitmap zoomInIcon;
    private Bitmap zoomOutIcon;
    /**
     * Horizontal centers of the zoom-out and zoom-in icons; the touch listener widens them by one
     * icon width to get the bounds of the pressable area.
     */
    private float zoomOutX;
    private float zoomInX;
    private static final int lightColor = Color.parseColor("#DDDDDD");
    private RelativeLayout.LayoutParams collapsedParams;
    private RelativeLayout.LayoutParams expandedParams;
    /**
     * True from the first move past dragThreshold until the gesture ends; onDraw reads it to swap
     * the icons for a highlighted background.
     */
    private boolean dragging;
    private float dragThreshold;

    public KsCoreMapScaleView(Context context) {
        super(context);
        init(context);
    }

    public KsCoreMapScaleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(final Context context) {
        Resources res = context.getResources();
        textSize = res.getDimension(R.dimen.map_scale_text_size);
        lineThickness = res.getDimension(R.dimen.map_scale_line_thickness);
        dragThreshold = res.getDimension(R.dimen.map_scale_drag_zoom_threshold);
        paint.setAntiAlias(true);
        paint.setTextSize(textSize);
        // DOWN decides whether the gesture is handled. MOVE either starts a drag or applies a
        // zoom. UP ends it with a tap zoom unless a drag happened. UP and CANCEL both restore the
        // collapsed layout.
        setOnTouchListener(new View.OnTouchListener() {
            private float downX;
            private float startZoom;
            @Override
            public boolean onTouch(View view, MotionEvent ev) {
                if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                    downX = ev.getX();
                    // Area for zoom in and out buttons
                    if (downX > zoomOutX - zoomOutIcon.getWidth() && downX < zoomInX + zoomInIcon.getWidth()) {
                        // The zoom at press time is the base that every drag step scales from, so
                        // drag steps never compound on each other.
                        startZoom = mapView.getZoomLevel();
                        return true;
                    } else {
                        return false;
                    }
                } else if (ev.getAction() == MotionEvent.ACTION_UP) {
                    setLayoutParams(collapsedParams);
                    getParent().requestLayout();
                    if (!dragging) {
                        // A press left of the middle zooms out. A press on the right zooms in, or,
                        // when the map is already at its maximum zoom, steps the zoom mode up
                        // instead.
                        if (downX < view.getWidth() / 2.0f) {
                            mapView.zoomOut();
                        } else {
                            if (mapView.getZoomLevel() == mapView.getMaxZoomLevel()) {
                                ZoomModeHelper.stepZoomModeUp(context, mapView);
                            } else {
                                mapView.zoomIn();
                            }
                        }
                    }
                    dragging = false;
                    return true;
                } else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
                    // The zoom scales with the drag as a fraction of this view's width: with a
                    // width of 400 px and a start zoom of 10, 100 px to the right gives 10 × 1.25
                    // = 12.5, and 200 px to the left gives 5.
                    float d = ev.getX() - downX;
                    float newZoom = startZoom * (d / getWidth() + 1);
                    if (dragging) {
                        mapView.setZoom(newZoom);
                    } else if (!dragging && Math.abs(d) > dragThreshold) {
                        dragging = true;
                        setLayoutParams(expandedParams);
                        getParent().requestLayout();
                    }
                    return true;
                } else if (ev.getAction() == MotionEvent.ACTION_CANCEL) {
                    // A cancelled gesture restores the layout and clears dragging without any tap
                    // zoom.
                    setLayoutParams(collapsedParams);
                    getParent().requestLayout();
                    dragging = false;
                    return true;
                }
                return false;
            }
        });
        // The icons are drawn as bitmaps, so these resources must yield a BitmapDrawable; any
        // other drawable type makes the cast throw.
        zoomInIcon = ((BitmapDrawable) ContextCompat.getDrawable(context, R.drawable.ic_zoom_in)).getBitmap();
        zoomOutIcon = ((BitmapDrawable) ContextCompat.getDrawable(context, R.drawable.ic_zoom_out)).getBitmap();
    }

    public void setMapView(MapView mapView) {
        if (mapView == null) {
            return;
        }
        // Both params are built once, copied from the layout params present on the first call:
        // expanded centers the view in its parent during a drag, and collapsed pins it to the
        // bottom center.
        if (expandedParams == null) {
            expandedParams = new RelativeLayout.LayoutParams(getLayoutParams());
            expandedParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            collapsedParams = new RelativeLayout.LayoutParams(getLayoutParams());
            collapsedParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            collapsedParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            setLayoutParams(collapsedParams);
            getParent().requestLayout();
        }
        this.mapView = mapView;
        // Before the map has a bounding box or this view has a size, only the map is stored, and
        // the bar keeps its previous values.
        if (mapView.getBoundingBox() == null || getWidth() <= 0 || getHeight() <= 0) {
            return;
        }
        // The bar first takes 30% of the width, centered, and its ground length is measured
        // between its two ends at this view's screen row.
        barWidth = getWidth() * 0.3f;
        barLeft = (getWidth() - barWidth) / 2;
        int[] offset = new int[2];
        getLocationOnScreen(offset);
        int y = offset[1];
        int interval;
        // Try to fit the display width with a specific interval
        LatLng start = mapView.getProjection().pixelXYToLatLong(barLeft, y);
        LatLng end = mapView.getProjection().pixelXYToLatLong(barLeft + barWidth, y);
        barMeters = (float) start.distanceTo(end);
        // The interval depends on the measured length, and the length is rounded down to a
        // multiple of it. On a 1000 px view the first bar is 300 px; if it spans 3456 m, the
        // interval is 1000, the bar shows 3000 m, and it shrinks to about 260 px, with its left
        // edge at about 370 px.
        if (barMeters < 100) {
            interval = 10;
        } else if (barMeters < 500) {
            interval = 50;
        } else if (barMeters < 1000) {
            interval = 100;
        } else if (barMeters < 10000) {
            interval = 1000;
        } else if (barMeters < 100000) {
            interval = 10000;
        } else {
            interval = 50000;
        }
        metersPerPixel = barMeters / barWidth;
        float mod = barMeters % interval;
        barMeters -= mod;
        barWidth = barMeters / metersPerPixel;
        barLeft = (getWidth() - barWidth) / 2;
        // Icon centers sit 0.7 icon widths beyond the ends of the unrounded 30% bar, so they stay
        // put whatever length the rounding picks.
        zoomOutX = getWidth() / 2.0f - (getWidth() * 0.3f / 2) - zoomOutIcon.getWidth() * 0.7f;
        zoomInX = getWidth() / 2.0f + (getWidth() * 0.3f / 2) + zoomInIcon.getWidth() * 0.7f;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Four equal segments alternate light and black, each two line thicknesses tall, starting
        // at 30% of the height; while dragging, a highlighted box is drawn behind the bar and
        // label first.
        int segments = 4;
        float segmentWidth = barWidth / segments;
        float segmentTop = getHeight() * 0.3f;
        if (dragging) {
            paint.setColor(ContextCompat.getColor(getContext(), R.color.statusBarBackground));
            canvas.drawRect(barLeft, segmentTop, barLeft + segmentWidth * segments, getHeight(), paint);
        }
        paint.setColor(Color.BLACK);
        for (int i = 0; i < segments; i++) {
            paint.setColor(i % 2 == 0 ? lightColor : Color.BLACK);
            canvas.drawRect(barLeft + i * segmentWidth,
                                segmentTop,
                                barLeft + i * segmentWidth + barWidth / 4,
                                segmentTop + lineThickness * 2,
                                paint);
        }
        paint.setColor(Color.BLACK);
        // End caps one line thickness wide: black at the left, light at the right.
        canvas.drawRect(barLeft, segmentTop, barLeft + lineThickness, segmentTop + lineThickness * 2, paint);
        paint.setColor(lightColor);
        canvas.drawRect(barLeft + barWidth - lineThickness, segmentTop, barLeft + barWidth, segmentTop + lineThickness * 2, paint);
        paint.setColor(Color.WHITE);
        // The shadow is set only for the label and cleared at the end, since the same Paint draws
        // the bar segments on the next pass.
        paint.setShadowLayer(textSize / 4, 0, 0, Color.BLACK);
        String text;
        // Lengths above 1000 m are shown in whole kilometers, so 3000 m reads as 3 km while
        // exactly 1000 m stays 1000 m.
        if (barMeters > 1000) {
            text = String.format("%.0f km", barMeters / 1000);
        } else {
            text = String.format("%.0f m", barMeters);
        }
        // The label is centered on the bar horizontally and placed midway in the space between
        // segmentTop and the bottom.
        canvas.drawText(text,
                barLeft + barWidth / 2 - paint.measureText(text) / 2,
                segmentTop + (getHeight() - segmentTop) / 2 + textSize / 2,
                paint);
        if (!dragging) {
            // Both icons are centered on the bar line; the zoom-out icon's half width is used for
            // both.
            float iconTop = segmentTop + lineThickness / 2;
            float halfIcon = zoomOutIcon.getWidth() / 2.0f;
            canvas.drawBitmap(zoomOutIcon, zoomOutX - halfIcon, iconTop - halfIcon, bitmapPaint);
            canvas.drawBitmap(zoomInIcon, zoomInX - halfIcon, iconTop - halfIcon, bitmapPaint);
        }
        paint.clearShadowLayer();
    }
}
