/*
 * Builds the ReceiptLine list for one receipt from the JSON array that the given activity
 * supplies, with two blank lines above and below. The activity must implement ReceiptDataSource,
 * or the cast throws. The list is a field that is cleared and refilled on each call, so every call
 * returns the same object and a later call changes what an earlier caller holds.
 */
package app.repository;

import android.app.Activity;

import com.zenvoto.mobile_terminal.activities.ReceiptDataSource;

import app.core.main.model.ReceiptLine;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReceiptLinesParser {

    private List<ReceiptLine> lines = new ArrayList<>();


    private void addLine( String string, String charStyle_ ) {

        ReceiptLine.ReceiptLineBuilder builder_ = new ReceiptLine.ReceiptLineBuilder( 0 );
        lines.add( builder_.build( string, charStyle_ ) );

    }

    public List<ReceiptLine> getReceiptLines( Activity activity, String receiptId_ ) {

        lines.clear();

        // With a null activity the cleared, empty list is returned.
        if( activity != null )
        {

            JSONArray receiptLines = ( (ReceiptDataSource) activity )
                    .getReceiptLines( receiptId_ );

            try
            {
                // Blank lines as top and bottom margin
                addLine( "", "" );
                addLine( "", "" );

                // Each entry needs both TextLine and CharStyle; getString throws JSONException if
                // either is missing.
                for (int i = 0; i < receiptLines.length(); ++i)
                {
                    JSONObject line_object = receiptLines.getJSONObject( i );
                    String objectString_ = line_object.getString( "TextLine" );
                    String charStyle_ = line_object.getString( "CharStyle" );
                    addLine( objectString_, charStyle_ );
                }

                addLine( "", "" );
                addLine( "", "" );
            }
            catch( JSONException e )
            {
                // Lines added before the failing entry stay in the list, so the receipt is
                // returned cut short and without its bottom margin.
                e.printStackTrace();
            }

        }

        return lines;
    }

}
