/*
 * Starts the app against the stub back end and checks its first screen, a stored mobile-device
 * flag and the PNG written by the start helper. The stub is stopped in finally, so it does not
 * outlive a failed assertion.
 */
package com.zenvoto.mobile_terminal.activities;

import static org.junit.Assert.assertTrue;

import com.leu.leutankapp.R;
import com.zenvoto.mobile_terminal.activities.fragments.stations.StationsViewTabsFragment;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.station.view.Preferences;
import backend.BackendStub;
import host.StartApp;
import testsupport.Backend;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

    @Test
    public void appStartsOnTheStationsAndTheStartCommandWritesItsPng() throws Exception {
        BackendStub backend = Backend.start();
        try {
            MainActivity activity = StartApp.launch(backend);
            assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content) instanceof StationsViewTabsFragment);
            assertTrue(Preferences.getBoolean(activity, "is_mobile_device_key"));

            File png = new File("target/app-start-test.png");
            // Deleting the file first means a file left by an earlier run cannot pass the size
            // check.
            png.delete();
            StartApp.writePng(activity, png);
            assertTrue(png.length() > 1000);
        } finally {
            backend.stop();
        }
    }
}
