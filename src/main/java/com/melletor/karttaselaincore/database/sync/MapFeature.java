/*
 * Turns one row from a jsqlite statement into a map feature and gives the renderer its geometry,
 * label, icon and Android Paint objects. fromCursor copies columns 0 to 22 in a fixed order and
 * then runs parseStyleJson. parseStyleJson first rebuilds the static paint tables through
 * initPaints, then reads optional style keys from the JSON and fills defaults for what is missing.
 * The fill and stroke getters choose a paint from those tables. They key on featureType, or on the
 * count of the stand that loadStyle looks up once per feature. The paint tables are static and so
 * are shared by every instance, and each parse replaces their entries. The WKB geometry is decoded
 * lazily and cached until setGeometryBytes gives new bytes.
 */
package com.melletor.karttaselaincore.database.sync;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Shader;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;

import com.melletor.karttaselaincore.R;
import com.melletor.karttaselaincore.settings.AppSettings;
import com.google.android.gms.common.util.ArrayUtils;
import com.mapbox.mapboxsdk.geometry.BoundingBox;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.MultiPolygon;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;
import com.vividsolutions.jts.io.WKBReader;

import java.util.HashMap;
import java.util.Map;

import jsqlite.Stmt;

import org.json.JSONObject;

/**
 * Values such as getFontColor, getFontSize and getLineWidth are only filled after parseStyleJson
 * has run, either through fromCursor or setStyleJson.
 */
public class MapFeature {

    // region Paints

    private float normalLineWidth;
    /**
     * Like normalLineWidth, this is read from a dimension resource in initPaints and stays 0 until
     * a parse has run.
     */
    private float fineLineWidth;

    /**
     * Put in front of six-digit hex colours to form the #AARRGGBB form, so "FF" makes those paints
     * fully opaque.
     */
    private static String colorAlpha = "FF";

    /**
     * Shared by all instances. Stroke paints are keyed by featureType, while outline and fill
     * paints are keyed by the stand's count. Each initPaints call puts new Paint objects here, so
     * a paint fetched earlier keeps its old settings.
     */
    private static Map<Integer, Paint> strokePaintsByType = new HashMap<>();
    private static Map<Integer, Paint> outlinePaintsByType = new HashMap<>();
    private static Map<Integer, Paint> fillPaintsByType = new HashMap<>();
    /**
     * The pattern fill used for a paintable feature when neither its stand count nor its style
     * JSON yields a fill paint.
     */
    private static Paint fillPatternPaint;
    private static Paint defaultLinePaint;
    /**
     * Created once and changed in place by every initPaints call, so all features share this one
     * object.
     */
    private static Paint defaultFillPaint = new Paint();
    /**
     * Shared default stroke. Its width is whatever the most recent initPaints call set, and
     * getStrokePaint copies it before recolouring so the shared object keeps its colour.
     */
    private static Paint defaultStrokePaint = new Paint();
    private static final String TAG = MapFeature.class.getSimpleName();

