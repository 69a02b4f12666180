/*
 * A single activity that hosts every screen in one content container and implements the four host
 * interfaces the screens cast it to. On creation it records in preferences whether the device is
 * phone-sized, then shows the stations list unless the system is restoring fragments. The popup
 * menu is rebuilt on every tap. Choosing an entry clears the back stack and resets the toolbar
 * before replacing the screen, so each menu screen starts at the root. Receipt queries go straight
 * to the receipt database singleton.
 */
package com.zenvoto.mobile_terminal.activities;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.leu.leutankapp.R;
import com.zenvoto.mobile_terminal.activities.fragments.stations.StationsViewTabsFragment;
import com.zenvoto.mobile_terminal.activities.payment.type.PaymentTypeFragment;
import com.zenvoto.mobile_terminal.activities.qrcode.QrCodeFragment;
import com.zenvoto.mobile_terminal.activities.receipt.ReceiptFragment;
import com.zenvoto.mobile_terminal.activities.receipts.MasterDetailFragment;
import com.zenvoto.mobile_terminal.activities.receipts.ReceiptHistoryFragment;

import org.json.JSONArray;

import java.util.List;

import app.mobile.core.task.load.ReceiptsLoadTask;
import app.receipts.storage.ReceiptDatabaseHelper;
import app.station.view.Preferences;

/**
 * The launcher and only host of the screens: it holds the toolbar, the progress indicator and the
 * content container, and answers the receipt screens from the receipt store.
 */
public class MainActivity extends FragmentActivity implements FragmentHost, HostToolbar, ReceiptHost, ReceiptDataSource {

    /**
     * These ids also serve as the menu order values. checkedMenuItem must hold one of them,
     * because showMenu looks it up with findItem.
     */
    private static final int MENU_STATIONS = 0;
    private static final int MENU_RECEIPT_HISTORY = 1;
    private static final int MENU_LAST_RECEIPT = 2;
    private static final int MENU_PAYMENT_TYPE = 3;

    private View toolbar;
    private TextView titleView;
    private ProgressBar progressBar;
    private ImageButton navMenuButton;
    private ImageButton favoritesButton;
    /**
     * Only remembers which entry to tick the next time the menu opens, since the menu is built
     * anew each time.
     */
    private int checkedMenuItem = MENU_STATIONS;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A 360 dp phone stores true and a 600 dp tablet stores false. The receipt history entry
        // reads this flag to pick its layout.
        Preferences.putBoolean(this, "is_mobile_device_key", getResources().getConfiguration().smallestScreenWidthDp < 600);
        setContentView(R.layout.activity_main);

        toolbar = findViewById(R.id.toolbar);
        titleView = findViewById(R.id.toolbar_title);
        progressBar = findViewById(R.id.progress_bar);
        navMenuButton = findViewById(R.id.right_nav_menu_button);
        favoritesButton = findViewById(R.id.add_to_favorites_button);
        navMenuButton.setOnClickListener(this::showMenu);

