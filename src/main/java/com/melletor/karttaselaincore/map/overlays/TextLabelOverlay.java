/*
 * Draws a text label, possibly several lines, at a geographic position, with an optional white
 * outline and an optional filled background plate, and reports taps on it to the click listener
 * with the label id. The constructor builds the paints once; draw measures the lines, works out
 * each line's baseline and the plate rectangle, and records textWidth and textHeight. getBounds
 * and hitTest read those recorded sizes, so tap detection uses the size from the most recent draw
 * and has a zero-sized area before the first one.
 */
package com.melletor.karttaselaincore.map.overlays;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.MotionEvent;

import com.melletor.karttaselaincore.R;
import com.mapbox.mapboxsdk.api.ILatLng;
import com.mapbox.mapboxsdk.overlay.Overlay;
import com.mapbox.mapboxsdk.util.CanvasUtils;
import com.mapbox.mapboxsdk.views.MapView;
import com.mapbox.mapboxsdk.views.util.Projection;

import java.util.ArrayList;
import java.util.List;

public class TextLabelOverlay extends Overlay {

    public interface OnLabelClickListener {
        void onClick(String labelId);
    }

    private Context context;
    private String labelId;
    private ILatLng position;
    private String text;
    private Paint textPaint;
    private Paint outlinePaint;
    private Paint backgroundPaint;
    private float textSizeDp;
    /**
     * Pixel offsets added to the marker point: offsetX to every line's x, offsetY to the first
     * line's y before later lines advance from it.
     */
    private float offsetX, offsetY;

    /**
     * Written by draw and read by getBounds for hit testing.
     */
    private float textWidth, textHeight, textDescent;

    private OnLabelClickListener clickListener;

    /**
     * Reused by each getTextBounds call in draw instead of allocating a Rect per line.
     */
    private final Rect textBounds = new Rect();

    public TextLabelOverlay( Context context, ILatLng point, String text, int textColor,
                             boolean withOutline, float textSize, boolean bold,
                             float offsetX, float offsetY, Paint.Align textAlign, String id,
                             int overlayIndex, Integer backgroundColor) {

        this.labelId = id;

        this.context = context;

        this.position = point;
        this.text = text;

        // keep text size in dp
        this.textSizeDp = textSize / context.getResources().getDisplayMetrics().density;
        this.offsetX = offsetX;
        this.offsetY = offsetY;

        textPaint = new Paint();
        textPaint.setColor( textColor );
        textPaint.setAntiAlias(true);
        textPaint.setStyle(Paint.Style.FILL);
        if (bold) {
            textPaint.setTypeface( Typeface.DEFAULT_BOLD );
        }
        textPaint.setTextAlign( textAlign );

        if (withOutline) {
            outlinePaint = new Paint();
            // setAlpha below replaces the alpha of this opaque white, leaving the outline partly
            // transparent.
            outlinePaint.setColor(0xffffffff);
            outlinePaint.setAntiAlias(true);
            outlinePaint.setStyle(Paint.Style.STROKE);
            if (bold) {
                outlinePaint.setTypeface(Typeface.DEFAULT_BOLD);
            }
            // With STROKE style the glyph edges are stroked at this width; draw paints this
            // outline before the fill so it shows as a halo around the text.
            outlinePaint.setStrokeWidth( this.context.getResources().
                    getDimensionPixelSize( R.dimen.map_text_outline_width ));
            outlinePaint.setStrokeCap( Paint.Cap.ROUND);
            outlinePaint.setAlpha(200);
            outlinePaint.setTextAlign(textAlign);
        }

        setOverlayIndex( overlayIndex );

        if (backgroundColor != null) {
            this.backgroundPaint = new Paint();
            backgroundPaint.setColor(backgroundColor);
            backgroundPaint.setAntiAlias(true);
            backgroundPaint.setStyle( Paint.Style.FILL);
        }
    }

    /**
     * Returns the stored size back in pixels regardless of zoom, and draw uses it as the paint text
     * size. For example, 30 px at density 2.0 is stored as 15 and drawn at 30.
     */
    double getTextSize( float zoomLevel ) {
        return textSizeDp * context.getResources().getDisplayMetrics().density;
    };

    protected boolean hitTest(final Projection pj, final float x, final float y) {
        // Bounds are in screen pixels from toPixels, matching the tap coordinates passed by
        // onSingleTapConfirmed.
        RectF bounds = getBounds(pj, null);
        return bounds.contains(x, y);

    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent event, MapView mapView) {
        // The tap is consumed only when it lands in the label and a listener is set; returning
        // false lets other overlays handle it.
        if (hitTest ( mapView.getProjection(), event.getX(), event.getY())) {
            if (clickListener != null) {
                clickListener.onClick( labelId );
                return true;
            }
        }
        return false;
    }

    public PointF getPixelPosition(final Projection pj, final PointF out) {
        return pj.toPixels(position, out);
    }

    protected RectF getBounds(final Projection pj, RectF out) {

        if (out == null)
            out = new RectF();
        PointF screenPos = getPixelPosition(pj, null);

        int w = (int) textWidth;
        int h = (int) textHeight;

        float x = screenPos.x;
        // The rectangle's top sits two text heights above the pixel position and it spans one text
        // height; for example textHeight 40 at y 500 gives a rectangle from 420 to 460.
        float y = screenPos.y - (textHeight*2);

        out.set(x, y, x + w, y + h);
        return out;
    }