    /**
     * Called at the start of every parse, so each loaded feature decodes and scales four pattern
     * bitmaps again and replaces every table entry.
     */
    private void initPaints(Context context) {
        normalLineWidth = context.getResources().getDimensionPixelSize(R.dimen.normal_line_width);
        fineLineWidth = context.getResources().getDimensionPixelSize(R.dimen.fine_line_width);

        defaultFillPaint.setStyle(Paint.Style.FILL);
        // With eight hex digits parseColor reads the first pair as alpha: 0x19 is 25 of 255, so
        // the default fill is almost transparent.
        defaultFillPaint.setColor(Color.parseColor("#1905ccb5"));

        defaultStrokePaint.setColor(Color.parseColor("#05ccb5"));
        defaultStrokePaint.setAntiAlias(true);
        defaultStrokePaint.setStrokeWidth(normalLineWidth);
        defaultStrokePaint.setStyle(Paint.Style.STROKE);

        // Keys 5, 3 and 2 each pair a tiled pattern fill with a matching outline colour, and
        // getFillPaint and getStrokePaint look them up by stand.count.
        Paint paint;
        paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setShader(createPatternShader(context, R.drawable.cutting_type_pattern_avohakkuu));
        fillPaintsByType.put(5, paint);

        paint = new Paint();
        paint.setColor(Color.parseColor("#" + colorAlpha + "CC0000"));
        paint.setAntiAlias(true);
        paint.setStrokeWidth(normalLineWidth);
        paint.setStyle(Paint.Style.STROKE);
        outlinePaintsByType.put(5, paint);

        paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setShader(createPatternShader(context, R.drawable.cutting_type_pattern_harvennushakkuu));
        fillPaintsByType.put(3, paint);

        paint = new Paint();
        paint.setColor(Color.parseColor("#" + colorAlpha + "dc8000"));
        paint.setAntiAlias(true);
        paint.setStrokeWidth(normalLineWidth);
        paint.setStyle(Paint.Style.STROKE);
        outlinePaintsByType.put(3, paint);

        paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setShader(createPatternShader(context, R.drawable.cutting_type_pattern_ensiharvennus));
        fillPaintsByType.put(2, paint);

        paint = new Paint();
        paint.setColor(Color.parseColor("#" + colorAlpha + "D2DD3A"));
        paint.setAntiAlias(true);
        paint.setStrokeWidth(normalLineWidth);
        paint.setStyle(Paint.Style.STROKE);
        outlinePaintsByType.put(2, paint);

        fillPatternPaint = new Paint();
        fillPatternPaint.setStyle(Paint.Style.FILL);
        fillPatternPaint.setShader(createPatternShader(context, R.drawable.cutting_type_pattern_muu));

        // Used for a non-area feature whose stand exists but whose count has no outline entry.
        defaultLinePaint = new Paint();
        defaultLinePaint.setColor(Color.parseColor("#" + colorAlpha + "0066FF"));
        defaultLinePaint.setAntiAlias(true);
        defaultLinePaint.setStrokeWidth(normalLineWidth);
        defaultLinePaint.setStyle(Paint.Style.STROKE);

        // A single Paint object serves both keys 105 and 77.
        paint = new Paint();
        paint.setColor(Color.parseColor("#000000"));
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(fineLineWidth);
        strokePaintsByType.put(105, paint);
        strokePaintsByType.put(77, paint);

        paint = new Paint();
        paint.setColor(Color.parseColor("#344492"));
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(fineLineWidth);
        strokePaintsByType.put(216, paint);

        paint = new Paint();
        paint.setColor(Color.parseColor("#E51E2E"));
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(fineLineWidth);
        strokePaintsByType.put(106, paint);

        paint = new Paint();
        paint.setColor(Color.parseColor("#0066FF"));
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(fineLineWidth);
        strokePaintsByType.put(104, paint);

        paint = new Paint();
        paint.setColor(Color.parseColor("#000000"));
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(fineLineWidth);
        // Intervals {20, 10} draw 20 px, leave a 10 px gap and repeat every 30 px.
        paint.setPathEffect(new DashPathEffect(new float[]{20, 10}, 0));
        strokePaintsByType.put(102, paint);

        paint = new Paint();
        paint.setColor(Color.parseColor("#FFFFFF"));
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(fineLineWidth);
        // Intervals {20, 40} give 20 px dashes in a 60 px cycle, so the gaps are twice the dash
        // length.
        paint.setPathEffect(new DashPathEffect(new float[]{20, 40}, 0));
        strokePaintsByType.put(101, paint);

        paint = new Paint();
        paint.setColor(Color.parseColor("#FFFFFF"));
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(fineLineWidth);
        // Phase 30 starts the same 60 px cycle 30 px in, which falls inside the gap. The line
        // therefore begins with 30 px of gap, and key 71 is offset from key 101.
        paint.setPathEffect(new DashPathEffect(new float[]{20, 40}, 30));
        strokePaintsByType.put(71, paint);

        // A single dashed red Paint object serves keys 75, 76 and 103.
        paint = new Paint();
        paint.setColor(Color.parseColor("#E51E2E"));
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(fineLineWidth);
        paint.setPathEffect(new DashPathEffect(new float[]{20, 10}, 0));
        strokePaintsByType.put(75, paint);
        strokePaintsByType.put(76, paint);
        strokePaintsByType.put(103, paint);

        paint = new Paint();
        paint.setColor(Color.parseColor("#000000"));
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(fineLineWidth);
        strokePaintsByType.put(999, paint);
    }

