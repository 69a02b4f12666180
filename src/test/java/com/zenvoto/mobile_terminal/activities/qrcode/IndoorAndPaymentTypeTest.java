/*
 * Covers the indoor station's QR code screen and the payment type screen. For the QR screen, the
 * app shows a match code, polls the back end's IndoorStatus entry for it, and the test plays the
 * cashier terminal by editing that entry. setUp only stores the user and payment type and stops
 * short of launching, because each test launches MainActivity itself after any setup it needs.
 * polls reads the app's poll counter from the stub, and terminal and the tests wait on it before
 * changing state.
 */
package com.zenvoto.mobile_terminal.activities.qrcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.leu.leutankapp.R;
import com.zenvoto.mobile_terminal.activities.MainActivity;
import com.zenvoto.mobile_terminal.activities.fragments.stations.StationsViewTabsFragment;
import com.zenvoto.mobile_terminal.activities.fueling.mileage.MileageFragment;
import com.zenvoto.mobile_terminal.activities.fueling.pin_code.PinCodeFragment;
import com.zenvoto.mobile_terminal.activities.payment.login.LoginFragment;
import com.zenvoto.mobile_terminal.activities.payment.type.PaymentTypeFragment;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import app.station.view.Preferences;
import backend.BackendStub;
import host.StartApp;
import testsupport.Backend;

@RunWith(RobolectricTestRunner.class)
public class IndoorAndPaymentTypeTest {

    /**
     * Positions of the drawer menu items opened through Backend.menu.
     */
    private static final int MENU_STATIONS = 0;
    private static final int MENU_PAYMENT_TYPE = 3;

    private BackendStub backend;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        backend = Backend.start();
        Preferences.putString(RuntimeEnvironment.getApplication(), "username_current_user", "anna");
        Preferences.putString(RuntimeEnvironment.getApplication(), "payment_type_value", "FUEL_CARD_PAYMENT");
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    private Fragment screen() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    private void awaitScreen(Class<? extends Fragment> screen) {
        Backend.await(() -> screen.isInstance(screen()));
    }

    /** Opens the QR code screen of the indoor station and returns its match code. */
    private String openIndoorStation() {
        // A new activity is launched on each call, so one test can open the indoor station twice,
        // each time from a fresh start.
        activity = StartApp.launch(backend);
        Backend.await(() -> ((RecyclerView) activity.findViewById(R.id.stations_rv)).getChildCount() == 5);
        ((RecyclerView) activity.findViewById(R.id.stations_rv)).getChildAt(4).performClick();
        awaitScreen(QrCodeFragment.class);
        return screen().getArguments().getString("transaction_match_code");
    }

    /** Plays the cashier terminal's part once the app has polled the match code. */
    private void terminal(String matchCode, Consumer<JsonObject> change) {
        // The IndoorStatus entry for the match code only appears once the app has polled. Waiting
        // for a first poll ensures there is an entry to change.
        Backend.await(() -> polls(matchCode) > 0);
        backend.update(data -> change.accept(data.getAsJsonObject("IndoorStatus").getAsJsonObject(matchCode)));
    }

    private int polls(String matchCode) {
        AtomicInteger polls = new AtomicInteger();
        backend.update(data -> {
            JsonObject status = data.getAsJsonObject("IndoorStatus").getAsJsonObject(matchCode);
            // Returns 0 while the back end has no entry for the match code.
            polls.set(status == null ? 0 : status.get("Polls").getAsInt());
        });
        return polls.get();
    }

