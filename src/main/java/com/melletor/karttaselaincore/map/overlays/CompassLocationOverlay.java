/*
 * Shows the user's location on the map and works out a heading, first from the rotation vector
 * sensor or, if that cannot be registered, from the accelerometer and magnetometer together. Each
 * sensor event turns a rotation matrix into an azimuth, smooths it through a CircularAverage and
 * stores it in degrees in sensorBearing. Both sensor events and location updates call
 * updateBearing. It limits how often it runs, then sets the inherited mBearing from the GPS course
 * or from the declination-corrected sensor azimuth, and notifies the BearingListener only when the
 * change is large enough. Sensor events arrive only between registerSensors and unregisterSensors.
 */
package com.melletor.karttaselaincore.map.overlays;

import android.content.Context;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.view.MotionEvent;

import com.melletor.karttaselaincore.settings.CorePreferences;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.overlay.GpsLocationProvider;
import com.mapbox.mapboxsdk.overlay.UserLocationOverlay;
import com.mapbox.mapboxsdk.views.MapView;

/**
 * Implements location overlay:
 * - shows the user location on the map
 * - finds the compass heading and notifies listeners
 */
public class CompassLocationOverlay extends BearingLocationOverlay implements SensorEventListener {
    /**
     * Callback for heading changes, in degrees, after the time and size thresholds in
     * updateBearing have been met.
     */
    public interface BearingListener {
        void onBearingChanged(double bearing);
    }

    // Listen to hardware motion sensors
    private final SensorManager sensorManager;

    // Sensors for providing compass direction
    private final Sensor rotationVectorSensor;
    private final Sensor accelerometerSensor;
    private final Sensor magnetometerSensor;

    // Arrays used by different algorithms for calculating heading
    private float[] accelerometerValues;
    private float[] magnetometerValues;
    private float[] rotationVector;
    private float[] rotationMatrix;
    private float[] inclinationMatrix;
    private float[] orientationValues;

    /**
     * Smoothed sensor azimuth in degrees; it stays NaN until the first usable sensor event, and
     * updateBearing does nothing while it is NaN.
     */
    private double sensorBearing = Double.NaN;  // direction from sensors

    // true if sensors were registered
    private boolean sensorsRegistered;

    // Minimum amount of change in bearing before we fire event
    private final double minBearingChange;

    // Minimum time between updates in milliseconds
    private final double minIntervalMillis;

    // Last notified bearing in degrees
    private double lastNotifiedBearing = Double.NaN;

    // Time of the last bearing update in milliseconds
    private long lastUpdateMillis = -1;

    private BearingListener bearingListener;
    private CircularAverage smoother;

    /**
     * The smoothing window, the minimum bearing change in degrees and the minimum interval in
     * milliseconds are fixed here. Any of the three sensors may be null if the device lacks it,
     * which registerSensors checks.
     */
    public CompassLocationOverlay(Context context, GpsLocationProvider myLocationProvider, MapView mapView,
                                  int sensorAverageWindowSize, double minBearingChange, int minTimeIntervalMillis) {
        super(myLocationProvider, mapView);
        this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        this.rotationVectorSensor = this.sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        this.accelerometerSensor = this.sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        this.magnetometerSensor = this.sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        this.accelerometerValues = new float[3];
        this.magnetometerValues = new float[3];
        this.rotationVector = new float[3];
        this.rotationMatrix = new float[9];
        this.inclinationMatrix = new float[9];
        this.orientationValues = new float[3];
        this.minBearingChange = minBearingChange;
        this.minIntervalMillis = minTimeIntervalMillis;
        this.smoother = new CircularAverage(sensorAverageWindowSize);
    }

    /**
     * With location tracking on and a known position, a double tap zooms in around the user's
     * location instead of the tapped point; otherwise the default double-tap handling runs.
     */
    @Override
    public boolean onDoubleTap(final MotionEvent e, final MapView mapView) {

        LatLng myLocation = getMyLocation();
        if (CorePreferences.isTrackLocationEnabled(mContext) && myLocation != null) {
            return mapView.zoomInFixing(myLocation, false);
        }

        return super.onDoubleTap(e, mapView);
    }

    /**
     * The rotation vector sensor is preferred. The accelerometer and magnetometer pair is
     * registered only when that sensor is missing or its registration fails.
     */
    public void registerSensors() {
        boolean res = false;

        if (rotationVectorSensor != null) {
            res = sensorManager.registerListener(
                    this,
                    rotationVectorSensor,
                    SensorManager.SENSOR_DELAY_UI);
        }

        boolean accRes = false;
        if (!res && (accelerometerSensor != null && magnetometerSensor != null)) {
            accRes = sensorManager.registerListener(
                    this,
                    accelerometerSensor,
                    SensorManager.SENSOR_DELAY_UI);

            res = sensorManager.registerListener(
                    this,
                    magnetometerSensor,
                    SensorManager.SENSOR_DELAY_UI);
            // The pair counts as registered if either of the two registrations succeeded.
            res |= accRes;
        }

        sensorsRegistered = res;

    }

