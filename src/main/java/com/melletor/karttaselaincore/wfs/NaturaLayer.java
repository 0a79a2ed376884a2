/*
 * Styles Natura area features. They have no icon, a parsed colour with a tiled pattern fill and a
 * solid outline. The name is the subtitle, with two detail rows: the area identifier and a
 * formatted change date.
 */
package com.melletor.karttaselaincore.wfs;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PathEffect;
import android.text.Spanned;

import com.melletor.karttaselaincore.R;

import java.util.LinkedHashMap;

import org.json.JSONObject;

public class NaturaLayer extends MapFeatureStyle {
    NaturaLayer(JSONObject json){
        super(json);
    }

    @Override
    int getIconResId() {
        return MapFeatureStyle.hiddenValue;
    }

    @Override
    int getColorRes() {
        // A colour integer parsed from hex, not a resource id, handed directly to Paint.setColor
        // by WfsFeature.
        return Color.parseColor("#9905cc7a");
    }

    @Override
    PathEffect getPathEffect() {
        return null;
    }

    @Override
    int getFillPatternResId() {
        // A value other than defaultValue makes WfsFeature add a repeating pattern shader to the
        // fill paint.
        return R.drawable.ic_wfs_natura_pattern;
    }

    @Override
    public int getTitleResId() {
        return R.string.wfs_title_natura;
    }

    @Override
    String getTitle(Context context) {
        // Null when nimi is absent.
        return getJson().optString("nimi", null);
    }

    @Override
    Spanned getDescription() {
        return null;
    }

    @Override
    LinkedHashMap<String, String> getDetails(Context context) {
        LinkedHashMap<String, String> details = new LinkedHashMap<>();

        details.put("natura -tunnus", getJson().optString("naturatunn"));
        // Only the change date is formatted; naturatunn is shown as stored.
        details.put("muutosp\u00e4iv\u00e4m\u00e4\u00e4r\u00e4", formatDate(getJson().optString("muutospvm")));

        return details;
    }
}
