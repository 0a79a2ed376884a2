package com.melletor.karttaselaincore.wfs;

import android.content.Context;
import android.graphics.PathEffect;
import android.text.Spanned;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Abstract base class for styling features on the map: icons, colors, stroke properties
 * and details display.
 */
public abstract class MapFeatureStyle {

	/**
	 * Shared marker values, -1 by default.
	 */
	public static int highestZoomValue = -1;
	public static int defaultValue = -1;
	public static int hiddenValue = -1;

	/**
	 * JSON object containing feature properties
	 */
	private JSONObject json;

	/**
	 * Constructor for MapFeatureStyle.
	 *
	 * @param json JSONObject containing feature properties
	 */
	MapFeatureStyle(JSONObject json) {
		// Held without copying; later changes to the passed object show through getJson().
		this.json = json;
	}

	/**
	 * Gets the JSON properties of this feature.
	 *
	 * @return JSON object with feature properties
	 */
	JSONObject getJson() {
		return json;
	}

	/**
	 * Returns the feature title for marker display.
	 *
	 * @param context Context for resource access
	 * @return Displayable title string
	 */
	abstract String getTitle(Context context);

	/**
	 * Returns the color for drawing feature edges.
	 *
	 * @return Color integer
	 */
	abstract int getColorRes();

	/**
	 * Returns the stroke width of the feature line.
	 *
	 * @return Stroke width
	 */
	int getStrokeWidth() { return defaultValue; }

	/**
	 * Returns the vector line style (e.g., dashed).
	 *
	 * @return PathEffect for line styling
	 */
	abstract PathEffect getPathEffect();

	/**
	 * Returns the maximum zoom level for this feature
	 *
	 * @return Maximum zoom level
	 */
	int getMaxZoom() { return highestZoomValue; }

	/**
	 * Returns the description text for the feature.
	 *
	 * @return Styled Spanned text for display
	 */
	abstract Spanned getDescription();

	/**
	 * Returns the icon resource for the marker.
	 *
	 * @return Drawable resource ID for icon
	 */
	abstract int getIconResId();

	/**
	 * Returns the fill pattern resource for areas, or defaultValue for a plain fill.
	 *
	 * @return Drawable resource ID for the fill pattern
	 */
	abstract int getFillPatternResId();

	/**
	 * Returns the fixed title of the layer type.
	 *
	 * @return String resource ID for the title
	 */
	abstract int getTitleResId();

	/**
	 * Returns all details of the marker for display.
	 *
	 * @param context Context for resource access
	 * @return LinkedHashMap containing detail titles and values
	 */
	abstract LinkedHashMap<String, String> getDetails(Context context);

	/**
	 * Formats a date string from database format to display format.
	 * Converts from "yyyy-MM-dd" to "dd.MM.yyyy"
	 *
	 * @param inputString Input date string in "yyyy-MM-dd" format
	 * @return Formatted date string in "dd.MM.yyyy" format, or original string if parsing fails
	 */
	String formatDate(String inputString) {
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
			Date parsedDate = sdf.parse(inputString);
			SimpleDateFormat outputFormat = new SimpleDateFormat("dd.MM.yyyy",  Locale.getDefault());
			return outputFormat.format(parsedDate);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return inputString;
	}

}
