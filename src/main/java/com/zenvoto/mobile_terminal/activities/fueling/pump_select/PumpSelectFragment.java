/*
 * Shows a station's pumps in a grid and starts payment for the pump the user taps, then moves on
 * to Saferpay, PIN, mileage, vehicle selection or refuelling screens as payment callbacks arrive.
 * The station comes from the fragment arguments or, failing that, from JSON saved in Preferences
 * under selected_station. The chosen pump is saved as selected_pump so later callbacks and
 * onResume can rebuild it. A tap goes through onPumpClick, which shows an LNG safety prompt first,
 * to startRefuelling, which hands off to PaymentHelper; startSaferPay, proceedAfterPayment,
 * onTransactionStarted and the error methods then continue the flow. Static flags let a step that
 * arrives while the screen is stopped be replayed from onResume.
 */
package com.zenvoto.mobile_terminal.activities.fueling.pump_select;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.zenvoto.mobile_terminal.activities.FragmentHost;
import com.zenvoto.mobile_terminal.activities.HostToolbar;
import com.zenvoto.mobile_terminal.activities.PreAuthAmountActivity;
import com.zenvoto.mobile_terminal.activities.ReceiptHost;
import com.zenvoto.mobile_terminal.activities.SaferPayActivity;
import com.zenvoto.mobile_terminal.activities.fragments.select_vehicle.lng_instructions.InstructionsActivity;
import com.zenvoto.mobile_terminal.activities.fueling.mileage.MileageFragment;
import com.zenvoto.mobile_terminal.activities.fueling.pin_code.PaymentCallback;
import com.zenvoto.mobile_terminal.activities.fueling.pin_code.PinCodeFragment;
import com.zenvoto.mobile_terminal.activities.fueling.refuelling.RefuellingFragment;
import com.zenvoto.mobile_terminal.activities.fueling.select_vehicle.SelectVehicleFragment;
import com.leu.leutankapp.R;
import app.ui.list.PumpListAdapter;
import com.station.core.decoration.SingleColumnDecoration;
import com.station.core.decoration.SpacingDecoration;
import app.core.main.model.ChargePoint;
import app.core.main.model.Connector;
import app.core.main.model.Station;
import app.core.main.model.VehicleMapping;
import com.station.core.network.helper.PaymentHelper;
import com.station.core.network.helper.PinHelper;
import common.terminal.app.util.Dialogs;
import com.station.core.util.ErrorMessages;
import app.station.view.Preferences;
import app.station.view.ServerConfig;
import com.station.core.viewmodel.StationViewModel;

import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Passes itself to PaymentHelper, PinHelper and PumpListAdapter, so calls from those objects land
 * in the callback methods below.
 */
public class PumpSelectFragment extends Fragment implements PumpSelectView, PaymentCallback, PumpListAdapter.PumpClickListener {
    /**
     * Created in onCreate, cleared in onDestroyView and recreated lazily where used, so every use
     * first checks for null; pinHelper below follows the same pattern.
     */
    private PaymentHelper paymentHelper;
    private PinHelper pinHelper;
    /**
     * Station whose pumps are shown; replaced by each non-null StationViewModel update and read by
     * the favorites, pre-auth text and navigation code.
     */
    private Station selectedStation;
    /**
     * Pump last tapped in onPumpClick; onTransactionStarted falls back to the saved selected_pump
     * JSON when it is null.
     */
    private ChargePoint selectedPump;
    /**
     * Static, so a single value is shared by all instances and outlives one fragment; true while a
     * payment or transaction is under way, and it gates both replay branches in onResume.
     */
    public static boolean transactionInProgress;
    /**
     * isPaused is true between onPause/onStop and onStart/onResume; navigateOnResume asks onResume
     * to replay post-payment navigation; refuellingPending asks it to open the refuelling screen
     * that onTransactionStarted could not show while paused.
     */
    private static boolean isPaused, navigateOnResume, refuellingPending;
    private ImageButton favoriteButton;
    private TextView preAuthInfoView;
    private FragmentActivity activity;
    private PumpListAdapter pumpAdapter;
    /**
     * Both are read from Preferences in onCreateView and decide in proceedAfterPayment whether
     * PinHelper runs the PIN check instead of a screen opening.
     */
    private boolean ignorePinFlag = false, isCarEWallet = false;

