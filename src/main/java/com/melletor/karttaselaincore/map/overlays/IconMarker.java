/*
 * Map marker showing a drawable icon scaled to a dimension resource, optionally with centred text,
 * anchored at its bottom centre. The protected constructor builds the drawable with createIcon,
 * which keeps one scaled bitmap per icon resource in a static cache shared by all markers. It then
 * hands off to the private constructor, which records the group, tag and opacity. For icons
 * smaller than the minimum hit size it also stores a factor that getHitBounds uses to enlarge the
 * touch area.
 */
package com.melletor.karttaselaincore.map.overlays;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.melletor.karttaselaincore.R;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.overlay.Marker;
import com.mapbox.mapboxsdk.views.util.Projection;

import java.util.HashMap;
import java.util.Map;

public class IconMarker extends Marker {

    // scaled icons, keyed by drawable resource id
    private static Map<Integer, BitmapDrawable> bitmapCache = new HashMap<Integer, BitmapDrawable>();

    private Object tag;
    /**
     * Stays null when the icon is at least the minimum hit size, otherwise the factor that grows
     * the hit box to that size.
     */
    private Float hitScale;
    /**
     * Opacity from 0 to 255 that MarkerOverlay applies only while drawing this marker.
     */
    private int alpha;

    public Object getTag() {
        return tag;
    }

    private IconMarker(Context ctx, String title, LatLng location, int itemGroup, Drawable d, Object tag, int size_resource, double alpha) {
        super(title, null, location);
        this.markerGroup = itemGroup;
        this.tag = tag;

        float size_in_dp = ctx.getResources().getDimension(size_resource);
        float min_hitbounds_in_dp = ctx.getResources().getDimension(R.dimen.icon_marker_minimum_hit_bounds);

        // With an icon size of 24 and a minimum of 48, hitScale becomes 2; equal or larger icons
        // keep the default hit bounds.
        if (min_hitbounds_in_dp > size_in_dp) {
            hitScale = min_hitbounds_in_dp / size_in_dp;
        }
        // Converts the 0 to 1 opacity to a paint alpha by truncation, so 0.5 gives 127.
        this.alpha = (int)(alpha * 255);

        setMarker(d);
        // Bottom-centre hotspot puts the lower middle of the icon on the marker's location.
        setHotspot(HotspotPlace.BOTTOM_CENTER);

    }

    protected IconMarker(Context ctx, String title, LatLng location, int icon, String icon_text, int text_color, Object tag, int size, double alpha) {
        // The icon resource id is also passed as the item group, so markers using the same icon
        // share a group; rotation is always 0 here.
        this(ctx, title, location, icon, createIcon(ctx, icon, icon_text, text_color, size, 0), tag, size, alpha);
    }

    private int markerGroup;

    @Override
    public RectF getDrawingBounds(Projection pj, RectF out) {
        return super.getDrawingBounds(pj, out);
    }

    @Override
    protected RectF getHitBounds(Projection pj, RectF out) {
        if (hitScale != null) {
            RectF hitBounds = super.getHitBounds(pj, out);
            // Each side is pushed out by half the growth. A 24-wide box with hitScale 2 ends
            // up 24 + 2*12 = 48 wide.
            float offsetWidth = hitBounds.width() * (hitScale - 1) / 2f;
            float offsetHeight = hitBounds.height() * (hitScale - 1) / 2f;
            hitBounds.left -= offsetWidth;
            hitBounds.right += offsetWidth;
            hitBounds.bottom += offsetHeight;
            hitBounds.top -= offsetHeight;
            return hitBounds;
        } else {
            return super.getHitBounds(pj, out);
        }
    }

    private static Bitmap rotateBitmap(Bitmap source, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    private static Drawable createIcon(Context ctx, int icon_idx, String icon_text, int text_color, int size_idx, int rotation) {

        float iconSize = ctx.getResources().getDimension(size_idx);
        // Rebuilds on a cache miss or when the cached bitmap has a different height, so the same
        // icon asked for at alternating sizes replaces its entry each time.
        if(!bitmapCache.containsKey(icon_idx) || bitmapCache.get(icon_idx).getBitmap().getHeight() != (int) iconSize) {
            BitmapDrawable icon = (BitmapDrawable) ContextCompat.getDrawable(ctx, icon_idx);
            Bitmap bitmap = icon.getBitmap();

            // Width keeps the source aspect ratio: a 40x80 source at size 48 becomes 24x48.
            int icon_width = (int) ((float) bitmap.getWidth() / bitmap.getHeight() * iconSize);
            int icon_height = (int) iconSize;

            bitmap = Bitmap.createScaledBitmap(bitmap, icon_width, icon_height, true);
            // Marks the bitmap with the screen density so the drawable is not scaled again when
            // drawn.
            bitmap.setDensity(ctx.getResources().getDisplayMetrics().densityDpi);

            bitmapCache.put(icon_idx, new BitmapDrawable(ctx.getResources(), bitmap));
        }

        // Plain icons return the cached drawable itself, so many markers can share one drawable
        // instance.
        if (TextUtils.isEmpty(icon_text) && rotation == 0) {
            return bitmapCache.get(icon_idx);
        } else {    // if text or rotation is defined
            Bitmap bitmap = bitmapCache.get(icon_idx).getBitmap();
            // Draws on a mutable copy so text never lands on the cached bitmap shared with other
            // markers.
            bitmap = bitmap.copy(bitmap.getConfig(), true);

            if (!TextUtils.isEmpty(icon_text)) {
                // new antialised Paint
                Paint paint = new Paint();
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(text_color);
                // Text height is 70% of the icon height.
                paint.setTextSize(bitmap.getHeight() * 0.7f);
                paint.setAntiAlias(true);

                Canvas canvas = new Canvas(bitmap);

                Paint.FontMetrics metrics = paint.getFontMetrics();
                float metricsHeight = metrics.descent + Math.abs(metrics.ascent);

                float x = bitmap.getWidth() / 2f - paint.measureText(icon_text) / 2f;
                // Baseline placed so the ascent-to-descent box is centred vertically in the
                // bitmap.
                float y = bitmap.getHeight() / 2f + metricsHeight / 2f - metrics.descent ;
                canvas.drawText(icon_text, x, y, paint);
            }

            if (rotation != 0) {
                bitmap = rotateBitmap(bitmap, rotation);
            }

            return new BitmapDrawable(ctx.getResources(), bitmap);
        }
    }

    public int getAlpha() {
        return alpha;
    }
}
