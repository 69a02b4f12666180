/*
 * Drives the station list, the pump screen and the fuelling paths that branch from a pump tap, in
 * Robolectric against a stub back end. setUp stores a logged-in user and the fleet-card payment
 * type before launching MainActivity, and tests override preferences through prefs before they
 * act. The helpers wait on the UI rather than sleeping: rows and awaitScreen poll until views or
 * fragments appear. Activities started for a result are built by hand from the captured intent,
 * and finish feeds their result back. Back-end state is read and changed through the stub's update
 * callback.
 */
package com.zenvoto.mobile_terminal.activities.fueling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.leu.leutankapp.R;
import com.zenvoto.mobile_terminal.activities.MainActivity;
import com.zenvoto.mobile_terminal.activities.PreAuthAmountActivity;
import com.zenvoto.mobile_terminal.activities.SaferPayActivity;
import com.zenvoto.mobile_terminal.activities.fragments.select_vehicle.lng_instructions.InstructionsActivity;
import com.zenvoto.mobile_terminal.activities.fueling.mileage.MileageFragment;
import com.zenvoto.mobile_terminal.activities.fueling.pin_code.PinCodeFragment;
import com.zenvoto.mobile_terminal.activities.fueling.pump_select.PumpSelectFragment;
import com.zenvoto.mobile_terminal.activities.fueling.refuelling.RefuellingFragment;
import com.zenvoto.mobile_terminal.activities.fueling.select_vehicle.SelectVehicleFragment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import backend.BackendStub;
import host.StartApp;
import testsupport.Backend;

@RunWith(RobolectricTestRunner.class)
public class StationsAndFuellingTest {

    private BackendStub backend;
    private MainActivity activity;

