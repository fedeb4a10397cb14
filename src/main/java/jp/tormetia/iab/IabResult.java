/*
 * Immutable pair of an int code and a message. Success means exactly code 0, so any other code,
 * positive from the store or negative from the helper, is a failure.
 */
package jp.tormetia.iab;

/**
 * Outcome of an in-app billing operation: a Play response code (0 means OK) or one of the
 * negative IABHELPER_* codes from {@link IabHelper}, with a message for logs.
 */
public class IabResult {

    private final int mResponse;
    private final String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        mMessage = message;
    }

    public int getResponse() {
        return mResponse;
    }

    public String getMessage() {
        return mMessage;
    }

    /**
     * True only for BILLING_RESPONSE_RESULT_OK (0).
     */
    public boolean isSuccess() {
        return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        // The exact negation of isSuccess; no third state exists.
        return !isSuccess();
    }
}