    /**
     * Unregisters every sensor that exists, whichever ones registerSensors actually used, so it is
     * harmless to call when nothing was registered.
     */
    public void unregisterSensors() {
        if (rotationVectorSensor != null) sensorManager.unregisterListener(this, rotationVectorSensor);

        if (accelerometerSensor != null && magnetometerSensor != null) {
            sensorManager.unregisterListener(this, accelerometerSensor);
            sensorManager.unregisterListener(this, magnetometerSensor);
        }

        sensorsRegistered = false;
    }

    /**
     * Returns the last heading chosen by updateBearing, which may be the GPS course rather than
     * the compass.
     */
    public double getBearing() {
        return mBearing;
    }

    public void setBearingListener(BearingListener listener) {
        this.bearingListener = listener;
    }

    /**
     * The accelerometer and magnetometer cases each keep the latest reading of their own sensor
     * and rebuild the matrix from both stored readings.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        boolean valid = false;

        switch (event.sensor.getType()) {
            case Sensor.TYPE_ACCELEROMETER:
                System.arraycopy(event.values, 0, accelerometerValues, 0, 3);
                // getRotationMatrix returns false when it cannot build a matrix, for instance
                // while the other stored reading is still all zeros, so no azimuth is taken from
                // it.
                valid = SensorManager.getRotationMatrix(rotationMatrix, inclinationMatrix,
                        accelerometerValues, magnetometerValues);
                break;
            case Sensor.TYPE_MAGNETIC_FIELD:
                System.arraycopy(event.values, 0, magnetometerValues, 0, 3);
                valid = SensorManager.getRotationMatrix(rotationMatrix, inclinationMatrix,
                        accelerometerValues, magnetometerValues);
                break;
            case Sensor.TYPE_ROTATION_VECTOR:
                System.arraycopy(event.values, 0, rotationVector, 0, 3);
                // Only the first three vector components are copied, which is enough for
                // getRotationMatrixFromVector to build the matrix.
                SensorManager.getRotationMatrixFromVector(rotationMatrix, rotationVector);
                valid = true;
                break;
        }

        // orientationValues[0] is the azimuth in radians, in the range -π to π, so sensorBearing
        // falls between -180 and 180 degrees.
        if (valid) {
            SensorManager.getOrientation(rotationMatrix, orientationValues);
            smoother.add(orientationValues[0]);
            sensorBearing = Math.toDegrees(smoother.getAverage());
        }

        // Called even for unusable readings, so the last good sensorBearing is still re-checked
        // against the time limit.
        updateBearing();
    }

    float[] scratchVector = new float[3];
    float[] scratchMatrix = new float[9];

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * A new fix can change which source computeBearing picks, so the bearing is re-evaluated as
     * well.
     */
    @Override
    public void onLocationChanged(Location location, GpsLocationProvider source) {
        super.onLocationChanged(location, source);
        updateBearing();
    }

    // Update mBearing based on sensor readings and location

    private void updateBearing() {
        if (!Double.isNaN(sensorBearing)) {
            // lastUpdateMillis starts at -1, so the first call always passes this time check.
            if ((System.currentTimeMillis() - lastUpdateMillis) > minIntervalMillis) {
                if (mLocation == null) {
                    mBearing = sensorBearing;
                } else {
                    // Once a location is known, the heading comes from computeBearing rather than
                    // the raw sensor value.
                    double target = computeBearing(mLocation);
                    mBearing = target;
                }

                // If there's only a small change in bearing then we don't
                // need to do anything
                if (Double.isNaN(lastNotifiedBearing) ||
                        Math.abs(lastNotifiedBearing - mBearing) >= minBearingChange) {

                    lastNotifiedBearing = mBearing;

                    // Example: with a threshold of 5 and a last notified value of 90, a new
                    // bearing of 93 is dropped and 96 is sent. The map is redrawn only when there
                    // is a location to draw.
                    if (bearingListener != null) bearingListener.onBearingChanged(mBearing);
                    if (mLocation != null) invalidate();
                }
                // The timestamp is updated even when no notification was sent, so the interval is
                // counted from the last evaluation.
                lastUpdateMillis = System.currentTimeMillis();
            }
        }
    }

    /**
     * Stopping location following also switches off map auto-rotation in the preferences if it was
     * on.
     */
    @Override
    public void disableFollowLocation() {
        if(CorePreferences.isMapAutoRotationEnabled(mContext)) {
            CorePreferences.setMapAutoRotationEnabled(mContext, false);
        }
        super.disableFollowLocation();
    }

    private double computeBearing(Location location) {
        double retVal = 0.0;

        // Above 1 m/s, a fix that carries a course uses that GPS course. Otherwise the magnetic
        // sensor azimuth is turned into a true heading by adding the local declination, for
        // example 10 + 8 = 18 degrees.
        if (location.getSpeed() > 1.0f && location.hasBearing()) {
            retVal = location.getBearing();
        } else {
            retVal = sensorBearing + declinationFor(location).getDeclination();
        }

        return retVal;
    }

    /**
     * Builds the geomagnetic model for the fix's latitude, longitude and altitude at the current
     * time, which is where the declination comes from.
     */
    private GeomagneticField declinationFor(Location location) {
        return new GeomagneticField((float) location.getLatitude(),
                (float) location.getLongitude(),
                (float) location.getAltitude(),
                System.currentTimeMillis());
    }

    /**
     * Returning false leaves touch events to the map and the other overlays.
     */
    @Override
    public boolean onTouchEvent(final MotionEvent event, MapView mapView) {
        return false;
    }
}
