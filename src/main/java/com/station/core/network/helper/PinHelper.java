/*
 * Builds the StartTransaction request from the station and pump that earlier screens saved in
 * preferences as JSON, and reports the outcome through PaymentCallback. Unlike PaymentHelper it
 * does not check whether a screen is still active, so the callback runs whenever the answer
 * arrives.
 */
package com.station.core.network.helper;

import android.content.Context;

import com.android.volley.TimeoutError;
import com.google.gson.Gson;
import com.zenvoto.mobile_terminal.activities.fueling.pin_code.PaymentCallback;

import org.json.JSONObject;

import app.core.main.model.ChargePoint;
import app.core.main.model.Station;
import app.core.main.util.network.queue.JsonPostRequest;
import app.core.main.util.network.queue.RequestDispatcher;
import app.mobile.core.task.load.ReceiptsLoadTask;
import app.station.view.Preferences;
import app.station.view.ServerConfig;

/**
 * Checks the PIN (or the paid payment) for the selected station and pump, which starts the
 * transaction. A mileage below 0 means none was asked.
 */
public class PinHelper {

    private final PaymentCallback callback;
    private final Context context;

    public PinHelper(PaymentCallback callback, Context context) {
        this.callback = callback;
        this.context = context;
    }

    public void checkPin(String pinCode, int mileage, boolean indoor, String matchCode) {
        Gson gson = new Gson();
        // If a preference is absent, Gson returns null, and the request then carries "" as the
        // station and -1 as the pump.
        Station station = gson.fromJson(Preferences.getString(context, "selected_station"), Station.class);
        ChargePoint pump = gson.fromJson(Preferences.getString(context, "selected_pump"), ChargePoint.class);
        JSONObject body = JsonPostRequest.json("UserName", ReceiptsLoadTask.signedInUser(context),
                "StationGuid", station == null ? "" : station.getId(), "PumpNumber", pump == null ? -1 : pump.getNumber(),
                "PinCode", pinCode, "Mileage", mileage, "Indoor", indoor, "MatchCode", matchCode,
                "PaymentToken", pinCode == null ? Preferences.getString(context, "payment_token") : "");
        RequestDispatcher.enqueue(context, new JsonPostRequest(context, ServerConfig.baseUrl + "/api/controllers/transactions/StartTransaction", body,
                response -> callback.onTransactionStarted(PaymentHelper.parse(response).optString("TransactionGuid"), true),
                error -> callback.showTransactionError(JsonPostRequest.errorText(error), error instanceof TimeoutError)));
    }
}
