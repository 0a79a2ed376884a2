/*
 * Styles point features of an ancient-monument layer, using a fixed icon and default colour and
 * fill. The title comes from kohdenimi, and six detail rows are read from the feature JSON. It is
 * the only layer among these with a description: an HTML link built from the mjtunnus identifier.
 */
package com.melletor.karttaselaincore.wfs;

import android.content.Context;
import android.graphics.PathEffect;
import android.text.Html;
import android.text.Spanned;

import com.melletor.karttaselaincore.R;

import java.util.LinkedHashMap;

import org.json.JSONObject;

public class MuinaismuistoLayer extends MapFeatureStyle {
    MuinaismuistoLayer(JSONObject json) {
        super(json);
    }

    @Override
    int getIconResId() {
        return R.drawable.ic_wfs_muinaismuisto;
    }

    @Override
    int getColorRes() {
        return MapFeatureStyle.defaultValue;
    }

    @Override
    PathEffect getPathEffect() {
        return null;
    }

    @Override
    int getFillPatternResId() {
        return MapFeatureStyle.defaultValue;
    }

    @Override
    public int getTitleResId() {
        return R.string.wfs_title_muinaismuisto;
    }

    @Override
    String getTitle(Context context) {
        // With the null fallback the subtitle is null when kohdenimi is absent.
        return getJson().optString("kohdenimi", null);
    }

    @Override
    LinkedHashMap<String, String> getDetails(Context context) {
        LinkedHashMap<String, String> details = new LinkedHashMap<>();

        // Single-argument optString never returns null, so each of the six rows is always put,
        // even when the data lacks the key.
        details.put("tunnus", getJson().optString("mjtunnus"));
        details.put("tyyppi", getJson().optString("tyyppi"));
        details.put("ajoitus", getJson().optString("ajoitus"));
        details.put("alatyyppi", getJson().optString("alatyyppi"));
        details.put("kuvaus", getJson().optString("kuvaus"));
        // The creation date goes through the shared formatDate; the other rows are shown raw.
        details.put("luontip\u00e4iv\u00e4m\u00e4\u00e4r\u00e4", formatDate(getJson().optString("luontipvm")));

        return details;
    }

    @Override
    Spanned getDescription() {
        // Html.fromHtml turns the anchor into a Spanned with a link span, whose target ends with
        // the same mjtunnus shown in the tunnus row.
        return Html.fromHtml("<a href=\"https://www.kyppi.fi/palveluikkuna/mjreki/read/asp/r_kohde_det.aspx?KOHDE_ID="
                + getJson().optString("mjtunnus") +"\">Kohde muinaisj\u00e4\u00e4nn\u00f6srekisteriss\u00e4</a>"
        );
    }
}
