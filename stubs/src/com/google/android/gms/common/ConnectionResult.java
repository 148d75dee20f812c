// Stand-in for Google Play services (a device program, not served by the registry): the status
// codes the app compares with.
package com.google.android.gms.common;

/**
 * Status of the phone's Play services.
 */
public final class ConnectionResult {

    /**
     * Only SUCCESS is defined; the library has many more status codes.
     */
    public static final int SUCCESS = 0;

    private ConnectionResult() {
    }
}