    /**
     * Scales the decoded bitmap to a height of area_fill_shader_bitmap_size and keeps the aspect
     * ratio for the width, truncating both to int. For example a 64×32 source with a target of 48
     * gives a ratio of 2 and a 96×48 tile. REPEAT on both axes tiles it over the filled area.
     */
    private BitmapShader createPatternShader(Context context, int drawableId) {
        Bitmap srcBitmap = BitmapFactory.decodeResource(context.getResources(), drawableId);

        float targetBitmapSize = context.getResources().getDimension(R.dimen.area_fill_shader_bitmap_size);
        float ratio = srcBitmap.getWidth() / (float) srcBitmap.getHeight();
        int targetWidth = (int) (ratio * targetBitmapSize);
        int targetHeight = (int) targetBitmapSize;

        Bitmap scaled = Bitmap.createScaledBitmap(srcBitmap, targetWidth, targetHeight, true);
        scaled.setDensity(context.getResources().getDisplayMetrics().densityDpi);

        return new BitmapShader(scaled, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
    }

    // endregion

    public String featureCode;
    public String nameLocal;
    public String nameEn;
    public String description;
    public String featureGroup;
    public int zoomMin;
    public int zoomMax;
    public int styleCode;
    public int flags;
    public int majorCode;
    public int minorCode;
    public double lengthMeters;
    public int rank;
    public int featureType;
    public String remarks;
    public String label;
    public int priority;
    public String subtype;
    public String source;
    public String reference;

    /**
     * Raw style JSON. setStyleJson reparses it, whereas fromCursor assigns it directly and then
     * parses.
     */
    private String styleJson;
    /**
     * WKB bytes from column 22. They are decoded on demand into geometry, which is package-visible
     * and acts as the cache.
     */
    private byte[] geometryBytes;
    Geometry geometry;

    /**
     * Result of loadStyle. A null result is not cached, so a stand lookup that finds nothing is
     * repeated on each call.
     */
    private Transport cachedStyle;
    /**
     * Style values from the JSON. After a parse, fontColor, fontSize, fontBold and lineWidth
     * always hold a value, while the others stay null when their key is absent. Nothing is reset
     * between parses, so values from an earlier JSON survive if a later one lacks the key.
     */
    private Integer fontColor;
    private Integer fontSize;
    private Boolean fontBold;
    private Integer lineColor;
    private Float lineWidth;
    private String lineType;
    private Integer fillColor;
    private Double opacity;
    private Integer referenceLineFid;

    /**
     * Built by parseStyleJson only when fillColor is known, and returned by getCustomFillPaint.
     */
    private Paint customFillPaint;
    /**
     * When set, getLabelText strips the "LOGIS" prefix from label.
     */
    public String extraLabel;

    /**
     * Storing the JSON triggers a full reparse, and that also rebuilds the shared paint tables.
     */
    public void setStyleJson(Context context, String styleJson) {
        this.styleJson = styleJson;
        parseStyleJson(context);
    }

    public String getStyleJson() {
        return styleJson;
    }

    /**
     * Returns null when there are no bytes. Otherwise it decodes once and caches the result. If
     * decoding fails, the stack trace is printed and null is returned, and because the cache stays
     * null the decode is tried again on the next call.
     */
    public Geometry getGeometry() {
        if (geometryBytes == null)
            return null;

        if (geometry != null)
            return geometry;

        WKBReader reader = new WKBReader();
        try {
            geometry = reader.read(geometryBytes);

            return geometry;
        }
        catch (Exception exc) {
            exc.printStackTrace();
            return null;
        }
    }

    /**
     * Clearing the cache makes the next getGeometry decode the new bytes instead of returning the
     * old shape.
     */
    public void setGeometryBytes(byte[] geoBytes) {
        this.geometryBytes = geoBytes;
        geometry = null;
    }

    public byte[] getGeometryBytes() {
        return geometryBytes;
    }

    /**
     * A MultiPolygon is returned as it is. Any other geometry has its coordinates closed by
     * repeating the first one, and is wrapped as a single polygon inside a MultiPolygon. For
     * example A, B, C become the ring A, B, C, A, which is the four-point minimum for a JTS ring.
     * Two or fewer coordinates give null.
     */
    public Geometry getMultiPolygon() {
        Geometry geom = getGeometry();

        if (geom == null)
            return null;

        if (geom instanceof MultiPolygon)
            return geom;
        else {
            GeometryFactory geometryFactory = new GeometryFactory();
            Coordinate[] coordinates = geom.getCoordinates();
            if (coordinates.length > 2) {
                Polygon poly = geometryFactory.createPolygon(ArrayUtils.appendToArray(coordinates, coordinates[0]));
                return geometryFactory.createMultiPolygon(new Polygon[] { poly });
            }
        }

        return null;
    }

    /**
     * Takes the JTS centroid's y as latitude and its x as longitude. It returns null when the
     * geometry is missing or cannot be decoded.
     */
    public LatLng getCentroidLatLng()
    {
        LatLng point = null;
        Geometry g = getGeometry();

        if(g != null)
        {
            Point p = g.getCentroid();
            point = new LatLng(p.getY(), p.getX());
        }

        return point;
    }

    /**
     * A feature that has an icon is never painted. Of the rest, only the listed feature types are
     * painted.
     */
    public boolean isPaintable() {
        if (getIconResId() != -1)
            return false;

        switch (featureType) {
            case 70:
            case 71:
            case 75:
            case 76:
            case 77:
            case 101:
            case 102:
            case 103:
            case 104:
            case 105:
            case 106:
            case 216:
            case 300:
            case 999:
                break;
            default:
                return false;
        }

        return true;
    }

    /**
     * Only type 77 counts as an area, and only when it has no icon. getStrokePaint and
     * getLineStyleFlags handle areas separately.
     */
    public boolean isArea() {
        if (getIconResId() != -1)
            return false;

        switch (featureType) {
            case 77:
                return true;
        }

        return false;
    }

    /**
     * -1 means no icon. isPaintable and isArea rely on this value to exclude icon features.
     */
    public int getIconResId() {
        switch (featureType) {
            case 200:
            case 211:
                return R.drawable.ic_maptag_storageplace;
            case 204:
                return R.drawable.ic_maptag_mete;
            case 205:
                return R.drawable.ic_maptag_othernatureobject;
            case 206:
                return R.drawable.ic_maptag_otherobject;
            case 212:
                return R.drawable.ic_maptag_energy_wood_storage;
            case 213:
                return R.drawable.ic_maptag_turnaround;
            case 214:
                return R.drawable.ic_maptag_trailerpark;
            case 215:
                return R.drawable.ic_maptag_forbiddendrivingdirection;
            case 217:
                return R.drawable.ic_maptag_retentiontreegroup;
            case 218:
                return R.drawable.ic_maptag_spring;
            case 219:
                return R.drawable.ic_maptag_gamecopse;
            case 220:
                return R.drawable.ic_maptag_smallscaleclearcuttingarea;
            default:
                return -1;
        }
    }

    /**
     * Type 212 always gets the energy wood icon. Otherwise varastoitavatJakeet 2 to 4 selects
     * energy wood, and 0, 1, null or any other value select storage. kuljetusKielto swaps both
     * choices for their prohibited variants, so type 211 with varastoitavatJakeet 3 and
     * kuljetusKielto set returns the prohibited energy wood icon. state must not be null.
     */
    public int getIconResIdByState(Delivery state) {
        int storage = R.drawable.ic_maptag_storageplace;
        int energyWoodStorage = R.drawable.ic_maptag_energy_wood_storage;

        if (state.kuljetusKielto) {
            storage = R.drawable.ic_maptag_storageplace_prohibited;
            energyWoodStorage = R.drawable.ic_maptag_energy_wood_storage_prohibited;
        }

        if(featureType == 212)
            return energyWoodStorage;
        if (state.varastoitavatJakeet != null) {
            switch (state.varastoitavatJakeet) {
                case 0:
                case 1:
                    return storage;
                case 2:
                case 3:
                case 4:
                    return energyWoodStorage;
            }
        }

        return storage;
    }

    /**
     * A majorCode of -1 skips the database lookup and returns whatever is cached. This call can
     * run during parsing through getStrokePaint.
     */
    public Transport loadStyle(Context context) {

        if (cachedStyle != null)
            return cachedStyle;

        if (majorCode != -1)
            cachedStyle = SyncDatabase.getInstance(context).getStand(featureGroup, majorCode, minorCode);

        return cachedStyle;
    }

    /**
     * Order of precedence: the default fill, then the pattern for the stand's count, then the
     * custom paint whenever styleJson is non-empty. For example a paintable feature with stand
     * count 5 whose JSON lacks fillColor loses the count-5 pattern to a null custom paint and
     * falls back to fillPatternPaint.
     */
    public Paint getFillPaint(Context context) {
        Paint paint = defaultFillPaint;

        if (isPaintable()) {
            Transport stand = loadStyle(context);

            if (stand != null)
                paint = fillPaintsByType.get(stand.count);

            if (!TextUtils.isEmpty(styleJson))
                paint = getCustomFillPaint(context);

            if (paint == null)
                paint = fillPatternPaint;
        }

        // Features that are not paintable always get the shared default fill.
        if (paint == null)
            paint = defaultFillPaint;

        return paint;
    }

    /**
     * Areas get a new Paint on every call, built from the JSON lineColor and lineWidth or from the
     * defaults. Other paintable features use the featureType table when no stand exists, and
     * otherwise the stand count's outline paint or defaultLinePaint. Features that are not
     * paintable get the shared default unchanged, with lineColor ignored.
     */
    public Paint getStrokePaint(Context context) {
        Paint paint = defaultStrokePaint;

        if (isPaintable()) {
            if (isArea()) {
                paint = new Paint();
                paint.setColor(lineColor != null ? lineColor : defaultStrokePaint.getColor());
                paint.setAntiAlias(true);
                paint.setStrokeWidth(lineWidth != null ? lineWidth : normalLineWidth);
                paint.setStyle(Paint.Style.STROKE);
            } else {
                Transport stand = loadStyle(context);

                if (stand == null) {
                    paint = strokePaintsByType.get(featureType);
                } else {
                    paint = outlinePaintsByType.get(stand.count);

                    if (paint == null)
                        paint = defaultLinePaint;
                }
            }
        }

        // Reached when the featureType table has no entry, for example types 70 and 300. The copy
        // keeps the recolouring off the shared default.
        if (paint == null) {
            paint = defaultStrokePaint;
            if (lineColor != null) {
                paint = new Paint(defaultStrokePaint);
                paint.setColor(lineColor);
            }
        }

        return paint;
    }

    /**
     * context is unused. The result is null when styleJson is empty, or when no parse has seen a
     * fillColor.
     */
    private Paint getCustomFillPaint(Context context) {

        if (TextUtils.isEmpty(styleJson))
            return null;

        return customFillPaint;
    }

    /**
     * Type 1 maps to 211, and every other value, including 2, maps to 212.
     */
    public static int storageTypeFor(int type) {
        switch (type) {
            case 1:
                return 211; // puu
            case 2:
            default:
                return 212; // energia
        }
    }

    public boolean isStorageType() {
        switch (featureType) {
            case 200:
            case 211:
            case 212:
                return true;
            default:
                return false;
        }
    }

    // Line drawing flags for the renderer; 16 marks the selected feature.
    public int getLineStyleFlags(Context context) {
        int flags = 0;
        // getGeometry may be called three times in this method, but it decodes only once because
        // of the cache.
        if (getGeometry() instanceof LineString)
            switch (featureType) {
                case 70:
                case 999:
                    flags = 1;
                    break;
                case 216:
                    flags = 2;
                    break;
                case 75:
                case 76:
                case 103:
                    flags = 32;
                    break;
                case 77:
                case 102:
                    flags = 4;
                    break;
                case 101:
                    flags = 12;
                    break;
                case 104:
                    flags = 13;
                    break;
            }

        // For type 77 polygons the line-based flags are dropped. lineType chooses 64 for "dotted"
        // and 4 for "dashed", and any other value gives 0.
        if ((getGeometry() instanceof MultiPolygon || getGeometry() instanceof Polygon) && featureType == 77) {
            flags = 0;
            if (lineType == null) return flags;
            switch (lineType) {
                case "dotted":
                    flags = 64;
                    break;
                case "dashed":
                    flags = 4;
                    break;
            }
        }

        String featureID = AppSettings.getSelectedGeometry(context);
        // When a geometry is selected, featureCode must be non-null for this comparison.
        if (featureID != null && featureCode.equals(featureID)) {
            flags |= 16;
        }
        return flags;
    }

    /**
     * Unboxes a field that the parse always fills, and context is unused. The same holds for
     * getFontSize.
     */
    public int getFontColor(Context context) {
        return this.fontColor;
    }

    public int getFontSize(Context context) {
        return this.fontSize;
    }

    /**
     * Type 70 is always black. Otherwise the JSON lineColor wins over the stroke paint's colour.
     */
    public int getLineColor(Context context) {
        if (featureType == 70)
            return Color.BLACK;

        return lineColor == null ? getStrokePaint(context).getColor() : lineColor;
    }

    /**
     * The geometry being edited is drawn at 2.5 times the fine width, so a 2 px fine width gives 5
     * px. Otherwise the width comes from the parse.
     */
    public float getLineWidth(Context context) {
        if (featureCode.equals(AppSettings.getEditedGeometryId(context)))
            return fineLineWidth * 2.5f;
        return lineWidth;
    }

    /**
     * initPaints must run first because the default lineWidth below reads a stroke paint. JSON is
     * read only for types 77 and 300. An exception stops the remaining keys, but values already
     * read are kept and the defaults still fill the gaps.
     */
    private void parseStyleJson(Context context) {

        initPaints(context);

        if ((featureType == 77 || featureType == 300) && !TextUtils.isEmpty(styleJson)) {
            try {
                JSONObject jsonObject = new JSONObject(styleJson);

                if (jsonObject.has("fontColor"))
                    fontColor = parseCssColor(jsonObject.getString("fontColor"));

                if (jsonObject.has("lineColor"))
                    lineColor = parseCssColor(jsonObject.getString("lineColor"));

                if (jsonObject.has("lineWidth"))
                    lineWidth = jsonObject.getInt("lineWidth") / 2f * fineLineWidth;

                if (jsonObject.has("fontSize")) {
                    int fSize = jsonObject.getInt("fontSize");

                    // Font size is relative to 16. A fontSize of 24 with a 30 px map_text_size
                    // gives 1.5 × 30 = 45 px.
                    double ratio = ((double) fSize) / 16.0;
                    int tSize = context.getResources().getDimensionPixelSize(R.dimen.map_text_size);
                    fontSize = (int) (ratio * tSize);
                }
                if (jsonObject.has("fontWeight"))
                    fontBold = jsonObject.getString("fontWeight").equals("bold");

                if (jsonObject.has("lineType"))
                    lineType = jsonObject.getString("lineType");

                if (jsonObject.has("fillColor"))
                    fillColor = parseCssColor(jsonObject.getString("fillColor"));

                if (jsonObject.has("opacity"))
                    opacity = jsonObject.getDouble("opacity");

                if (jsonObject.has("referenceLineFid"))
                    referenceLineFid = jsonObject.getInt("referenceLineFid");
            } catch (Exception exc) {
                exc.printStackTrace();
            }
        }

        if (fontColor == null) fontColor = ContextCompat.getColor(context, R.color.mapDefaultTextColor);
        if (fontSize == null) fontSize = context.getResources().getDimensionPixelSize(R.dimen.map_text_size);
        if (fontBold == null) fontBold = false;

        // This can query the database through loadStyle when the feature is not an area.
        if (lineWidth == null) lineWidth = getStrokePaint(context).getStrokeWidth();

        // Rebuilt on each parse, so a later setStyleJson with a new fillColor replaces it.
        if (fillColor != null) {
            customFillPaint = new Paint();
            customFillPaint.setStyle(Paint.Style.FILL);
            customFillPaint.setColor(fillColor);

            // An opacity of 1 or more keeps fillColor's own alpha. Below 1 it replaces that alpha,
            // so 0.4 gives 102.
            if (opacity != null && opacity < 1.0)
                customFillPaint.setAlpha((int) (255 * opacity));
        }
    }

    private Integer parseCssColor(String cssColor) {
        // Expects CSS "rgba(r, g, b, a)": integer r, g and b, and alpha from 0 to 1 (0.5 gives
        // 127). A part that is no number throws, and that exception is not caught here.
        if (cssColor.contains("rgba")) {
            String str = cssColor.replace("rgba(", "").replace(")", "").replace(" ", "");
            String[] split = str.split(",");
            // An rgba string with a part count other than four gives null.
            if (split.length == 4)
                return Color.argb((int) (Float.parseFloat(split[3]) * 255), Integer.valueOf(split[0]), Integer.valueOf(split[1]), Integer.valueOf(split[2]));

            return null;
        }
        try {
            // Four-character strings have each digit doubled, e.g. "#abc" becomes "#aabbcc".
            if (cssColor.length() == 4)
                return Color.parseColor("#" + cssColor.charAt(1) + cssColor.charAt(1) + cssColor.charAt(2) + cssColor.charAt(2) + cssColor.charAt(3) + cssColor.charAt(3));
            else
                return Color.parseColor(cssColor);
        } catch (Exception exc) {
            // Strings that Color.parseColor rejects, including "rgb(...)" without alpha, are
            // logged and give null.
            Log.e(TAG, "Could not parse color");
            return null;
        }
    }

    /**
     * Column indexes 0 to 22 must match the query's select order. The parse must come after every
     * column is set, because it reads featureType, majorCode, minorCode and featureGroup.
     */
    protected static MapFeature fromCursor(Context context, Stmt st) {
        MapFeature feature = new MapFeature();
        feature.featureCode = st.column_string(0);
        feature.nameLocal = st.column_string(1);
        feature.nameEn = st.column_string(2);
        feature.description = st.column_string(3);
        feature.featureGroup = st.column_string(4);
        feature.zoomMin = st.column_int(5);
        feature.zoomMax = st.column_int(6);
        feature.styleCode = st.column_int(7);
        feature.flags = st.column_int(8);
        feature.majorCode = st.column_int(9);
        feature.minorCode = st.column_int(10);
        feature.lengthMeters = st.column_double(11);
        feature.rank = st.column_int(12);
        feature.featureType = st.column_int(13);
        feature.remarks = st.column_string(14);
        feature.label = st.column_string(15);
        feature.priority = st.column_int(16);
        feature.subtype = st.column_string(17);
        feature.source = st.column_string(18);
        feature.reference = st.column_string(19);
        feature.styleJson = st.column_string(20);
        feature.extraLabel = st.column_string(21);
        feature.geometryBytes = st.column_bytes(22);

        feature.parseStyleJson(context);

        return feature;
    }

    /**
     * For type 70 the codes are appended with no separator: majorCode 12 and minorCode 3 give
     * "kuvio12.3", and a minorCode of 0 or less gives "kuvio12".
     */
    public String getDisplayName(Context context) {
        String typeString = getTypeName(context, featureType);

        if (featureType == 70) {
            if (minorCode > 0)
                typeString += majorCode + "." + minorCode;
            else
                typeString += majorCode;
        }

        return typeString;
    }

    /**
     * Arguments follow Mapbox's north, east, south, west order. A point gets a box of ±1e-5 around
     * it in the geometry's own units, and any other geometry gets the extremes of its coordinates.
     * The result is null when there is no geometry.
     */
    public BoundingBox getBoundingBox() {
        Geometry g = getGeometry();
        BoundingBox boundingBox = null;

        if (g != null) {
            if (g instanceof Point) {
                Point point = (Point) g;
                double eps = 1e-5;
                boundingBox = new BoundingBox(
                        point.getCoordinate().y + eps,
                        point.getCoordinate().x + eps,
                        point.getCoordinate().y - eps,
                        point.getCoordinate().x - eps
                );
            } else {
                double neLat = Double.MIN_VALUE;
                double neLng = Double.MIN_VALUE;
                double swLat = Double.MAX_VALUE;
                double swLng = Double.MAX_VALUE;

                // All coordinates of the geometry are scanned.
                for (Coordinate coordinate : g.getCoordinates()) {
                    neLat = Math.max(neLat, coordinate.y);
                    neLng = Math.max(neLng, coordinate.x);
                    swLat = Math.min(swLat, coordinate.y);
                    swLng = Math.min(swLng, coordinate.x);
                }

                boundingBox = new BoundingBox(neLat, neLng, swLat, swLng);
            }
        }

        return boundingBox;
    }

    /**
     * context is unused, and codes without a case get the fallback text.
     */
    public static String getTypeName(Context context, int featureType) {
        switch (featureType) {
            case 100:
                return "teksti";
            case 300:
                return "muu viiva";
            case 101:
                return "tie";
            case 102:
                return "ajoura";
            case 103:
                return "sahkö- tai puhelinlinja";
            case 104:
                return "oja";
            case 105:
                return "muu linja tai viiva";
            case 106:
                return "varoitus";
            case 200:
                return "varastopaikka";
            case 204:
                return "mete -kohde";
            case 205:
                return "muu luontokohde";
            case 206:
                return "muu kohde";
            case 70:
                return "kuvio";
            case 77:
                return "alue";
            case 216:
                return "suuntanuoli";
            case 215:
                return "kielletty ajosuunta";
            case 213:
                return "kääntöpaikka";
            case 219:
                return "riistatiheikkö";
            case 214:
                return "vaunuparkki";
            case 217:
                return "säästöpuuryhmä";
            case 218:
                return "lähde";
            case 71:
                return "tie";
            case 211:
                return "varastopaikka, puu";
            case 212:
                return "varastopaikka, energia";
            case 220:
                return "pienaukko";
            case 75:
                return "sahkölinja";
            case 76:
                return "voimalinja";
            case 999:
                return "viitenuoli";
            default:
                return "Tuntematon karttamerkintä";
        }
    }

    /**
     * Stripping happens only when both label and extraLabel are set. Removing "LOGIS: " before
     * bare "LOGIS" matters: "LOGIS: Pino 4" becomes "Pino 4", while the reverse order would leave
     * ": Pino 4".
     */
    public String getLabelText() {
        String result = label;
        if(label != null && extraLabel != null) {
            String PREFIX = "LOGIS: ";
            result = label.replace(PREFIX, "");
            result = result.replace("LOGIS", "");
        }
        return result;
    }
}
