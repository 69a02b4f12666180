/*
 * Renders each requested receipt to a JPEG in the app cache and collects content Uris for sharing.
 * On a background thread it fetches the receipts' JSON through the context, which must be a
 * ReceiptDataSource. It pads every text line of a receipt to the width of that receipt's longest
 * line, adds two blank lines at top and bottom, and draws the lines into a bitmap with
 * ReceiptRenderer. Each bitmap is written to cache/images under a name built from its position,
 * and its FileProvider Uri is kept. On the main thread the Uri list goes to the view's
 * shareReceipts.
 */
package app.task;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;

import androidx.core.content.FileProvider;

import com.zenvoto.mobile_terminal.activities.ReceiptDataSource;
import com.zenvoto.mobile_terminal.activities.receipts.ReceiptHistoryView;

import app.core.main.model.ReceiptLine;
import app.station.view.ReceiptRenderer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReceiptImageTask extends AsyncTask<List<String>, Void, List<Uri>> {

    private WeakReference<Context> contextRef;
    private ReceiptHistoryView     listener;


    public ReceiptImageTask( ReceiptHistoryView listener, Context context ) {
        this.listener = listener;
        contextRef = new WeakReference<>( context );
    }

    @Override
    @SafeVarargs
    protected final List<Uri> doInBackground( List<String>... lists ) {

        Context context_ = contextRef.get();
        // Only the first list passed to execute is used.
        List<String> receiptIds_ = lists[ 0 ];

        List<Uri> fileUris_ = new ArrayList<>();

        JSONArray receiptsJson_ = new JSONArray();
        // With no context the empty array is kept, the loop never runs and an empty Uri list is
        // returned.
        if( context_ != null )
        {
            receiptsJson_ = ( (ReceiptDataSource) context_ ).getReceiptsJson( receiptIds_ );
        }

        // getReceiptsJson may hand back null, which also ends in an empty result.
        if( receiptsJson_ != null )
        {

            int receiptsSize_ = receiptsJson_.length();

            for( int i_ = 0; i_ < receiptsSize_; ++i_ )
            {

                try
                {
                    JSONObject mainJsonObject_ = receiptsJson_.getJSONObject( i_ );
                    JSONArray receiptLinesJsonArray_ = mainJsonObject_.getJSONArray( "ReceiptLines" );
                    List<ReceiptLine> lineList_ = new ArrayList<>();

                    lineList_.add( new ReceiptLine.ReceiptLineBuilder( 0 ).build( "", "" ) );
                    lineList_.add( new ReceiptLine.ReceiptLineBuilder( 0 ).build( "", "" ) );

                    // Longest line, used to pad all lines to the same width
                    int maxStringLength_ = 0;
                    // First pass only measures: the width must be known before any line is padded
                    // in the second pass.
                    for( int j_ = 0; j_ < receiptLinesJsonArray_.length(); ++j_ )
                    {
                        JSONObject line_object = receiptLinesJsonArray_.getJSONObject( j_ );
                        String objectString_ = line_object.getString( "TextLine" );

                        if( objectString_.length() > maxStringLength_ )
                        {
                            maxStringLength_ = objectString_.length();
                        }
                    }

                    for( int j_ = 0; j_ < receiptLinesJsonArray_.length(); ++j_ )
                    {
                        JSONObject line_object = receiptLinesJsonArray_.getJSONObject( j_ );

                        String str_ = line_object.getString( "TextLine" );
                        if( maxStringLength_ > 0 )
                        {
                            // Left-justifies to the common width, e.g. with a longest line of 12
                            // characters "TOTAL" becomes "TOTAL" followed by 7 spaces. With every
                            // line empty the width stays 0 and no formatting is done.
                            str_ = String.format( "%-" + maxStringLength_ + "s", str_ );
                        }
                        String charStyle_ = line_object.getString( "CharStyle" );

                        lineList_.add( new ReceiptLine.ReceiptLineBuilder( 0 ).build( str_, charStyle_ ) );
                    }

                    lineList_.add( new ReceiptLine.ReceiptLineBuilder( 0 ).build( "", "" ) );
                    lineList_.add( new ReceiptLine.ReceiptLineBuilder( 0 ).build( "", "" ) );

                    Bitmap renderReceipt = ReceiptRenderer.renderReceipt( context_, lineList_ );

                    if( renderReceipt != null )
                    {

                        if( context_ != null )
                        {

                            // The name comes from the receipt's index in the JSON array, so
                            // receipt_0.jpg, receipt_1.jpg and so on replace files from an earlier
                            // run. A receipt skipped by an error leaves a gap in the numbering.
                            String fileName_ = "/receipt_" + i_ + ".jpg";

                            try
                            {
                                File imagesDir = new File( context_.getCacheDir(), "images" );
                                // mkdirs creates the cache subfolder on first use and does nothing
                                // if it already exists.
                                imagesDir.mkdirs();
                                FileOutputStream stream_ =
                                        new FileOutputStream( imagesDir + fileName_ );
                                // Quality 100 keeps the rendered text as sharp as JPEG allows.
                                renderReceipt.compress( Bitmap.CompressFormat.JPEG, 100, stream_ );
                                stream_.close();
                            }
                            catch( IOException e )
                            {
                                e.printStackTrace();
                                // A failed write skips this receipt so that no Uri points at a
                                // missing or partial file.
                                continue;
                            }

                            File imagesDir = new File( context_.getCacheDir(), "images" );
                            File newFile = new File( imagesDir, fileName_ );
                            // The authority must match the FileProvider the app declares, and the
                            // file must lie under one of its configured paths; otherwise
                            // getUriForFile throws IllegalArgumentException.
                            Uri contentUri = FileProvider.getUriForFile( context_,
                                    "com.leu.leutankapp.fileprovider", newFile );
                            fileUris_.add( contentUri );

                        }

                    }

                }
                catch( JSONException e )
                {
                    // A JSON error drops only this receipt; the loop goes on with the next one.
                    e.printStackTrace();
                }

            }

        }

        // Holds Uris only for receipts that were rendered and written, in the order of the JSON
        // array.
        return fileUris_;

    }

    @Override
    protected void onPostExecute( List<Uri> fileUris_ ) {

        // Runs on the main thread; an empty list is still passed on.
        if (listener != null) {
            listener.shareReceipts(fileUris_);
        }

    }

}
