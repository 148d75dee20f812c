/*
 * Hands out one process-wide Otto bus, and the private constructor prevents instances.
 */
package dk.daltario.dialognet.server.event;

import com.squareup.otto.Bus;

public final class BusProvider {

    private static final Bus BUS = new Bus();

    public static Bus getBus() {
        return BUS;
    }

    private BusProvider() {
    }

}
