package com.station.core.viewmodel;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import app.core.main.model.Station;

/**
 * The station chosen on the stations list, shared with the pump screen of the same activity.
 */
public class StationViewModel extends ViewModel {

    private final MutableLiveData<Station> station = new MutableLiveData<>();

    public LiveData<Station> getStation() {
        return station;
    }

    public void setStation(Station selected) {
        station.setValue(selected);
    }
}
