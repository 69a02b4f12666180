/*
 * Callbacks ReceiptHistoryFragment implements for delivering receipt JSON, load errors and share
 * image URIs.
 */
package com.zenvoto.mobile_terminal.activities.receipts;

import android.net.Uri;

import java.util.List;

public interface ReceiptHistoryView {

    void shareReceipts(List<Uri> imageUris);

    boolean isReady();

    void showError(String error);

    void onReceiptsReceived(String jsonString);
}
