package com.zenvoto.mobile_terminal.activities.receipt;

/**
 * Implemented by screens that load a receipt and report a missing one.
 */
public interface ReceiptView {

    /**
     * Shows the lines of a receipt
     *
     * @param receipt Stringified JSON array with the receipt's lines
     */
    void showReceiptLines(String receipt);

    void showNotReceivedDialog();

    boolean isActive();
}