    /**
     * Pre-authorization amount sent with startPayment; it starts at the station's value and is
     * replaced by the amount returned from PreAuthAmountActivity under request 2001.
     */
    int preAuthAmount;

    private AlertDialog reservationErrorDialog;
    private AlertDialog transactionErrorDialog;
    private AlertDialog lngDialog;

    /**
     * elapsedRealtime of the last accepted startRefuelling call, in milliseconds, used for the
     * one-second debounce.
     */
    private long lastClickTime = 0;

    /**
     * Walks every connector and vehicle mapping for a URL containing "SECURITY". The break leaves
     * only the inner URL loop, so each mapping contributes its first match and a match in a later
     * mapping replaces an earlier one. Returns null when nothing matches, which onPumpClick uses
     * to skip the instructions screen.
     */
    private String findSecurityUrl(ChargePoint pump) {
        // Kontrol et, seçilen pompada SECURITY URL var mı?
        String claimSecurityUrl = null;
        for (Connector connector : pump.getConnectors()) {
            for (VehicleMapping vehicleMapping : connector.getVehicleMappings()) {
                for (String url : vehicleMapping.getUrls()) {
                    if (url.contains("SECURITY")) {
                        claimSecurityUrl = url;
                        break;
                    }
                }
            }
        }
        return claimSecurityUrl;
    }

    /**
     * Called from onCreateView only when the payment type is OTHER_PAYMENT and the station's
     * pre-auth amount is non-zero. The change button opens PreAuthAmountActivity under request
     * code 2001, and onActivityResult applies the new amount.
     */
    private void showPreAuthInfo(View fragmentView) {
        fragmentView.findViewById(R.id.pre_auth_layout).setVisibility(View.VISIBLE);
        String preAuthInfo = String.format(getResources().getString(R.string.pre_auth_amount_info), selectedStation.getPreAuthAmount(), selectedStation.getPreAuthCurrency());
        preAuthInfoView.setText(preAuthInfo);

        fragmentView.findViewById(R.id.change_pre_auth_btn).setOnClickListener(button -> {
            Intent intent = new Intent(activity, PreAuthAmountActivity.class);
            intent.putExtra("pre_auth_amount", selectedStation.getPreAuthAmount());
            intent.putExtra("pre_auth_currency", selectedStation.getPreAuthCurrency());
            startActivityForResult(intent, 2001);
        });
    }

    /**
     * Observes the activity-scoped StationViewModel, so updates posted by other users of the same
     * ViewModel refresh this grid. A null station empties the list and disables the favorite
     * button. It must run after pumpAdapter and favoriteButton are set, since the observer
     * dereferences both.
     */
    private void observeStation() {
        StationViewModel model = new ViewModelProvider(Objects.requireNonNull(activity)).get(StationViewModel.class);
        model.getStation().observe(getViewLifecycleOwner(), station -> {
            if (station != null) {
                selectedStation = station;
                updateFavoriteIcon();
                pumpAdapter.setItems(station.getChargePoints());
                favoriteButton.setClickable(true);
            } else {
                pumpAdapter.setItems(null);
                favoriteButton.setClickable(false);
            }
        });
    }

    /**
     * Runs the PIN check directly through PinHelper instead of opening PinCodeFragment;
     * proceedAfterPayment uses it for the ignore-pin and car e-wallet cases.
     */
    private void startPinEntry() {
        if (pinHelper == null)
            pinHelper = new PinHelper(this, getContext());
        pinHelper.checkPin("", -1, false, "");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.fragment_select_pump, container, false);

