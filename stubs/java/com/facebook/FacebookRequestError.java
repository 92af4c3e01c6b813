// Stand-in for the Facebook SDK 3: signs in and answers for the stand-in account in stand-in-accounts.properties; nothing leaves the machine.
package com.facebook;

/**
 * The error of a failed Graph request.
 */
public final class FacebookRequestError {
    private final int errorCode;
    private final String errorMessage;

    FacebookRequestError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