        // After recreation the fragment manager restores the screen that was shown, so adding the
        // list again would replace it.
        if (savedInstanceState == null) {
            replaceFragment(new StationsViewTabsFragment(), "STATIONS_VIEW_TABS_FRAGMENT");
        }
    }

    private void showMenu(View anchor) {
        PopupMenu popupMenu = new PopupMenu(this, anchor);
        Menu menu = popupMenu.getMenu();
        menu.add(Menu.NONE, MENU_STATIONS, MENU_STATIONS, R.string.stations_menu_item);
        menu.add(Menu.NONE, MENU_RECEIPT_HISTORY, MENU_RECEIPT_HISTORY, R.string.receipt_history_activity_title);
        menu.add(Menu.NONE, MENU_LAST_RECEIPT, MENU_LAST_RECEIPT, R.string.last_receipt_menu_item);
        menu.add(Menu.NONE, MENU_PAYMENT_TYPE, MENU_PAYMENT_TYPE, R.string.change_payment_menu_item);
        // An exclusive checkable group makes the entries behave as radio buttons, so only one
        // appears ticked.
        menu.setGroupCheckable(Menu.NONE, true, true);
        menu.findItem(checkedMenuItem).setChecked(true);
        popupMenu.setOnMenuItemClickListener(this::onMenuItemSelected);
        popupMenu.show();
    }

    private boolean onMenuItemSelected(MenuItem item) {
        // Clearing first makes the new screen the root, so Back then leaves the app instead of
        // returning to an earlier screen.
        clearBackStack();
        resetToolbar();
        // The id is recorded before the switch, so the tick also follows the default branch.
        setMenuItem(item.getItemId(), true);
        switch (item.getItemId()) {
            case MENU_RECEIPT_HISTORY:
                if (Preferences.getBoolean(this, "is_mobile_device_key")) {
                    replaceFragment(new ReceiptHistoryFragment(), "RECEIPT_HISTORY_FRAGMENT");
                } else {
                    replaceFragment(new MasterDetailFragment(), "RECEIPT_HISTORY_FRAGMENT_TABLET");
                }
                break;
            case MENU_LAST_RECEIPT:
                replaceFragment(new ReceiptFragment(), "RECEIPT_FRAGMENT");
                break;
            case MENU_PAYMENT_TYPE:
                replaceFragment(new PaymentTypeFragment(), "PAYMENT_TYPE_FRAGMENT");
                break;
            // Reached for the stations entry and for any other id.
            default:
                replaceFragment(new StationsViewTabsFragment(), "STATIONS_VIEW_TABS_FRAGMENT");
        }
        return true;
    }

    /**
     * Back on the QR code screen asks whether to cancel the transaction.
     */
    @Override
    public void onBackPressed() {
        // Checks whichever fragment currently occupies the content container.
        Fragment screen = getSupportFragmentManager().findFragmentById(R.id.content);
        if (screen instanceof QrCodeFragment) {
            ((QrCodeFragment) screen).showCancelDialog();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void showFragment(Fragment fragment, String tag) {
        // The first two animations run on entry and the last two when Back pops the entry. The tag
        // names the back stack entry.
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.pull_in_right, R.anim.push_out_left, R.anim.pull_in_left, R.anim.push_out_right)
                .replace(R.id.content, fragment, tag)
                .addToBackStack(tag)
                .commit();
    }

    @Override
    public void replaceFragment(Fragment fragment, String tag) {
        // Adds no back stack entry and no animation, so Back does not return to the screen being
        // replaced.
        getSupportFragmentManager().beginTransaction().replace(R.id.content, fragment, tag).commit();
    }

    @Override
    public void setTitle(String title) {
        titleView.setText(title);
    }

    @Override
    public void setToolbarTitle(String title) {
        // This and the other single-line setters below are aliases that forward to the methods
        // doing the work.
        setTitle(title);
    }

    @Override
    public void setToolbarVisibility(int visibility) {
        toolbar.setVisibility(visibility);
    }

    @Override
    public void setNavVisibility(int visibility) {
        // Despite its name, this changes the favourites (action) button, not the menu button.
        favoritesButton.setVisibility(visibility);
    }

    @Override
    public void setToolbarActionVisibility(int visibility) {
        setNavVisibility(visibility);
    }

    @Override
    public void setNavigation(boolean visible, boolean enabled) {
        // GONE rather than INVISIBLE, so the hidden button takes no space in the toolbar.
        navMenuButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        navMenuButton.setEnabled(enabled);
    }

    @Override
    public void setNavigationVisible(boolean visible, boolean enabled) {
        setNavigation(visible, enabled);
    }

    @Override
    public void setToolbarState(boolean visible, boolean enabled) {
        setNavigation(visible, enabled);
    }

    /**
     * Mode 0 leaves the screen without menu navigation; any other mode offers the menu.
     */
    @Override
    public void setNavigationMode(int mode) {
        // For example, mode 2 makes the menu button visible and enabled, while mode 0 makes it
        // gone and disabled.
        setNavigation(mode != 0, mode != 0);
    }

    /**
     * Button 0 is the navigation menu button, any other the action button.
     */
    @Override
    public void setButtonVisible(int button, boolean visible) {
        (button == 0 ? navMenuButton : favoritesButton).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setMenuItem(int item, boolean checked) {
        // Unchecking is ignored, so the last checked entry stays ticked.
        if (checked) {
            checkedMenuItem = item;
        }
    }

    @Override
    public void resetToolbar() {
        // Returns the toolbar to its home-screen state: visible, titled with the app name, menu
        // shown, star hidden and progress hidden. Screens that need more call the setters after
        // this.
        setToolbarVisibility(View.VISIBLE);
        setTitle(getString(R.string.app_name));
        setNavigation(true, true);
        setNavVisibility(View.GONE);
        hideProgress();
    }

    @Override
    public void clearBackStack() {
        // A null name together with POP_BACK_STACK_INCLUSIVE pops every entry, down to the screen
        // that was placed without a back stack entry.
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    @Override
    public void onPaymentTypeSelected(boolean selected) {
        // False leaves the payment type screen showing.
        if (selected) {
            replaceFragment(new StationsViewTabsFragment(), "STATIONS_VIEW_TABS_FRAGMENT");
        }
    }

    @Override
    public void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideProgress() {
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void showLoading() {
        showProgress();
    }

    @Override
    public void hideLoading() {
        hideProgress();
    }

    @Override
    public JSONArray getReceipts(String data) {
        // Returns the transactions the database holds for the signed-in user.
        return ReceiptDatabaseHelper.getInstance(this).getTransactions(ReceiptsLoadTask.signedInUser(this));
    }

    @Override
    public JSONArray getReceiptLines(String transactionGuid) {
        return ReceiptDatabaseHelper.getInstance(this).getReceiptLines(transactionGuid);
    }

    @Override
    public JSONArray getReceiptsJson(List<String> transactionGuids) {
        return ReceiptDatabaseHelper.getInstance(this).buildReceiptsJson(transactionGuids);
    }
}
