package app.mobile.core.task.load;

import android.content.Context;

import com.zenvoto.mobile_terminal.activities.receipts.ReceiptHistoryView;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import app.core.main.util.network.queue.JsonPostRequest;
import app.core.main.util.network.queue.RequestDispatcher;
import app.receipts.storage.ReceiptDatabaseHelper;
import app.station.view.Preferences;
import app.station.view.ServerConfig;
import app.task.PreferenceSaveTask;

/**
 * Fetches a user's receipts that are newer than the newest stored one, with the current state of
 * the flagged ones, and hands the export to PreferenceSaveTask to store.
 */
public class ReceiptsLoadTask {

    private final ReceiptHistoryView view;
    private final Context context;

    public ReceiptsLoadTask(ReceiptHistoryView view, Context context) {
        this.view = view;
        this.context = context;
    }

    /**
     * The user whose receipts are stored and shown: the guest in guest mode, else the signed-in user.
     */
    public static String signedInUser(Context context) {
        if (Preferences.getBoolean(context, "guest_mode_active")) {
            return Preferences.getString(context, "guest_username");
        }
        return Preferences.getString(context, "username_current_user");
    }

    public void load(final String username) {
        ReceiptDatabaseHelper db = ReceiptDatabaseHelper.getInstance(context);
        db.addUser(username);

        // Stored dates are UTC wall-clock times in the export's own format.
        SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy  HH:mm", Locale.UK);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        JSONObject body = JsonPostRequest.json("UserName", username,
                "LastStartDate", format.format(db.getLastStartDate(username)),
                "FlaggedTransactions", db.getFlaggedTransactions(username));

        JsonPostRequest request = new JsonPostRequest(context, ServerConfig.baseUrl + "/api/controllers/receipts/GetReceipts", body,
                response -> new PreferenceSaveTask(view, context).execute(username, response),
                error -> view.showError(error.toString()));
        RequestDispatcher.enqueue(context, request);
    }
}
