package com.zenvoto.mobile_terminal.activities.fueling.pin_code;

/**
 * Receives the outcome of a PIN check: the started transaction, or why it did not start.
 */
public interface PaymentCallback {

    void onTransactionStarted(String transactionGuid, boolean isTransactionGuidNew);

    void showTransactionError(String errorlog, Boolean timeout);
}
