package com.zenvoto.mobile_terminal.activities.payment.listener;

import app.station.core.model.Station;

/**
 * Implementers report whether switching is allowed and receive the changed station.
 */
public interface PaymentStateListener {
    boolean canSwitch();
    void onStateChanged(Station station);
}
