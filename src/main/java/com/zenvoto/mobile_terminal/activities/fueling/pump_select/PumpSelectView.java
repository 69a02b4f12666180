/*
 * Screen-side callbacks for the pump selection flow: opening Saferpay, moving on after payment,
 * reporting favorite changes and reservation errors, and checking that the screen is attached.
 */
package com.zenvoto.mobile_terminal.activities.fueling.pump_select;

import app.core.main.model.ChargePoint;
import app.core.main.model.Station;

public interface PumpSelectView {
    void startSaferPay(Station station, ChargePoint chargePoint, String token, String redirectUrl);
    void proceedAfterPayment(Station station, ChargePoint chargePoint, boolean isMileageRequested);
    boolean isActive();
    void onFavoriteChanged(String result);
    void showReservationError(String errorlog, Boolean timeout);
    void enableFavoriteButton();
}
