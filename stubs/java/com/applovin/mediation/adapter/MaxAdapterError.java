// Stand-in for AppLovin MAX's adapter errors (an ad mediation service, not rebuilt).
package com.applovin.mediation.adapter;

public class MaxAdapterError {
    public static final MaxAdapterError UNSPECIFIED = new MaxAdapterError(-5200, "Unspecified Error");
    public static final MaxAdapterError NO_FILL = new MaxAdapterError(204, "No Fill");
    public static final MaxAdapterError BAD_REQUEST = new MaxAdapterError(-5203, "Bad Request");
    public static final MaxAdapterError NOT_INITIALIZED = new MaxAdapterError(-5205, "Not Initialized");

    private final int errorCode;
    private final String errorMessage;
    private final int thirdPartyErrorCode;
    private final String thirdPartyErrorMessage;

    public MaxAdapterError(int errorCode, String errorMessage) {
        this(errorCode, errorMessage, 0, "");
    }

    public MaxAdapterError(int errorCode, String errorMessage, int thirdPartyErrorCode, String thirdPartyErrorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.thirdPartyErrorCode = thirdPartyErrorCode;
        this.thirdPartyErrorMessage = thirdPartyErrorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public int getThirdPartyErrorCode() {
        return thirdPartyErrorCode;
    }

    @Override
    public String toString() {
        return "MaxAdapterError(" + errorCode + " " + errorMessage + ", " + thirdPartyErrorCode + " " + thirdPartyErrorMessage + ")";
    }
}
