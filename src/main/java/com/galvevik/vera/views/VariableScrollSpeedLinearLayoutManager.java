/*
 * Changes the pace of smooth scrolls. smoothScrollToPosition builds a LinearSmoothScroller whose
 * time per pixel is the default multiplied by mSpeedFactor, then starts it on this manager.
 */
package com.galvevik.vera.views;

import android.content.Context;
import android.util.DisplayMetrics;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

/**
 * LinearLayoutManager whose smooth scrolls run speedFactor times slower than the default (a
 * factor below 1 makes them faster).
 */
public class VariableScrollSpeedLinearLayoutManager extends LinearLayoutManager {

    private final float mSpeedFactor;

    public VariableScrollSpeedLinearLayoutManager(Context context, float speedFactor) {
        super(context);
        mSpeedFactor = speedFactor;
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        LinearSmoothScroller scroller = new LinearSmoothScroller(recyclerView.getContext()) {
            @Override
            protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                // This is time per pixel, so a factor of 2 doubles a scroll's duration and 0.5
                // halves it.
                return super.calculateSpeedPerPixel(displayMetrics) * mSpeedFactor;
            }
        };
        // The target position is set before the scroll starts; without it the scroller has no
        // position to go to.
        scroller.setTargetPosition(position);
        startSmoothScroll(scroller);
    }
}
