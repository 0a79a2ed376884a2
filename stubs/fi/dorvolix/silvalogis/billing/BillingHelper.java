/*
 * Stand-in for the app's Play in-app billing helper (not in the first commit). There is no
 * Play store behind it, so it answers unpaid: setup succeeds, the inventory holds no purchase,
 * a purchase flow ends as failed (billing unavailable) and a consumption fails (item not owned).
 * It never grants anything. Callers: sl/ui/license/BillingManager.java, LicenseActivity.java.
 */
package fi.dorvolix.silvalogis.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.Collections;

public class BillingHelper {

    public interface SetupFinishedListener {
        void onSetupFinished(BillingResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(BillingResult result, Inventory inventory);
    }

    public interface PurchaseFinishedListener {
        void onPurchaseFinished(BillingResult result, Purchase purchase);
    }

    public interface ConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, BillingResult result);
    }

    /** The public key would verify the store's signatures; the stand-in gets no signed data. */
    public BillingHelper(Context context, String base64PublicKey) {
    }

    public void startSetup(SetupFinishedListener listener) {
        listener.onSetupFinished(new BillingResult(BillingResult.RESPONSE_OK, "Setup successful."));
    }

    public void queryInventory(QueryInventoryFinishedListener listener) {
        listener.onQueryInventoryFinished(new BillingResult(BillingResult.RESPONSE_OK, "Inventory refresh successful."),
                new Inventory(Collections.<String, Purchase>emptyMap()));
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, PurchaseFinishedListener listener) {
        listener.onPurchaseFinished(new BillingResult(BillingResult.RESPONSE_BILLING_UNAVAILABLE,
                "Billing is not available, " + sku + " cannot be bought."), null);
    }

    /**
     * Whether the activity result belongs to a purchase flow. The stand-in's purchase flow starts
     * no activity, so no result is its own.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void consume(Purchase purchase, ConsumeFinishedListener listener) {
        listener.onConsumeFinished(purchase, new BillingResult(BillingResult.RESPONSE_ITEM_NOT_OWNED,
                "Item not owned: " + purchase));
    }
}
