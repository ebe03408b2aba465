// Stand-in for the services library's "services not available" exception, declared by the place picker's intent builder.
package com.google.android.gms.common;

public class GooglePlayServicesNotAvailableException extends Exception {
}
