/*
 * Shows the user's receipt history as a list, loaded on resume while the list is empty and parsed
 * from the JSON array the host's ReceiptDataSource returns. A tap opens a receipt, while a long
 * click starts a multi-select mode in which taps toggle items; the selected guids go to
 * ReceiptImageTask, and shareReceipts turns image URIs into a share chooser. In the single-pane
 * layout a tap swaps in a ReceiptFragment; in the two-pane layout the first loaded receipt is
 * placed in the detail pane. The host activity is cast to ReceiptHost, HostToolbar,
 * ReceiptDataSource and FragmentHost, and the view model is shared at activity scope.
 */
package com.zenvoto.mobile_terminal.activities.receipts;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvoto.mobile_terminal.activities.FragmentHost;
import com.zenvoto.mobile_terminal.activities.HostToolbar;
import com.zenvoto.mobile_terminal.activities.ReceiptDataSource;
import com.zenvoto.mobile_terminal.activities.ReceiptHost;
import com.zenvoto.mobile_terminal.activities.receipt.ReceiptFragment;
import com.zenvoto.mobile_terminal.activities.fragments.stations.StationsViewTabsFragment;
import com.leu.leutankapp.R;

import app.mobile.core.decoration.ListSpacingDecoration;
import app.ui.list.ReceiptHistoryAdapter;
import app.core.main.model.ReceiptItem;
import app.task.ReceiptImageTask;
import app.mobile.core.task.load.ReceiptsLoadTask;
import common.terminal.app.util.Dialogs;
import app.station.view.Preferences;
import app.station.view.ReceiptRenderer;
import app.mobile.core.viewmodel.ReceiptViewModel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 */
public class ReceiptHistoryFragment extends Fragment implements ReceiptHistoryView, ReceiptHistoryAdapter.ReceiptClickListener {

    /**
     * Static, so it is shared by every instance of this fragment; onCreate resets it to false, and
     * the click, long-click and Back handlers all read it.
     */
    public static boolean inSelectionMode;
    private TextView emptyView;
    /**
     * Backing list of receipts, cleared and refilled in place by loadReceipts.
     */
    private ArrayList<ReceiptItem> receipts;
    private ReceiptHistoryAdapter adapter;
    private FragmentActivity host;
    private AlertDialog errorDialog;
    private TextView cancelSelectButton;
    private ReceiptViewModel viewModel;
    /**
     * Read from preferences in onCreateView; true selects the single-pane path and false the
     * detail-pane path in onReceiptClick and loadReceipts.
     */
    private boolean isMobileDevice;
    private ImageButton navMenuButton;
    private RelativeLayout receiptListScreen;
    private RelativeLayout shareToolbar;

    /**
     * Marks every receipt as selected but leaves inSelectionMode unchanged.
     */
    private void selectAll() {
        for (ReceiptItem receiptItem : receipts) {
            receiptItem.setSelected(true);
        }

        adapter.refresh();
    }

    /**
     * Called after every load, so the empty message shows exactly when the list has no receipts; a
     * layout without that view skips this.
     */
    private void updateEmptyView() {
        if (emptyView != null) {
            if (receipts.isEmpty()) {
                emptyView.setVisibility(View.VISIBLE);
            } else {
                emptyView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Flips one item's flag by its position and leaves selection mode once nothing is selected, so
     * deselecting the last item also hides the share toolbar.
     */
    private void toggleSelection(ReceiptItem receipt) {
        if (receipts.get(receipt.getPosition()).isSelected()) {
            receipts.get(receipt.getPosition()).setSelected(false);
        } else {
            receipts.get(receipt.getPosition()).setSelected(true);
        }

        adapter.refreshItem(receipt.getPosition());

        if (countSelected() == 0) {
            exitSelectionMode();
        }
    }

    /**
     * Each view is null-checked because findViewById on the layout or the host can return null;
     * the long-pressed receipt becomes the first selection at the end.
     */
    private void enterSelectionMode(ReceiptItem receipt) {
        inSelectionMode = true;

        if (shareToolbar != null) {
            Animation slideUp = AnimationUtils.loadAnimation(getContext(), R.anim.bottom_up);
            shareToolbar.startAnimation(slideUp);
            shareToolbar.setVisibility(View.VISIBLE);
        }

        if (cancelSelectButton != null) {
            cancelSelectButton.startAnimation(AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in));
            cancelSelectButton.setVisibility(View.VISIBLE);

            cancelSelectButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    exitSelectionMode();
                }
            });
        }

