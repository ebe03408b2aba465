// Stand-in for the sign-in SDK's request error, as returned by GraphResponse.getError().
package com.facebook;

public final class FacebookRequestError {

    private final String message;

    FacebookRequestError(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return message;
    }
}
