package com.zenvoto.mobile_terminal.activities.ui.stations;

import java.util.ArrayList;

import app.core.main.model.Station;

/**
 * Receives the stations that passed the saved search preferences, while it is attached.
 */
public interface StationSearchCallback {

    boolean isAttached();

    void onStationsFiltered(ArrayList<Station> stations, String searchQuery);
}
