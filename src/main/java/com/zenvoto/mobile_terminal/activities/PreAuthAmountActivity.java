/*
 * Shows the current amount from "pre_auth_amount" (0 if absent) together with its currency, and on
 * save returns the typed amount under "new_amount" before finishing.
 */
package com.zenvoto.mobile_terminal.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import com.leu.leutankapp.R;

/**
 * Lets the user change the pre-authorised amount and hands it back as "new_amount".
 */
public class PreAuthAmountActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pre_auth_amount);
        int amount = getIntent().getIntExtra("pre_auth_amount", 0);
        EditText amountView = findViewById(R.id.pre_auth_amount_et);
        amountView.setText(String.valueOf(amount));
        ((TextView) findViewById(R.id.pre_auth_currency_tv)).setText(getIntent().getStringExtra("pre_auth_currency"));

        findViewById(R.id.save_pre_auth_btn).setOnClickListener(button -> {
            // Starting from the original means a blank or non-numeric entry, such as "" or "12.5",
            // returns the amount unchanged.
            int newAmount = amount;
            try {
                // parseInt also rejects values outside the int range, such as "9999999999", and
                // the old amount is then kept.
                newAmount = Integer.parseInt(amountView.getText().toString());
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            // The pump screen reads the amount from a cancelled result.
            setResult(RESULT_CANCELED, new Intent().putExtra("new_amount", newAmount));
            finish();
        });
    }
}
