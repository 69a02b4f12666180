// Stand-in for the Android device that hosts the app: under Robolectric it starts the back-end
// stand-in, points the app at it, launches MainActivity as the launcher would and writes a PNG of
// what the screen shows. Run it with the README's start command.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import androidx.core.content.FileProvider;

import com.squareup.picasso.PicassoProvider;
import com.zenvoto.mobile_terminal.activities.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.station.view.ServerConfig;
import backend.BackendStub;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws IOException {
        BackendStub backend = BackendStub.start(0, System.getProperty("data", "stubs/backend-data.json"));
        try {
            MainActivity activity = launch(backend);
            File png = new File(System.getProperty("png", "target/app-start.png"));
            writePng(activity, png);
            System.out.println("screen written to " + png.getAbsolutePath());
        } finally {
            backend.stop();
        }
    }

    /**
     * Starts the manifest's providers and the launcher activity, as the device does, and lets the
     * first screen load for up to two seconds.
     */
    public static MainActivity launch(BackendStub backend) {
        ServerConfig.baseUrl = backend.url();
        Robolectric.setupContentProvider(PicassoProvider.class, "com.leu.leutankapp.com.squareup.picasso");
        Robolectric.buildContentProvider(FileProvider.class).create();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return activity;
    }

    public static void writePng(Activity activity, File png) throws IOException {
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        png.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
