/*
 * Shows a transaction's match code as a QR image and polls for that transaction's status until it
 * can move on. onCreateView takes the station and match code from the arguments, or takes the
 * station from the stored preferences. It then draws the code and starts a Timer; on each tick the
 * timer either hands the code to a Poller or shows a no-internet dialog. Each Poller is built with
 * this fragment as its listener, and onStatusReceived handles the JSON replies. A
 * WAITING_FOR_MOBILEAUTH_RESPONSE reply stops the timer and opens the PIN code or mileage screen,
 * and a nonzero code shows a server error. Static flags shared with the lifecycle callbacks hold
 * that navigation back while the screen is paused, and onResume replays it.
 */
package com.zenvoto.mobile_terminal.activities.qrcode;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.gson.Gson;
import com.google.zxing.WriterException;

import com.zenvoto.mobile_terminal.activities.FragmentHost;
import com.zenvoto.mobile_terminal.activities.HostToolbar;
import com.zenvoto.mobile_terminal.activities.ReceiptHost;
import com.zenvoto.mobile_terminal.activities.fueling.mileage.MileageFragment;
import com.zenvoto.mobile_terminal.activities.fueling.pin_code.PinCodeFragment;
import com.zenvoto.mobile_terminal.activities.fragments.stations.StationsViewTabsFragment;
import com.leu.leutankapp.R;

import common.terminal.app.util.Dialogs;
import app.station.view.Preferences;
import app.core.main.model.Station;
import common.terminal.app.network.requests.Poller;

