package com.zenvoto.mobile_terminal.activities.payment.type;

import app.station.core.model.PaymentError;
import app.station.core.model.PaymentResult;

/**
 * Callback for PaymentTypeRequest.send; the fragment handles a null error or result.
 */
public interface PaymentResultListener {
    boolean handleBack();
    void onPaymentUpdated(PaymentResult result, PaymentError error);
}
