package com.zenvoto.mobile_terminal.activities;

/**
 * The activity's toolbar as the screens set it up: its title, the right navigation menu button,
 * the action button (the favourites star) and the menu entry of the current screen.
 */
public interface HostToolbar {

    void setTitle(String title);

    void setToolbarTitle(String title);

    void setToolbarVisibility(int visibility);

    void setNavVisibility(int visibility);

    void setToolbarActionVisibility(int visibility);

    void setNavigation(boolean visible, boolean enabled);

    void setNavigationVisible(boolean visible, boolean enabled);

    void setToolbarState(boolean visible, boolean enabled);

    void setNavigationMode(int mode);

    void setButtonVisible(int button, boolean visible);

    void setMenuItem(int item, boolean checked);

    void resetToolbar();

    void clearBackStack();

    void onPaymentTypeSelected(boolean selected);
}
