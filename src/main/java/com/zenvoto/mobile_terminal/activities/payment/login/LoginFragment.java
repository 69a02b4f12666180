package com.zenvoto.mobile_terminal.activities.payment.login;

import androidx.fragment.app.Fragment;

/**
 * The sign-in screen; startedFromMenu tells whether the menu opened it rather than the payment
 * type choice.
 */
public class LoginFragment extends Fragment {

    public static boolean startedFromMenu;
}
