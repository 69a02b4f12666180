package com.zenvoto.mobile_terminal.activities.fueling.select_vehicle;

import androidx.fragment.app.Fragment;

/**
 * Choice of the vehicle to fuel with LNG.
 */
public class SelectVehicleFragment extends Fragment {
}