    private AlertDialog awaitDialog(int title) {
        Backend.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(title), ((TextView) dialog.findViewById(R.id.dialog_title)).getText().toString());
        return dialog;
    }

    private static String decode(ImageView view) throws Exception {
        // The shown drawable is assumed to be a BitmapDrawable. Its ARGB pixels are copied row by
        // row with the bitmap width as stride, then passed to the QR reader through a
        // HybridBinarizer. If no code is found the reader throws, so the test fails.
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
    }

    @Test
    public void indoorStationShowsItsMatchCodeAndPollsUntilThePinScreen() throws Exception {
        String matchCode = openIndoorStation();
        assertEquals(matchCode, decode(activity.findViewById(R.id.qr_code_iv)));

        // Waiting for two polls shows that polling repeats before the terminal answers.
        Backend.await(() -> polls(matchCode) >= 2);
        terminal(matchCode, status -> status.addProperty("Status", "WAITING_FOR_MOBILEAUTH_RESPONSE"));
        awaitScreen(PinCodeFragment.class);
    }

    @Test
    public void requestedMileageOpensTheMileageScreenAndAnErrorCodeTheServerError() {
        String matchCode = openIndoorStation();
        terminal(matchCode, status -> {
            status.addProperty("Status", "WAITING_FOR_MOBILEAUTH_RESPONSE");
            status.addProperty("RequestMileage", true);
        });
        awaitScreen(MileageFragment.class);

        String failing = openIndoorStation();
        // An error code in the status, without a waiting status, aborts the transaction. The
        // dialog message ends with the code in brackets, here " [5]".
        terminal(failing, status -> status.addProperty("Code", 5));
        AlertDialog error = awaitDialog(R.string.transaction_aborted_title);
        assertTrue(((TextView) error.findViewById(R.id.dialog_message)).getText().toString().endsWith(" [5]"));
        error.findViewById(R.id.dialog_positive_button).performClick();
        awaitScreen(StationsViewTabsFragment.class);
    }

    @Test
    public void cancelDialogsYesStopsPollingAndReturnsToTheStations() throws Exception {
        String matchCode = openIndoorStation();
        activity.onBackPressed();
        awaitDialog(R.string.ask_cancel_transaction_title).findViewById(R.id.dialog_positive_button).performClick();
        awaitScreen(StationsViewTabsFragment.class);
        // Exactly one child in the content container and an empty back stack mean no view or
        // back-stack entry of the QR screen is left behind.
        assertEquals(1, ((ViewGroup) activity.findViewById(R.id.content)).getChildCount());
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());

        int polls = polls(matchCode);
        // The poll timer runs on its own thread, so real time has to pass. An unchanged count
        // after 2.5 s and an idle shows polling has stopped.
        Thread.sleep(2500);
        Backend.idle();
        assertEquals(polls, polls(matchCode));
    }

    @Test
    public void leavingTheScreenThroughTheMenuEndsItsPollTimer() {
        // Threads that exist before the screen opens are excluded. Of the threads added
        // afterwards, only those named like java.util.Timer's default "Timer-" names are kept, and
        // exactly one must remain.
        Set<Thread> timers = new HashSet<>(Thread.getAllStackTraces().keySet());
        openIndoorStation();
        Set<Thread> pollTimers = new HashSet<>(Thread.getAllStackTraces().keySet());
        pollTimers.removeAll(timers);
        pollTimers.removeIf(thread -> !thread.getName().startsWith("Timer-"));
        assertEquals(1, pollTimers.size());

        Backend.menu(activity, MENU_STATIONS);
        awaitScreen(StationsViewTabsFragment.class);
        // Leaving through the menu must end that timer thread, not just hide the screen.
        Backend.await(() -> pollTimers.stream().noneMatch(Thread::isAlive));
    }

    @Test
    public void withoutConnectionTheNoInternetDialogShows() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, opening the QR screen must show the no-connection dialog.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        openIndoorStation();
        awaitDialog(R.string.no_internet_connection_title);
        ((QrCodeFragment) screen()).stopPolling();
    }

    @Test
    public void loggedOutTheChosenPaymentTypeIsStoredAndTheLoginOpens() {
        activity = StartApp.launch(backend);
        Backend.menu(activity, MENU_PAYMENT_TYPE);
        activity.findViewById(R.id.other_payment_item).performClick();
        Backend.idle();
        // Logged out, the choice is only stored locally, and the login screen opens.
        assertEquals("OTHER_PAYMENT", Preferences.getString(activity, "payment_type_value"));
        awaitScreen(LoginFragment.class);

        // Choosing the type that is already stored leaves the payment type screen in place.
        Backend.menu(activity, MENU_PAYMENT_TYPE);
        activity.findViewById(R.id.other_payment_item).performClick();
        Backend.idle();
        assertTrue(screen() instanceof PaymentTypeFragment);
    }

    @Test
    public void loggedInTheBackEndSwitchesTheTypeOrItsErrorChangesNothing() {
        Preferences.putBoolean(RuntimeEnvironment.getApplication(), "user_is_logged_in", true);
        activity = StartApp.launch(backend);
        Backend.menu(activity, MENU_PAYMENT_TYPE);
        activity.findViewById(R.id.other_payment_item).performClick();
        awaitScreen(StationsViewTabsFragment.class);
        assertEquals("OTHER_PAYMENT", Preferences.getString(activity, "payment_type_value"));
        // Logged in, the change must reach the back end's user record as well as the local
        // preference.
        backend.update(data -> assertEquals("OTHER_PAYMENT",
                data.getAsJsonObject("Users").getAsJsonObject("anna").get("PaymentType").getAsString()));

        // With the back end stopped, the switch request fails. The dialog shows, and the stored
        // type keeps its previous value.
        backend.stop();
        Backend.menu(activity, MENU_PAYMENT_TYPE);
        activity.findViewById(R.id.fleet_card_item).performClick();
        awaitDialog(R.string.change_payment_failure_title);
        assertEquals("OTHER_PAYMENT", Preferences.getString(activity, "payment_type_value"));
    }
}
