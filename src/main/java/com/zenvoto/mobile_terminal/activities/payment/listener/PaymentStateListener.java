/*
 * Callback that answers whether switching is allowed and receives a changed Station.
 */
package com.zenvoto.mobile_terminal.activities.payment.listener;

import app.core.main.model.Station;

public interface PaymentStateListener {
    boolean canSwitch();
    void onStateChanged(Station station);
}
