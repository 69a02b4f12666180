/*
 * Gives each row of a one-column list a left, right and bottom inset, all equal to one dimension
 * resource that is read once in the constructor.
 */
package com.station.core.decoration;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.leu.leutankapp.R;

/**
 * Side margins and a gap below every row of a one-column list.
 */
public class SingleColumnDecoration extends RecyclerView.ItemDecoration {

    private final int spacing;

    public SingleColumnDecoration(Context context) {
        spacing = context.getResources().getDimensionPixelSize(R.dimen.spacing_in_pixels);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // There is no top inset, so rows end up exactly one gap apart. For example, with a spacing
        // of 16 px, two rows sit 16 px apart rather than 32 px.
        outRect.set(spacing, 0, spacing, spacing);
    }
}
