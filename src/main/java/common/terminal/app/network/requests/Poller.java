package common.terminal.app.network.requests;

import android.content.Context;
import android.net.Uri;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.leu.leutankapp.R;
import com.zenvoto.mobile_terminal.activities.qrcode.PollingListener;

import app.core.main.util.network.queue.RequestDispatcher;
import app.station.view.ServerConfig;

/**
 * Asks the back-end for the status of an indoor transaction and hands the raw answer to the
 * listener; a failed request is left to the next poll. Answers that arrive after stop() are dropped.
 */
public class Poller {

    private final PollingListener listener;
    private final Context context;
    private volatile boolean stopped;

    public Poller(PollingListener listener, Context context) {
        this.listener = listener;
        this.context = context;
    }

    public void start(String matchCode) {
        stopped = false;
        String url = ServerConfig.baseUrl + "/api/controllers/transactions/GetIndoorStatus?MatchCode=" + Uri.encode(matchCode);
        StringRequest request = new StringRequest(Request.Method.GET, url, response -> {
            if (!stopped && listener.isActive()) {
                listener.onStatusReceived(response);
            }
        }, error -> error.printStackTrace());
        request.setRetryPolicy(new DefaultRetryPolicy(context.getResources().getInteger(R.integer.default_timeout), 0, 0));
        RequestDispatcher.enqueue(context, request);
    }

    public void stop() {
        stopped = true;
    }
}
