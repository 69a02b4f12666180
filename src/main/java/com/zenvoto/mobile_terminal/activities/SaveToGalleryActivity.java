/*
 * Copies the receipt JPEG behind the given content URI into a new MediaStore image entry, shows a
 * toast with the outcome and finishes. All the work happens in onCreate, so the activity never
 * shows a screen of its own.
 */
package com.zenvoto.mobile_terminal.activities;

import android.app.Activity;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Toast;

import com.leu.leutankapp.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Saves the receipt image it is handed (the content URI of a JPEG and a file name) to the device's
 * pictures, then finishes.
 */
public class SaveToGalleryActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri image = getIntent().getParcelableExtra("receipt_image_file");
        // The name is handed as a path below the images folder, e.g. "/12345.jpg".
        String fileName = getIntent().getStringExtra("receipt_file_name").replace("/", "");

        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        // RELATIVE_PATH exists only from API 29, which places the image in Pictures; older
        // versions leave the folder to the media store.
        if (Build.VERSION.SDK_INT >= 29) {
            values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
        }
        // insert returns null when the store refuses the entry. Nothing is then copied and the
        // failure toast is shown.
        Uri uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        boolean saved = false;
        if (uri != null) {
            // try-with-resources closes both streams, including when an IOException is thrown.
            try (InputStream in = getContentResolver().openInputStream(image);
                 OutputStream out = getContentResolver().openOutputStream(uri)) {
                byte[] buffer = new byte[8192];
                // read returns -1 at the end of the stream, which ends the loop.
                for (int read; (read = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, read);
                }
                // Set only after the last chunk is written, so an exception partway through
                // reports the failure message.
                saved = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Toast.makeText(this, saved ? R.string.receipt_saved_text : R.string.share_receipt_not_possible, Toast.LENGTH_SHORT).show();
        finish();
    }
}
