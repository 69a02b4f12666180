package com.zenvoto.mobile_terminal.activities.fueling.mileage;

import androidx.fragment.app.Fragment;

/**
 * Entry of the vehicle's mileage.
 */
public class MileageFragment extends Fragment {
}
