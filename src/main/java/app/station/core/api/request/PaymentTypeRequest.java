package app.station.core.api.request;

import android.content.Context;

import com.google.gson.Gson;
import com.zenvoto.mobile_terminal.activities.payment.type.PaymentResultListener;

import app.core.main.model.PaymentError;
import app.core.main.model.PaymentResult;
import app.core.main.util.network.queue.JsonPostRequest;
import app.core.main.util.network.queue.RequestDispatcher;
import app.mobile.core.task.load.ReceiptsLoadTask;
import app.station.view.ServerConfig;

/**
 * Asks the back-end to switch the signed-in user's payment type between fleet card and other
 * payment; the result names the new type's provider.
 */
public class PaymentTypeRequest {

    public static void send(Context context, PaymentResultListener listener) {
        RequestDispatcher.enqueue(context, new JsonPostRequest(context, ServerConfig.baseUrl + "/api/controllers/account/SwitchPaymentType",
                JsonPostRequest.json("UserName", ReceiptsLoadTask.signedInUser(context)),
                response -> listener.onPaymentUpdated(new Gson().fromJson(response, PaymentResult.class), null),
                error -> listener.onPaymentUpdated(null, new PaymentError(JsonPostRequest.errorText(error)))));
    }
}
