package app.drasalin;

import android.os.Looper;

import apiserver.ApiServer;

import java.util.concurrent.Callable;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The stand-in API server for the tests, started once, with fresh seed data for each test. */
final class Api {
    private static ApiServer server;

    static void fresh() {
        if (server == null) {
            server = ApiServer.start(0, null);
            System.setProperty("drasalin.api.url", "http://localhost:" + server.port() + "/api/");
        }
        server.reset();
    }

    /** Runs the main looper until the condition holds (HTTP answers arrive on other threads). */
    static void await(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 10000;
        try {
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) {
                    return;
                }
                Thread.sleep(10);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        fail("timed out");
    }
}
