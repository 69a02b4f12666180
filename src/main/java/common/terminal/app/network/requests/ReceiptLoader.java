/*
 * Builds a GET URL from the signed-in user and the transaction GUID, both URI-encoded, and queues
 * a single-attempt request. The view then gets either the raw lines or a not-received dialog, but
 * only while it still reports itself active.
 */
package common.terminal.app.network.requests;

import android.content.Context;
import android.net.Uri;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.leu.leutankapp.R;
import com.zenvoto.mobile_terminal.activities.receipt.ReceiptView;

import app.core.main.util.network.queue.RequestDispatcher;
import app.mobile.core.task.load.ReceiptsLoadTask;
import app.station.view.ServerConfig;

/**
 * Fetches the lines of one receipt of the signed-in user from the back-end; an empty GUID asks for
 * the last receipt.
 */
public class ReceiptLoader {

    private final ReceiptView view;
    private final Context context;

    public ReceiptLoader(ReceiptView view, Context context) {
        this.view = view;
        this.context = context;
    }

    public void load(String transactionGuid) {
        String url = ServerConfig.baseUrl + "/api/controllers/receipts/GetReceipt?UserName="
                + Uri.encode(ReceiptsLoadTask.signedInUser(context)) + "&TransactionGuid=" + Uri.encode(transactionGuid);
        StringRequest request = new StringRequest(Request.Method.GET, url, response -> {
            // Checked when the answer arrives, because the request can finish after the view is
            // gone.
            if (view.isActive()) {
                // A body that is only an empty JSON array, ignoring surrounding whitespace, means
                // no receipt and is shown like a failure.
                if (response.trim().equals("[]")) {
                    view.showNotReceivedDialog();
                } else {
                    view.showReceiptLines(response);
                }
            }
        }, error -> {
            // Any network or HTTP error ends in the same dialog, with no retry.
            if (view.isActive()) {
                view.showNotReceivedDialog();
            }
        });
        // Volley's policy here is the configured timeout in milliseconds, zero retries and no
        // backoff, so each load makes exactly one attempt.
        request.setRetryPolicy(new DefaultRetryPolicy(context.getResources().getInteger(R.integer.default_timeout), 0, 0));
        RequestDispatcher.enqueue(context, request);
    }
}