    @Override
    protected void draw(Canvas canvas, MapView mapView, boolean shadow) {

        // skip shadow
        if(shadow) {
            return;
        }

        float fontSize = (float) getTextSize( mapView.getZoomLevel( false ));

        Projection pj = mapView.getProjection();

        PointF markerPoint = new PointF();
        // Map pixels are used here because drawing happens on the map canvas, unlike the screen
        // pixels used for hit testing.
        markerPoint = pj.toMapPixels( position, markerPoint);

        // we need scale compensation as we calculations are done for 1.0 scale
        float scaleFactor = 1.f / mapView.getScale();
        // Paired with SafeRestoreCanvas at the end of draw, which undoes the scale.
        canvas.save();
        canvas.scale(scaleFactor, scaleFactor, markerPoint.x, markerPoint.y);
        textPaint.setTextSize(fontSize);
        if (outlinePaint != null) {
            outlinePaint.setTextSize(fontSize);
        }

        // store original lines for pixel size calculations, treat literal "\\n" string
        // as line separator
        String originalText = text.replace("\\n", "\n" );
        // After the literal two-character sequence is replaced, both \n and \r\n split lines;
        // "A\\nB" becomes "A" and "B".
        String[] lines = originalText.split("\\r?\\n");

        Paint.FontMetrics fm = textPaint.getFontMetrics();
        // Ascent is negative above the baseline, so its absolute value plus descent gives the full
        // line height.
        float lineHeight = Math.abs( fm.ascent ) + fm.descent;

        // vertical offset of the first line with respect to the marker position
        int firstLineIndex = 0;
        // For each line, exactCenterY is negative for glyphs above the baseline. Subtracting it
        // for the first line centers that line on the marker, and each further line moves the
        // start up by its center offset plus half the line spacing, so the block stays centered.
        // Example with two lines of center -10 and spacing 4: yPos goes 10, then 10 - 10 - 2 = -2.
        float yPos = 0;
        for (String line : lines) {
            textPaint.getTextBounds(line, 0, line.length(), textBounds);
            if (firstLineIndex == 0) {
                yPos -= textBounds.exactCenterY();
            } else {
                yPos = yPos + textBounds.exactCenterY() -
                        (context.getResources().getDimensionPixelSize( R.dimen.map_text_line_spacing) / 2);
            }
            firstLineIndex++;
        }

        // offset to Y, advanced line by line
        float lineOffsetY = offsetY;

        // Height for getBounds counts whole font line heights, not the measured glyph bounds used
        // for placement.
        textHeight =  lines.length * lineHeight;
        textDescent = fm.descent;

        // array to hold drawing coordinates of each line
        ArrayList<PointF> drawCoordinates = new ArrayList<>();
        RectF backgroundRect = null;

        // We need to precalculate positions and size of background plate so drawing it below
        // actual text in second run through lines
        int lineIndex = 0;
        // One pass records every line's baseline and widens the plate before anything is drawn, so
        // the plate can be painted under the text.
        for (String line : lines) {
            float lineWidth = textPaint.measureText( line );
            if (lineIndex == 0) {
                textWidth = lineWidth;
            } else {
                if (lineWidth > textWidth) {
                    textWidth = lineWidth;
                }
            }


            // drawing position of each line
            PointF drawPoint = new PointF(
                     markerPoint.x + offsetX,
                     markerPoint.y + yPos + lineOffsetY);
            drawCoordinates.add( drawPoint );

            // make line element for background plate

            if (backgroundRect == null) {
                    // The plate reaches half a line height left and right of each line, a full
                    // line height above its baseline and half a line height below.
                    backgroundRect = new RectF(
                            drawPoint.x - (lineHeight/2),
                            drawPoint.y - lineHeight ,
                            drawPoint.x + lineWidth + (lineHeight/2),
                            drawPoint.y + (lineHeight/2));
            } else {
                    backgroundRect.left =
                            Math.min( backgroundRect.left, drawPoint.x - (lineHeight/2));
                    backgroundRect.top =
                            Math.min( backgroundRect.top, drawPoint.y - lineHeight);

                    backgroundRect.right =
                            Math.max( backgroundRect.right, drawPoint.x + lineWidth + (lineHeight/2));
                    backgroundRect.bottom =
                            Math.max( backgroundRect.bottom, drawPoint.y + (lineHeight/2));
            }

            // advance to the next line by twice the text bounds' center offset plus line spacing
            textPaint.getTextBounds(line, 0, line.length(), textBounds);
            // Twice the negative center offset approximates the glyph height above the baseline;
            // with center -10 and spacing 4 the next line starts 24 px lower.
            lineOffsetY = lineOffsetY + (-textBounds.exactCenterY() * 2)  +
                context.getResources().getDimensionPixelSize( R.dimen.map_text_line_spacing );
            lineIndex++;
        }

        int i = 0;

        // draw background rect
        if (backgroundPaint != null) {
            // The plate is drawn first so the text lands on top of it.
            canvas.drawRect(backgroundRect, backgroundPaint);
        }
        // draw lines
        for (String line : lines) {

            // The outline goes down before the fill so the filled glyphs sit inside it.
            if (outlinePaint != null) {
                canvas.drawText(line, drawCoordinates.get(i).x, drawCoordinates.get(i).y, outlinePaint);
            }
            canvas.drawText(line, drawCoordinates.get(i).x, drawCoordinates.get(i).y, textPaint);

            i++;
        }

        CanvasUtils.SafeRestoreCanvas(canvas);
    }

}
