/*
 * Describes one map layer parsed from a JSON object and builds what the map view needs to show it:
 * projection math, tile layers, tile URLs and cache keys. getDefault and findById read the layer
 * list from CorePreferences, walk its categories and their maps, and parse entries until one has
 * the requested id. parseJson returns null when a required key is missing or has the wrong type,
 * so a malformed map entry is passed over during a search instead of ending it. The tile-layer
 * factories choose projected bounds, build a WMTS URL that names the base layer and its overlays,
 * and give both to the tile layer classes. Equality and hashing depend only on mapId.
 */
package com.melletor.karttaselaincore.settings;

import android.content.Context;
import android.text.TextUtils;

import com.melletor.karttaselaincore.map.projection.Tm35FinProjection;
import com.melletor.karttaselaincore.map.projection.WorldMercatorProjection;
import com.melletor.karttaselaincore.map.tilelayer.ErrorReportingWebTileLayer;
import com.melletor.karttaselaincore.map.tilelayer.OfflineTileLayer;
import com.melletor.karttaselaincore.utils.CacheKeys;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.melletor.karttaselaincore.map.tilelayer.MapTiles;
import com.mapbox.mapboxsdk.views.util.IProjectionMath;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.osgeo.proj4j.ProjCoordinate;
import org.osgeo.proj4j.proj.Projection;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapLayer {
    /**
     * Sole basis of equals and hashCode, and the value findById matches against.
     */
    public String mapId;
    public String wfsUrl;
    public String category;
    /**
     * Joined into the LayerVersion parameter of the tile URL, with the base layer first.
     */
    public int version;
    public String type; // string representing which kind of map it is (e.g. overlay, wfs_area, wfs_point)
    public String kind; //sub-type of map like nautical or orto
    public String backgroundColor;
    public String provider;
    public String providerText;
    public boolean freeUseAllowed;
    public String name;
    public String description;
    public String projection; //EPSG:3395 or EPSG:3067 (worldmercator or tm35fin)
    public int minZoomLevel;
    public int maxZoomLevel;
    public int zOrder;
    /**
     * Four projected coordinates read by index in the tile-layer factories: elements 2 and 1 form
     * bottomLeft, and elements 0 and 3 form topRight; null selects fixed extents by projection.
     */
    public JSONArray boundsProjected;
    public LatLng center; //default center of the map, not all maps have this
    public Set<Integer> availableForOrganizations; // organizations this map is available to (null if available to all)

    private JSONObject rawJson; //raw json data of this map layer

    /**
     * Resolves default_map_id through findById, which rereads and reparses the list; returns null
     * when the list is missing, the key is absent, or no layer has that id.
     */
    public static MapLayer getDefault(Context context) {
        JSONObject mapLayerList = CorePreferences.getMapLayerList(context);
        if (mapLayerList != null) {
            try {
                String defaultMapId = mapLayerList.getString("default_map_id");
                if (defaultMapId != null) {
                    return findById(context, defaultMapId);
                }
            } catch (JSONException exception) {
                exception.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Linear search that parses each map entry into a MapLayer until one matches, so a lookup
     * costs a full parse of every entry before the match.
     */
    public static MapLayer findById(Context context, String mapId) {
        JSONObject mapLayerList = CorePreferences.getMapLayerList(context);
        if (mapLayerList == null || mapId == null) {
            return null;
        }

        try {
            JSONArray categories = mapLayerList.getJSONArray("categories");
            MapLayer mapLayer = null;
            // The mapLayer == null condition stops the outer loop once a match is found; the inner
            // break alone would only leave the current category.
            for (int i = 0; i < categories.length() && mapLayer == null; i++) {
                JSONObject categoryObject = categories.getJSONObject(i);
                JSONArray maps = categoryObject.getJSONArray("maps");
                for (int j = 0; j < maps.length(); j++) {
                    JSONObject mapObject = maps.getJSONObject(j);
                    MapLayer current = parseJson(mapObject);
                    // Entries that fail to parse come back null and are skipped instead of ending
                    // the search.
                    if (current != null && mapId.equals(current.mapId)) {
                        mapLayer = current;
                        break;
                    }
                }
            }
            return mapLayer;
        } catch (JSONException exception) {
            exception.printStackTrace();
        }

        return null;
    }

    /**
     * Returns null, after printing the stack trace, for malformed JSON or an object that lacks a
     * required key.
     */
    public static MapLayer parse(String json) {
        try {
            JSONObject mapObject = new JSONObject(json);
            return parseJson(mapObject);
        } catch (JSONException exception) {
            exception.printStackTrace();
        }
        return null;
    }

    /**
     * Keys read with get* are required, and a missing one makes the whole method return null;
     * wfs_url and description use optString, so they become empty strings, not null, when absent.
     */
    public static MapLayer parseJson(JSONObject jsonObject) {
        try {
            String mapId = jsonObject.getString("id");
            String wfsUrl = jsonObject.optString("wfs_url");
            int zOrder = jsonObject.getInt("z-order");
            String category = jsonObject.getString("category");
            String type = jsonObject.getString("type");
            String kind = jsonObject.getString("kind");
            String backgroundColor = jsonObject.getString("background_color");
            String name = jsonObject.getString("name");
            int version = jsonObject.getInt("version");
            String provider = jsonObject.getString("provider");
            String providerText = jsonObject.getString("provider_text");
            String description = jsonObject.optString("description");
            String projection = jsonObject.getString("projection");
            int minZoomLevel = jsonObject.getInt("min_zoom_level");
            int maxZoomLevel = jsonObject.getInt("max_zoom_level");
            boolean freeUseAllowed = jsonObject.getBoolean("free_use_allowed");

            // Stays null when the key is absent, which isAvailableForOrganization reads as
            // available to every organization; a present but empty array gives an empty set, which
            // matches no organization.
            Set<Integer> organizations = null;
            JSONArray organizationsArray = jsonObject.optJSONArray("available_for_organizations");
            if (organizationsArray != null) {
                organizations = new HashSet<>();
                for (int i = 0; i < organizationsArray.length(); i++) {
                    String organization = organizationsArray.getString(i);
                    // entries like "10-20" denote an inclusive range of organization ids
                    if (organization.contains("-")) {
                        String[] parts = organization.split("-");
                        // Example: "10-12" adds 10, 11 and 12; a single value such as "7" takes
                        // the else branch and adds 7 alone.
                        for (int organizationId = Integer.valueOf(parts[0]); organizationId <= Integer.valueOf(parts[1]); organizationId++) {
                            organizations.add(organizationId);
                        }
                    } else {
                        organizations.add(Integer.valueOf(organization));
                    }
                }
            }


            JSONArray boundsProjected = null;
            // isNull is true both for a missing key and for an explicit JSON null, so either
            // leaves the bounds null; any other non-array value throws and the layer fails to
            // parse.
            if (!jsonObject.isNull("bounds_projected")) {
                boundsProjected = jsonObject.getJSONArray("bounds_projected");
            }

            LatLng center = null;
            // optDouble yields NaN for a missing or non-numeric value, so a center is set only
            // when both coordinates are usable numbers.
            Double latitude = jsonObject.optDouble("center_latitude");
            Double longitude = jsonObject.optDouble("center_longitude");
            if (!latitude.isNaN() && !longitude.isNaN()) {
                center = new LatLng(jsonObject.getDouble("center_latitude"), jsonObject.getDouble("center_longitude"));
            }
            return new MapLayer(mapId, wfsUrl, zOrder, category, type, kind, backgroundColor, provider, providerText, freeUseAllowed, version, name, description,
                    projection, minZoomLevel, maxZoomLevel, boundsProjected, center, jsonObject, organizations);

        } catch (JSONException exception) {
            exception.printStackTrace();
        }
        return null;
    }


    /**
     * Stores the arguments as given, without validation; the organization set and the JSON object
     * are kept by reference.
     */
    public MapLayer(String mapId, String wfsUrl, int zOrder, String category, String type, String kind, String backgroundColor, String provider,
                    String providerText, boolean freeUseAllowed, int version, String name, String description, String projection, int minZoomLevel,
                    int maxZoomLevel, JSONArray boundsProjected, LatLng center, JSONObject rawJson, Set<Integer> availableForOrganizations) {
        this.mapId = mapId;
        this.wfsUrl = wfsUrl;
        this.zOrder = zOrder;
        this.category = category;
        this.provider = provider;
        this.providerText = providerText;
        this.freeUseAllowed = freeUseAllowed;
        this.version = version;
        this.type = type;
        this.kind = kind;
        this.backgroundColor = backgroundColor;
        this.name = name;
        this.description = description;
        this.projection = projection;
        this.minZoomLevel = minZoomLevel;
        this.maxZoomLevel = maxZoomLevel;
        this.boundsProjected = boundsProjected;
        this.center = center;
        this.rawJson = rawJson;
        this.availableForOrganizations = availableForOrganizations;

    }

    /**
     * Supports only EPSG:3395 and EPSG:3067; any other projection string, or null, gives null,
     * which callers must handle.
     */
    public IProjectionMath createProjectionMath() {
        if ("EPSG:3395".equals(projection)) {
            return new WorldMercatorProjection();
        } else if ("EPSG:3067".equals(projection)) {
            return new Tm35FinProjection();
        }
        return null;
    }

    /**
     * Returns the static CRS of the matching projection class, with the same two codes and the
     * same null fallback as createProjectionMath.
     */
    public Projection getProjection() {
        if ("EPSG:3395".equals(projection)) {
            return WorldMercatorProjection.crs;
        } else if ("EPSG:3067".equals(projection)) {
            return Tm35FinProjection.crs;
        }
        return null;
    }

    /**
     * Bounds come from boundsProjected when present and otherwise from fixed extents chosen by
     * projection. getInt truncates fractional values, and a non-numeric element leaves one or both
     * corners null after printing the stack trace. The URL embeds the given token directly.
     */
    public static ErrorReportingWebTileLayer createWebTileLayer(MapLayer mapLayer, List<MapLayer> mapLayers, String token, Context context, int maximumZoomLevel) {

        ProjCoordinate bottomLeft = null;
        ProjCoordinate topRight = null;
        JSONArray boundsProjected = mapLayer.boundsProjected;

        if (boundsProjected != null) {
            try {
                // Element order matters: bottomLeft takes x from element 2 and y from element 1,
                // while topRight takes x from element 0 and y from element 3.
                bottomLeft = new ProjCoordinate(mapLayer.boundsProjected.getInt(2), mapLayer.boundsProjected.getInt(1));
                topRight = new ProjCoordinate(mapLayer.boundsProjected.getInt(0), mapLayer.boundsProjected.getInt(3));
            } catch (JSONException exception) {
                exception.printStackTrace();
            }
        } else if ("EPSG:3395".equals(mapLayer.projection)) {
            bottomLeft = new ProjCoordinate(3688545.0, 8000000);
            topRight = new ProjCoordinate(1591393.0, 10097152);
        } else { //Assume TM35FIN
            bottomLeft = new ProjCoordinate(1548576.0, 6291456);
            topRight = new ProjCoordinate(-548576.0, 8388608);
        }

        String url = MapLayer.buildWmtsUrl(mapLayer, mapLayers, context, token, false, false);
        return new ErrorReportingWebTileLayer(context, CorePreferences.joinMapIds(mapLayer, mapLayers), bottomLeft, topRight, mapLayer.minZoomLevel, mapLayer.maxZoomLevel,
                url, maximumZoomLevel, mapLayer.getProjection());
    }

    /**
     * Uses the same bounds selection as createWebTileLayer, but its URL carries a
     * {subscription_token} placeholder instead of a real token and is built with forAdmins set.
     */
    public static OfflineTileLayer createOfflineTileLayer(MapLayer mapLayer, List<MapLayer> mapLayers, Context context, int maximumZoomLevel) {
        ProjCoordinate bottomLeft = null;
        ProjCoordinate topRight = null;
        JSONArray boundsProjected = mapLayer.boundsProjected;

        if (boundsProjected != null) {
            try {
                bottomLeft = new ProjCoordinate(mapLayer.boundsProjected.getInt(2), mapLayer.boundsProjected.getInt(1));
                topRight = new ProjCoordinate(mapLayer.boundsProjected.getInt(0), mapLayer.boundsProjected.getInt(3));
            } catch (JSONException exception) {
                exception.printStackTrace();
            }
        } else if ("EPSG:3395".equals(mapLayer.projection)) {
            bottomLeft = new ProjCoordinate(3688545.0, 8000000);
            topRight = new ProjCoordinate(1591393.0, 10097152);
        } else { //Assume TM35FIN
            bottomLeft = new ProjCoordinate(1548576.0, 6291456);
            topRight = new ProjCoordinate(-548576.0, 8388608);
        }

        // Passing a null token is harmless here because includeTokenPlaceholder replaces it.
        String url = MapLayer.buildWmtsUrl(mapLayer, mapLayers, context, null, true, true);
        return new OfflineTileLayer(context, CorePreferences.joinMapIds(mapLayer, mapLayers), bottomLeft, topRight, mapLayer.minZoomLevel, mapLayer.maxZoomLevel,
                url, maximumZoomLevel, mapLayer.getProjection());
    }

    /**
     * Builds a WMTS GetTile URL that keeps the {z}, {y} and {x} placeholders. Layer joins the base
     * id with the overlay ids, and LayerVersion lists the base version and then each overlay's in
     * list order. Example: a base at version 3 with overlays at versions 1 and 2 gives
     * LayerVersion=3,1,2.
     */
    public static String buildWmtsUrl(MapLayer mapLayer, List<MapLayer> mapLayers, Context context, String subscriptionToken, boolean includeTokenPlaceholder,
                                      boolean forAdmins) {
        String token = subscriptionToken;
        // The placeholder overrides any token that was passed in.
        if (includeTokenPlaceholder) {
            token = "{subscription_token}";
        }

        String deviceId = CorePreferences.getInstallationId(context);

        String layerVersions = "" + mapLayer.version;
        for (MapLayer overlay : mapLayers) {
            layerVersions += "," + overlay.version;
        }

        return String.format(
                "https://" + (forAdmins ? "maps101.tiles.example" : "maps.tiles.example") + "/v1/wmts?Service=WMTS&Request=GetTile&Version=1.0.0&Layer=" + CorePreferences.joinMapIds(
                        mapLayer, mapLayers) + "&LayerVersion=" + layerVersions + "&Style=default&TileMatrix={z}&TileRow={y}&TileCol={x}&Token=" + token +
                        "&DeviceId=" + deviceId
                        + "&AppId=YOUR_APP_ID&AppVersion=" + CorePreferences.getAppVersion(context));
    }

    /**
     * The key core joins the layer ids with the installation id, so cached tiles are kept apart
     * per layer combination and per installation; the tile position becomes a quad key before
     * hashing.
     */
    public static String buildCacheKey(MapLayer mapLayer, List<MapLayer> mapOverlays, Context context, int x, int y, int zoom) {
        String keyCore = CorePreferences.joinMapIds(mapLayer, mapOverlays) + "." + CorePreferences.getInstallationId(context);
        String quadKey = MapTiles.getTileQuadKey(x, y);
        return hashCacheKey(keyCore, quadKey, zoom);
    }

    /**
     * For callers that already hold a key core, such as one built the way buildCacheKey does it.
     */
    public static String buildQuadKeyCacheKey(String keyCore, int x, int y, int zoom) {
        String quadKey = MapTiles.getTileQuadKey(x, y);
        return hashCacheKey(keyCore, quadKey, zoom);
    }

    /**
     * Hashes the text core/zoom/quadKey. Example: core "a.b", zoom 5 and quad key "0123" hash the
     * string "a.b/5/0123".
     */
    public static String hashCacheKey(String keyCore, String quadKey, int zoom) {
        return CacheKeys.hash(keyCore + "/" + zoom + "/" + quadKey);
    }

    public JSONObject getRawJson() {
        return rawJson;
    }

    public boolean isNautical() {
        return "nautical".equals(kind);
    }

    public boolean isOrto() {
        return "orto".equals(kind);
    }

    //Map is identified by the mapId
    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }

        // isAssignableFrom also accepts subclasses, so a subclass instance with the same mapId
        // compares equal.
        if (!MapLayer.class.isAssignableFrom(o.getClass())) {
            return false;
        }

        MapLayer mapLayer = (MapLayer) o;
        // Two layers that both have a null mapId compare equal.
        if (this.mapId == null) {
            if (mapLayer.mapId != null) {
                return false;
            }
        } else {
            if (!this.mapId.equals(mapLayer.mapId)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        // For a non-null id the hash is the id's alone, matching how equals compares.
        if (this.mapId != null) {
            return this.mapId.hashCode();
        } else {
            return super.hashCode();
        }
    }

    @Override
    public String toString() {
        if (center != null) {
            return "ID: " + mapId + " Title: " + name + " Desc: " + description + " MinZoom: " + minZoomLevel + " MaxZoom: " + maxZoomLevel + " center: " +
                    center.toString() + " Projection: " + projection + " Kind: " + kind;
        } else {
            return "ID: " + mapId + " Title: " + name + " Desc: " + description + " MinZoom: " + minZoomLevel + " MaxZoom: " + maxZoomLevel + " center: not set. " +
                    "Projection: " + projection + " Kind: " + kind;
        }
    }

    /**
     * Plain overlays and both WFS layer types count as overlays; a null type gives false.
     */
    public boolean isOverlayType() {
        return TextUtils.equals(type, "overlay") || TextUtils.equals(type, "wfs_area") || TextUtils.equals(type, "wfs_point");
    }

    public boolean hasWfsUrl() {
        // TextUtils.isEmpty treats null and empty alike, so a wfs_url that optString read as
        // absent counts as no URL.
        return TextUtils.isEmpty(wfsUrl) ? false : true;
    }

    /**
     * A null set short-circuits before the id is parsed, so any id passes for an unrestricted
     * layer; otherwise organizationId must be decimal text for Integer.valueOf. Example: the set
     * built from "10-12" accepts "11" and rejects "13".
     */
    public boolean isAvailableForOrganization(String organizationId) {
        return availableForOrganizations == null || availableForOrganizations.contains(Integer.valueOf(organizationId));
    }
}
