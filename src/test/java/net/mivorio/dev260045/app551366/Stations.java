/*
 * Gives tests the station server's base URL and starts that server on port 8000, taking a
 * BindException to mean the server already runs in this JVM.
 */
package net.mivorio.dev260045.app551366;

import java.io.IOException;
import java.net.BindException;

import stubs.StationServer;

/** Starts the station server on the port the station data name, once per JVM. */
final class Stations {

    static final String BASE = "http://localhost:8000/";

    private Stations() {
    }

    static void start() throws IOException {
        try {
            new StationServer(8000);
        } catch (BindException e) {
            // Already serving: started by an earlier test (each Robolectric sandbox loads this
            // class anew).
        }
    }
}
