package com.zenvoto.mobile_terminal.activities.fueling.refuelling;

import androidx.fragment.app.Fragment;

/**
 * The running fuelling of a started transaction.
 */
public class RefuellingFragment extends Fragment {
}
