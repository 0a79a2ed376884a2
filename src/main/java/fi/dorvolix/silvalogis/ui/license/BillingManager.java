/*
 * Runs a purchase of a single sku through a BillingHelper and reports each outcome to the rest of
 * the app as local broadcasts. startSetup builds the helper and, once setup succeeds, queries the
 * inventory. If the sku is already owned, the inventory listener asks the user whether to use that
 * purchase; otherwise it launches the purchase flow. Either way the purchase is then consumed, and
 * the consume listener broadcasts its signature and JSON. The listeners share the billingHelper
 * field, so startSetup must run before they are used, and getHelper returns null until then.
 */
package fi.dorvolix.silvalogis.ui.license;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import fi.dorvolix.silvalogis.R;
import fi.dorvolix.silvalogis.billing.BillingHelper;
import fi.dorvolix.silvalogis.billing.BillingResult;
import fi.dorvolix.silvalogis.billing.Inventory;
import fi.dorvolix.silvalogis.billing.Purchase;

public class BillingManager {
    private static final String logTag = "a";
    /**
     * Application context taken once in the constructor and used for every LocalBroadcastManager
     * call.
     */
    private Context appContext;

    /**
     * Used to show the reuse dialog, read its strings and launch the purchase flow.
     */
    private android.support.v7.app.AppCompatActivity activity;
    private String sku;

    /**
     * Handed to launchPurchaseFlow together with the sku and the purchase listener.
     */
    private int requestCode = 854561;

    private BillingHelper billingHelper;

    /**
     * startSetup joins these three parts, with two number strings between them, into the Base64
     * public key that the helper uses.
     */
    private String publicKeyPart1= "YOUR_LICENSE_KEY_PART_1";
    private String publicKeyPart2 = "YOUR_LICENSE_KEY_PART_2";
    private String publicKeyPart3 = "YOUR_LICENSE_KEY_PART_3";

    public BillingManager(android.support.v7.app.AppCompatActivity activity, String sku) {
        this.activity = activity;
        appContext = this.activity.getApplicationContext();
        this.sku = sku;
    }

    /**
     * Sent only after a successful consume; receivers get both the signature and the raw purchase
     * JSON as string extras.
     */
    private void broadcastPurchaseConsumed(String signature, String purchaseJsonData) {
        // Sending consumption finished broadcast.
        Intent intent = new Intent("iab_purchase_consumed");
        intent.putExtra("extra_signature", signature);
        intent.putExtra("extra_purchase_json_data", purchaseJsonData);
        android.support.v4.content.LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
    }

    /**
     * Receivers get the reason as the enum constant's name, so renaming a FailureReason constant
     * changes the broadcast payload.
     */
    private void broadcastFailed(FailureReason failureReason) {
        // Sending failure broadcast.
        Intent intent = new Intent("iab_purchase_failed");
        intent.putExtra("extra_purchase_error", failureReason.name());
        android.support.v4.content.LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
    }

    private void broadcastCanceled() {
        // Sending canceled broadcast.
        Intent intent = new Intent("iab_purchase_canceled");
        android.support.v4.content.LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
    }

    /**
     * Sent just before consume starts, on both the new-purchase and the reuse path, so receivers
     * hear a separate consume outcome after it.
     */
    private void broadcastFinished() {
        // Sending finish broadcast.
        Intent intent = new Intent("iab_purchase_finished");
        android.support.v4.content.LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
    }

    /**
     * Returns null until startSetup has run.
     */
    public BillingHelper getHelper() {
        return billingHelper;
    }

    /**
     * Builds the key as part1 + "713" + part2 + "7" + part3 and creates a new helper on each call,
     * replacing any earlier one.
     */
    public void startSetup() {
        String base64EncodedPublicKey = publicKeyPart1 + Integer.toString(713);
        base64EncodedPublicKey += publicKeyPart2 + Integer.toString( 7);
        base64EncodedPublicKey += publicKeyPart3;

        // Create the helper, passing it our activity and the public key to verify signatures with
        billingHelper = new BillingHelper(activity, base64EncodedPublicKey);

        // Start setup. The specified listener will be called once setup completes.
        billingHelper.startSetup(new BillingHelper.SetupFinishedListener() {
            @Override
            public void onSetupFinished(BillingResult result) {
                // Have we been disposed of in the meantime? If so, quit.
                if (billingHelper == null) {
                    Log.d(logTag, "In-app purchase setup finished, but app was closed in meantime.");
                    broadcastCanceled();
                    return;
                }

                // A failed setup ends the flow with BILLING_SETUP_FAILED; the inventory is queried
                // only after a successful setup.
                if (!result.isSuccess()) {
                    Log.d(logTag, "Problem setting up In-app Billing: " + result);
                    broadcastFailed(FailureReason.BILLING_SETUP_FAILED);
                    return;
                }

                Log.d(logTag, "In-app purchase setup successful. Querying inventory.");
                billingHelper.queryInventory(inventoryListener);
            }
        });
    }

