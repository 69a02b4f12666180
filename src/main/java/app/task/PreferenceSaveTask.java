/*
 * Imports a JSON export of receipts for one user into the receipt database on a background thread,
 * then passes the export, or an empty string, to the view. Parameters must come in order: the user
 * id, then the export. The view's isReady is checked both before importing and before the
 * callback.
 */
package app.task;

import android.content.Context;
import android.os.AsyncTask;

import com.zenvoto.mobile_terminal.activities.receipts.ReceiptHistoryView;

import app.receipts.storage.ReceiptDatabaseHelper;

import java.lang.ref.WeakReference;

public class PreferenceSaveTask extends AsyncTask<String, Void, String> {

    private WeakReference<Context> contextRef;
    private ReceiptHistoryView listener;

    public PreferenceSaveTask( ReceiptHistoryView listener, Context context ) {
        this.listener = listener;
        contextRef = new WeakReference<>( context );
    }

    @Override
    protected String doInBackground( String[] params ) {
        String oroUserId_ = params[ 0 ];
        String jsonExport_ = params[ 1 ];

        // Stays false when the view is not ready, so a skipped import also yields the empty
        // result.
        Boolean imported_ = false;

        if( listener.isReady() )
        {
            ReceiptDatabaseHelper dbHelper_ =
                    ReceiptDatabaseHelper.getInstance( contextRef.get() );
            imported_ = dbHelper_.importReceipts( jsonExport_, oroUserId_ );
        }

        // An empty result signals that the import did not succeed
        if( !imported_ )
        {
            jsonExport_ = "";
        }

        return jsonExport_;
    }


    @Override
    protected void onPostExecute( String result ) {
        if( listener.isReady() )
        {
            // Runs on the main thread; result is either the full export or empty.
            listener.onReceiptsReceived( result );
        }
    }
}
