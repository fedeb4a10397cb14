/*
 * Server reply parsed by Gson; the code that sends purchases reads only the success flag, through
 * isSuccess.
 */
package jp.tormetia.iab;

public class PaymentResponse {

    public boolean success;

    public int err_code;

    public String message;

    public String chargeId;

    public boolean isSuccess() {
        return success;
    }
}
