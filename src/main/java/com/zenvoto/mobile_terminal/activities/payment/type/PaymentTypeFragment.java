/*
 * Lets the user pick fuel-card or other payment, keeping the choice in Preferences under
 * "payment_type_value" and showing a check mark beside the stored one. A logged-out user's tap
 * stores the new type at once and moves on to the login screen. A logged-in user's tap shows
 * progress and sends a PaymentTypeRequest with this fragment as listener. onPaymentUpdated then
 * hides progress and either shows a failure dialog or stores the type implied by the result's
 * provider and opens the stations tabs. The host activity is cast to ReceiptHost, FragmentHost and
 * HostToolbar, so it must implement all three.
 */
package com.zenvoto.mobile_terminal.activities.payment.type;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.zenvoto.mobile_terminal.activities.payment.login.LoginFragment;
import com.zenvoto.mobile_terminal.activities.fragments.stations.StationsViewTabsFragment;
import com.zenvoto.mobile_terminal.activities.HostToolbar;
import com.zenvoto.mobile_terminal.activities.FragmentHost;
import com.zenvoto.mobile_terminal.activities.ReceiptHost;
import com.leu.leutankapp.R;

import app.station.view.Preferences;
import app.station.view.ServerConfig;
import common.terminal.app.util.Dialogs;

import app.core.main.model.PaymentError;
import app.core.main.model.PaymentResult;
import app.station.core.api.request.PaymentTypeRequest;

import java.util.Objects;

public class PaymentTypeFragment extends Fragment implements PaymentResultListener {

    /**
     * Set in onCreateView, so it is null before the view is first created; the null checks below
     * rely on that.
     */
    private FragmentActivity host;
    /**
     * Kept in a field so the dialog's own OK handler can dismiss it.
     */
    private AlertDialog failureDialog;
    private ImageView fleetCardChecked;
    private ImageView otherPaymentChecked;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             final ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_payment_type, container, false);
        host = getActivity();

        ViewGroup fleetCardItem = view.findViewById(R.id.fleet_card_item);
        ViewGroup otherPaymentItem = view.findViewById(R.id.other_payment_item);
        fleetCardChecked = view.findViewById(R.id.fleet_card_payment_checked);
        otherPaymentChecked = view.findViewById(R.id.other_payment_checked);

        String selectedPaymentType = Preferences.getString(getContext(), "payment_type_value");

        switch (selectedPaymentType) {
            case "FUEL_CARD_PAYMENT":
                fleetCardChecked.setVisibility(View.VISIBLE);
                otherPaymentChecked.setVisibility(View.GONE);
                break;
            case "OTHER_PAYMENT":
                fleetCardChecked.setVisibility(View.GONE);
                otherPaymentChecked.setVisibility(View.VISIBLE);
                break;
            // Any stored value other than the two enum names hides both check marks.
            default:
                fleetCardChecked.setVisibility(View.GONE);
                otherPaymentChecked.setVisibility(View.GONE);
                break;
        }

        fleetCardItem.setOnClickListener(v -> {
            // Tapping the item that is already selected does nothing, so no request or navigation
            // happens twice.
            if (Preferences.getString(getContext(), "payment_type_value").equals(ServerConfig.PaymentType.FUEL_CARD_PAYMENT.name())) {
                return;
            }

            // Set before either branch, so it stays true even if the server request later fails.
            Preferences.putBoolean(getContext(), "payment_type_initialized", true);
            if (!Preferences.getBoolean(getContext(), "user_is_logged_in")) {
                // Logged-out users have no server-side type to change, so the choice is committed
                // locally right away.
                Preferences.putString(getContext(), "payment_type_value", ServerConfig.PaymentType.FUEL_CARD_PAYMENT.name());
                proceedAfterSelection();
            } else {
                // Logged-in users change the type on the server; the outcome arrives in onPaymentUpdated.
                ((ReceiptHost) host).showProgress();
                PaymentTypeRequest.send(getContext(), this);
            }
        });

        otherPaymentItem.setOnClickListener(v -> {
            if (Preferences.getString(getContext(), "payment_type_value").equals(ServerConfig.PaymentType.OTHER_PAYMENT.name())) {
                return;
            }

            Preferences.putBoolean(getContext(), "payment_type_initialized", true);
            if (!Preferences.getBoolean(getContext(), "user_is_logged_in")) {
                Preferences.putString(getContext(), "payment_type_value", ServerConfig.PaymentType.OTHER_PAYMENT.name());
                proceedAfterSelection();
            } else {
                ((ReceiptHost) host).showProgress();
                // Same request as the fleet-card item; the type stored afterwards follows the
                // provider in the result, not which item was tapped.
                PaymentTypeRequest.send(getContext(), this);
            }
        });

        return view;
    }

    private void proceedAfterSelection() {
        // Cleared before routing so the login screen treats this entry as coming from the
        // payment-type flow rather than the menu.
        LoginFragment.startedFromMenu = false;
        if (!Preferences.getBoolean(getContext(), "user_is_logged_in")) {
            LoginFragment loginFragment = new LoginFragment();
            if (host != null) {
                ((FragmentHost) host).showFragment(loginFragment, "LOGIN_FRAGMENT");
            }
        } else {
            if (host != null) ((HostToolbar) host).onPaymentTypeSelected(true);
        }
    }

    @Override
    public void onPaymentUpdated(PaymentResult result, PaymentError error) {
        ((ReceiptHost) host).hideProgress();
        // An error takes precedence over any result: the dialog is shown and no preference or
        // check mark changes.
        if (error != null) {
            failureDialog = Dialogs.createDialog(
                    host,
                    getResources().getString(R.string.change_payment_failure_title),
                    getResources().getString(R.string.change_payment_failure_message),
                    getResources().getString(R.string.ok_text),
                    view -> failureDialog.dismiss(),
                    null, null);

            failureDialog.show();
            return;
        }

        // A null or unsuccessful result with no error ends here silently, after progress has
        // already been hidden.
        if (result == null || !result.isSuccessful())
            return;

        // Resets the stored stations update time to 0 once the change has succeeded.
        Preferences.putLong(getContext(), "last_stations_update", 0L);
        // Objects.equals tolerates a null provider: "PSP" maps to OTHER_PAYMENT, while any other
        // provider, null included, maps to FUEL_CARD_PAYMENT.
        if (Objects.equals(result.getProvider(), "PSP")) {
            Preferences.putString(getContext(), "payment_type_value", ServerConfig.PaymentType.OTHER_PAYMENT.name());
            fleetCardChecked.setVisibility(View.GONE);
            otherPaymentChecked.setVisibility(View.VISIBLE);
        } else {
            Preferences.putString(getContext(), "payment_type_value", ServerConfig.PaymentType.FUEL_CARD_PAYMENT.name());
            fleetCardChecked.setVisibility(View.VISIBLE);
            otherPaymentChecked.setVisibility(View.GONE);
        }

        // After a successful change the user lands on the stations tabs instead of staying on this
        // screen.
        Fragment stationsViewTabsFragment = new StationsViewTabsFragment();
        ((FragmentHost) host).showFragment(stationsViewTabsFragment, "STATIONS_VIEW_TABS_FRAGMENT");
    }

    @Override
    public boolean handleBack() {
        // Claims the back press only while the fragment is attached to an activity.
        return isAdded();
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart can run only after onCreateView has set host; the check covers a host that was
        // null there.
        if (host != null) {
            ((HostToolbar) host).setToolbarActionVisibility(View.GONE);
            ((HostToolbar) host).setToolbarTitle(getString(R.string.change_payment_menu_item));
        }
    }
}
