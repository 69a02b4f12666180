package com.zenvoto.mobile_terminal.activities;

import org.json.JSONArray;

import java.util.List;

/**
 * The stored receipts of the signed-in user, as the receipt screens read them.
 */
public interface ReceiptDataSource {

    JSONArray getReceipts(String data);

    JSONArray getReceiptLines(String transactionGuid);

    JSONArray getReceiptsJson(List<String> transactionGuids);
}
