/*
 * Wraps one product's JSON text. It keeps the raw string for toString and, in the constructor,
 * copies productId, type, price, title and description out of it.
 */
package fi.dorvolix.silvalogis.billing;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    String sku;
    String type;
    String price;
    String title;
    String description;
    String json;
    String productId;

    public SkuDetails(String sku, String json) throws JSONException {
        this.sku = sku;
        this.json = json;
        // Malformed JSON throws JSONException from here. optString returns an empty string for a
        // missing key instead of failing, so absent fields never abort construction.
        JSONObject o = new JSONObject(json);
        this.productId = o.optString("productId");
        this.type = o.optString("type");
        this.price = o.optString("price");
        this.title = o.optString("title");
        this.description = o.optString("description");
    }

    public String getProductId() {
        return productId;
    }

    @Override
    public String toString() {
        return "SkuDetails:" + json;
    }
}
