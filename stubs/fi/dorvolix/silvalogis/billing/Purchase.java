/*
 * Stand-in for the app's Play in-app billing helper (not in the first commit): a purchase as
 * the store reports it, its JSON data and its signature. The stand-in store never makes one.
 */
package fi.dorvolix.silvalogis.billing;

public class Purchase {
    private final String jsonData;
    private final String signature;

    public Purchase(String jsonData, String signature) {
        this.jsonData = jsonData;
        this.signature = signature;
    }

    public String getJsonData() {
        return jsonData;
    }

    public String getSignature() {
        return signature;
    }

    @Override
    public String toString() {
        return "Purchase:" + jsonData;
    }
}