        // activity is set in onCreate; without it none of the setup runs and only the hint text
        // below is handled.
        if (activity != null) {
            // Each new view resets the shared static flags, so state left by an earlier instance
            // cannot trigger navigation in onResume.
            navigateOnResume = false;
            refuellingPending = false;
            transactionInProgress = false;
            ignorePinFlag = Preferences.getBoolean(getContext(), "ignore_pin_flag");
            isCarEWallet = Preferences.getBoolean(getContext(), "is_car_e_wallet_user");
            Bundle args = getArguments();
            ArrayList<ChargePoint> pumps;
            Station station = null;
            if (args != null) {
                station = (Station) args.getSerializable("selected_station");
            }
            // A station passed in the arguments is saved as JSON under selected_station; without
            // one, the saved copy is restored, so opening the screen without arguments relies on
            // an earlier save.
            if (station != null) {
                pumps = station.getChargePoints();
                String stationAsString = new Gson().toJson(station);
                Preferences.putString(getContext(), "selected_station", stationAsString);
            } else {
                station = new Gson().fromJson(Preferences.getString(getContext(), "selected_station"), Station.class);
                pumps = station.getChargePoints();
            }

            selectedStation = station;

            // The star button lives in the activity's layout, not in this fragment's, so it is
            // shown here and hidden again in onDestroyView.
            favoriteButton = activity.findViewById(R.id.add_to_favorites_button);
            if (favoriteButton != null) {
                favoriteButton.setVisibility(View.VISIBLE);
                updateFavoriteIcon();
                favoriteButton.setClickable(true);
                // Sends the toggle, disables the button until onFavoriteChanged or
                // enableFavoriteButton re-enables it, and flips the local flag at once so the icon
                // changes before the reply.
                favoriteButton.setOnClickListener(v -> {
                    if (paymentHelper == null)
                        paymentHelper = new PaymentHelper(PumpSelectFragment.this, getContext());
                    paymentHelper.toggleFavorite(selectedStation.getId());
                    favoriteButton.setClickable(false);
                    selectedStation.setFavorite(!selectedStation.isFavorite());
                    updateFavoriteIcon();
                    Preferences.commit(getContext());
                });
            }

            RecyclerView pumpsGridRV = fragmentView.findViewById(R.id.pumps_grid_rv);
            if (pumpsGridRV != null) {
                // The column count comes from a resource; one column gets SingleColumnDecoration,
                // and more columns get uniform pixel spacing.
                pumpsGridRV.setLayoutManager(new GridLayoutManager(getContext(), getResources().getInteger(R.integer.pumps_columns)));
                pumpsGridRV.setHasFixedSize(true);

                if (getResources().getInteger(R.integer.pumps_columns) == 1) {
                    pumpsGridRV.addItemDecoration(new SingleColumnDecoration(getContext()));
                } else {
                    int spacingInPixels = getResources().getDimensionPixelSize(R.dimen.spacing_in_pixels);
                    pumpsGridRV.addItemDecoration(new SpacingDecoration(spacingInPixels));
                }

                // Starts with the pumps of the argument or saved station; observeStation later
                // replaces the list on each ViewModel update.
                pumpAdapter = new PumpListAdapter(this, pumps);
                pumpsGridRV.setAdapter(pumpAdapter);
            }

            observeStation();

            preAuthInfoView = fragmentView.findViewById(R.id.pre_auth_amount_info);

            // Example: a station amount of 50 with payment type OTHER_PAYMENT shows the pre-auth
            // box; an amount of 0, or any other payment type, leaves it hidden.
            preAuthAmount = selectedStation.getPreAuthAmount();
            if (Preferences.getString(getContext(), "payment_type_value").equals(ServerConfig.PaymentType.OTHER_PAYMENT.name()) && preAuthAmount != 0)
                showPreAuthInfo(fragmentView);
        }

        TextView selectPumpInfo = fragmentView.findViewById(R.id.select_pump_info_tv);
        // Car e-wallet users get a different hint; this runs even when activity is null.
        if (isCarEWallet)
            selectPumpInfo.setText(R.string.is_car_e_wallet_info);