import androidmads.library.qrgenearator.QRGEncoder;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class QrCodeFragment extends Fragment implements PollingListener {

    /**
     * Comes from the arguments or, failing that, from the JSON stored under "selected_station";
     * its name becomes the toolbar title and it is forwarded to the next screen.
     */
    private Station selectedStation = null;
    /**
     * The text drawn as the QR code, passed to every Poller.start call and forwarded to the PIN
     * code or mileage screen.
     */
    private String transactionMatchCode;
    /**
     * Captured once in onCreate and cast to HostToolbar and FragmentHost for the toolbar and for
     * screen changes.
     */
    private Activity activity;
    /**
     * Created on demand by startPolling, by the timer task or by the cancel dialog's Yes button;
     * onDestroyView sets it back to null.
     */
    private Poller poller;
    /**
     * Static, so the value read in onCreate is shared by every instance. It is used as the Timer
     * period in milliseconds.
     */
    private static int pollingTime;
    /**
     * Replaced by each startPolling call, because a Timer cannot schedule anything once cancel has
     * been called on it.
     */
    private Timer pollTimer;
    private AlertDialog errorDialog;

    /**
     * Static and shared across instances. onPause and onStop set it, onResume clears it.
     * onStatusReceived navigates at once only while it is false.
     */
    private static boolean paused;

    // This flag indicates whether navigation from current fragment to a next one is pending or not
    private static boolean navigationPending;
    /**
     * Static like navigationPending. While it is set, onResume replays no pending navigation, so
     * the error dialog stays on this screen.
     */
    private static boolean errorShown;

    /**
     * The last RequestMileage value received; true leads to the mileage screen, false to the PIN
     * code screen.
     */
    private boolean requestMileage = false;

    /**
     * Built anew by every startPolling call; its Settings button opens the system settings.
     */
    private AlertDialog noInternetDialog;
    /**
     * Built by createCancelDialog at the end of onCreateView and shown through showCancelDialog.
     */
    private AlertDialog cancelDialog;

    /**
     * Does nothing when getActivity() is null or destroyed, or when the dialog is not showing.
     */
    private void dismissNoInternetDialog() {
        if (getActivity() != null && !getActivity().isDestroyed()) {
            if (noInternetDialog != null) {
                if (noInternetDialog.isShowing()) {
                    noInternetDialog.dismiss();
                }
            }
        }
    }

    /**
     * Called from the Timer's background thread, so the dialog work is posted to the UI thread.
     */
    private void showNoInternetDialog() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (noInternetDialog != null) {
                        if (!noInternetDialog.isShowing()) {
                            noInternetDialog.show();
                        }
                    }
                    // If there's no connection no Ask Cancel Dialog should be shown
                    dismissCancelDialog();
                }
            });
        }
    }

    /**
     * Shown only while isAdded(). For example, code 5 gives the server_error_title text followed
     * by "[5]". OK returns to the stations tabs and clears errorShown.
     */
    private void showServerError(int errorCode) {
        if (getActivity() != null) {
            if (isAdded()) {
                // The title reads transaction aborted for every error code; only the message
                // carries the code.
                String serverErrorTitle = getResources().getString(R.string.transaction_aborted_title);
                String serverError = getResources().getString(R.string.server_error_title) + "[" + errorCode + "]";
                if (getActivity() != null) {
                    errorDialog = Dialogs.createDialog(getActivity(), serverErrorTitle, serverError,
                            getActivity().getResources().getString(R.string.ok_text),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    errorDialog.dismiss();
                                    errorShown = false;

                                    // Uses the activity captured in onCreate rather than
                                    // getActivity() to change the screen.
                                    FragmentHost host = (FragmentHost) activity;
                                    host.replaceFragment(new StationsViewTabsFragment(), "STATIONS_VIEW_TABS_FRAGMENT");
                                }
                            }
                            , null
                            , null);

                    errorDialog.show();
                }
            }
        }
    }

    /**
     * False without getActivity() or the connectivity service. A connection still being set up
     * counts as connected.
     */
    private boolean isNetworkConnected() {
        boolean isConnected = false;
        FragmentActivity activity = getActivity();
        if (activity != null) {
            ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();
            }
        }

        return isConnected;
    }

    /**
     * Yes stops the Poller and the timer, then returns to the stations tabs. A Poller is created
     * first if onDestroyView cleared it, so stop() always has an object. No only closes the dialog.
     */
    private void createCancelDialog() {
        cancelDialog = Dialogs.createDialog(getActivity(),
                getResources().getString(R.string.ask_cancel_transaction_title),
                getResources().getString(R.string.ask_cancel_transaction_message),
                getResources().getString(R.string.yes_text),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        cancelDialog.dismiss();

                        if (poller == null) {
                            poller = new Poller(QrCodeFragment.this, getContext());
                        }
                        poller.stop();
                        // Cancelling the timer as well keeps later ticks from creating and
                        // starting a new Poller.
                        stopPolling();

                        if (activity != null) {
                            ((FragmentHost) activity).replaceFragment(new StationsViewTabsFragment(), "STATIONS_VIEW_TABS_FRAGMENT");
                        }
                    }
                },
                getResources().getString(R.string.no_text),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        cancelDialog.dismiss();
                    }
                });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.fragment_qrcode, container, false);
        ImageView qrCodeIv = fragmentView.findViewById(R.id.qr_code_iv);
        // These two flags are static, so values left by an earlier instance would otherwise make
        // onResume replay or block a navigation for this one.
        navigationPending = false;
        errorShown = false;
        Bundle bundle = getArguments();
        if (bundle != null) {
            selectedStation = (Station) bundle.getSerializable("selected_station");
            transactionMatchCode = bundle.getString("transaction_match_code");
        }

        // Without arguments the station stored in the preferences is used
        if (selectedStation == null) {
            String stationAsString = Preferences.getString(getContext(), "selected_station");
            Gson gson = new Gson();
            selectedStation = gson.fromJson(stationAsString, Station.class);
        }

        // Without a captured activity the toolbar and QR image are skipped, but polling still
        // starts below.
        if (activity != null) {
            ((HostToolbar) activity).setToolbarVisibility(View.VISIBLE);
            ((HostToolbar) activity).setTitle(selectedStation.getName());
            ((HostToolbar) activity).setNavigationVisible(false, false);

            WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            // The code is three quarters of the shorter screen side: on a 1080 by 1920 screen, min
            // gives 1080 and 1080 * 3 / 4 gives 810 pixels.
            int codeDimension = (size.x < size.y ? size.x : size.y);
            codeDimension = codeDimension * 3 / 4;

            QRGEncoder qrCodeEncoder = new QRGEncoder(transactionMatchCode, null, "TEXT_TYPE", codeDimension);
            try {
                Bitmap bitmap = qrCodeEncoder.encodeAsBitmap();
                qrCodeIv.setImageBitmap(bitmap);
            } catch (WriterException e) {
                // On an encoding failure the ImageView stays empty and polling goes on regardless.
                e.printStackTrace();
            }
        }
        // The timer's first tick runs at once, because startPolling schedules with zero delay.
        startPolling(transactionMatchCode);

        // Built after polling has started, so it exists before showCancelDialog can be called.
        createCancelDialog();

        return fragmentView;
    }

    /**
     * Expects an object such as {"Status":"INDOOR_RESERVED","Code":0,"RequestMileage":false}. A
     * reply that is not JSON, or one that lacks any of the three keys, throws JSONException and
     * ends in error -999.
     */
    @Override
    public void onStatusReceived(String _status) {

        try {
            JSONObject jsonStatus = new JSONObject(_status);
            String status = jsonStatus.get("Status").toString();
            int code = jsonStatus.getInt("Code");
            // Read and stored under "request_mileage" before the code is checked, so error replies
            // update it too.
            requestMileage = jsonStatus.getBoolean("RequestMileage");
            Preferences.putBoolean(getContext(), "request_mileage", requestMileage);

            // Success
            if (code == 0) {

                switch (status) {
                    case "WAITING_FOR_MOBILEAUTH_RESPONSE": {
                        // Stops further ticks before leaving the screen, so no more Pollers are
                        // started.
                        stopPolling();

                        // Lets onResume repeat this navigation if it cannot happen now.
                        navigationPending = true;
                        errorShown = false;

                        // Navigates directly only while paused is false, else onResume performs
                        // the same navigation with the same arguments.
                        if (!paused) {
                            Bundle bundle = new Bundle();
                            bundle.putString("transaction_match_code", transactionMatchCode);
                            bundle.putString("environment_in_use","indoor");
                            bundle.putSerializable("selected_station", selectedStation);

                            if (!requestMileage) {
                                Fragment pinCodeFragment = new PinCodeFragment();
                                pinCodeFragment.setArguments(bundle);
                                ((FragmentHost) activity).replaceFragment(pinCodeFragment, "PIN_CODE_FRAGMENT");
                            } else {
                                Fragment mileageFragment = new MileageFragment();
                                mileageFragment.setArguments(bundle);
                                ((FragmentHost) activity).replaceFragment(mileageFragment, "MILEAGE_FRAGMENT");
                            }
                        }

                        break;
                    }
                    // The tank is reserved but polling continues, waiting for the next status.
                    case "INDOOR_RESERVED": {
                        // Tank reserved
                        navigationPending = false;
                        errorShown = false;
                    }
                }

            } else {
                // navigationPending is set, but errorShown keeps onResume from replaying it; the
                // dialog's OK button clears errorShown and returns to the stations tabs.
                stopPolling();
                navigationPending = true;
                errorShown = true;
                showServerError(code);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            stopPolling();
            // -999 marks a reply that could not be parsed, since no code could be read from it.
            showServerError(-999);
        }
    }

    @Override
    public boolean isActive() {
        // Lets the listener's caller skip replies once the fragment is no longer attached to its
        // activity.
        return isAdded();
    }

    @Override
    public void stopPolling() {
        // Cancels only the timer; an already started Poller is left alone, which is why the cancel
        // dialog also calls poller.stop().
        if (pollTimer != null) {
            pollTimer.cancel();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance survives configuration changes, so only the view is rebuilt. onDestroyView
        // and onCreateView then stop polling and start it again.
        setRetainInstance(true);
        activity = this.getActivity();
        // Read on each onCreate into the static field; startPolling uses it as the timer period.
        pollingTime = getResources().getInteger(R.integer.polling_time);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // onCreateView starts polling again with the new view.
        stopPolling();

        // The next tick or startPolling call creates a fresh Poller.
        poller = null;
    }

    @Override
    public void onPause() {
        // Dismisses both dialogs and sets paused, so status replies no longer navigate directly.
        super.onPause();
        dismissNoInternetDialog();
        dismissCancelDialog();
        paused = true;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Cleared first, so status replies that arrive from here on navigate directly.
        paused = false;

        // Replays a navigation that arrived while paused. The delay of 500 ms lets the resumed
        // screen settle; the run method then hides the host's loading view and opens the PIN code
        // or mileage screen with the same arguments.
        if (navigationPending && !errorShown) {
            final Bundle args = new Bundle();
            args.putString("transaction_match_code", transactionMatchCode);
            args.putString("environment_in_use","indoor");
            args.putSerializable("selected_station", selectedStation);

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // A screen left in the meantime keeps navigationPending for its next resume.
                    if (!isResumed()) {
                        return;
                    }
                    if (getActivity() != null) {
                        ((ReceiptHost)getActivity()).hideLoading();
                    }

                    if (!requestMileage) {
                        Fragment pinCodeFragment = new PinCodeFragment();
                        pinCodeFragment.setArguments(args);
                        ((FragmentHost) activity).replaceFragment(pinCodeFragment, "PIN_CODE_FRAGMENT");
                    } else {
                        Fragment mileageFragment = new MileageFragment();
                        mileageFragment.setArguments(args);
                        ((FragmentHost) activity).replaceFragment(mileageFragment, "MILEAGE_FRAGMENT");
                    }
                }
            }, 500);
        }

        // Only dismisses here; showing the dialog again is left to the next timer tick.
        if (isNetworkConnected()) {
            dismissNoInternetDialog();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // onPause has already set it; setting it again keeps direct navigation off while the
        // screen is stopped.
        paused = true;
    }

    /**
     * Builds the no-internet dialog, then replaces any running timer with a new one. That timer
     * polls at once and then every pollingTime milliseconds on its own background thread: with a
     * period of 3000, ticks run at about 0, 3000 and 6000 ms.
     */
    public void startPolling(final String matchCode) {

        if (poller == null) {
            poller = new Poller(this, getContext());
        }

        final Intent settingsIntent = new Intent(Settings.ACTION_SETTINGS);
        if (getActivity() != null) {
            noInternetDialog = Dialogs.createDialog(getActivity(),
                    getResources().getString(R.string.no_internet_connection_title),
                    getResources().getString(R.string.no_internet_connection_alert_message),
                    getActivity().getResources().getString(R.string.settings_text),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            noInternetDialog.dismiss();
                            activity.startActivity(settingsIntent);
                        }
                    }
                    , getResources().getString(R.string.cancel_text), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            noInternetDialog.dismiss();
                        }
                    });
        }

        TimerTask pollTimerTask = new TimerTask() {
            @Override
            public void run() {
                // Ticks after the fragment has left its activity do nothing, although the timer
                // keeps running.
                if (getActivity() != null) {
                    if (isNetworkConnected()) {
                        dismissNoInternetDialog();

                        // Read once: onDestroyView may clear the field on the UI thread.
                        Poller current = poller;
                        if (current == null) {
                            current = poller = new Poller(QrCodeFragment.this, getContext());
                        }
                        // Called on every tick with the same match code until the timer is
                        // cancelled.
                        current.start(matchCode);
                    } else {
                        showNoInternetDialog();
                    }
                }
            }
        };

        // Keeps a single timer running, even when startPolling is called again.
        stopPolling();

        pollTimer = new Timer();
        // pollingTime must be above zero, since Timer.schedule rejects a period that is zero or
        // negative.
        pollTimer.schedule(pollTimerTask, 0, pollingTime);
    }

    public void showCancelDialog() {
        // Needs createCancelDialog to have run in onCreateView; before that cancelDialog is null.
        cancelDialog.show();
    }

    public void dismissCancelDialog() {
        // Called by showNoInternetDialog and onPause; does nothing when the activity is gone or
        // destroyed, or when the dialog is not showing.
        if (getActivity() != null && !getActivity().isDestroyed()) {
            if (cancelDialog != null) {
                if (cancelDialog.isShowing()) {
                    cancelDialog.dismiss();
                }
            }
        }
    }
}
