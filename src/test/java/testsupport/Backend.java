package testsupport;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import app.station.view.ServerConfig;
import backend.BackendStub;

/**
 * Starts the back-end stand-in on a free port with the shipped data and points the app at it.
 */
public final class Backend {

    private Backend() {
    }

    public static BackendStub start() throws IOException {
        BackendStub stub = BackendStub.start(0, "stubs/backend-data.json");
        ServerConfig.baseUrl = stub.url();
        return stub;
    }

    /** Runs the main looper until the condition holds, for ten seconds at most. */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
