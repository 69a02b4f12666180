/*
 * Renders receipt text lines into a white bitmap and scales it to a target size. renderReceipt
 * sizes the canvas from the longest line, measured as that many spaces in a monospaced Courier
 * face, plus side margins, and from the line count times a fixed row height. It draws each line
 * horizontally centred using centerTextOffset, then hands the result to scaleLongSideFiltered.
 * scaleLongSide is the unfiltered, integer-arithmetic counterpart.
 */
package app.station.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.TypedValue;

import com.leu.leutankapp.R;

import java.util.List;

import app.core.main.model.ReceiptLine;

public class ReceiptRenderer {

    /**
     * Converts density-independent pixels to device pixels; with a null context the dp value is
     * returned unchanged, e.g. 16 stays 16.
     */
    public static int dpToPx(Context context, int dp) {
        if (context != null) {
            return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
        } else {
            return dp;
        }
    }

    /**
     * Centers a string in a container
     *
     * @param text      The content
     * @param paint     The container paint (containing font size)
     * @param maxWidth  The container width
     * @return The x coord to draw the text at
     */
    private static int centerTextOffset(final String text, final Paint paint, final int maxWidth) {
        // The offset can be negative when the text is wider than the container, e.g. width 300 and
        // text 400 gives -50.
        final float textLen = paint.measureText(text);

        // Example: container 300 px and text 200 px gives (300 - 200) / 2 = 50.
        float offset = (maxWidth - textLen) / 2.0f;
        if (textLen == 0.0) {
            offset = 0.0f;
        }

        return (int) offset;
    }

    /**
     * Counts characters rather than pixels; the result is turned into a width only through
     * spaces() in renderReceipt. An empty list yields 0.
     */
    private static int maxLineLength(List<ReceiptLine> lines) {
        int maxLen = 0;
        for (int i = 0; i < lines.size(); i++) {
            final int lineLen = lines.get(i).getText().length();
            if (lineLen > maxLen) {
                maxLen = lineLen;
            }
        }
        return maxLen;
    }

    public static Bitmap renderReceipt(Context context, List<ReceiptLine> receiptLines) {
        Bitmap bitmap = null;
        // A null or empty list, or a null context, skips drawing, so the method returns null.
        if (receiptLines != null && receiptLines.size() > 0 && context != null) {
            Paint paint;
            final int lineCount = receiptLines.size();
            final int textSizeInt = context.getResources().getDimensionPixelSize(R.dimen.receipt_text_size);
            final Typeface fontType = Typeface.createFromAsset(context.getAssets(), "fonts/courier.ttf");

            paint = new Paint(Paint.EMBEDDED_BITMAP_TEXT_FLAG);
            paint.setTextSize(textSizeInt);
            paint.setTypeface(fontType);
            final int lineHeight = context.getResources().getDimensionPixelSize(R.dimen.receipt_line_height);

            final int maxLen = ReceiptRenderer.maxLineLength(receiptLines);
            // Because Courier is monospaced, N spaces measure the same as any N-character line,
            // which gives the widest line's pixel width.
            final int longestLinePx = (int) paint.measureText(spaces(maxLen));

            // Create Bitmap
            final int newWidth = longestLinePx + 2 * context.getResources().getDimensionPixelSize(R.dimen.receipt_left_right_margin);
            // Bitmap height is lineCount * lineHeight, one fixed row per receipt line.
            bitmap = Bitmap.createBitmap(newWidth, lineCount * lineHeight, Bitmap.Config.ARGB_8888);

            final Canvas canvas = new Canvas(bitmap);

            canvas.drawColor(Color.WHITE);

            String line;
            // Each baseline sits one descent above the bottom of its row.
            int height = lineHeight - (int) paint.descent();
            for (int i = 0; i < receiptLines.size(); i++) {
                line = receiptLines.get(i).getText();
                canvas.drawText(line, ReceiptRenderer.centerTextOffset(line, paint, newWidth), height, paint);
                height += lineHeight;
            }
        }

        // Receipts under 24 lines get a long side of 600 px; longer ones get 25 px per line, e.g.
        // 40 lines gives 1000. receiptLines is non-null here because bitmap is only set inside the
        // guarded block.
        if (bitmap != null) bitmap = scaleLongSideFiltered(bitmap, receiptLines.size() < 24 ? 600 : receiptLines.size() * 25);

        return bitmap;
    }

    public static Bitmap scaleLongSide(Bitmap unscaledBitmap, int longSide) {
        int scaledWidth;
        int scaledHeight;

        int width = unscaledBitmap.getWidth();
        int height = unscaledBitmap.getHeight();
        // A square bitmap takes the portrait branch; both branches give the same result for it.
        if (width > height) {
            // Landscape case
            scaledWidth = longSide;
            // Integer math truncates, e.g. 1000x400 with longSide 600 gives 600x240.
            scaledHeight = longSide * height / width;
        } else {
            // Portrait case
            scaledWidth = longSide * width / height;
            scaledHeight = longSide;
        }

        // The false flag scales without bilinear filtering.
        return Bitmap.createScaledBitmap(unscaledBitmap, scaledWidth, scaledHeight, false);
    }

    private static String spaces(int count) {
        StringBuilder sb = new StringBuilder(count);

        for (int i = 0; i < count; i++) {
            sb.append(" ");
        }
        return sb.toString();
    }

    private static Bitmap scaleLongSideFiltered(Bitmap unscaledBitmap, int longSide) {
        int scaledWidth;
        int scaledHeight;

        int width = unscaledBitmap.getWidth();
        int height = unscaledBitmap.getHeight();
        // Float ratio instead of integer products; the cast truncates, e.g. ratio 0.333 with
        // longSide 600 gives width 199.
        float ratio = (float) width / (float) height;
        if (ratio > 1.0f) {
            // Landscape case
            scaledWidth = longSide;
            scaledHeight = (int) ((float) longSide / ratio);
        } else {
            // Portrait case
            scaledWidth = (int) ((float) longSide * ratio);
            scaledHeight = longSide;
        }

        // The true flag requests bilinear filtering, which smooths the downscaled receipt text.
        return Bitmap.createScaledBitmap(unscaledBitmap, scaledWidth, scaledHeight, true);
    }

}
