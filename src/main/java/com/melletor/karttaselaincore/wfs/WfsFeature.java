/*
 * Wraps one WFS feature. The constructor picks a MapFeatureStyle subclass from the layer id, and
 * the styling, title and detail methods delegate to it. Geometry is kept as WKB bytes that
 * WfsFeatureCache sets after construction: centroidWkb for positions, and geometryWkb only when
 * full shapes were queried. getPosition and getGeometry decode these with JTS on every call.
 * getPropertiesJson serialises the props, so the cache can store the feature and later rebuild it.
 */
package com.melletor.karttaselaincore.wfs;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.graphics.Shader;
import android.text.Spanned;

import com.melletor.karttaselaincore.R;
import com.melletor.karttaselaincore.utils.GeoUtils;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.io.ParseException;
import com.vividsolutions.jts.io.WKBReader;

import java.util.Map;

import org.json.JSONObject;

/**
 * A WFS feature. Contains the layer specific style of the feature.
 */
public class WfsFeature implements GeoUtils.ClusterItem{
    String layerId;

    /**
     * GeoJSON geometry text, set only on freshly downloaded features and written to the database
     * through GeomFromGeoJSON.
     */
    String geoJson;

    /**
     * Left unset when the cache queried centroids only, as getFeatureItems does.
     */
    byte[] geometryWkb;

    byte[] centroidWkb;

    int featureId;

    MapFeatureStyle layer;

    public WfsFeature(String layerId, int featureId, JSONObject props) {
        this.layerId = layerId;
        this.featureId = featureId;

        // A layer id matching none of these cases leaves layer null.
        switch (this.layerId) {
            case "trimbleforestry_wfs_pohjavesialueet":
                layer = new PohjavesialueLayer(props);
                break;
            case "trimbleforestry_wfs_eliolajit":
                layer = new EliolajiLayer(props);
                break;
            case "trimbleforestry_wfs_natura":
                layer = new NaturaLayer(props);
                break;
            case "trimbleforestry_wfs_muinaismuistopisteet":
                layer = new MuinaismuistoLayer(props);
                break;
            case "trimbleforestry_wfs_muinaismuistoalueet":
                layer = new MuinaismuistoalueLayer(props);
                break;
            case "trimbleforestry_wfs_mete":
                layer = new MeteLayer(props);
                break;
        }
    }

    @Override
    public LatLng getPosition() {
        // A fresh reader parses the bytes each call; nothing decoded is kept.
        WKBReader reader = new WKBReader();
        try {
            Geometry g = reader.read(centroidWkb);
            Coordinate c = g.getCoordinate();

            // JTS keeps x as longitude and y as latitude, so they are swapped into LatLng's
            // latitude-first order.
            return new LatLng(c.y, c.x);
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public int getItemId() {
        // For the area layers this is MapFeatureStyle.hiddenValue, not a drawable.
        return layer.getIconResId();
    }

    public Geometry getGeometry() {
        WKBReader reader = new WKBReader();
        try {
            return reader.read(geometryWkb);
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
    }

    public Paint createFillPaint(Context context) {
        Paint paint = new Paint();

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(layer.getColorRes());

        // defaultValue means no pattern; any other value is decoded as a drawable and tiled.
        if (layer.getFillPatternResId() != MapFeatureStyle.defaultValue) {
            paint.setShader(createFillShader(context, layer.getFillPatternResId()));
        }

        return paint;
    }

    public Paint createStrokePaint(Context context) {
        Paint paint = new Paint();

        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(layer.getColorRes());

        PathEffect effect = layer.getPathEffect();
        // With no effect the stroke stays solid.
        if (effect != null) {
            paint.setPathEffect(effect);
        }

        return paint;
    }

    /**
     * Create a repeating fill shader from the given pattern drawable, scaled to the configured height.
     * @return pattern
     */
    private BitmapShader createFillShader(Context context, int iconResId) {
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), iconResId);

        float shaderBitmapHeight = context.getResources()
                .getDimension(R.dimen.area_fill_shader_bitmap_size);
        int newHeight = (int) shaderBitmapHeight;
        // The width keeps the drawable's aspect ratio: a 40 by 20 pixel pattern with a 30 pixel
        // dimension gives a height of 30 and a width of 40/20*30 = 60.
        int newWidth = (int) ((float)bitmap.getWidth() / (float)bitmap.getHeight() * shaderBitmapHeight);

        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
        scaled.setDensity(context.getResources().getDisplayMetrics().densityDpi);

        // REPEAT on both axes tiles the scaled bitmap over the whole filled shape.
        return new BitmapShader(scaled, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
    }

    public int getFeatureId() {
        return featureId;
    }

    public String getTitle(Context context) {
        // This is the layer-wide string resource; the per-feature name comes from getSubtitle.
        return context.getString(layer.getTitleResId());
    }

    public String getSubtitle(Context context) {
        return layer.getTitle(context);
    }

    public Map<String, String> getProperties(Context context) {
        return layer.getDetails(context);
    }

    public Spanned getDescription() {
        return layer.getDescription();
    }

    String getPropertiesJson() {
        // WfsFeatureCache.insertFeature stores this as feature_properties_json, and queryFeatures
        // parses it back into the JSONObject passed to the constructor.
        return layer.getJson().toString();
    }
}
