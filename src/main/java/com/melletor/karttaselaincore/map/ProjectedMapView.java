package com.melletor.karttaselaincore.map;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;

import com.melletor.karttaselaincore.map.tilelayer.SourceTileLayer;
import com.mapbox.mapboxsdk.api.ILatLng;
import com.mapbox.mapboxsdk.geometry.BoundingBox;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.overlay.TilesOverlay;
import com.mapbox.mapboxsdk.tileprovider.MapTileLayerBase;
import com.mapbox.mapboxsdk.tileprovider.constants.TileLayerConstants;
import com.mapbox.mapboxsdk.util.GeometryMath;
import com.mapbox.mapboxsdk.views.MapController;
import com.mapbox.mapboxsdk.views.MapView;
import com.mapbox.mapboxsdk.views.util.IProjectionMath;
import com.mapbox.mapboxsdk.views.util.Projection;

import java.lang.reflect.Field;

/**
 * Mapbox 0.7.4's MapView drawn through the map layer's own projection math: the view's
 * Projection, centre, bounding box and zoom centring convert lat/long and map pixels with the
 * given IProjectionMath. Without a tile provider, getDefaultTileProvider builds one keyed by the
 * tile source. Listeners of the map package's MapListener also hear the pinch scale.
 */
public class ProjectedMapView extends MapView {

    private final IProjectionMath projectionMath;
    private Projection mapboxProjection;
    private Projection projection;

    protected ProjectedMapView(Context context, int tileSize, MapTileLayerBase tileProvider, String tileSource, Handler tileRequestCompleteHandler,
                               AttributeSet attrs, IProjectionMath projectionMath) {
        super(context, tileSize, tileProvider, tileRequestCompleteHandler, attrs);
        this.projectionMath = projectionMath;
        if (tileProvider == null) {
            setTileProvider(getDefaultTileProvider(context, tileSource, this));
        }
        if (projectionMath != null) {
            try {
                Field field = MapView.class.getDeclaredField("mController");
                field.setAccessible(true);
                field.set(this, new ProjectedMapController());
            } catch (ReflectiveOperationException exception) {
                throw new IllegalStateException(exception);
            }
        }
    }

    /**
     * MapView's controller reads the lat/long under a pinch's fingers with Mercator math; this one
     * reads it again at the same map pixel with the layer's math.
     */
    private class ProjectedMapController extends MapController {

        ProjectedMapController() {
            super(ProjectedMapView.this);
        }

        @Override
        protected void aboutToStartAnimation(float screenX, float screenY) {
            super.aboutToStartAnimation(screenX, screenY);
            PointF mapCoords = new PointF(getScalePoint().x, getScalePoint().y);
            float halfWorldSize = Projection.mapSize(getZoomLevel(false)) >> 1;
            aboutToStartAnimation(getProjection().pixelXYToLatLong(mapCoords.x + halfWorldSize, mapCoords.y + halfWorldSize), mapCoords);
        }
    }

    protected MapTileLayerBase getDefaultTileProvider(Context context, String tileSource, MapView mapView) {
        return new SourceTileLayer(context, null, tileSource, mapView);
    }

    /**
     * MapView builds its own provider when none is given and keeps it final; this puts the given
     * one in its place, in the view and in its tiles overlay.
     */
    private void setTileProvider(MapTileLayerBase tileProvider) {
        MapTileLayerBase builtProvider = getTileProvider();
        try {
            Field field = MapView.class.getDeclaredField("mTileProvider");
            field.setAccessible(true);
            field.set(this, tileProvider);
            field = TilesOverlay.class.getDeclaredField("mTileProvider");
            field.setAccessible(true);
            field.set(getMapOverlay(), tileProvider);
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException(exception);
        }
        builtProvider.detach();
    }

    @Override
    public Projection getProjection() {
        Projection current = super.getProjection();
        if (projectionMath == null) {
            return current;
        }
        // MapView makes a new Projection whenever the view moves; follow it
        if (current != mapboxProjection) {
            mapboxProjection = current;
            projection = new com.melletor.karttaselaincore.map.projection.Projection(this, projectionMath);
        }
        return projection;
    }

    @Override
    public LatLng getCenter() {
        if (projectionMath == null) {
            return super.getCenter();
        }
        float zoomLevel = getZoomLevel(false);
        int halfWorldSize = Projection.mapSize(zoomLevel) >> 1;
        return projectionMath.pixelXYToLatLong(getScrollPoint().x + halfWorldSize, getScrollPoint().y + halfWorldSize, zoomLevel);
    }

    @Override
    public BoundingBox getBoundingBoxInternal() {
        if (projectionMath == null || getMeasuredWidth() == 0 || getMeasuredHeight() == 0) {
            return super.getBoundingBoxInternal();
        }
        Projection projection = getProjection();
        Rect rect = GeometryMath.viewPortRect(projection, null);
        LatLng northEast = projection.pixelXYToLatLong(rect.right, rect.top);
        LatLng southWest = projection.pixelXYToLatLong(rect.left, rect.bottom);
        return new BoundingBox(northEast.getLatitude(), northEast.getLongitude(), southWest.getLatitude(), southWest.getLongitude());
    }

