package com.batiquin.wallpaper.utilities;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Puts the given dimension of space between the tiles of a grid: half of it on each side of a tile.
 */
public class GridSpacingDecoration extends RecyclerView.ItemDecoration {

    private final int halfSpace;

    public GridSpacingDecoration(Context context, int dimenRes) {
        halfSpace = context.getResources().getDimensionPixelSize(dimenRes) / 2;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        outRect.set(halfSpace, halfSpace, halfSpace, halfSpace);
    }
}
