/*
 * Stand-in for the app's Play in-app billing helper (not in the first commit): the purchases
 * the store holds for this user, by SKU.
 */
package fi.dorvolix.silvalogis.billing;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
    private final Map<String, Purchase> purchases;

    public Inventory(Map<String, Purchase> purchases) {
        this.purchases = new HashMap<String, Purchase>(purchases);
    }

    /** The purchase of the SKU, or null when the user owns none. */
    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }
}
