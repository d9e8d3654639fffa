// Stand-in for the InMobi SDK's request status (com.inmobi.ads.InMobiAdRequestStatus).
package com.inmobi.ads;

public class InMobiAdRequestStatus {
    /**
     * Only five of the InMobi SDK's status codes exist here.
     */
    public enum StatusCode { NO_FILL, EARLY_REFRESH_REQUEST, REQUEST_TIMED_OUT, GDPR_COMPLIANCE_ENFORCED, REPETITIVE_LOAD }

    private final StatusCode statusCode;
    private final String message;

    public InMobiAdRequestStatus(StatusCode statusCode, String message) {
        this.statusCode = statusCode;
        this.message = message;
    }

    public StatusCode getStatusCode() { return statusCode; }
    public String getMessage() { return message; }
}
