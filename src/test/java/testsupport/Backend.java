package testsupport;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MenuItem;
import android.widget.PopupMenu;

import androidx.core.content.FileProvider;

import com.leu.leutankapp.R;
import com.zenvoto.mobile_terminal.activities.MainActivity;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

import app.receipts.storage.ReceiptDatabaseHelper;
import app.station.view.ServerConfig;
import backend.BackendStub;

/**
 * Starts the back-end stand-in on a free port with the shipped data and points the app at it; runs
 * the main looper while the app works.
 */
public final class Backend {

    private Backend() {
    }

    public static BackendStub start() throws IOException {
        BackendStub stub = BackendStub.start(0, "stubs/backend-data.json");
        ServerConfig.baseUrl = stub.url();
        return stub;
    }

    /**
     * The receipt store and FileProvider's roots are kept per process: each test starts them again
     * on its own application's files.
     */
    public static ReceiptDatabaseHelper freshReceiptStore() throws Exception {
        Field instance = ReceiptDatabaseHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        return ReceiptDatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
    }

    /** Picks an entry of the toolbar's menu. */
    public static void menu(MainActivity activity, int item) {
        activity.findViewById(R.id.right_nav_menu_button).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        MenuItem entry = menu.getMenu().findItem(item);
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(entry);
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Runs the main looper until the condition holds, for ten seconds at most. */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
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
