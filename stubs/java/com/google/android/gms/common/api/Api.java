// Stand-in for the services library's Api token: names a service a client is built with (every service works on every client here).
package com.google.android.gms.common.api;

/** O is the type of the options the service takes when it is added to a client. */
public final class Api<O> {

    public Api() {
    }
}