    /**
     * Takes alternating keys and values. A Boolean goes to putBoolean and an Integer to putInt;
     * anything else is cast to String, so a value of another type throws ClassCastException. An
     * odd count of arguments fails on the missing value at i + 1.
     */
    private static void prefs(Object... keysAndValues) {
        android.content.SharedPreferences.Editor editor =
                PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            Object value = keysAndValues[i + 1];
            if (value instanceof Boolean) {
                editor.putBoolean((String) keysAndValues[i], (Boolean) value);
            } else if (value instanceof Integer) {
                editor.putInt((String) keysAndValues[i], (Integer) value);
            } else {
                editor.putString((String) keysAndValues[i], (String) value);
            }
        }
        // commit writes synchronously, so the values are in place before the next step reads them.
        editor.commit();
    }

    @Before
    public void setUp() throws Exception {
        backend = Backend.start();
        // These are stored before launch, so the app starts logged in with the fleet-card payment
        // type.
        prefs("username_current_user", "anna", "payment_type_value", "FUEL_CARD_PAYMENT");
        activity = StartApp.launch(backend);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /**
     * Waits until the adapter count and the number of laid-out children both equal count, so
     * getChildAt returns a view for each index read below. Section headers count as rows:
     * stations(5) returns two headers and three station names.
     */
    private List<String> rows(int list, int text, int count) {
        Backend.await(() -> {
            RecyclerView view = activity.findViewById(list);
            return view != null && view.getAdapter().getItemCount() == count && view.getChildCount() == count;
        });
        RecyclerView view = activity.findViewById(list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            rows.add(((TextView) view.getChildAt(i).findViewById(text)).getText().toString());
        }
        return rows;
    }

    private List<String> stations(int count) {
        return rows(R.id.stations_rv, R.id.station_name_tv, count);
    }

    private Fragment screen() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    /**
     * Row counts headers too. Row 1 is the first entry under the favourites header, and row 3 is
     * the first under the second header. The wait for the pump grid ensures the pumps are drawn
     * before any tap.
     */
    private void openStation(int row, int pumps) {
        RecyclerView list = activity.findViewById(R.id.stations_rv);
        list.getChildAt(row).performClick();
        Backend.idle();
        rows(R.id.pumps_grid_rv, R.id.pump_number_tv, pumps);
    }

    /** Taps a pump once the screen's one-second guard against repeated taps has passed. */
    private void tapPump(int number) {
        // Advances the main looper's clock by one second, so the guard lets the tap through. Pump
        // numbers are 1-based, which is why the child index is number - 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ((RecyclerView) activity.findViewById(R.id.pumps_grid_rv)).getChildAt(number - 1).performClick();
    }

    private void awaitScreen(Class<? extends Fragment> screen) {
        Backend.await(() -> screen.isInstance(screen()));
    }

    private AlertDialog awaitDialog(int title) {
        // ShadowAlertDialog only tracks the most recently created dialog, so the wait also
        // requires it to be showing.
        Backend.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(title), ((TextView) dialog.findViewById(R.id.dialog_title)).getText().toString());
        return dialog;
    }

    /** Lets the started activity run its course and hands its result back to the pump screen. */
    private Intent finish(Activity started, Intent request) {
        // The pump screen only sees the outcome once receiveResult delivers the started activity's
        // code and intent with the original request. The idle lets the screen handle that result
        // before the caller asserts.
        Backend.await(started::isFinishing);
        shadowOf(activity).receiveResult(request, shadowOf(started).getResultCode(), shadowOf(started).getResultIntent());
        Backend.idle();
        return shadowOf(started).getResultIntent();
    }

    @Test
    public void stationsListHasFavouritesFirstAndTheSavedPreferencesDropStations() {
        assertEquals(List.of("Favourite stations", "Graz Nord", "Stations", "Linz Hafen", "Wien Mitte"), stations(5));

        prefs("charging_stations_available", true, "charging_stations_active", true, "pace_stations", true);
        // Menu item 0 reloads the station list, so the preferences just stored are applied.
        Backend.menu(activity, 0);
        assertEquals(List.of("Favourite stations", "Graz Nord", "Stations", "Linz Hafen", "Wien Mitte", "E-Charge Graz",
                "Pace Salzburg"), stations(7));

        prefs("fuel_type_search_value", "LNG");
        Backend.menu(activity, 0);
        assertEquals(List.of("Favourite stations", "Graz Nord", "Stations", "Linz Hafen", "Pace Salzburg"), stations(5));

        // The fuel filter is reset, charging stations are switched off, and the search changes to
        // a 10 km radius around the stored coordinates. The radius is an Integer, so prefs stores
        // it with putInt.
        prefs("fuel_type_search_value", "no_selection", "charging_stations_active", false, "filter_search_method", "user_loc_stations_search",
                "user_latitude", "47.07", "user_longitude", "15.43", "radius_search_value", 10);
        Backend.menu(activity, 0);
        assertEquals(List.of("Favourite stations", "Graz Nord", "Stations", "Pace Salzburg"), stations(4));
    }

    @Test
    public void pumpScreenShowsPumpsTogglesTheFavouriteAndChangesThePreAuthorisedAmount() {
        // The pre-authorised amount line is only checked with this payment type.
        prefs("payment_type_value", "OTHER_PAYMENT");
        stations(5);
        openStation(3, 2);
        TextView info = activity.findViewById(R.id.pre_auth_amount_info);
        assertEquals("Pre-authorised amount: 150 EUR", info.getText().toString());

        // The lambda cannot assign a local variable, so the favourite state read from the back end
        // is kept in an AtomicBoolean.
        AtomicBoolean favorite = new AtomicBoolean();
        for (boolean expected : new boolean[]{true, false}) {
            activity.findViewById(R.id.add_to_favorites_button).performClick();
            // Each round waits both for the back end's favourites to match and for the button to
            // become clickable again. Without the second condition, the next click could arrive
            // while the first request is still running.
            Backend.await(() -> {
                backend.update(data -> favorite.set(data.getAsJsonObject("Users").getAsJsonObject("anna")
                        .getAsJsonArray("Favorites").toString().contains("s2")));
                return favorite.get() == expected && activity.findViewById(R.id.add_to_favorites_button).isClickable();
            });
        }

        activity.findViewById(R.id.change_pre_auth_btn).performClick();
        // The pre-authorisation screen is built by hand from the captured intent, and finish
        // passes its result back to the pump screen, whose info line then shows 80.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        PreAuthAmountActivity amount = Robolectric.buildActivity(PreAuthAmountActivity.class, request).setup().get();
        ((EditText) amount.findViewById(R.id.pre_auth_amount_et)).setText("80");
        amount.findViewById(R.id.save_pre_auth_btn).performClick();
        finish(amount, request);
        assertEquals("Pre-authorised amount: 80 EUR", info.getText().toString());
    }

    @Test
    public void fleetCardPumpLeadsToPinMileageOrVehicleSelection() {
        stations(5);
        openStation(1, 3);
        tapPump(1);
        awaitScreen(PinCodeFragment.class);

        // Leaving the PIN screen returns to the pump grid, which is awaited again before the next
        // tap.
        activity.getSupportFragmentManager().popBackStackImmediate();
        rows(R.id.pumps_grid_rv, R.id.pump_number_tv, 3);
        tapPump(3);
        awaitDialog(R.string.lng_security_title).findViewById(R.id.dialog_positive_button).performClick();
        awaitScreen(SelectVehicleFragment.class);

        // Popping inclusively with a null name clears the whole back stack, back to the station
        // list.
        activity.getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        stations(5);
        openStation(3, 2);
        tapPump(1);
        awaitScreen(MileageFragment.class);
    }

    @Test
    public void withoutPinTheRefuellingOpensWithTheStartedTransaction() {
        // With PIN entry skipped, a tap on pump 1 must go straight to refuelling.
        prefs("ignore_pin_flag", true);
        stations(5);
        openStation(1, 3);
        tapPump(1);
        awaitScreen(RefuellingFragment.class);
        String guid = screen().getArguments().getString("transactionGuid");
        // The guid passed to the refuelling screen must exist as a started transaction in the back
        // end's data.
        backend.update(data -> assertTrue(data.getAsJsonObject("Transactions").has(guid)));
    }

    @Test
    public void reservedPumpAndRefusedPinShowTheirErrorDialogs() {
        prefs("ignore_pin_flag", true);
        // The back end's user record is set against skipping the PIN, although the local flag says
        // to skip it. The test then expects the card authorisation to be refused.
        backend.update(data -> data.getAsJsonObject("Users").getAsJsonObject("anna").addProperty("IgnorePin", false));
        stations(5);
        openStation(1, 3);
        tapPump(2);
        // Pump 2 at this station cannot be reserved; the dialog is dismissed before the next tap.
        awaitDialog(R.string.message_title_fail_reserve_pump).findViewById(R.id.dialog_positive_button).performClick();

        tapPump(1);
        AlertDialog refused = awaitDialog(R.string.message_title_fail_authorize_card);
        assertEquals(activity.getString(R.string.error_message_117), ((TextView) refused.findViewById(R.id.dialog_message)).getText().toString());
        assertTrue(screen() instanceof PumpSelectFragment);
    }

    @Test
    public void otherPaymentComesBackCancelledUnpaidAndStartsTheRefuellingWhenPaid() {
        prefs("payment_type_value", "OTHER_PAYMENT");
        stations(5);
        openStation(1, 3);
        // The first round marks the payment unpaid and expects "cancel". The second marks it paid
        // and expects "success", after which refuelling opens.
        for (boolean paid : new boolean[]{false, true}) {
            tapPump(1);
            // The payment page is started for a result, so the test waits until the started intent
            // can be captured.
            Backend.await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
            Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
            assertTrue(request.getStringExtra("redirect_url").startsWith(backend.url() + "/payment/page"));
            String token = request.getStringExtra("saferpay_token");
            // The token from the intent is the key of this payment in the back end's data, and
            // Paid is set before the page is closed.
            backend.update(data -> data.getAsJsonObject("Payments").getAsJsonObject(token).addProperty("Paid", paid));

            SaferPayActivity page = Robolectric.buildActivity(SaferPayActivity.class, request).setup().get();
            // Closing the page with back makes it finish, and its result then reflects the back
            // end's Paid flag.
            page.onBackPressed();
            assertEquals(paid ? "success" : "cancel", finish(page, request).getStringExtra("payment_status"));
        }
        awaitScreen(RefuellingFragment.class);
    }

    @Test
    public void lngSafetyAnsweredNoPlaysTheInstructionsThenOffersVehicleSelection() {
        stations(5);
        openStation(3, 2);
        tapPump(2);
        // The negative answer to the LNG safety question starts the instructions video instead of
        // going straight to vehicle selection.
        awaitDialog(R.string.lng_security_title).findViewById(R.id.dialog_negative_button).performClick();

        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("http://127.0.0.1/videos/LNG_SECURITY.mp4", request.getStringExtra("video_url"));
        InstructionsActivity instructions = Robolectric.buildActivity(InstructionsActivity.class, request).setup().get();
        // The instructions screen must stay open while the video plays.
        assertFalse(instructions.isFinishing());
        VideoView video = instructions.findViewById(R.id.instructions_video);
        // The video cannot finish in Robolectric, so its completion listener is called directly.
        // This lets the screen finish with its result.
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        finish(instructions, request);
        awaitScreen(SelectVehicleFragment.class);
    }
}
