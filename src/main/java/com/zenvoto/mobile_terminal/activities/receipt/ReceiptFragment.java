/*
 * Shows a receipt's lines in a zoomable list and lets the user share them as a JPEG image. Without
 * a transactionGuid argument it builds a ReceiptLoader with this fragment as its ReceiptView, and
 * showReceiptLines takes the lines as a JSON array. With a guid it observes the activity-scoped
 * ReceiptViewModel instead. Either path fills receiptLines, which the adapter displays. The share
 * button renders that list into a bitmap, writes it to the cache and offers it through a chooser
 * with an extra save-to-gallery entry. A flag of "Aborted" replaces the list with a status text,
 * and the back key's target depends on the device type and the guid.
 */
package com.zenvoto.mobile_terminal.activities.receipt;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvoto.mobile_terminal.activities.FragmentHost;
import com.zenvoto.mobile_terminal.activities.HostToolbar;
import com.zenvoto.mobile_terminal.activities.ReceiptHost;
import com.zenvoto.mobile_terminal.activities.SaveToGalleryActivity;
import com.zenvoto.mobile_terminal.activities.receipts.MasterDetailFragment;
import com.zenvoto.mobile_terminal.activities.receipts.ReceiptHistoryFragment;
import com.zenvoto.mobile_terminal.activities.fragments.stations.StationsViewTabsFragment;
import com.leu.leutankapp.R;
import com.otaliastudios.zoom.ZoomLayout;

import app.ui.list.ReceiptAdapter;
import common.terminal.app.util.Dialogs;
import app.station.view.Preferences;
import app.station.view.ReceiptRenderer;
import app.core.main.model.ReceiptLine;
import common.terminal.app.network.requests.ReceiptLoader;
import app.mobile.core.viewmodel.ReceiptViewModel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment showing the lines of a receipt, which can be shared as an image.
 * If the transaction was aborted only a status text is shown.
 */

public class ReceiptFragment extends Fragment implements ReceiptView {

    /**
     * The adapter is built around this list. showReceiptLines clears and refills it in place,
     * while observeReceipt swaps in the view model's list; the share button renders whichever list
     * is current.
     */
    private List<ReceiptLine> receiptLines = new ArrayList<>();

    private RecyclerView receiptList;
    private ReceiptAdapter receiptAdapter;
    private RelativeLayout bottomToolbar;
    private TextView statusText;

    /**
     * Set to an empty string when no guid is given. Empty means the lines come from the loader and
     * back leads to the history; otherwise they come from the view model.
     */
    private String transactionGuid;
    /**
     * Only the exact value "Aborted" switches to the status text; null or any other value shows
     * the list.
     */
    private String transactionFlag;
    /**
     * Used only for the image file name, where receiptEndDate takes precedence.
     */
    private String receiptStartDate;
    private String receiptEndDate;
    private ReceiptLoader receiptLoader;
    /**
     * Captured in onCreate and cast to HostToolbar, FragmentHost or ReceiptHost as needed.
     */
    private FragmentActivity host;
    /**
     * Read in onCreateView from the "is_mobile_device_key" preference; it decides the toolbar
     * setup, the title and the back key's target.
     */
    private boolean isMobileDevice;
    private AlertDialog notReceivedDialog;
    private ZoomLayout zoomLayout;

    private void updateVisibility() {
        // Does nothing until onViewCreated has set receiptList; each view model update calls it
        // again.
        if (receiptList != null) {
            if (transactionFlag != null) {
                if (transactionFlag.equals("Aborted")) {
                    bottomToolbar.setVisibility(View.GONE);
                    receiptList.setVisibility(View.GONE);
                    statusText.setVisibility(View.VISIBLE);
                    return;
                }
            }
            // The adapter is attached here, not in onViewCreated, so an aborted receipt never gets
            // one.
            receiptList.setAdapter(receiptAdapter);
            bottomToolbar.setVisibility(View.VISIBLE);
            receiptList.setVisibility(View.VISIBLE);
            statusText.setVisibility(View.GONE);
        }
    }

