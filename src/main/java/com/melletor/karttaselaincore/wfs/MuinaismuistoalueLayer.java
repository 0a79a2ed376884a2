/*
 * Styles ancient-monument area features. They have no icon, and are drawn with a parsed colour and
 * a tiled pattern fill. The subtitle comes from kohdenimi, and there are two detail rows, one of
 * them a formatted date.
 */
package com.melletor.karttaselaincore.wfs;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PathEffect;
import android.text.Spanned;

import com.melletor.karttaselaincore.R;

import java.util.LinkedHashMap;

import org.json.JSONObject;

public class MuinaismuistoalueLayer extends MapFeatureStyle {
    MuinaismuistoalueLayer(JSONObject json) {
        super(json);
    }

    @Override
    int getIconResId() {
        // hiddenValue is also what WfsFeature.getItemId reports for these areas, in place of a
        // drawable id.
        return MapFeatureStyle.hiddenValue;
    }

    @Override
    int getColorRes() {
        return Color.parseColor("#99ff0000");
    }

    @Override
    PathEffect getPathEffect() {
        return null;
    }

    @Override
    int getFillPatternResId() {
        // Because this differs from defaultValue, WfsFeature.createFillPaint decodes it and
        // attaches a repeating pattern shader.
        return R.drawable.ic_wfs_muinaismuistoalue_pattern;
    }

    @Override
    public int getTitleResId() {
        return R.string.wfs_title_muinaismuistoalue;
    }

    @Override
    String getTitle(Context context) {
        // Null when kohdenimi is absent.
        return getJson().optString("kohdenimi", null);
    }

    @Override
    LinkedHashMap<String, String> getDetails(Context context) {
        LinkedHashMap<String, String> details = new LinkedHashMap<>();

        details.put("laji", getJson().optString("laji"));
        // digipvm is passed through the shared formatDate before display.
        details.put("digitointip\u00e4iv\u00e4m\u00e4\u00e4r\u00e4", formatDate(getJson().optString("digipvm")));

        return details;
    }

    @Override
    Spanned getDescription() {
        return null;
    }
}
