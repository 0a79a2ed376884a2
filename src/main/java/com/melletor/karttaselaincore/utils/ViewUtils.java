package com.melletor.karttaselaincore.utils;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;

import com.melletor.karttaselaincore.R;
import com.melletor.karttaselaincore.settings.CorePreferences;
import com.melletor.karttaselaincore.settings.MapLayer;

public class ViewUtils {
    
    /** Send an ENTER key event to an View. */
    public static void simulateEnterKey(View view) {
        // Both key down and key up are dispatched, so listeners that act on either one see a
        // complete press.
        view.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER, 0));
        view.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER, 0));
    }
    
    /** Scale factor for the device screen density */
    public static double getScaleFactor(Context ctx) {
        //Constrain values between 1.5 and 2.5
        double scaleFactor = Math.max(1.5, Math.min(ctx.getResources().getDisplayMetrics().density, 2.5));
        // After clamping, the result is always 1.5, 2.0 or 2.5. For example, density 1.0 gives
        // 1.5, 1.75 gives 2.0 and 3.0 gives 2.5.
        if ((scaleFactor > 1.0) && (scaleFactor <= 1.5)) {
            scaleFactor = 1.5;
        }
        else if ((scaleFactor > 1.5) && (scaleFactor <= 2.0)) {
            scaleFactor = 2.0;
        }
        else if ((scaleFactor > 2.0) && (scaleFactor <= 2.5)) {
            scaleFactor = 2.5;
        }
        return scaleFactor;
    }
        
    public static int getTileSize(Context ctx, MapLayer mapLayer) {
        // A factor of 1.0 means 512 px tiles.
        double tileSize = 1.0;
        //Get tile size to request based on user's preference
        if(CorePreferences.isDpiScalingEnabled(ctx)) {
            tileSize = getScaleFactor(ctx);
        }
        //Overzoom
        if (CorePreferences.getOverzoomAmount(ctx) > 0) {
            // Overzoom multiplies by the scale factor even when high-resolution tiles are off. For
            // example, overzoom 2 on density 2.0 gives 512 * 1.0 * 2 * 2.0 = 2048, which is capped
            // to 2000.
            tileSize *= CorePreferences.getOverzoomAmount(ctx) * getScaleFactor(ctx);
        }
        //Maximum tile dimension is 2000px
        return Math.min((int) (512 * tileSize), 2000);
    }
        
    /** Append the file suffix defined in Settings to a string */
    public static String appendSuffix(Context ctx, String name) {
        return name + "." + CorePreferences.getFileSuffix(ctx);
    }

    /** Format route length */
    public static String formatRouteLength(Context ctx, double length) {
            String lengthString;
            // Exactly 1000 is still formatted in meters. A length of 1500 passes 1.5 to the
            // kilometers format.
            if (length > 1000) {
                    lengthString = String.format(ctx.getString(R.string.route_length_value_kilometers), length/1000.0);
            } else {
                    lengthString = String.format(ctx.getString(R.string.route_length_value_meters), length);
            }
            return lengthString;
    }

    /** Format route area */
    public static String formatRouteArea(Context ctx, Double area) {
        // Divides square meters by 10000 to get hectares, so 25000 becomes 2.5 ha.
        double converted = area / 10000.0;
        return String.format(ctx.getString(R.string.route_area_value_ha), converted);
    }
}
