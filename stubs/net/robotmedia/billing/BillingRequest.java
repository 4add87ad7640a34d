/* Stand-in for the billing library's BillingRequest: only the response codes. */
package net.robotmedia.billing;

public class BillingRequest {
    public enum ResponseCode {
        RESULT_OK, RESULT_USER_CANCELED, RESULT_BILLING_UNAVAILABLE, RESULT_ERROR
    }
}
