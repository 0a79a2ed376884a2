/*
 * Styles features from a species-observation layer whose properties arrive as a JSON object. The
 * icon depends on the species' Finnish name. There is no line colour, dash or fill pattern. The
 * layer-wide title resource is shown above a per-feature subtitle taken from that same name.
 * WfsFeature calls these overrides to build its paints, its titles and its detail rows.
 */
package com.melletor.karttaselaincore.wfs;

import android.content.Context;
import android.graphics.PathEffect;
import android.text.Spanned;

import com.melletor.karttaselaincore.R;

import java.util.LinkedHashMap;

import org.json.JSONObject;

public class EliolajiLayer extends MapFeatureStyle {
    EliolajiLayer(JSONObject json) {
        super(json);
    }

    @Override
    public int getIconResId() {
        // Calling equals on the literal means a missing name, which optString turns into null
        // here, falls to the else branch.
        if ("liito-orava".equals(getJson().optString("suomenkielinennimi", null))) {
            return R.drawable.ic_wfs_eliolaji_liitoorava;
        } else {
            // Every other species, including features with no name at all, gets this drawable.
            return R.drawable.ic_wfs_eliolaji_vaarantunut;
        }
    }

    @Override
    public int getColorRes() {
        return MapFeatureStyle.defaultValue;
    }

    @Override
    PathEffect getPathEffect() {
        return null;
    }

    @Override
    public int getFillPatternResId() {
        return MapFeatureStyle.defaultValue;
    }

    @Override
    public int getTitleResId() {
        return R.string.wfs_title_eliolaji;
    }

    @Override
    public String getTitle(Context context) {
        // The null fallback makes the subtitle null when the name key is absent, not empty.
        return getJson().optString("suomenkielinennimi", null);
    }

    @Override
    Spanned getDescription() {
        return null;
    }

    @Override
    public LinkedHashMap<String, String> getDetails(Context context) {
        // LinkedHashMap keeps the rows in the order they are put.
        LinkedHashMap<String, String> details = new LinkedHashMap<>();

        details.put("eli\u00f6lajiryhm\u00e4", getJson().optString("elioryhma2"));
        details.put("havaintopaikka", getJson().optString("havaintopaikannimi"));
        details.put("havaintopaikan kuvaus", getJson().optString("havaintopaikankuvaus"));
        getJson().optString("alkupaivamaara");
        // The date string is passed through the shared formatDate before it is shown.
        details.put("havaintoaika", formatDate(getJson().optString("alkupaivamaara")));

        return details;
    }
}
