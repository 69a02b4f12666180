/*
 * Exercises receipt history, single receipts, sharing and the last-receipt screen against a stub
 * back end with a fresh receipt store. setUp fixes the default time zone to UTC before launch, so
 * receipt dates appear the same on any host, and tearDown restores the zone captured when the test
 * instance was created. history opens the list through the menu and waits for a given row count.
 * texts and shownReceipt read what is on screen, and addReceipt appends receipts to the stub's
 * data.
 */
package com.zenvoto.mobile_terminal.activities.receipts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Parcelable;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonParser;
import com.leu.leutankapp.R;
import com.zenvoto.mobile_terminal.activities.MainActivity;
import com.zenvoto.mobile_terminal.activities.SaveToGalleryActivity;
import com.zenvoto.mobile_terminal.activities.receipt.ReceiptFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import app.station.view.Preferences;
import backend.BackendStub;
import host.StartApp;
import testsupport.Backend;

@RunWith(RobolectricTestRunner.class)
public class ReceiptScreensTest {

    private static final int MENU_RECEIPT_HISTORY = 1;
    private static final int MENU_LAST_RECEIPT = 2;

    /**
     * Captured at construction, before setUp changes the default zone, so tearDown can put back
     * the host's zone.
     */
    private final TimeZone savedZone = TimeZone.getDefault();
    private BackendStub backend;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        backend = Backend.start();
        // The receipt store is reset before launch, so no receipts kept by an earlier test change
        // what this one fetches.
        Backend.freshReceiptStore();
        Preferences.putString(RuntimeEnvironment.getApplication(), "username_current_user", "anna");
        activity = StartApp.launch(backend);
    }

    @After
    public void tearDown() {
        backend.stop();
        TimeZone.setDefault(savedZone);
    }

    private RecyclerView history(int rows) {
        Backend.menu(activity, MENU_RECEIPT_HISTORY);
        RecyclerView list = activity.findViewById(R.id.receipt_history_rv);
        // Requiring at least one laid-out child ensures that getChildAt and texts have views to
        // read once the call returns.
        Backend.await(() -> list.getAdapter().getItemCount() == rows && list.getChildCount() > 0);
        return list;
    }

    private static List<String> texts(RecyclerView list, int textView) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Non-breaking spaces become plain spaces and the text is trimmed, so an entry
            // compares equal to a literal such as "14.12.2026  18:20". Only laid-out children are
            // read.
            texts.add(((TextView) list.getChildAt(i).findViewById(textView)).getText().toString().replace('\u00a0', ' ').trim());
        }
        return texts;
    }

    private RecyclerView shownReceipt(int lines) {
        Backend.await(() -> {
            RecyclerView receipt = activity.findViewById(R.id.receipt_text_lines);
            return receipt != null && receipt.getChildCount() == lines;
        });
        return activity.findViewById(R.id.receipt_text_lines);
    }

    private static void addReceipt(BackendStub backend, String guid, String start) {
        // The receipt is built by string concatenation, with the same start and end date, an empty
        // status flag and no rows.
        backend.update(data -> data.getAsJsonObject("Receipts").getAsJsonArray("anna").add(JsonParser.parseString(
                "{\"TransactionGuid\":\"" + guid + "\",\"StartDate\":\"" + start + "\",\"EndDate\":\"" + start
                        + "\",\"StatusFlag\":\"\",\"Rows\":[]}")));
    }

    @Test
    public void historyListsNewestFirstWithStatusWordsFetchesOnlyWhatIsNewAndOpensReceipts() {
        RecyclerView list = history(5);
        // The asserted order and the bracketed status words are how the list shows these receipts.
        assertEquals(List.of("14.12.2026  18:20", "12.12.2026  07:45 (no receipt)", "05.12.2026  09:15 (aborted)",
                "01.12.2026  08:10", "10.12.2026  10:00 (incomplete)"), texts(list, R.id.receipt_history_text_view));

        addReceipt(backend, "t6", "15.12.2026  06:00");
        addReceipt(backend, "t0", "02.12.2026  06:00");
        // Two receipts are added, but the list grows only to six rows, and the newer one heads it.
        // So the receipt dated before the previously newest entry is not fetched.
        list = history(6);
        assertEquals("15.12.2026  06:00", texts(list, R.id.receipt_history_text_view).get(0));

        // After the adapter rebinds, a tap and a long tap on the first row must not leave
        // selection mode on.
        list.getAdapter().notifyDataSetChanged();
        list.getChildAt(0).performClick();
        list.getChildAt(0).performLongClick();
        assertFalse(ReceiptHistoryFragment.inSelectionMode);
        Backend.idle();
        list.getChildAt(1).performClick();
        Backend.idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content) instanceof ReceiptFragment);
        // The receipt opened from the second row is shown as seven lines, one of them the LNG item
        // line.
        assertTrue(texts(shownReceipt(7), R.id.text_view_receipt).contains("LNG  20.00 kg x 1.20"));
    }

    @Test
    public void severalSelectedReceiptsAreSharedAsOneImageEach() {
        RecyclerView list = history(5);
        list.getChildAt(0).performLongClick();
        activity.findViewById(R.id.select_all_receipts_tv).performClick();
        activity.findViewById(R.id.share_multiple_receipts).performClick();
        Backend.await(() -> shadowOf(activity).peekNextStartedActivity() != null);

        // The share intent is wrapped in a chooser, so the actual send is read from the chooser's
        // EXTRA_INTENT. It must carry one image URI for each of the five selected receipts.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        assertEquals(5, share.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());

        activity.findViewById(R.id.cancel_multiple_select_mode_tv).performClick();
        assertFalse(ReceiptHistoryFragment.inSelectionMode);
        // Cancelling selection also hides the bottom share toolbar.
        assertEquals(View.GONE, activity.findViewById(R.id.bottom_toolbar_share).getVisibility());
    }

    @Test
    public void failedFetchShowsTheErrorDialog() {
        // Stopping the back end makes the history fetch fail, which must show the failure dialog.
        backend.stop();
        Backend.menu(activity, MENU_RECEIPT_HISTORY);
        Backend.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.failed_to_retrieve_receipts_title),
                ((TextView) dialog.findViewById(R.id.dialog_title)).getText().toString());
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void tabletShowsTheHistoryWithTheFirstReceiptInTheDetailPane() {
        Backend.menu(activity, MENU_RECEIPT_HISTORY);
        Backend.await(() -> activity.getSupportFragmentManager().findFragmentById(R.id.detail_fragment_container) != null);
        Fragment detail = activity.getSupportFragmentManager().findFragmentById(R.id.detail_fragment_container);
        assertTrue(detail instanceof ReceiptFragment);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.master_fragment_container) instanceof ReceiptHistoryFragment);
        assertTrue(texts(shownReceipt(7), R.id.text_view_receipt).contains("Station Linz"));
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void tabletHistoryLeftBeforeItsDetailPaneIsFilledLeavesNoListBehind() {
        // Switching to another user and opening history twice without waiting must still leave
        // exactly one history fragment.
        Preferences.putString(activity, "username_current_user", "bob");
        Backend.menu(activity, MENU_RECEIPT_HISTORY);
        Backend.menu(activity, MENU_RECEIPT_HISTORY);
        assertEquals(1, activity.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof ReceiptHistoryFragment).count());
    }

    @Test
    public void receiptIsSharedWithASaveToGalleryEntryThatSavesTheImage() throws Exception {
        ResolveInfo mail = new ResolveInfo();
        mail.activityInfo = new ActivityInfo();
        mail.activityInfo.packageName = "org.example.mail";
        mail.activityInfo.name = "org.example.mail.Send";
        mail.activityInfo.applicationInfo = new ApplicationInfo();
        // Registers an application that handles ACTION_SEND with image/jpeg, so the share chooser
        // has a target besides the app's own entry.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("image/jpeg"), mail);
        history(5).getChildAt(0).performClick();
        shownReceipt(7);
        activity.findViewById(R.id.share_receipt).performClick();

        Intent chooser = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(mail.activityInfo.name, chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getComponent().getClassName());
        // Besides the registered target, the chooser must list exactly one extra entry, the app's
        // own save-to-gallery activity.
        Parcelable[] entries = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        assertEquals(1, entries.length);
        Intent save = (Intent) entries[0];
        assertEquals(SaveToGalleryActivity.class.getName(), save.getComponent().getClassName());

        SaveToGalleryActivity gallery = Robolectric.buildActivity(SaveToGalleryActivity.class, save).setup().get();
        Uri image = shadowOf(gallery.getContentResolver()).getInsertStatements().get(0).getUri();
        Uri cached = save.getParcelableExtra("receipt_image_file");
        // The image inserted into the media store must match the cached receipt image byte for
        // byte, and the activity must finish on its own.
        assertArrayEquals(gallery.getContentResolver().openInputStream(cached).readAllBytes(), gallery.getContentResolver().openInputStream(image).readAllBytes());
        assertTrue(gallery.isFinishing());
    }

    @Test
    public void abortedReceiptShowsOnlyItsStatusAndLastReceiptComesFromTheBackEnd() {
        // Row 2 is the aborted receipt in the list order checked by the first test.
        history(5).getChildAt(2).performClick();
        Backend.await(() -> activity.findViewById(R.id.receipt_status_tv) != null
                && activity.findViewById(R.id.receipt_status_tv).getVisibility() == View.VISIBLE);
        // An aborted receipt shows only its status line, and its receipt lines stay hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.receipt_text_lines).getVisibility());

        Backend.menu(activity, MENU_LAST_RECEIPT);
        assertTrue(texts(shownReceipt(7), R.id.text_view_receipt).contains("Total  24.00 EUR"));

        // The second user gets no last receipt from the back end, so the not-received dialog must
        // appear.
        Preferences.putString(activity, "username_current_user", "bob");
        Backend.menu(activity, MENU_LAST_RECEIPT);
        Backend.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(activity.getString(R.string.receipt_not_received_title),
                ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dialog_title)).getText().toString());
    }
}
