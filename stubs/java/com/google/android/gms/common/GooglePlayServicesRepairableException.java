// Stand-in for the services library's "services need repair" exception, declared by the place picker's intent builder.
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
}
