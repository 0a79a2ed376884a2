/*
 * Styles features whose title and category are not read from the feature JSON. Instead they are
 * looked up in the synced code table by the integer featurecode property. The outline is dashed
 * and uses a parsed colour, with no fill pattern. An optional additional code adds one more
 * looked-up detail row.
 */
package com.melletor.karttaselaincore.wfs;

import android.content.Context;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.PathEffect;
import android.text.Spanned;

import com.melletor.karttaselaincore.R;
import com.melletor.karttaselaincore.database.sync.SyncDatabase;

import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class MeteLayer extends MapFeatureStyle {
    MeteLayer(JSONObject json) {
        super(json);
    }

    @Override
    int getIconResId() {
        return R.drawable.ic_wfs_mete;
    }

    @Override
    int getColorRes() {
        // The value is a colour integer parsed from a hex string, not a resource id; WfsFeature
        // passes it straight to Paint.setColor.
        return Color.parseColor("#99408a27");
    }

    @Override
    PathEffect getPathEffect() {
        // The intervals alternate on and off lengths, so the stroke draws 10 units, skips 20 and
        // starts at phase 0.
        return new DashPathEffect(new float[] { 10, 20 }, 0);
    }

    @Override
    int getFillPatternResId() {
        return MapFeatureStyle.defaultValue;
    }

    @Override
    public int getTitleResId() {
        return R.string.wfs_title_mete;
    }

    @Override
    String getTitle(Context context) {
        try {
            // getInt throws JSONException when featurecode is missing or not numeric, and the
            // title then becomes null.
            return SyncDatabase.getInstance(context)
                    .getMultiCodeByKoodi(getJson().getInt("featurecode"))
                    .selite;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    Spanned getDescription() {
        return null;
    }

    @Override
    LinkedHashMap<String, String> getDetails(Context context) {
        LinkedHashMap<String, String> details;
        try {
            details = new LinkedHashMap<>();

            details.put("kategoria", SyncDatabase.getInstance(context)
                    .getMultiCodeByKoodi(getJson().getInt("featurecode")).ryhma);

            // optInt returns -1 when the key is absent or unparsable, so the check below skips the
            // row; a code of 0 still adds it.
            int additional = getJson().optInt("featureadditionalcode", -1);
            if (additional > -1) {
                details.put("lis\u00e4m\u00e4\u00e4re", SyncDatabase.getInstance(context)
                        .getMultiCodeByLisa(additional)
                        .selite);
            }

            return details;
        } catch (JSONException e) {
            e.printStackTrace();
            // When featurecode cannot be read, the whole map is null rather than partly filled.
            return null;
        }
    }
}
