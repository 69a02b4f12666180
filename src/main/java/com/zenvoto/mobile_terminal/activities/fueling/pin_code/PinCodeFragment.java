package com.zenvoto.mobile_terminal.activities.fueling.pin_code;

import androidx.fragment.app.Fragment;

/**
 * Entry of the fleet card's PIN.
 */
public class PinCodeFragment extends Fragment {
}
