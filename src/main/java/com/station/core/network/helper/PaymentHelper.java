/*
 * Sends the pump screen's two POST requests through the shared request dispatcher and routes each
 * answer back to PumpSelectView. Both the success and the error callbacks first check
 * view.isActive(), so an answer that arrives after the screen has gone changes nothing. Starting a
 * payment reads the saved payment type from preferences and then stores either the payment token
 * or the mileage flag back there for the following screens. Responses go through the lenient
 * parse, which PinHelper uses as well.
 */
package com.station.core.network.helper;

import android.content.Context;

import com.android.volley.TimeoutError;
import com.zenvoto.mobile_terminal.activities.fueling.pump_select.PumpSelectView;

import org.json.JSONException;
import org.json.JSONObject;

import app.core.main.model.ChargePoint;
import app.core.main.model.Station;
import app.core.main.util.network.queue.JsonPostRequest;
import app.core.main.util.network.queue.RequestDispatcher;
import app.mobile.core.task.load.ReceiptsLoadTask;
import app.station.view.Preferences;
import app.station.view.ServerConfig;

/**
 * The pump screen's requests: a station's favourite flag, and the payment that reserves a pump.
 * Answers reach the screen through PumpSelectView while it is active.
 */
public class PaymentHelper {

    private final PumpSelectView view;
    private final Context context;

    public PaymentHelper(PumpSelectView view, Context context) {
        this.view = view;
        this.context = context;
    }

    public void toggleFavorite(String stationId) {
        // The body holds only the signed-in user and the station id; the server decides whether
        // the station becomes a favourite or stops being one.
        JSONObject body = JsonPostRequest.json("UserName", ReceiptsLoadTask.signedInUser(context), "StationGuid", stationId);
        RequestDispatcher.enqueue(context, new JsonPostRequest(context, ServerConfig.baseUrl + "/api/controllers/stations/ToggleFavorite", body,
                response -> {
                    if (view.isActive()) {
                        view.onFavoriteChanged(parse(response).optString("Result"));
                    }
                },
                error -> {
                    if (view.isActive()) {
                        // On failure the button is only re-enabled so the user can tap again; no
                        // error message is shown.
                        view.enableFavoriteButton();
                    }
                }));
    }

    /**
     * Reserves the pump. A fleet card goes on with the station's mileage request; any other payment
     * gets the payment page of its token.
     */
    public void startPayment(Station station, int preAuthAmount, ChargePoint pump) {
        // The type is read once, when the request is built, and the response lambda captures it.
        // Changing the preference while the request is in flight therefore does not change which
        // branch runs.
        String paymentType = Preferences.getString(context, "payment_type_value");
        JSONObject body = JsonPostRequest.json("UserName", ReceiptsLoadTask.signedInUser(context), "StationGuid", station.getId(),
                "PumpNumber", pump.getNumber(), "PreAuthAmount", preAuthAmount, "PaymentType", paymentType);
        RequestDispatcher.enqueue(context, new JsonPostRequest(context, ServerConfig.baseUrl + "/api/controllers/payment/StartPayment", body,
                response -> {
                    if (!view.isActive()) {
                        return;
                    }
                    JSONObject answer = parse(response);
                    // This compares against the enum constant's name, so the preference must hold
                    // exactly that name to take the payment-page branch; every other value takes
                    // the mileage branch.
                    if (paymentType.equals(ServerConfig.PaymentType.OTHER_PAYMENT.name())) {
                        // The token is saved before the payment page opens because PinHelper sends
                        // it as PaymentToken later, when no PIN is given.
                        Preferences.putString(context, "payment_token", answer.optString("PaymentToken"));
                        view.startSaferPay(station, pump, answer.optString("PaymentToken"), answer.optString("RedirectUrl"));
                    } else {
                        // optBoolean yields false when the key is missing or the response could
                        // not be parsed, so no mileage is then requested.
                        boolean requestMileage = answer.optBoolean("RequestMileage");
                        Preferences.putBoolean(context, "request_mileage", requestMileage);
                        view.proceedAfterPayment(station, pump, requestMileage);
                    }
                },
                error -> {
                    if (view.isActive()) {
                        // A timeout is flagged separately so the screen can tell a slow server
                        // from a refused reservation.
                        view.showReservationError(JsonPostRequest.errorText(error), error instanceof TimeoutError);
                    }
                }));
    }

    /**
     * Never throws. Malformed or empty text gives an empty object, so callers' opt lookups fall
     * back to "" or false.
     */
    static JSONObject parse(String response) {
        try {
            return new JSONObject(response);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }
}
