// Stand-in for the services library's Result: anything that carries a Status.
package com.google.android.gms.common.api;

public interface Result {

    Status getStatus();
}
