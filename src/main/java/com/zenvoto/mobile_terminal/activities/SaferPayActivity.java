package com.zenvoto.mobile_terminal.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.leu.leutankapp.R;

import org.json.JSONException;
import org.json.JSONObject;

import app.core.main.util.network.queue.RequestDispatcher;
import app.station.view.ServerConfig;

/**
 * Shows the payment provider's page at "redirect_url". When the user comes back, it asks the
 * back-end whether the payment of "saferpay_token" was made and reports "payment_status" success
 * or cancel in a cancelled result, as the pump screen reads it.
 */
public class SaferPayActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView page = new WebView(this);
        page.getSettings().setJavaScriptEnabled(true);
        setContentView(page);
        page.loadUrl(getIntent().getStringExtra("redirect_url"));
    }

    @Override
    public void onBackPressed() {
        String url = ServerConfig.baseUrl + "/api/controllers/payment/GetPaymentStatus?PaymentToken="
                + Uri.encode(getIntent().getStringExtra("saferpay_token"));
        StringRequest request = new StringRequest(Request.Method.GET, url, response -> {
            boolean paid = false;
            try {
                paid = new JSONObject(response).getBoolean("Paid");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            finishWith(paid ? "success" : "cancel");
        }, error -> finishWith("cancel"));
        request.setRetryPolicy(new DefaultRetryPolicy(getResources().getInteger(R.integer.default_timeout), 0, 0));
        RequestDispatcher.enqueue(this, request);
    }

    private void finishWith(String paymentStatus) {
        setResult(RESULT_CANCELED, new Intent().putExtra("payment_status", paymentStatus));
        finish();
    }
}
