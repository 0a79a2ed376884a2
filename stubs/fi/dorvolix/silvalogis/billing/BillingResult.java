/*
 * Stand-in for the app's Play in-app billing helper (not in the first commit): the result of a
 * billing call, a response code (0 is OK, as in Play billing) and a message.
 */
package fi.dorvolix.silvalogis.billing;

public class BillingResult {
    public static final int RESPONSE_OK = 0;
    /** Play billing's BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE. */
    public static final int RESPONSE_BILLING_UNAVAILABLE = 3;
    /** Play billing's BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED. */
    public static final int RESPONSE_ITEM_NOT_OWNED = 8;

    private final int response;
    private final String message;

    public BillingResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public int getResponse() {
        return response;
    }

    public boolean isSuccess() {
        return response == RESPONSE_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "BillingResult: " + message + " (response: " + response + ")";
    }
}
