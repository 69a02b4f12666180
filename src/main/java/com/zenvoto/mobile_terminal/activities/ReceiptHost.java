package com.zenvoto.mobile_terminal.activities;

/**
 * The activity's progress indicator, shown while a screen waits for the back-end.
 */
public interface ReceiptHost {

    void showProgress();

    void hideProgress();

    void showLoading();

    void hideLoading();
}