    /**
     * Builds one explicit ACTION_SEND intent per matching app, plus a save-to-gallery entry at
     * index 0. The last entry becomes the chooser target, and the others become its initial
     * intents. Returns null without host.
     */
    private Intent createShareIntent(Context context, Uri uri, String imageFileName) {
        if (host != null) {
            PackageManager packageManager = context.getPackageManager();
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareIntent.setDataAndType(uri, host.getContentResolver().getType(uri));
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.share_receipt_subject));
            shareIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.share_receipt_body));
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            shareIntent.setType("image/jpeg");

            // Lists every activity that accepts this image/jpeg send intent; each gets its own
            // explicit intent below.
            List<ResolveInfo> resInfo = packageManager.queryIntentActivities(shareIntent, 0);
            List<LabeledIntent> intentList = new ArrayList<>();
            for (int i = 0; i < resInfo.size(); i++) {
                ResolveInfo ri = resInfo.get(i);
                String packageName = ri.activityInfo.packageName;
                Intent intent = new Intent();
                intent.setComponent(new ComponentName(packageName, ri.activityInfo.name));
                intent.setPackage(packageName);
                intent.setAction(Intent.ACTION_SEND);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setDataAndType(uri, host.getContentResolver().getType(uri));
                intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.share_receipt_subject));
                intent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.share_receipt_body));
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                intent.setType("image/jpeg");

                // Each entry carries the app's own label and icon, so the chooser shows it like a
                // normal target.
                intentList.add(new LabeledIntent(intent, packageName,
                        ri.loadLabel(packageManager),
                        ri.getIconResource()));
            }

            // Add option to Save the current Receipt image to gallery
            LabeledIntent saveIntent = createSaveToGalleryIntent(context, uri, imageFileName);
            // With two matching apps A and B the list becomes [save, A, B]: B is the target and
            // [save, A] the initial intents. With no apps, the save entry itself becomes the
            // target and the array is empty.
            intentList.add(0, saveIntent);

            // Convert intentList to array
            Intent target = intentList.remove(intentList.size() - 1);
            LabeledIntent[] extraIntents = intentList.toArray(new LabeledIntent[intentList.size()]);

            Intent chooserIntent = Intent.createChooser(target, getResources().getString(R.string.share_receipt_body));
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents);
            return chooserIntent;
        } else {
            return null;
        }
    }

    /**
     * The extra holds the content URI of the cached JPEG, not its bytes, together with the file
     * name to save under.
     */
    private LabeledIntent createSaveToGalleryIntent(Context context, Uri uri, String fileName) {
        LabeledIntent saveToGalleryIntent;

        Intent saveIntent = new Intent(context, SaveToGalleryActivity.class);
        saveIntent.putExtra("receipt_image_file", uri);
        saveIntent.putExtra("receipt_file_name", fileName);

        // Listed under this app's package with the save-to-gallery text and the download icon.
        saveToGalleryIntent = new LabeledIntent(saveIntent, "com.leu.leutankapp", getResources().getString(R.string.save_to_gallery_text), R.drawable.ic_download);

        return saveToGalleryIntent;
    }

    private void addLine(String line, String style) {
        // Appends one line with its character style to receiptLines.
        receiptLines.add(new ReceiptLine.ReceiptLineBuilder(0).build(line, style));
    }

    /**
     * Returns false when there is no host or context or when writing the image fails; the share
     * button then shows a toast.
     */
    private boolean shareReceipt(Bitmap bitmap) {
        if (host != null) {
            String imageFileName = buildImageFileName();

            try {
                File file = new File(host.getCacheDir(), "images");
                file.mkdirs();
                // The file name starts with a slash, so the string join works as a path:
                // "/12345.jpg" becomes images/12345.jpg, the same file the lines below look up.
                FileOutputStream stream = new FileOutputStream(file + imageFileName);
                // Quality 100 is the highest JPEG setting.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }

            File dir = new File(host.getCacheDir(), "images");
            File imageFile = new File(dir, imageFileName);

            // The content URI lets the receiving app read the cached file, with the read
            // permission granted on each intent.
            Uri contentUri = FileProvider.getUriForFile(host, "com.leu.leutankapp.fileprovider", imageFile);

            if (contentUri != null && getContext() != null) {
                Intent shareIntent = createShareIntent(getContext(), contentUri, imageFileName);
                startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.share_via_text)));
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    private String buildImageFileName() {
        // Falls back to the current Unix time in seconds: 12345678 ms gives "12345".
        String setTime = Long.toString(System.currentTimeMillis() / 1000);
        if (receiptEndDate != null && !receiptEndDate.equals("")) {
            setTime = receiptEndDate;
        } else if (receiptStartDate != null && !receiptStartDate.equals("")) {
            setTime = receiptStartDate;
        }

        // Example: with an empty end date and a start date of "X" the name is "/X.jpg"; the
        // leading slash is what shareReceipt relies on.
        return "/" + setTime + ".jpg";
    }

    private void observeReceipt() {
        // Instantiate ReceiptViewModel
        ViewModelProvider viewModelProvider = new ViewModelProvider(Objects.requireNonNull(host));
        ReceiptViewModel receiptViewModel = viewModelProvider.get(ReceiptViewModel.class);

        // Observe
        receiptViewModel.getReceipt().observe(this.getViewLifecycleOwner(), receipt -> {
            if (receipt != null) {
                transactionFlag = receipt.getFlag();
                receiptAdapter.setLines(receipt.getLines());
                // Takes over the view model's list, so the share button renders the lines now
                // shown.
                receiptLines = receipt.getLines();

                updateVisibility();
                // Adjust Zoom level after 100ms
                new Handler().postDelayed(() -> zoomLayout.zoomTo(0.9f, true), 100);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.fragment_receipt, container, false);
        // Read before the argument handling below, because the toolbar setup and onStart depend on
        // it.
        isMobileDevice = Preferences.getBoolean(getContext(), "is_mobile_device_key");

        bottomToolbar = fragmentView.findViewById(R.id.bottom_toolbar);
        statusText = fragmentView.findViewById(R.id.receipt_status_tv);

        zoomLayout = fragmentView.findViewById(R.id.zoom_layout);

        ImageButton shareReceiptIb = fragmentView.findViewById(R.id.share_receipt);
        if (shareReceiptIb != null) {
            shareReceiptIb.setOnClickListener(view -> {
                // Renders the current receiptLines; a null bitmap or a failed share leads to the
                // toast.
                Bitmap bitmap = ReceiptRenderer.renderReceipt(getContext(), receiptLines);
                if (bitmap == null || !shareReceipt(bitmap)) {
                    Toast.makeText(getContext(), getResources().getString(R.string.share_receipt_not_possible), Toast.LENGTH_SHORT).show();
                }
            });
        }

        // Without a host, no arguments are read and no receipt is requested.
        if (host != null) {
            Bundle args = getArguments();

            transactionGuid = "";
            transactionFlag = "";

            if (args != null) {
                transactionGuid = args.getString("transactionGuid");
                // getString returns null when the key is absent; updateVisibility treats a null
                // flag as not aborted.
                transactionFlag = args.getString("transactionFlag");
                receiptStartDate = args.getString("receiptStartDate");
                receiptEndDate = args.getString("receiptEndDate");

                if (transactionGuid == null) {
                    transactionGuid = "";
                }
                if (receiptStartDate == null) {
                    receiptStartDate = "";
                }
                if (receiptEndDate == null) {
                    receiptEndDate = "";
                }
            }

            // An empty guid shows navigation and hides the toolbar. With a guid, only a mobile
            // device shows the toolbar and hides navigation.
            if (transactionGuid.equals("")) {
                ((HostToolbar) host).setNavigationVisible(true, true);
                ((HostToolbar) host).setToolbarVisibility(View.GONE);
            } else {
                if (isMobileDevice) {
                    ((HostToolbar) host).setToolbarVisibility(View.VISIBLE);
                    ((HostToolbar) host).setNavigationVisible(false, false);
                }
            }

            if (transactionGuid == null || transactionGuid.equals("")) {
                if (receiptLoader == null) {
                    receiptLoader = new ReceiptLoader(this, getContext());
                }
                // Requested with an empty string while the host's loading view is shown;
                // showReceiptLines or showNotReceivedDialog hides it again.
                receiptLoader.load("");

                if (host != null) {
                    ((ReceiptHost) host).showLoading();
                }

                if (host != null) {
                    ((HostToolbar) host).setButtonVisible(0, true);
                }

            } else {
                // With a guid the lines come from the shared view model rather than the loader.
                observeReceipt();
            }
        }
        return fragmentView;
    }

    /**
     * Below API 23 the adapter is also created here. onAttach(Context) creates it on every level.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Adapter for Android versions prior to Marshmallow
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            receiptAdapter = new ReceiptAdapter(activity, receiptLines);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The adapter wraps the receiptLines list itself, so in-place changes to it reach the
        // adapter.
        receiptAdapter = new ReceiptAdapter(context, receiptLines);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Set here, after onCreateView, so updateVisibility can only act from this point on.
        receiptList = view.findViewById(R.id.receipt_text_lines);
        receiptList.setLayoutManager(new LinearLayoutManager(host));

        // If the transaction was aborted, only a status text should be shown
        updateVisibility();
    }

    @Override
    public boolean isActive() {
        // Lets the loader check that the fragment is still attached before delivering results.
        return isAdded();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Captured once, so the navigation and dialogs use this activity for the fragment's whole
        // life.
        host = this.getActivity();

        // Recreated in the view builder if onDestroyView has cleared it.
        receiptLoader = new ReceiptLoader(this, getContext());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Dropped with the view; onCreateView creates a new loader when it needs one.
        receiptLoader = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Keeps the not-received dialog from staying open over a screen that is no longer in
        // front.
        if (notReceivedDialog != null) {
            if (notReceivedDialog.isShowing()) {
                notReceivedDialog.dismiss();
            }
        }
    }

    /**
     * The dialog appears only while isAdded() is true. The loading indicator is hidden either way.
     */
    @Override
    public void showNotReceivedDialog() {
        if (this.host != null) {
            if (isAdded()) {
                notReceivedDialog = Dialogs.createDialog(host, getResources().getString(R.string.receipt_not_received_title),
                        getResources().getString(R.string.receipt_not_received_message),
                        host.getResources().getString(R.string.ok_text),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                notReceivedDialog.dismiss();
                            }
                        }
                        , null
                        , null);

                notReceivedDialog.show();
            }
        }

        if (host != null) {
            ((ReceiptHost) host).hideLoading();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Only a mobile device sets the receipt title here.
        if (isMobileDevice) {
            if (host != null) {
                ((HostToolbar) host).setTitle(getString(R.string.receipt_activity_title));
            }
        }

        // ---------------------------- HANDLE KEY EVENTS -----------------------------------------
        if (getView() != null) {
            // Just make the Fragment 'focusable' in order to get key events
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            // Back is consumed in every branch. Without a mobile device, back is ignored during
            // history selection mode. Otherwise it returns to the history or the stations tabs,
            // depending on the guid. On a mobile device with a guid it pops the back stack; without
            // a guid it opens the receipt history.
            getView().setOnKeyListener((View v, int keyCode, KeyEvent event) -> {

                // Keys other than back return false, so they get their normal handling.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    // Key down and key up both arrive here; only key up navigates.
                    if (event.getAction() != KeyEvent.ACTION_UP) {
                        return true;
                    }
                    ((HostToolbar) host).resetToolbar();
                    if (!isMobileDevice) {
                        // While the history list is in selection mode, back is consumed without
                        // navigating.
                        if (ReceiptHistoryFragment.inSelectionMode) {
                            return true;
                        } else {
                            ((HostToolbar) host).resetToolbar();

                            if (transactionGuid.equals("")) {
                                ((FragmentHost) host).replaceFragment(new MasterDetailFragment(), "RECEIPT_HISTORY_FRAGMENT_TABLET");
                            } else {
                                ((FragmentHost) host).replaceFragment(new StationsViewTabsFragment(), "STATIONS_VIEW_TABS_FRAGMENT");
                            }
                            return true;
                        }
                    } else if (!transactionGuid.equals("")) {
                        if (getFragmentManager() != null) {
                            // Goes back to the previous back stack entry instead of opening a new
                            // screen.
                            getFragmentManager().popBackStack();
                        }
                        return true;
                    }

                    ((FragmentHost) host).replaceFragment(new ReceiptHistoryFragment(), "RECEIPT_HISTORY_FRAGMENT");
                    // Reached only on a mobile device without a guid.
                    return true;
                }
                return false;
            });
        }
    }

    @Override
    public void showReceiptLines(String _receipt) {
        // Clears the current list in place before refilling it.
        receiptLines.clear();

        try {
            JSONArray jsonArray = new JSONArray(_receipt);

            // Two empty lines are added before and after the JSON lines, so an array of 3 objects
            // yields 7 lines.
            addLine("", "");
            addLine("", "");

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                String line = jsonObject.getString("TextLine");
                String charStyle = jsonObject.getString("CharStyle");

                addLine(line, charStyle);
            }

            addLine("", "");
            addLine("", "");

        } catch (JSONException e) {
            // Lines added before a failure stay: if the second object lacks "TextLine", the list
            // keeps the two blank lines and the first line.
            e.printStackTrace();
        }

        // The adapter is given the refilled list, and the host's loading view is hidden after
        // that.
        receiptAdapter.setLines(receiptLines);

        if (host != null) {
            ((ReceiptHost) host).hideLoading();
        }

        // Adjust Zoom level after 100ms
        new Handler().postDelayed(() -> zoomLayout.zoomTo(0.9f, true), 100);
    }
}
