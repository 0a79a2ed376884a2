/*
 * Styles groundwater-area features. They have no icon, a parsed colour, a tiled pattern fill and a
 * dashed outline. The subtitle is pvaluenimi, and three detail rows are copied from the JSON
 * without any date formatting.
 */
package com.melletor.karttaselaincore.wfs;

import android.content.Context;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.PathEffect;
import android.text.Spanned;

import com.melletor.karttaselaincore.R;

import java.util.LinkedHashMap;

import org.json.JSONObject;

public class PohjavesialueLayer extends MapFeatureStyle {
    PohjavesialueLayer(JSONObject json){
        super(json);
    }

    @Override
    int getIconResId() {
        return MapFeatureStyle.hiddenValue;
    }

    @Override
    int getFillPatternResId() {
        // Not defaultValue, so WfsFeature.createFillPaint tiles this drawable as a shader.
        return R.drawable.ic_wfs_pohjavesialue_pattern;
    }

    @Override
    int getColorRes() {
        // A colour integer parsed from hex, passed as-is to Paint.setColor.
        return Color.parseColor("#99247ab0");
    }

    @Override
    public int getTitleResId() {
        return R.string.wfs_title_pohjavesialue;
    }

    @Override
    PathEffect getPathEffect() {
        // A new DashPathEffect is built on each call, with 10 units drawn and 20 skipped, the same
        // pattern as MeteLayer.
        return new DashPathEffect(new float[] { 10, 20 }, 0);
    }

    @Override
    String getTitle(Context context) {
        // Null when pvaluenimi is absent.
        return getJson().optString("pvaluenimi", null);
    }

    @Override
    Spanned getDescription() {
        return null;
    }

    @Override
    LinkedHashMap<String, String> getDetails(Context context) {
        LinkedHashMap<String, String> details = new LinkedHashMap<>();

        // Single-argument optString never returns null, so all three rows are always present.
        details.put("tunnus", getJson().optString("pvaluetunn"));
        details.put("alatyyppi", getJson().optString("subtype"));
        details.put("luokka", getJson().optString("pvalueluok"));

        return details;
    }
}