    /**
     * Field initializers run when the manager is constructed, so this listener exists before
     * startSetup hands it to queryInventory.
     */
    BillingHelper.QueryInventoryFinishedListener inventoryListener = new BillingHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(BillingResult result, Inventory inventory) {
            Log.d(logTag, "Query inventory finished.");

            // Have we been disposed of in the meantime? If so, quit.
            if (billingHelper == null) return;

            // Is it a failure?
            if (result.isFailure()) {
                Log.d(logTag, "Error querying inventory: " + result);
                // A response code of 1 is broadcast as a cancel; any other failure code is
                // broadcast as INVENTORY_QUERY_FAILED.
                if (result.getResponse() != 1) {
                    broadcastFailed(FailureReason.INVENTORY_QUERY_FAILED);
                }
                else {
                    broadcastCanceled();
                }
                return;
            }

            Log.d(logTag, "Query inventory was successful.");

            // A null result means the sku is not owned yet, so the purchase flow is launched
            // instead of the dialog.
            final Purchase existingPurchase = inventory.getPurchase(sku);

            if (existingPurchase != null) {

                Log.d(logTag, "Existing purchase found.");

                // Yes sends finished and then consumes the owned purchase, and no sends canceled.
                // Closing the dialog with back or an outside touch runs neither button listener,
                // so no broadcast is sent.
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder
                        .setMessage(activity.getString(R.string.purchase_already_paid))
                        .setCancelable(true)
                        .setPositiveButton(activity.getString(R.string.yes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                broadcastFinished();
                                billingHelper.consume(existingPurchase, consumeListener);
                            }
                        })
                        .setNegativeButton(activity.getString(R.string.no), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                broadcastCanceled();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.setCanceledOnTouchOutside(true);
                alert.show();
            }
            else {
                billingHelper.launchPurchaseFlow(activity, sku, requestCode, purchaseListener);
            }

            Log.d(logTag, "Inventory query finished.");

        }
    };

    /**
     * Response -1005 is broadcast as canceled and other failures as IAB_PURCHASE_FAILED. On
     * success the new purchase is consumed right away.
     */
    BillingHelper.PurchaseFinishedListener purchaseListener = new BillingHelper.PurchaseFinishedListener() {
        @Override
        public void onPurchaseFinished(BillingResult result, Purchase purchase) {
            if (result.isFailure()) {
                // Oh noes, there was a problem.
                Log.d(logTag, "Error purchasing: " + result);
                if (result.getResponse() != -1005) {
                    broadcastFailed(FailureReason.IAB_PURCHASE_FAILED);
                }
                else {
                    broadcastCanceled();
                }
            }
            else {
                broadcastFinished();
                // Consume the purchase
                billingHelper.consume(purchase, consumeListener);
            }
        }
    };

    /**
     * Last step of both paths: success broadcasts the purchase data, response 1 counts as a
     * cancel, and any other failure counts as CONSUME_FAILED.
     */
    BillingHelper.ConsumeFinishedListener consumeListener =
            new BillingHelper.ConsumeFinishedListener() {
                @Override
                public void onConsumeFinished(Purchase purchase, BillingResult result) {
                    Log.d(logTag, "Consumption finished. Purchase: " + purchase + ", result: " + result);

                    // Have we been disposed of in the meantime? If so, quit.
                    if (billingHelper == null) return;

                    if (result.isSuccess()) {
                        broadcastPurchaseConsumed(purchase.getSignature(), purchase.getJsonData());
                        Log.d(logTag, "End consumption flow.");
                    }
                    else {
                        if (result.getResponse() == 1) {
                            broadcastCanceled();
                        }
                        else {
                            broadcastFailed(FailureReason.CONSUME_FAILED);
                        }
                    }
                }
            };

    /**
     * One constant per stage that can fail; the name travels as the extra_purchase_error string.
     */
    public enum FailureReason {
        BILLING_SETUP_FAILED,
        INVENTORY_QUERY_FAILED,
        IAB_PURCHASE_FAILED,
        CONSUME_FAILED
    }
}