    /**
     * MapView limits scrolling to the tile source's box in Mercator map pixels; the limit is put
     * in the layer's map pixels instead (the envelope of the box's corners).
     */
    @Override
    public void updateScrollableAreaLimit() {
        super.updateScrollableAreaLimit();
        BoundingBox box = getScrollableAreaBoundingBox();
        RectF limit = getScrollableAreaLimit();
        if (projectionMath == null || box == null || limit == null || !isLayedOut()) {
            return;
        }
        float zoomLevel = getZoomLevel(false);
        float halfWorldSize = Projection.mapSize(zoomLevel) >> 1;
        limit.set(mapPixelEnvelope(box, zoomLevel));
        limit.offset(-halfWorldSize, -halfWorldSize);
    }

    /**
     * The envelope of the box's corners in the layer's map pixels at the zoom level.
     */
    private RectF mapPixelEnvelope(BoundingBox box, float zoomLevel) {
        RectF envelope = null;
        for (double[] corner : new double[][] {{box.getLatNorth(), box.getLonWest()}, {box.getLatNorth(), box.getLonEast()},
                {box.getLatSouth(), box.getLonWest()}, {box.getLatSouth(), box.getLonEast()}}) {
            PointF point = projectionMath.latLongToPixelXY(corner[0], corner[1], zoomLevel, null);
            if (envelope == null) {
                envelope = new RectF(point.x, point.y, point.x, point.y);
            } else {
                envelope.union(point.x, point.y);
            }
        }
        return envelope;
    }

    /**
     * MapView fits the box with Mercator map pixels; the zoom is worked out as MapView does, from
     * the envelope of the box's corners in the layer's map pixels, and the view is centred on the
     * envelope's centre. A box given before the layout is kept by MapView, which zooms on it here
     * once laid out.
     */
    @Override
    public MapView zoomToBoundingBox(BoundingBox boundingBox, boolean regionFit, boolean animated, boolean roundedZoom, boolean userAction) {
        BoundingBox box = getScrollableAreaBoundingBox() != null ? getScrollableAreaBoundingBox().intersect(boundingBox) : boundingBox;
        if (projectionMath == null || !isLayedOut() || box == null || !box.isValid()) {
            return super.zoomToBoundingBox(boundingBox, regionFit, animated, roundedZoom, userAction);
        }
        float maxZoomLevel = TileLayerConstants.MAXIMUM_ZOOMLEVEL;
        RectF rect = mapPixelEnvelope(box, maxZoomLevel);
        float zoomLevelHeight = maxZoomLevel - (float) (Math.log(rect.height() / getMeasuredHeight()) / Math.log(2));
        float zoomLevelWidth = maxZoomLevel - (float) (Math.log(rect.width() / getMeasuredWidth()) / Math.log(2));
        double zoomLevel = regionFit ? Math.min(zoomLevelHeight, zoomLevelWidth) : Math.max(zoomLevelHeight, zoomLevelWidth);
        if (roundedZoom) {
            zoomLevel = regionFit ? Math.floor(zoomLevel) : Math.round(zoomLevel);
        }
        LatLng center = projectionMath.pixelXYToLatLong(rect.centerX(), rect.centerY(), maxZoomLevel);
        if (animated) {
            getController().setZoomAnimated((float) zoomLevel, center, true, userAction);
        } else {
            getController().setZoom((float) zoomLevel, center, userAction);
        }
        return this;
    }

    /**
     * Tells each listener of the map package the pinch scale.
     */
    @Override
    public MapView setScale(float scale) {
        super.setScale(scale);
        for (com.mapbox.mapboxsdk.events.MapListener listener : mListeners) {
            if (listener instanceof MapListener) {
                ((MapListener) listener).onScale(scale);
            }
        }
        return this;
    }

    /**
     * MapView centres the new zoom level with Mercator math; the centre is placed again with the
     * layer's math. An animated zoom measures the offset of its pivot from the centre with Mercator
     * math too; a non-zero offset is measured again with the layer's math, so the pivot keeps its
     * place on the screen.
     */
    @Override
    protected MapView setZoomInternal(float zoomLevel, ILatLng centerPoint, PointF decale) {
        if (projectionMath == null) {
            return super.setZoomInternal(zoomLevel, centerPoint, decale);
        }
        if (centerPoint == null) {
            centerPoint = getCenter();
        }
        float oldZoomLevel = getZoomLevel(false);
        PointF oldPoint = projectionMath.latLongToPixelXY(centerPoint.getLatitude(), centerPoint.getLongitude(), oldZoomLevel, null);
        float oldHalfWorldSize = Projection.mapSize(oldZoomLevel) >> 1;
        oldPoint.offset(-oldHalfWorldSize, -oldHalfWorldSize);
        PointF oldScroll = new PointF(getScrollPoint().x, getScrollPoint().y);
        // MapView adds each later scroll to the controller's offset object; its value from before the zoom counts
        decale = decale == null ? null : new PointF(decale.x, decale.y);
        super.setZoomInternal(zoomLevel, centerPoint, decale);
        if (decale != null && (decale.x != 0 || decale.y != 0)) {
            decale = new PointF(oldScroll.x - oldPoint.x, oldScroll.y - oldPoint.y);
        }
        float newZoomLevel = getZoomLevel(false);
        PointF point = projectionMath.latLongToPixelXY(centerPoint.getLatitude(), centerPoint.getLongitude(), newZoomLevel, null);
        float halfWorldSize = Projection.mapSize(newZoomLevel) >> 1;
        point.offset(-halfWorldSize, -halfWorldSize);
        if (decale != null) {
            point.offset(decale.x, decale.y);
        }
        scrollTo((double) point.x, (double) point.y);
        return this;
    }
}
