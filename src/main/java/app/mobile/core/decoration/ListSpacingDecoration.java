/*
 * Reads the list_spacing dimension once, in pixels, when the decoration is built. It then gives
 * every item the same bottom offset and no other offsets.
 */
package app.mobile.core.decoration;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.leu.leutankapp.R;

/**
 * Leaves a gap below every row of a list.
 */
public class ListSpacingDecoration extends RecyclerView.ItemDecoration {

    private final int spacing;

    public ListSpacingDecoration(Context context) {
        spacing = context.getResources().getDimensionPixelSize(R.dimen.list_spacing);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Also applies to the last row, so the list ends with a gap as well.
        outRect.set(0, 0, 0, spacing);
    }
}
