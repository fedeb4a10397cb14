/*
 * Parses the fields the billing code needs once, at construction, and exposes them with the raw
 * strings through getters. Every field is final, so a Purchase never changes after it is built.
 */
package jp.tormetia.iab;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One in-app purchase, read from Play's INAPP_PURCHASE_DATA JSON and its signature.
 * The original JSON and signature are kept unchanged so they can be sent to the server.
 */
public class Purchase {

    private final String mOriginalJson;
    private final String mSignature;
    private final String mOrderId;
    private final String mSku;
    private final String mToken;

    /**
     * @param jsonPurchaseInfo the INAPP_PURCHASE_DATA string.
     * @param signature the INAPP_DATA_SIGNATURE string.
     * @throws JSONException when the purchase data is not a JSON object.
     */
    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
        // Parsed once here; the getters return the copies below and never parse again.
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        // optString gives "" for a missing key and converts a non-string value to text. So
        // {"productId":"gem100"} still builds, with sku "gem100", order id "" and token "".
        mOrderId = o.optString("orderId");
        mSku = o.optString("productId");
        mToken = o.optString("purchaseToken");
    }

    /** The product ID (productId). */
    public String getSku() {
        return mSku;
    }

    public String getOrderId() {
        return mOrderId;
    }

    /** The purchaseToken, used to consume the purchase. */
    public String getToken() {
        return mToken;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }
}