        if (receiptListScreen != null && getContext() != null) {
            // Lifts the list above the share toolbar
            Animation slideUp = new Animation() {
                @Override
                protected void applyTransformation(float interpolatedTime, Transformation transformation) {
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) receiptListScreen.getLayoutParams();

                    // The bottom margin grows linearly to the pixel value ReceiptRenderer.dpToPx
                    // returns for 40; if that is 80, a frame at interpolatedTime 0.5 sets 40. The
                    // animation waits 1000 ms, then runs for 1000 ms.
                    int pixels = ReceiptRenderer.dpToPx(getContext(), 40);
                    int scaledPixels =  (int) (interpolatedTime * pixels);
                    params.bottomMargin = scaledPixels;
                    receiptListScreen.setLayoutParams(params);
                }
            };
            slideUp.setStartOffset(1000);
            slideUp.setDuration(1000);
            receiptListScreen.startAnimation(slideUp);

        }

        if (navMenuButton != null) {
            navMenuButton.startAnimation(AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out));
            navMenuButton.setVisibility(View.GONE);
        }

        receipts.get(receipt.getPosition()).setSelected(true);
        adapter.refreshItem(receipt.getPosition());
    }

    private void exitSelectionMode() {
        inSelectionMode = false;

        if (shareToolbar != null) {
            Animation slideDown = AnimationUtils.loadAnimation(getContext(), R.anim.bottom_down);
            shareToolbar.startAnimation(slideDown);
            shareToolbar.setVisibility(View.GONE);
        }

        if (cancelSelectButton != null) {
            cancelSelectButton.startAnimation(AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out));
            cancelSelectButton.setVisibility(View.GONE);
            cancelSelectButton.setOnClickListener(null);
        }

        if (receiptListScreen != null) {
            Animation slideUp = new Animation() {
                @Override
                protected void applyTransformation(float interpolatedTime, Transformation transformation) {
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) receiptListScreen.getLayoutParams();

                    // Sets the margin to 0 on every frame, so the list drops back on the first
                    // frame rather than easing down.
                    params.bottomMargin = 0;
                    receiptListScreen.setLayoutParams(params);
                }
            };
            slideUp.setDuration(1000);
            receiptListScreen.startAnimation(slideUp);
        }

        if(navMenuButton != null) {
            navMenuButton.startAnimation(AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in));
            navMenuButton.setVisibility(View.VISIBLE);
        }
        // Clearing comes last, after the flag is already false, so every item is deselected and
        // the adapter redraws in the normal state.
        clearSelection();
    }

    private int countSelected() {
        int count = 0;
        for (ReceiptItem receiptItem : receipts) {
            if (receiptItem.isSelected()) {
                count++;
            }
        }
        return count;
    }

    private void clearSelection() {
        for (ReceiptItem receiptItem : receipts) {
            receiptItem.setSelected(false);
        }
        adapter.refresh();
    }

    /**
     * Guids come in list order; the result is empty when nothing is selected.
     */
    private List<String> getSelectedGuids() {
        List<String> selectedGuids = new ArrayList<>();

        for (ReceiptItem receipt : receipts) {
            if (receipt.isSelected()) {
                selectedGuids.add(receipt.getGuid());
            }
        }
        return selectedGuids;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_receipt_history, container, false);

        // Read on every view creation, so the layout path follows the preference's value at that
        // moment.
        isMobileDevice = Preferences.getBoolean(getContext(), "is_mobile_device_key");

        receiptListScreen = view.findViewById(R.id.receipt_history_screen_id);
        shareToolbar = view.findViewById(R.id.bottom_toolbar_share);

        ImageButton shareReceipts = view.findViewById(R.id.share_multiple_receipts);
        if (shareReceipts != null) {
            shareReceipts.setOnClickListener(v -> {
                if (host != null) {
                    ((ReceiptHost) host).showProgress();
                }
                // The task receives this fragment as its ReceiptHistoryView; shareReceipts hides
                // the progress shown here whether or not any image URIs arrive.
                new ReceiptImageTask(ReceiptHistoryFragment.this, host).execute(getSelectedGuids());
            });
        }

        TextView selectAll = view.findViewById(R.id.select_all_receipts_tv);
        if(selectAll != null) {
            selectAll.setOnClickListener(v -> selectAll());
        }

        if (host != null) {
            // These views belong to the host, not this fragment's layout, so they outlive this
            // view; onStop clears their running animations.
            cancelSelectButton = host.findViewById(R.id.cancel_multiple_select_mode_tv);
            navMenuButton = host.findViewById(R.id.right_nav_menu_button);

            // In the two-pane layout MasterDetailFragment makes these same toolbar calls instead.
            if (isMobileDevice) {
                ((HostToolbar)host).setNavVisibility(View.GONE);
                ((HostToolbar)host).setTitle(getString(R.string.receipt_history_activity_title));
                ((HostToolbar)host).setNavigation(true, true);
                ((HostToolbar)host).setMenuItem(1, true);
            }
        }

        RecyclerView recyclerView = view.findViewById(R.id.receipt_history_rv);
        emptyView = view.findViewById(R.id.receipt_history_empty);

        if (recyclerView != null) {
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
            recyclerView.setLayoutManager(linearLayoutManager);
            recyclerView.setHasFixedSize(true);
            recyclerView.addItemDecoration(new ListSpacingDecoration(getContext()));

            // Built with this fragment as its ReceiptClickListener, the interface that
            // onReceiptClick and onReceiptLongClick implement.
            adapter = new ReceiptHistoryAdapter(this, getContext(), receipts);
            recyclerView.setAdapter(adapter);
        }
        return view;
    }

    @Override
    public void onReceiptClick(ReceiptItem receipt) {
        // Outside selection mode a tap opens the receipt; inside it, or when there is no host, the
        // tap toggles the item's selection.
        if (!inSelectionMode && host != null) {

            // These four keys are the arguments ReceiptFragment gets on the single-pane path; the
            // bundle goes unused otherwise.
            Bundle bundle = new Bundle();
            bundle.putString("transactionGuid", receipt.getGuid());
            bundle.putString("transactionFlag", receipt.getFlag());
            bundle.putString("receiptStartDate", receipt.getStartDate());
            bundle.putString("receiptEndDate", receipt.getEndDate());

            if (isMobileDevice) {
                Fragment receiptFragment = new ReceiptFragment();
                receiptFragment.setArguments(bundle);

                FragmentTransaction transaction = host.getSupportFragmentManager().beginTransaction();
                transaction.setCustomAnimations(R.anim.pull_in_right, R.anim.push_out_left, R.anim.pull_in_left, R.anim.push_out_right);
                transaction.replace(R.id.content, receiptFragment, "RECEIPT_FRAGMENT");
                // Pushed under the same tag, so Back pops it off and returns to this list.
                transaction.addToBackStack("RECEIPT_FRAGMENT");

                transaction.commit();
            }

            // Runs for both layouts; on the detail-pane path no fragment is replaced, so only the
            // view model learns of the chosen receipt.
            viewModel.openReceipt(host, receipt);
        } else {
            toggleSelection(receipt);
        }
    }

    @Override
    public void onReceiptLongClick(ReceiptItem receipt) {
        // The first long click starts selection mode with this receipt; after that, long clicks
        // toggle just like taps.
        if (!inSelectionMode) {
            enterSelectionMode(receipt);
        } else {
            toggleSelection(receipt);
        }
    }

    @Override
    public void shareReceipts(List<Uri> imageUris) {
        // A null or empty list shows a toast instead of the chooser.
        if (imageUris != null && !imageUris.isEmpty()) {
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The cast requires imageUris to be an ArrayList, since any other List implementation
            // throws ClassCastException here; the read-URI flag lets the chosen app open the
            // images.
            shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, (ArrayList<? extends Parcelable>) imageUris);

            String emailText = getResources().getString(R.string.share_receipts_body);
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.share_receipts_subject));
            shareIntent.putExtra(Intent.EXTRA_TEXT, emailText);
            shareIntent.setType("image/jpeg");

            startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.share_via_text)));
        } else {
            Toast.makeText(getContext(), getResources().getString(R.string.share_receipt_not_possible), Toast.LENGTH_SHORT).show();
        }

        if (host != null) {
            ((ReceiptHost) host).hideProgress();
        }
    }

    @Override
    public boolean isReady() {
        // True only while attached to an activity; showError checks it before calling
        // getResources, which throws on a detached fragment.
        return isAdded();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        host = getActivity();
        // A fresh empty list means onResume starts a load for each new instance.
        receipts = new ArrayList<>();
        inSelectionMode = false;

        if (host != null) {
            // Scoped to the host activity, so other fragments of that activity get this same
            // ReceiptViewModel instance.
            viewModel = new ViewModelProvider(host).get(ReceiptViewModel.class);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Dismisses a load-error dialog so it does not stay up after the fragment pauses;
        // showError builds a new one for the next failure.
        if (errorDialog != null && errorDialog.isShowing()) {
            errorDialog.dismiss();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Loads only while the list is empty, so resuming with receipts shown does not reload,
        // while a load that yields no receipts is retried on every resume.
        if (receipts != null && receipts.isEmpty()) {
            String username;
            if(Preferences.getBoolean(getContext(), "guest_mode_active")) {
                username = Preferences.getString(getContext(), "guest_username");
            } else {
                username = Preferences.getString(getContext(), "username_current_user");
            }

            new ReceiptsLoadTask(this, getContext()).load(username);
            if (host != null) {
                ((ReceiptHost) host).showProgress();
            }
        }

        // Focus is requested so that the key listener below receives the Back key.
        if (getView() != null) {
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            // Back returns to the station tabs unless a multi-selection is active
            getView().setOnKeyListener((v, keyCode, event) -> {

                if ((keyCode == KeyEvent.KEYCODE_BACK)
                        && (event.getAction() == KeyEvent.ACTION_DOWN)) {

                    // In selection mode the event is left unhandled by returning false, so it
                    // passes on to the activity.
                    if (!inSelectionMode) {
                        ((HostToolbar) host).clearBackStack();
                        ((FragmentHost) host).replaceFragment(new StationsViewTabsFragment(), "STATIONS_VIEW_TABS_FRAGMENT");
                        return true;
                    }
                }
                return false;
            });
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Resets the shared static flag and every selection before the fragment is hidden, then
        // stops the host-view fades that exitSelectionMode has just started.
        exitSelectionMode();

        if (cancelSelectButton != null) {
            cancelSelectButton.clearAnimation();
        }

        if (navMenuButton != null) {
            navMenuButton.clearAnimation();
        }
    }

    @Override
    public void showError(String error) {
        // The dialog needs an attached fragment for its resources; its button dismisses the same
        // dialog stored in errorDialog.
        if (host != null && isReady()) {
            errorDialog = Dialogs.createDialog(host, getResources().getString(R.string.failed_to_retrieve_receipts_title),
                    getResources().getString(R.string.failed_to_retrieve_receipts_body), host.getResources().getString(R.string.ok_text),
                    view -> errorDialog.dismiss(), null, null);
            errorDialog.show();
        }

        // Runs even when no dialog was shown, so the list is rebuilt from whatever the host's
        // getReceipts gives for the error text and the progress indicator is hidden.
        loadReceipts(error);
    }

    @Override
    public void onReceiptsReceived(String jsonString) {
        // An empty payload counts as a failure and goes to showError as the empty string.
        if (!jsonString.equals("")) {
            loadReceipts(jsonString);
        } else {
            showError(jsonString);
        }
    }

    /**
     * Clears and refills the same list the adapter was built with; the host must implement
     * ReceiptDataSource and ReceiptHost or the casts throw.
     */
    public void loadReceipts(String data) {
        if (host != null) {
            receipts.clear();

            JSONArray jsonArray = ((ReceiptDataSource) host).getReceipts(data);
            ArrayList<ReceiptItem> elements = new ArrayList<>();
            try {
                // A missing key or a non-object entry throws JSONException and ends the loop,
                // keeping the items parsed before it; with three entries where the second lacks
                // StatusFlag, only the first is listed.
                for (int index = 0; index < jsonArray.length(); index++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(index);
                    String transactionGuid = jsonObject.getString("TransactionGuid");
                    String startDate = jsonObject.getString("StartDate");
                    String endDate = jsonObject.getString("EndDate");
                    String flag = jsonObject.getString("StatusFlag");

                    // The loop index becomes the item's position and equals its index in receipts,
                    // which toggleSelection and enterSelectionMode use to look it up.
                    ReceiptItem receipt = new ReceiptItem(index, transactionGuid, startDate, endDate, flag);
                    elements.add(receipt);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            receipts.addAll(elements);
            adapter.setItems(receipts);

            updateEmptyView();

            // On tablets the first receipt is shown in the detail pane
            if (!isMobileDevice && !elements.isEmpty()) {
                // The first parsed receipt is opened in the view model, and a ReceiptFragment
                // carrying its guid is added to the detail container.
                viewModel.openReceipt(host, elements.get(0));

                Fragment dFragment = new ReceiptFragment();
                Bundle bundle = new Bundle();

                dFragment.setArguments(bundle);
                bundle.putSerializable("transactionGuid", elements.get(0).getGuid());

                if (getFragmentManager() != null) {
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.add(R.id.detail_fragment_container, dFragment);
                    transaction.commit();
                }
            }

            ((ReceiptHost) host).hideProgress();
        }
    }
}
