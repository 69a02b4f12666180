package com.zenvoto.mobile_terminal.activities;

import androidx.fragment.app.Fragment;

/**
 * The activity that shows the screens: showFragment puts a screen on top of the back stack,
 * replaceFragment swaps the current one without it.
 */
public interface FragmentHost {

    void showFragment(Fragment fragment, String tag);

    void replaceFragment(Fragment fragment, String tag);
}
