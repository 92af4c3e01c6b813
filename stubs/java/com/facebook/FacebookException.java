// Stand-in for the Facebook SDK 3: signs in and answers for the stand-in account in stand-in-accounts.properties; nothing leaves the machine.
package com.facebook;

public class FacebookException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public FacebookException(String message) {
        super(message);
    }
}
