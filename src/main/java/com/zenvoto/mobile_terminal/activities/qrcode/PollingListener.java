/*
 * Receives polled status strings, reports whether its screen is active, and stops polling.
 */
package com.zenvoto.mobile_terminal.activities.qrcode;

public interface PollingListener {
    void onStatusReceived(String status);

    boolean isActive();

    void stopPolling();
}
