/*
 * Receives a payment request's result and error, and answers whether back presses are handled.
 */
package com.zenvoto.mobile_terminal.activities.payment.type;

import app.core.main.model.PaymentError;
import app.core.main.model.PaymentResult;

public interface PaymentResultListener {
    boolean handleBack();
    void onPaymentUpdated(PaymentResult result, PaymentError error);
}