        return fragmentView;
    }


    /**
     * Picks the filled or empty star from selectedStation; callers must have set favoriteButton.
     */
    private void updateFavoriteIcon() {
        if (selectedStation.isFavorite())
            favoriteButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_filled));
        else
            favoriteButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_empty));
    }

    @Override
    public void onFavoriteChanged(String result) {
        // Only the exact string "FAVORITE_STATION_ADDED" counts as added; any other result, null
        // included, marks the station as not favorite. Both branches re-enable the button that the
        // click handler disabled.
        if ("FAVORITE_STATION_ADDED".equals(result)) {
            if (favoriteButton != null) {
                favoriteButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_filled));
                favoriteButton.setClickable(true);
            }
            selectedStation.setFavorite(true);
        } else {
            if (favoriteButton != null) {
                favoriteButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_empty));
                favoriteButton.setClickable(true);
            }
            selectedStation.setFavorite(false);
        }
    }

    // Shows why the pump could not be reserved
    @Override
    public void showReservationError(String errorlog, Boolean timeout) {
        // Skips the dialog when detached, but the hideProgress call at the end still runs whenever
        // activity is set.
        if (activity != null && isAdded()) {
            // Clears pending navigation so a later onResume does not continue a flow whose
            // reservation failed.
            navigateOnResume = false;
            refuellingPending = false;
            String title = activity.getResources().getText(R.string.message_title_fail_reserve_pump).toString();
            String message = errorlog;
            // With timeout set, errorlog is shown as is. Otherwise its JSON Code selects the
            // message from ErrorMessages, and unparseable text becomes -999. Example:
            // {"Code":1020} also switches the title to the aborted-transaction title.
            if (!timeout) {
                int errorCode;
                try {
                    JSONObject jsonObject = new JSONObject(errorlog);
                    errorCode = jsonObject.getInt("Code");
                } catch (JSONException e) {
                    e.printStackTrace();
                    errorCode = -999;
                }
                if (errorCode == 1020)
                    title = getString(R.string.transaction_aborted_title);
                message = ErrorMessages.getErrorMessage(errorCode, getContext());
            }

            if (activity != null) {
                // The OK listener reads the field, which is assigned before the dialog is shown,
                // so the button dismisses this dialog.
                reservationErrorDialog = Dialogs.createDialog(activity, title, message,
                        activity.getResources().getString(R.string.ok_text), view1 -> reservationErrorDialog.dismiss(), null, null);
                reservationErrorDialog.show();
            }
        }
        // Runs even when the fragment is detached, so the host's progress indicator is not left
        // showing.
        if (activity != null)
            ((ReceiptHost) activity).hideProgress();
    }


    @Override
    public void showTransactionError(String errorlog, Boolean timeout) {
        // Same shape as showReservationError, but it leaves the navigation flags alone, maps codes
        // 1017 and 117 to the card-authorization title, and keeps -999 when parsing fails.
        if (activity != null && isAdded()) {
            String title = getString(R.string.transaction_aborted_title);
            String message = errorlog;
            if (!timeout) {
                int errorCode = -999;

                try {
                    JSONObject jsonObject = new JSONObject(errorlog);
                    errorCode = jsonObject.getInt("Code");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (errorCode == 1017 || errorCode == 117)
                    title = getString(R.string.message_title_fail_authorize_card);

                message = ErrorMessages.getErrorMessage(errorCode, getContext());
            }

            if (activity != null) {
                transactionErrorDialog = Dialogs.createDialog(activity, title, message,
                        activity.getResources().getString(R.string.ok_text), view1 -> transactionErrorDialog.dismiss(), null, null);
                transactionErrorDialog.show();
            }
        }
        if (activity != null)
            ((ReceiptHost) activity).hideProgress();
    }

    // Receives the transaction guid and opens the refuelling screen
    @Override
    public void onTransactionStarted(String transactionGuid, boolean isTransactionGuidNew) {
        // Falls back to the JSON saved under selected_station and selected_pump when the fields
        // are not set.
        Station station = selectedStation;
        ChargePoint chargePoint = selectedPump;

        // Both flags are set first; if the screen is paused they stay true, and onResume's second
        // branch opens the refuelling screen later.
        refuellingPending = true;
        transactionInProgress = true;

        if (station == null)
            station = new Gson().fromJson(Preferences.getString(getContext(), "selected_station"), Station.class);
        if (chargePoint == null)
            chargePoint = new Gson().fromJson(Preferences.getString(getContext(), "selected_pump"), ChargePoint.class);

        // Only a new guid is stored; the replay from onResume passes false, so the stored guid is
        // not rewritten with itself.
        if (isTransactionGuidNew)
            Preferences.putString(getContext(), "m_transaction_guid", transactionGuid);

        if (activity != null)
            ((ReceiptHost) activity).hideProgress();

        // When visible, replaces R.id.content with RefuellingFragment on the back stack and clears
        // both flags, since nothing is left to replay.
        if (!isPaused) {
            Bundle args = new Bundle();
            args.putSerializable("selected_station", station);
            args.putSerializable("selected_pump", chargePoint);
            args.putString("transactionGuid", transactionGuid);

            Fragment fragment = new RefuellingFragment();
            fragment.setArguments(args);

            FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.anim.pull_in_right, R.anim.push_out_left, R.anim.pull_in_left, R.anim.push_out_right);
            transaction.replace(R.id.content, fragment, "REFUELLING_FRAGMENT");
            transaction.addToBackStack(null);
            transaction.commit();

            transactionInProgress = false;
            refuellingPending = false;
        }
    }

    // Opens the Saferpay page, or vehicle selection for LNG pumps
    @Override
    public void startSaferPay(Station selectedStation, ChargePoint selectedPump, String saferpayToken, String redirectUrl) {
        // transactionInProgress stays true while Saferpay is open, which keeps onResume's navigate
        // branch from firing; the 8602 result then clears navigateOnResume.
        navigateOnResume = true;
        refuellingPending = false;
        transactionInProgress = true;

        if (activity != null) {
            ((ReceiptHost) activity).hideProgress();

            Bundle args = new Bundle();
            args.putSerializable("selected_station", selectedStation);
            args.putSerializable("selected_pump", selectedPump);
            args.putSerializable("saferpay_token", saferpayToken);
            args.putSerializable("redirect_url", redirectUrl);

            // Saved so onResume and onTransactionStarted can rebuild the pump after the round trip
            // through another screen.
            String pumpAsString = new Gson().toJson(selectedPump);
            Preferences.putString(getContext(), "selected_pump", pumpAsString);

            // LNG pumps go to vehicle selection with the token and redirect URL in their
            // arguments; other pumps open SaferPayActivity for request 8602.
            if (selectedPump.getFuelType().equals("LNG")) {
                Fragment fragment = new SelectVehicleFragment();
                fragment.setArguments(args);
                ((FragmentHost) activity).showFragment(fragment, "SELECT_VEHICLE_FRAGMENT");
            } else {
                Intent saferPayIntent = new Intent(activity, SaferPayActivity.class);
                saferPayIntent.putExtras(args);
                startActivityForResult(saferPayIntent, 8602);
                activity.overridePendingTransition(R.anim.slide_in_up, R.anim.stay);
            }
        }
    }

    // Continues with PIN entry, mileage input or vehicle selection
    @Override
    public void proceedAfterPayment(Station selectedStation, ChargePoint selectedPump, boolean requestMileage) {
        // Example: with ignorePinFlag set, no mileage and a diesel pump, startPinEntry runs; the
        // same with an LNG pump navigates instead; car e-wallet users always take the PIN path. In
        // the PIN branch navigateOnResume keeps its earlier value.
        refuellingPending = false;
        transactionInProgress = false;

        if ((ignorePinFlag && !requestMileage && !selectedPump.getFuelType().equals("LNG")) || isCarEWallet)
            startPinEntry();
        else
            navigateOnResume = true;

        // If the screen is paused, navigateOnResume stays true and onResume replays the step after
        // a delay.
        if (navigateOnResume && !isPaused && activity != null) {
            ((ReceiptHost) activity).hideProgress();

            Bundle args = new Bundle();
            args.putSerializable("selected_station", selectedStation);
            args.putSerializable("selected_pump", selectedPump);
            args.putSerializable("request_mileage", requestMileage);

            String pumpAsString = new Gson().toJson(selectedPump);
            Preferences.putString(getContext(), "selected_pump", pumpAsString);

            Fragment fragment;
            String tag;
            // LNG wins over mileage: LNG opens SelectVehicleFragment, otherwise no mileage opens
            // PinCodeFragment, otherwise MileageFragment. Example: a diesel pump with
            // requestMileage true opens MileageFragment.
            if (selectedPump.getFuelType().equals("LNG")) {
                fragment = new SelectVehicleFragment();
                tag = "SELECT_VEHICLE_FRAGMENT";
            } else if (!requestMileage) {
                fragment = new PinCodeFragment();
                tag = "PIN_CODE_FRAGMENT";
            } else {
                fragment = new MileageFragment();
                tag = "MILEAGE_FRAGMENT";
            }
            fragment.setArguments(args);
            ((FragmentHost) activity).showFragment(fragment, tag);
        }
    }

    @Override
    public void enableFavoriteButton() {
        if (favoriteButton != null)
            favoriteButton.setClickable(true);
    }

    @Override
    public boolean isActive() {
        return isAdded();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Captures the host once; the later casts to ReceiptHost, FragmentHost and HostToolbar
        // assume the host implements them.
        activity = getActivity();

        paymentHelper = new PaymentHelper(this, getContext());
    }

    @Override
    public void onPause() {
        super.onPause();
        isPaused = true;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The helpers are built with this fragment; they are dropped with the view and recreated
        // lazily on the next use.
        paymentHelper = null;
        pinHelper = null;
        if (favoriteButton != null)
            favoriteButton.setVisibility(View.GONE);
    }

    @Override
    public void onStart() {
        super.onStart();
        isPaused = false;

        if (activity != null) {
            // Reads the station name for the toolbar from the saved JSON, so onCreateView must
            // already have stored or restored selected_station.
            Station station = new Gson().fromJson(Preferences.getString(getContext(), "selected_station"), Station.class);
            ((HostToolbar) activity).setNavigationMode(0);
            ((HostToolbar) activity).setTitle(station.getName());
            ((HostToolbar) activity).setToolbarState(false, false);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        isPaused = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        isPaused = false;
        Gson gson = new Gson();
        String stationAsString = Preferences.getString(getContext(), "selected_station");
        String pumpAsString = Preferences.getString(getContext(), "selected_pump");

        // The first branch replays navigation that proceedAfterPayment deferred; the second opens
        // the refuelling screen that onTransactionStarted deferred.
        if (navigateOnResume && !transactionInProgress) {
            boolean requestMileage = Preferences.getBoolean(getContext(), "request_mileage");
            Station station = gson.fromJson(stationAsString, Station.class);
            ChargePoint pump = gson.fromJson(pumpAsString, ChargePoint.class);

            // Station, pump and requestMileage are read before posting, and the 500 ms delay runs
            // on a Handler bound to this thread's looper. With ignorePinFlag and no mileage, it
            // goes straight to refuelling with the stored guid; otherwise it reruns
            // proceedAfterPayment.
            new Handler().postDelayed(() -> {
                // A fragment detached in the meantime navigates no more.
                if (!isAdded())
                    return;
                if (ignorePinFlag && !requestMileage)
                    onTransactionStarted(Preferences.getString(getContext(), "m_transaction_guid"), false);
                else
                    proceedAfterPayment(station, pump, requestMileage);
            }, 500);
            // Cleared at once so another resume before the delay ends does not post a second
            // navigation.
            navigateOnResume = false;
        } else if (refuellingPending && transactionInProgress) {
            // Uses the saved station, pump and guid rather than the fields.
            Station station = gson.fromJson(stationAsString, Station.class);
            ChargePoint pump = gson.fromJson(pumpAsString, ChargePoint.class);
            String transactionGuid = Preferences.getString(getContext(), "m_transaction_guid");

            Bundle args = new Bundle();
            args.putSerializable("selected_station", station);
            args.putSerializable("selected_pump", pump);
            args.putString("transactionGuid", transactionGuid);

            Fragment fragment = new RefuellingFragment();
            fragment.setArguments(args);

            if (activity != null) {
                // Same transaction as in onTransactionStarted, tagged REFUELLING_FRAGMENT and
                // added to the back stack.
                FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
                transaction.setCustomAnimations(R.anim.pull_in_right, R.anim.push_out_left, R.anim.pull_in_left, R.anim.push_out_right);
                transaction.replace(R.id.content, fragment, "REFUELLING_FRAGMENT");
                transaction.addToBackStack(null);
                transaction.commit();
            }
        }
    }

    @Override
    public void onPumpClick(ChargePoint selectedPump) {
        // Stored before the dialog so startRefuelling and showInstructions can read
        // this.selectedPump.
        this.selectedPump = selectedPump;

        // LNG pumps first get a yes/no safety prompt, and the answer is saved as
        // is_instructed_for_lng. "No" opens the instructions when a SECURITY URL exists and
        // otherwise starts refuelling directly.
        if (selectedPump.getFuelType().equals("LNG")) {
            String claimSecurityUrl = findSecurityUrl(selectedPump);
            lngDialog = Dialogs.createDialog(activity, getString(R.string.lng_security_title), getString(R.string.lng_security_message),
                    activity.getResources().getString(R.string.yes_text), view -> {
                        lngDialog.dismiss();
                        Preferences.putBoolean(activity, "is_instructed_for_lng", true);
                        startRefuelling(selectedPump);
                    },
                    activity.getResources().getString(R.string.no_text), view -> {
                        lngDialog.dismiss();
                        Preferences.putBoolean(activity, "is_instructed_for_lng", false);
                        if (claimSecurityUrl != null)
                            showInstructions(selectedPump, claimSecurityUrl);
                        else
                            startRefuelling(selectedPump);
                    });
            lngDialog.show();
        } else {
            // Non-LNG pumps count as instructed and start at once.
            Preferences.putBoolean(activity, "is_instructed_for_lng", true);
            startRefuelling(selectedPump);
        }
    }

    /**
     * With a URL, opens InstructionsActivity under request 2002, after which onActivityResult
     * opens vehicle selection; without one, it opens vehicle selection immediately with the
     * current pre-auth amount.
     */
    public void showInstructions(ChargePoint selectedPump, String claimSecurityUrl) {
        if (claimSecurityUrl != null) {
            Intent intent = new Intent(activity.getApplicationContext(), InstructionsActivity.class);
            Bundle extras = new Bundle();
            extras.putSerializable("selected_station", selectedStation);
            extras.putString("video_url", claimSecurityUrl);
            intent.putExtras(extras);
            startActivityForResult(intent, 2002);
        } else {
            Bundle args = new Bundle();
            args.putSerializable("selected_station", selectedStation);
            args.putSerializable("selected_pump", this.selectedPump);
            args.putInt("pre_amount_selected", preAuthAmount);

            Fragment fragment = new SelectVehicleFragment();
            fragment.setArguments(args);
            ((FragmentHost) activity).showFragment(fragment, "SELECT_VEHICLE_FRAGMENT");
        }
    }

    public void startRefuelling(ChargePoint selectedPump) {
        // Ignore repeated clicks within one second
        if (SystemClock.elapsedRealtime() - lastClickTime < 1000)
            return;

        lastClickTime = SystemClock.elapsedRealtime();

        if (activity != null) {
            ((ReceiptHost) activity).showProgress();
        }
        // Saves the field this.selectedPump, not the parameter; onPumpClick sets both to the same
        // pump.
        String pumpAsString = new Gson().toJson(this.selectedPump);
        Preferences.putString(getContext(), "selected_pump", pumpAsString);

        if (paymentHelper == null)
            paymentHelper = new PaymentHelper(this, getContext());
        // preAuthAmount here includes any change made through PreAuthAmountActivity; results come
        // back later through the callback methods above.
        paymentHelper.startPayment(selectedStation, preAuthAmount, selectedPump);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 8602 is SaferPayActivity; the result is read only with RESULT_CANCELED and
        // non-null data carrying payment_status.
        if (requestCode == 8602) {
            navigateOnResume = false;
            if (resultCode == Activity.RESULT_CANCELED && data != null) {
                String paymentStatus = data.getStringExtra("payment_status");
                if (paymentStatus != null) {
                    // On "success", progress is shown and the flow continues with a PIN check,
                    // while transactionInProgress stays true.
                    if (paymentStatus.equals("success")) {
                        refuellingPending = false;
                        transactionInProgress = true;
                        if (activity != null)
                            ((ReceiptHost) activity).showProgress();

                        if (pinHelper == null)
                            pinHelper = new PinHelper(this, getContext());
                        pinHelper.checkPin(null, -999, false, "");
                    } else if (paymentStatus.equals("cancel")) {
                        // Close the detail fragment
                        FragmentManager fragmentManager = getFragmentManager();
                        if (fragmentManager != null) {
                            Fragment detailsFragment = fragmentManager.findFragmentById(R.id.detail_fragment_container);

                            if (detailsFragment != null) {
                                FragmentTransaction transaction = fragmentManager.beginTransaction();
                                transaction.remove(detailsFragment);
                                // commitAllowingStateLoss lets the removal commit even after the
                                // host has saved its state.
                                transaction.commitAllowingStateLoss();
                            }
                        }
                    }
                }
            }
        } else if (requestCode == 2001) {
            if (resultCode == Activity.RESULT_CANCELED && data != null) {
                // A missing new_amount extra yields 0, which is then shown and sent with
                // startPayment.
                preAuthAmount = data.getIntExtra("new_amount", 0);
                String preAuthInfo = String.format(getResources().getString(R.string.pre_auth_amount_info), preAuthAmount, selectedStation.getPreAuthCurrency());
                preAuthInfoView.setText(preAuthInfo);
            }
        } else if (requestCode == 2002) {
            // Runs for any result code from the instructions activity.
            Bundle args = new Bundle();
            args.putSerializable("selected_station", selectedStation);
            args.putSerializable("selected_pump", selectedPump);
            args.putInt("pre_amount_selected", preAuthAmount);

            Fragment fragment = new SelectVehicleFragment();
            fragment.setArguments(args);
            ((FragmentHost) activity).showFragment(fragment, "SELECT_VEHICLE_FRAGMENT");
        } else {
            // Other request codes get the default handling.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

}
