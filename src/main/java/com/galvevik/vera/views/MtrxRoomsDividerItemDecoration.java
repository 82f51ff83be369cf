/*
 * Draws a divider under each invitation, favourite or room row whose next adapter item is also one
 * of those rows. hasDivider decides this from the adapter's view types, getItemOffsets reserves
 * the space under the row, and onDraw paints the divider into that space. Both paths use height(),
 * so the gap reserved and the line drawn are the same size.
 */
package com.galvevik.vera.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.galvevik.vera.fragments.MtrxRoomsFragment;

/**
 * Divider line of the rooms list, drawn under room and invitation rows that are followed by
 * another such row (not under headers and not before the next header or the footer).
 */
public class MtrxRoomsDividerItemDecoration extends RecyclerView.ItemDecoration {

    private final Drawable divider;

    public MtrxRoomsDividerItemDecoration(Context context) {
        // The drawable is the theme's android:listDivider; if the theme has none, getDrawable
        // gives null and hasDivider turns off every divider.
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.listDivider});
        divider = a.getDrawable(0);
        a.recycle();
    }

    private int height() {
        // At least one pixel, so a drawable with an intrinsic height of -1 or 0 still gets a
        // visible line and a reserved gap.
        return Math.max(1, divider.getIntrinsicHeight());
    }

    private static boolean isRow(int viewType) {
        return viewType == MtrxRoomsFragment.CompositeItem.TYPE_INVITE
                || viewType == MtrxRoomsFragment.CompositeItem.TYPE_FAVORITE
                || viewType == MtrxRoomsFragment.CompositeItem.TYPE_ROOM;
    }

    private boolean hasDivider(RecyclerView parent, View child) {
        RecyclerView.Adapter<?> adapter = parent.getAdapter();
        int position = parent.getChildAdapterPosition(child);
        // NO_POSITION covers a child that is not bound to an adapter item. The last item has no
        // next row: with 5 items, position 4 gives 4 + 1 >= 5 and no divider.
        if (divider == null || adapter == null || position == RecyclerView.NO_POSITION || position + 1 >= adapter.getItemCount()) {
            return false;
        }
        // A row followed by a header or footer gets no divider.
        return isRow(adapter.getItemViewType(position)) && isRow(adapter.getItemViewType(position + 1));
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (hasDivider(parent, view)) {
            // Only the bottom offset is set; onDraw paints into exactly this gap.
            outRect.set(0, 0, 0, height());
        } else {
            outRect.setEmpty();
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (!hasDivider(parent, child)) {
                continue;
            }
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // The row's translation is added so the line follows the row while an item animation
            // moves it.
            int top = child.getBottom() + params.bottomMargin + Math.round(child.getTranslationY());
            divider.setBounds(left, top, right, top + height());
            divider.draw(c);
        }
    }
}
