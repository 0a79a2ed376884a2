/*
 * Robolectric tests of the map fragment inside the main screen: map setup, taps and gestures, the
 * map switches of the drawer and buttons, broadcasts, labels, tile access, the extra zoom mode,
 * offline size estimates and drawing. Each test logs in through MapTestSupport and starts the main
 * screen; most then force the map view to 480 x 800 px with layOut so that projections and screen
 * positions are fixed. MapTestSupport.settle advances the main looper by a given number of
 * milliseconds. The drawing checks render the view into an off-screen bitmap with draw, then
 * compare pixels within a tolerance through sameColor against blends worked out by lightened and
 * outlined.
 */
package fi.dorvolix.silvalogis.ui.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import fi.dorvolix.silvalogis.ui.drawer.DrawerItem;
import com.mapbox.mapboxsdk.api.ILatLng;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.overlay.Marker;
import com.mapbox.mapboxsdk.overlay.Overlay;
import com.melletor.karttaselaincore.map.overlays.AreaPreviewOverlay;
import com.melletor.karttaselaincore.map.overlays.TextLabelOverlay;
import com.mapbox.mapboxsdk.tileprovider.MapTile;
import com.mapbox.mapboxsdk.tileprovider.MapTileCache;
import com.mapbox.mapboxsdk.tileprovider.MapTileLayerArray;
import com.mapbox.mapboxsdk.tileprovider.modules.MapTileDownloader;
import com.melletor.karttaselaincore.database.c.TileStore;
import com.melletor.karttaselaincore.database.offlinemaps.MapStore;
import com.melletor.karttaselaincore.database.offlinemaps.OfflineMapEntry;
import com.melletor.karttaselaincore.map.tilelayer.OfflineTileLayer;
import com.melletor.karttaselaincore.utils.CacheKeys;
import com.melletor.karttaselaincore.utils.ViewUtils;
import com.melletor.karttaselaincore.map.KsCoreMapView;
import com.melletor.karttaselaincore.map.projection.Tm35FinProjection;
import com.melletor.karttaselaincore.map.tilelayer.ErrorReportingWebTileLayer;
import com.melletor.karttaselaincore.offline.TileTaskPool;
import com.melletor.karttaselaincore.settings.CorePreferences;
import com.melletor.karttaselaincore.settings.MapLayer;
import com.melletor.karttaselaincore.utils.FeatureLockDialog;
import fi.dorvolix.silvalogis.R;
import fi.dorvolix.silvalogis.testing.AppTestSupport;
import fi.dorvolix.silvalogis.ui.main.MainActivity;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osgeo.proj4j.ProjCoordinate;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class MapFragmentTest {

    @Before
    public void startBackend() throws Exception {
        // These tests seed MapTestSupport's data, not MainActivityTest.SEED.
        AppTestSupport.startBackend(MapTestSupport.SEED);
    }

    @After
    public void stopBackend() throws Exception {
        AppTestSupport.stopBackend();
        AppTestSupport.resetApp();
        // forgetPreferences runs after the app reset, so the map type, offline mode and switches
        // of one test don't reach the next.
        MapTestSupport.forgetPreferences();
    }

    /** The map in the layer's projection; a tap lands where a marker is drawn; following the own position. */
    @Test
    public void showsTheMapAndFollowsTheOwnPosition() throws Exception {
        Context context = MapTestSupport.loggedIn();
        // Both location permissions are granted and the location mode is set to high accuracy, so
        // the screen can take the positions later fed through the location manager's shadow.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        Settings.Secure.putInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        MainActivity main = MapTestSupport.startMain();
        MapFragment fragment = MapTestSupport.mapFragment(main);
        assertNotNull(fragment);
        KsCoreMapView mapView = fragment.getMapView();
        // The seeded default map is the current map type.
        assertEquals("maastokartta", CorePreferences.getMapType(main).mapId);
        assertEquals("free-1", mapView.getSubscriptionToken());
        assertTrue(mapView.getProjection() instanceof com.melletor.karttaselaincore.map.projection.Projection);
        // The view is laid out by hand only if the activity's layout left it at zero width, giving
        // it the 480 x 800 size the later screen positions rely on.
        if (mapView.getWidth() == 0) {
            mapView.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            mapView.layout(0, 0, 480, 800);
        }
        MapTestSupport.settle(100);

        // a tap at the point where a marker is drawn reports the marker's coordinates
        mapView.setZoom(10);
        mapView.setCenter(new LatLng(60.1699, 24.9384));
        MapTestSupport.settle(100);
        assertEquals(60.1699, mapView.getCenter().getLatitude(), 1e-4);
        assertEquals(24.9384, mapView.getCenter().getLongitude(), 1e-4);
        Marker marker = new Marker(mapView, "kohde", "", new LatLng(60.175, 24.95));
        marker.updateDrawingPosition();
        // The marker only serves to compute the screen point its coordinates map to; it is never
        // added to the map.
        PointF screen = marker.getPositionOnScreen(mapView.getProjection(), null);
        final List<ILatLng> taps = new ArrayList<>();
        // Taps are reported as the local broadcast broadcast_map_tapped with a location extra; the
        // receiver collects each one in order.
        LocalBroadcastManager.getInstance(main).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                taps.add((ILatLng) intent.getParcelableExtra("location"));
            }
        }, new IntentFilter("broadcast_map_tapped"));
        long now = SystemClock.uptimeMillis();
        // A down and an up 50 ms apart at one point make a single tap; the 500 ms settle lets it
        // be handled and its broadcast delivered before counting.
        mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, screen.x, screen.y, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, screen.x, screen.y, 0));
        MapTestSupport.settle(500);
        assertEquals(1, taps.size());
        // The 2e-4 degree tolerance allows for rounding the marker's pixel position.
        assertEquals(60.175, taps.get(0).getLatitude(), 2e-4);
        assertEquals(24.95, taps.get(0).getLongitude(), 2e-4);

        // an animated zoom and move ends with the marker at the centre, where a tap lands on it
        mapView.getController().setZoomAnimated(12f, marker.getPoint(), true, false);
        // One second of looper time lets the animation run to its end.
        MapTestSupport.settle(1000);
        assertEquals(60.175, mapView.getCenter().getLatitude(), 1e-4);
        assertEquals(24.95, mapView.getCenter().getLongitude(), 1e-4);
        marker.updateDrawingPosition();
        screen = marker.getPositionOnScreen(mapView.getProjection(), null);
        // On the 480 x 800 view the centre is (240, 400), so the marker, now at the map centre, is
        // drawn there within 1 px.
        assertEquals(240f, screen.x, 1f);
        assertEquals(400f, screen.y, 1f);
        now = SystemClock.uptimeMillis();
        mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 240f, 400f, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 240f, 400f, 0));
        MapTestSupport.settle(500);
        // The second tap is the second entry in the list, at index 1.
        assertEquals(60.175, taps.get(1).getLatitude(), 1e-4);
        assertEquals(24.95, taps.get(1).getLongitude(), 1e-4);

        // own position through the location service; the compass button follows it
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(61.4978);
        location.setLongitude(23.761);
        location.setAccuracy(5f);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // The shadow delivers the position to registered listeners as a provider would.
        shadowOf(locationManager).simulateLocation(location);
        MapTestSupport.settle(500);
        // The my-location button turns tracking on, and after two seconds the map is centred on
        // the position within 1e-3 degrees.
        main.findViewById(R.id.myLocationButton).performClick();
        MapTestSupport.settle(2000);
        assertTrue(CorePreferences.isTrackLocationEnabled(main));
        assertEquals(61.4978, mapView.getCenter().getLatitude(), 1e-3);
        assertEquals(23.761, mapView.getCenter().getLongitude(), 1e-3);
    }

    /** The volume keys zoom about the centre; with a compass, rotation follows the rotate button. */
    @Test
    public void volumeKeysZoomAndTheRotateButtonRotates() throws Exception {
        Context context = MapTestSupport.loggedIn();
        SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // A rotation-vector sensor gives the screen a compass, which the rotate assertions below
        // rely on.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR));
        MainActivity main = MapTestSupport.startMain();
        KsCoreMapView mapView = MapTestSupport.mapFragment(main).getMapView();
        mapView.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        mapView.layout(0, 0, 480, 800);
        MapTestSupport.settle(100);
        mapView.setZoom(10);
        mapView.setCenter(new LatLng(62.24, 25.75));
        MapTestSupport.settle(100);

        // onKeyDown returns true, so the key is consumed instead of changing the volume.
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        MapTestSupport.settle(2000);
        // One volume-up press adds exactly one zoom level, from 10 to 11, and the centre stays
        // where it was.
        assertEquals(11f, mapView.getZoomLevel(), 0.01f);
        assertEquals(62.24, mapView.getCenter().getLatitude(), 1e-3);
        assertEquals(25.75, mapView.getCenter().getLongitude(), 1e-3);

        // Location tracking is turned on before rotation is toggled.
        main.findViewById(R.id.myLocationButton).performClick();
        MapTestSupport.settle(100);
        assertTrue(CorePreferences.isTrackLocationEnabled(main));
        // The first tap turns auto-rotation on, both in the preferences and on the view; the
        // second turns both off.
        main.findViewById(R.id.rotateButton).performClick();
        MapTestSupport.settle(100);
        assertTrue(CorePreferences.isMapAutoRotationEnabled(main));
        assertTrue(mapView.isMapRotationEnabled());
        main.findViewById(R.id.rotateButton).performClick();
        MapTestSupport.settle(100);
        assertFalse(CorePreferences.isMapAutoRotationEnabled(main));
        assertFalse(mapView.isMapRotationEnabled());
    }

    /** A double tap off the centre zooms in one level about the tapped point, which stays under the finger. */
    @Test
    public void doubleTapZoomsInAboutTheTappedPoint() throws Exception {
        MapTestSupport.loggedIn();
        KsCoreMapView mapView = layOut(MapTestSupport.mapFragment(MapTestSupport.startMain()).getMapView());
        mapView.setZoom(10);
        mapView.setCenter(new LatLng(62.24, 25.75));
        MapTestSupport.settle(100);
        // The ground point under (120, 200), a quarter of the width and of the height in, is noted
        // before zooming.
        ILatLng tapped = mapView.getProjection().fromPixels(120f, 200f);

        long t = SystemClock.uptimeMillis();
        // Down, up, down, up at (120, 200), each 60 ms after the one before, make a double tap.
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            mapView.dispatchTouchEvent(MotionEvent.obtain(t, t += 60, action, 120f, 200f, 0));
        }
        MapTestSupport.settle(1000);
        assertEquals(11f, mapView.getZoomLevel(), 0.01f);
        // After zooming one level about the tap, that same ground point is still drawn within 2 px
        // of it.
        PointF screen = mapView.getProjection().toPixels(tapped, null);
        assertEquals(120f, screen.x, 2f);
        assertEquals(200f, screen.y, 2f);
    }

    /** The legend button shows the map legend in the info panel, with the harvest methods' words. */
    @Test
    public void legendButtonShowsTheLegend() throws Exception {
        MapTestSupport.loggedIn();
        MainActivity main = MapTestSupport.startMain();
        main.findViewById(R.id.legendButton).performClick();
        MapTestSupport.settle(100);
        // The button both stores the legend as visible and shows the legend panel with its labels.
        assertTrue(com.melletor.karttaselaincore.settings.AppSettings.isMapLegendVisible(main));
        assertEquals(View.VISIBLE, main.findViewById(R.id.map_info_panel_theme_legend).getVisibility());
        assertEquals("Avohakkuu", ((TextView) main.findViewById(R.id.avohakkuuTextView)).getText().toString());
        assertEquals("Harvennus", ((TextView) main.findViewById(R.id.harvennusTextView)).getText().toString());
        assertEquals("Ensiharvennus", ((TextView) main.findViewById(R.id.ensiharvennusTextView)).getText().toString());
        assertEquals("Muu hakkuutapa", ((TextView) main.findViewById(R.id.muuHakkuutapaTextView)).getText().toString());
    }

    /** The drawer's "lighten map" switch (on by default) stores the setting and the map is built anew. */
    @Test
    public void lightenMapRebuildsTheMap() throws Exception {
        MapTestSupport.loggedIn();
        MainActivity main = MapTestSupport.startMain();
        MapFragment before = MapTestSupport.mapFragment(main);
        ListView rows = main.findViewById(R.id.drawer_list_user_info);
        int position = -1;
        // Unlike MainActivityTest's tapRow, this scan checks that each item is a DrawerItem before
        // reading its id, and keeps the last match.
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            Object item = rows.getAdapter().getItem(i);
            if (item instanceof DrawerItem && ((DrawerItem) item).getId() == R.string.menu_lighten_map) {
                position = i;
            }
        }
        View row = rows.getAdapter().getView(position, null, rows);
        rows.performItemClick(row, position, position);
        // 600 ms covers the delayed write of the switch and the rebuild of the map fragment.
        MapTestSupport.settle(600);
        assertFalse(CorePreferences.isLightenMapEnabled(main));
        MapFragment after = MapTestSupport.mapFragment(main);
        assertNotNull(after);
        // A different fragment instance shows that the map was rebuilt.
        assertTrue(after != before);
    }

    /** A stored place refreshes the routes of the shown map view only: not of one a rebuild let go, nor once the screen is gone. */
    @Test
    public void storedPlaceRefreshesTheRoutesOfTheShownMapOnly() throws Exception {
        MapTestSupport.loggedIn();
        // The lifecycle is driven step by step without setup's visible step, keeping the
        // controller so the screen can be destroyed later.
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).create().start().postCreate(null).resume();
        MapTestSupport.settle(100);
        final int[] refreshes = {0};
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(screen.get());
        broadcasts.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                refreshes[0]++;
            }
        }, new IntentFilter("broadcast_route_colors_updated"));
        // A zoom-mode change rebuilds the map first; counting starts only afterwards, so a refresh
        // from a released map view would show up as an extra count.
        broadcasts.sendBroadcast(new Intent("broadcast_map_zoom_mode_changed"));
        MapTestSupport.settle(500);
        refreshes[0] = 0;
        broadcasts.sendBroadcast(new Intent("marker_added"));
        MapTestSupport.settle(500);
        // Exactly one refresh, from the map view now shown.
        assertEquals(1, refreshes[0]);

        // After destroy, marker_added must start no refresh at all.
        screen.pause().stop().destroy();
        MapTestSupport.settle(100);
        refreshes[0] = 0;
        broadcasts.sendBroadcast(new Intent("marker_added"));
        MapTestSupport.settle(500);
        assertEquals(0, refreshes[0]);
    }

    /** A text label on the map is drawn at the pixel size it is given, on a denser screen too. */
    @Test
    @Config(qualifiers = "xhdpi")
    public void mapLabelIsDrawnAtItsPixelSize() throws Exception {
        MapTestSupport.loggedIn();
        KsCoreMapView mapView = layOut(MapTestSupport.mapFragment(MapTestSupport.startMain()).getMapView());
        // The label size comes from a dimension resource, in pixels for the xhdpi configuration of
        // this test.
        int size = mapView.getResources().getDimensionPixelSize(R.dimen.map_stand_text_size);
        mapView.addOverlay(new TextLabelOverlay(mapView.getContext(), mapView.getCenter(), "12", Color.BLACK, true, size,
                true, 0, 0, Paint.Align.CENTER, null, 45, null));
        final List<Float> drawn = new ArrayList<>();
        // A Canvas subclass records the paint's text size on each drawText call for "12" instead
        // of drawing it.
        mapView.draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                if ("12".equals(text)) {
                    drawn.add(paint.getTextSize());
                }
            }
        });
        // 12sp at density 2
        assertEquals(24, size);
        assertFalse(drawn.isEmpty());
        // The label was drawn at the given pixel size, not scaled again for density.
        assertEquals(size, drawn.get(0), 0f);
    }

    /** A tile the stand-in refuses (layer without free use, no subscription) locks map browsing. */
    @Test
    public void aRefusedTileLocksMapBrowsing() throws Exception {
        Context context = MapTestSupport.loggedIn();
        // The map type is set before the screen starts, so the view is built for merikartta.
        CorePreferences.setMapType(context, MapLayer.findById(context, "merikartta"));
        MainActivity main = MapTestSupport.startMain();
        KsCoreMapView mapView = MapTestSupport.mapFragment(main).getMapView();
        assertTrue(mapView.getProjection() instanceof com.melletor.karttaselaincore.map.projection.Projection);
        assertEquals("free-1", mapView.getSubscriptionToken());

        MapLayer layer = CorePreferences.getMapType(context);
        // A tile layer is built the way the map builds one, with 512 px tiles, so that a tile can
        // be requested by hand.
        ErrorReportingWebTileLayer tiles = MapLayer.createWebTileLayer(layer, CorePreferences.getVisibleOverlays(context),
                mapView.getSubscriptionToken(), context, 512);
        // MapTile(5, 14, 26) is zoom 5, x 14 and y 26: the URL below puts 14 in TileCol and 26 in
        // TileRow.
        MapTile tile = new MapTile(5, 14, 26);
        String url = tiles.getTileURL(tile, false);
        assertTrue(url, url.startsWith("https://maps.tiles.example/v1/wmts?Service=WMTS&Request=GetTile&Version=1.0.0"
                + "&Layer=merikartta&LayerVersion=1&Style=default&TileMatrix=5&TileRow=26&TileCol=14&Token=free-1&DeviceId="));
        // The refused download returns no bitmap; after the settle the app is in offline mode and
        // the feature lock dialog is shown.
        assertNull(tiles.getBitmapFromURL(tile, url, new MapTileCache(context)));
        MapTestSupport.settle(500);

        assertTrue(CorePreferences.isOfflineMode(context));
        // The dialog's fragment tag is FeatureLockDialog's private static logTag, read by
        // reflection.
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag(logTagOf(FeatureLockDialog.class)));
    }

    /** Pinching out at the maximum zoom enters the extra zoom mode: the map is built anew with larger tiles. */
    @Test
    public void pinchingPastTheMaximumZoomEntersTheExtraZoomMode() throws Exception {
        Context context = MapTestSupport.loggedIn();
        MainActivity main = MapTestSupport.startMain();
        KsCoreMapView mapView = layOut(MapTestSupport.mapFragment(main).getMapView());
        mapView.setZoom(mapView.getMaxZoomLevel());
        mapView.setCenter(new LatLng(62.24, 25.75));
        MapTestSupport.settle(300);
        // The longitude span before the pinch is the measure of how much ground the view shows.
        double span = mapView.getBoundingBox().getLongitudeSpan();

        // The fingers move from 40 to 140 px either side of the centre, a pinch out beyond the
        // maximum zoom.
        pinch(mapView, 40, 140);
        MapTestSupport.settle(500);
        // An overzoom amount of 1 marks the extra zoom mode.
        assertEquals(1f, CorePreferences.getOverzoomAmount(context), 0f);
        // The fragment holds a new map view, which layOut gives the same 480 x 800 size.
        KsCoreMapView zoomed = layOut(MapTestSupport.mapFragment(main).getMapView());
        assertTrue(zoomed != mapView);
        // same zoom level and centre; 768 px tiles (512 x 1.5 for the screen density) show 2/3 of the ground
        assertEquals(mapView.getZoomLevel(), zoomed.getZoomLevel(), 0f);
        assertEquals(62.24, zoomed.getCenter().getLatitude(), 1e-4);
        assertEquals(25.75, zoomed.getCenter().getLongitude(), 1e-4);
        assertEquals(span * 2 / 3, zoomed.getBoundingBox().getLongitudeSpan(), span / 100);

        // pinching in leaves the mode
        pinch(zoomed, 140, 40);
        MapTestSupport.settle(500);
        assertEquals(0f, CorePreferences.getOverzoomAmount(context), 0f);
        // Leaving the mode restores the original span within 1%.
        assertEquals(span, layOut(MapTestSupport.mapFragment(main).getMapView()).getBoundingBox().getLongitudeSpan(), span / 100);
    }

    /**
     * The size estimate of the visible area, as the map screen shows it while an offline map is
     * being chosen: the tiles of the layer's own grid, or a message outside the supported area.
     */
    @Test
    public void offlineAreaEstimateCountsTheLayersTiles() throws Exception {
        Context context = MapTestSupport.loggedIn();
        // what OfflineActivity's "add" leaves behind, past its lock
        CorePreferences.setCreatingOfflineMap(context, true);
        MainActivity main = MapTestSupport.startMain();
        KsCoreMapView mapView = layOut(MapTestSupport.mapFragment(main).getMapView());
        // E 500000 N 6815744 is a tile corner of the TM35FIN grid at zoom 4 and above
        mapView.setZoom(10);
        mapView.setCenter(tm35Fin(500000, 6815744));
        MapTestSupport.settle(300);

        // 480 x 800 px at zoom 10 reach 240 and 400 px x 2^(z-10) each side of the corner at zoom z; with
        // one tile more on each side, zoom 14 down to 4 (the map's maximum 15 less one) give
        // 18x28 + 10x16 + 6x10 + 4x6 + 7x(4x4) = 860 tiles, x 20 / 1024 for a map of kind "maasto"
        assertEquals(Long.valueOf(16), TileTaskPool.estimateTileCount(mapView, CorePreferences.getMapType(context)));
        // The status bar shows the estimate: estimated_storage_required is formatted with 25
        // megabytes and a "#" in place of its second argument.
        TextView status = main.findViewById(R.id.syncStatusBarTextView);
        String estimate = String.format(main.getString(R.string.estimated_storage_required),
                String.format(main.getString(R.string.megabytes), 25), "#");
        // Only the text before "#" is compared, so whatever follows the megabytes isn't checked.
        assertTrue(status.getText().toString(), status.getText().toString().startsWith(estimate.split("#")[0]));

        // A centre far west of the grid corner lies outside the supported area: the estimate is -2
        // and the status shows the out-of-bounds message.
        mapView.setCenter(new LatLng(59.33, 18.07));
        MapTestSupport.settle(300);
        assertEquals(Long.valueOf(-2), TileTaskPool.estimateTileCount(mapView, CorePreferences.getMapType(context)));
        assertEquals(main.getString(R.string.offline_download_scrolled_outside_boundary), status.getText().toString());
    }

    /**
     * In offline mode a bundled maastokartta tile is drawn where its grid puts it; a ready
     * offline map's tile is not, without a valid subscription (OfflineTileLayer's check stays in force).
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void drawsTheBundledTilesButNoOfflineTileWithoutSubscription() throws Exception {
        Context context = MapTestSupport.loggedIn();
        // a ready offline map whose tile database (the app's TileStore) holds tile 6/28/52
        OfflineMapEntry offline = new OfflineMapEntry();
        offline.id = "alue-1";
        offline.name = "Alue";
        offline.mapId = "maastokartta";
        offline.mapOverlayIds = new ArrayList<>();
        offline.status = "ready";
        MapStore.getInstance(context).insertOfflineMap(offline);
        // The bundled maastokartta tile 5/14/26 is read from the assets; its file name is
        // CacheKeys.toFileName of the key with ".0" appended.
        String tileName = "preloaded_mapbox_tiles/" + CacheKeys.toFileName("maastokartta/5/14/26") + ".0";
        byte[] image = readAll(context.getAssets().open(tileName));
        // The same image is stored in the offline map's tile store as tile 6/28/52, under the
        // layer's quad-key cache key, with appendSuffix applied to the map id.
        TileStore.getInstance(context, "alue-1").saveTile(
                MapLayer.buildQuadKeyCacheKey(ViewUtils.appendSuffix(context, "maastokartta"), 28, 52, 6), image);
        // Offline mode is set before the screen starts, so the view is built without a data
        // connection, as the next check confirms.
        CorePreferences.setOfflineMode(context, true);
        MainActivity main = MapTestSupport.startMain();
        KsCoreMapView mapView = layOut(MapTestSupport.mapFragment(main).getMapView());
        assertFalse(mapView.useDataConnection());

        // the centre of tile 5/14/26 (E 368928..434464, N 6619136..6684672) at the view's centre
        mapView.setZoom(5);
        // The centre is the middle of the tile's ranges: (368928 + 434464) / 2 = 401696 and
        // (6619136 + 6684672) / 2 = 6651904.
        mapView.setCenter(tm35Fin(401696, 6651904));
        // The top-left pixel of the bundled image serves as the expected colour before the
        // lightening.
        int color = BitmapFactory.decodeByteArray(image, 0, image.length).getPixel(0, 0);
        int drawn = 0;
        // The loop runs up to 400 rounds: settle 50 ms, draw, read the pixel at (100, 200), sleep
        // 20 ms, until that pixel matches the lightened colour; the real sleep gives work outside
        // the looper time to finish.
        for (int i = 0; i < 400 && !sameColor(lightened(color), drawn); i++) {
            MapTestSupport.settle(50);
            drawn = draw(mapView).getPixel(100, 200);
            Thread.sleep(20);
        }
        // The hex value of the last drawn pixel goes into the failure message.
        assertTrue(Integer.toHexString(drawn), sameColor(lightened(color), drawn));

        // the offline map's tile layer, as the map holds it, reads nothing past the subscription check
        MapTileDownloader offlineTiles = null;
        // The tile provider's private mTileProviderList is read by reflection to find the module
        // whose source is an OfflineTileLayer.
        for (Object module : (List<?>) field(MapTileLayerArray.class, "mTileProviderList").get(mapView.getTileProvider())) {
            if (((MapTileDownloader) module).getTileSource() instanceof OfflineTileLayer) {
                offlineTiles = (MapTileDownloader) module;
            }
        }
        // The tile is keyed with the provider's cache key at 6/28/52, where the offline store
        // holds the image.
        MapTile tile = new MapTile(mapView.getTileProvider().getCacheKey(), 6, 28, 52);
        // The offline layer returns no drawable for the tile, and none reaches the memory cache
        // either.
        assertNull(((OfflineTileLayer) offlineTiles.getTileSource()).getDrawableFromTile(offlineTiles, tile, false));
        assertNull(offlineTiles.getCache().getMapTileFromMemory(tile));
    }

    /**
     * "Show on map" (the offline list's row tap stores the preview behind its licence lock, and the map
     * screen resumes): the area's outline is drawn on its corners, on TM35FIN and on the Mercator layer the
     * preview of an area downloaded there switches to.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void offlineMapPreviewOutlinesTheAreaInTheLayersProjection() throws Exception {
        Context context = MapTestSupport.loggedIn();
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).create().start().postCreate(null).resume();
        layOut(MapTestSupport.mapFragment(screen.get()).getMapView());
        // Each pass stores a ready area under the layer's id, with the same corners from 61.49 to
        // 61.51 N and 23.74 to 23.78 E.
        for (String mapId : new String[] {"maastokartta", "merikartta"}) {
            OfflineMapEntry area = new OfflineMapEntry();
            area.id = mapId;
            area.name = mapId;
            area.mapId = mapId;
            area.mapOverlayIds = new ArrayList<>();
            area.status = "ready";
            area.latSouthWest = area.latSouthEast = 61.49;
            area.latNorthWest = area.latNorthEast = 61.51;
            area.lonSouthWest = area.lonNorthWest = 23.74;
            area.lonSouthEast = area.lonNorthEast = 23.78;
            MapStore.getInstance(context).insertOfflineMap(area);
            // The preview is set while the screen is paused, so the resume that follows picks it
            // up, as when the map screen comes back from the offline list.
            screen.pause();
            CorePreferences.setOfflineMapPreview(context, area.id);
            screen.resume();
            // The map view is fetched again, because the preview can switch the layer and with it
            // the view.
            KsCoreMapView mapView = layOut(MapTestSupport.mapFragment(screen.get()).getMapView());
            MapTestSupport.settle(300);
            // The view is drawn with the preview, then again after its AreaPreviewOverlay is
            // removed, so the pixels that differ are the outline.
            Bitmap with = draw(mapView);
            // A copy of the overlay list is iterated, because removeOverlay changes the list.
            for (Overlay overlay : new ArrayList<>(mapView.getOverlays())) {
                if (overlay instanceof AreaPreviewOverlay) {
                    mapView.removeOverlay(overlay);
                }
            }
            Bitmap without = draw(mapView);
            // The south-west and north-east corners must each have an outlined pixel near their
            // projected position.
            for (LatLng corner : new LatLng[] {new LatLng(61.49, 23.74), new LatLng(61.51, 23.78)}) {
                PointF at = mapView.getProjection().toPixels(corner, null);
                assertTrue(mapId + " " + at, outlined(with, without, at));
            }
        }
    }

    private static Bitmap draw(View view) {
        // The 480 x 800 bitmap matches the size layOut gives the map view.
        Bitmap screen = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(screen);
        // as the map's parent draws it: moved by its scroll
        canvas.translate(-view.getScrollX(), -view.getScrollY());
        view.draw(canvas);
        return screen;
    }

    /** Whether a pixel within 2 px of the point shows the preview's colour (#552196F3) over what lies under it. */
    private static boolean outlined(Bitmap with, Bitmap without, PointF at) {
        // Scans the 5 x 5 pixels around the rounded point.
        for (int x = Math.round(at.x) - 2; x <= Math.round(at.x) + 2; x++) {
            for (int y = Math.round(at.y) - 2; y <= Math.round(at.y) + 2; y++) {
                // Outside the bitmap the pixel beneath counts as 0, and the check below skips such
                // pixels.
                int under = x < 0 || y < 0 || x >= 480 || y >= 800 ? 0 : without.getPixel(x, y);
                // Each RGB channel is the alpha-0x55 blend of the preview colour over the pixel
                // beneath, (85 * p + 170 * u) / 255; for example, blue 0xF3 over a white 0xFF
                // gives (85 * 243 + 170 * 255) / 255 = 251.
                int expected = 0xff000000;
                for (int shift = 0; shift < 24; shift += 8) {
                    expected |= ((0x55 * ((0x2196F3 >> shift) & 0xff) + (255 - 0x55) * ((under >> shift) & 0xff)) / 255) << shift;
                }
                // A pixel counts only if something was drawn there without the overlay, the
                // overlay changed it, and the result matches the blend within 2 per channel.
                if (under != 0 && with.getPixel(x, y) != under && sameColor(expected, with.getPixel(x, y))) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The colour of a pixel under the lighten-map filter (white at 0x96 over it, on by default). */
    private static int lightened(int color) {
        // Each channel is white at alpha 0x96 (150) over the colour, (255 * 150 + c * 105) / 255:
        // c = 0 gives 150 and c = 255 stays 255.
        int out = 0xff000000;
        for (int shift = 0; shift < 24; shift += 8) {
            out |= ((255 * 0x96 + ((color >> shift) & 0xff) * (255 - 0x96)) / 255) << shift;
        }
        return out;
    }

    private static boolean sameColor(int a, int b) {
        // All four bytes, alpha included, may differ by at most 2, which allows for rounding in
        // the blending.
        for (int shift = 0; shift < 32; shift += 8) {
            if (Math.abs(((a >> shift) & 0xff) - ((b >> shift) & 0xff)) > 2) {
                return false;
            }
        }
        return true;
    }

    private static byte[] readAll(java.io.InputStream in) throws Exception {
        // try-with-resources closes the stream once all of its bytes are read.
        try (java.io.InputStream stream = in) {
            return stream.readAllBytes();
        }
    }

    private static java.lang.reflect.Field field(Class<?> type, String name) throws Exception {
        // getDeclaredField also finds private fields, but only those declared on the given class
        // itself.
        java.lang.reflect.Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private static KsCoreMapView layOut(KsCoreMapView mapView) {
        // Measures and lays the view out at exactly 480 x 800, then settles 100 ms so the map can
        // react to its size; the same view is returned for chaining.
        mapView.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        mapView.layout(0, 0, 480, 800);
        MapTestSupport.settle(100);
        return mapView;
    }

    private static LatLng tm35Fin(double east, double north) {
        // Inverse-projects a TM35FIN easting and northing to degrees; proj4j keeps longitude in x
        // and latitude in y, hence the swap in LatLng.
        ProjCoordinate point = Tm35FinProjection.crs.inverseProject(new ProjCoordinate(east, north), new ProjCoordinate());
        return new LatLng(point.y, point.x);
    }

    /** Two fingers about the view's centre, moved from the given half distance to the other. */
    private static void pinch(View view, float fromHalf, float toHalf) {
        // Two fingers, ids 0 and 1, both at y 400, one either side of x 240.
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = i;
            ids[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            at[i] = new MotionEvent.PointerCoords();
            at[i].x = 240 + (i == 0 ? -fromHalf : fromHalf);
            at[i].y = 400;
        }
        long t = SystemClock.uptimeMillis();
        // The pointer index of the second finger's down and up is packed into the action with
        // ACTION_POINTER_INDEX_SHIFT.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        // The first finger goes down alone, with a pointer count of 1; the second joins 10 ms
        // later.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_POINTER_DOWN | second, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
        // Ten moves 20 ms apart step the half distance linearly: from 40 to 140 the first move is
        // at 50 and the last at 140.
        for (int step = 1; step <= 10; step++) {
            float half = fromHalf + (toHalf - fromHalf) * step / 10f;
            at[0].x = 240 - half;
            at[1].x = 240 + half;
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 + step * 20, MotionEvent.ACTION_MOVE, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
        }
        // The second finger lifts first, then the first finger, which ends the gesture.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 250, MotionEvent.ACTION_POINTER_UP | second, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 260, MotionEvent.ACTION_UP, 1, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    private static String logTagOf(Class<?> type) throws Exception {
        // Reads a static field named logTag; get(null) works because the field is static.
        java.lang.reflect.Field field = type.getDeclaredField("logTag");
        field.setAccessible(true);
        return (String) field.get(null);
    }
}
