/*
 * A relative layout that holds its own checked state, so it can be checked as one unit. Checking
 * it adds state_checked to its drawable state and notifies an optional listener when the state
 * really changes. It also pushes the state down to its direct children: Checkable children are
 * checked, and TextViews are selected.
 */
package com.galvevik.vera.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class CheckableRelativeLayout extends RelativeLayout implements Checkable {
    private static final int[] CHECKED_STATE_SET = {
            android.R.attr.state_checked
    };

    /**
     * Starts unchecked. Only setChecked changes it, either directly or through toggle.
     */
    private boolean mChecked = false;
    private OnCheckedChangeListener mOnCheckedChangeListener;

    public CheckableRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean isChecked() {
        return mChecked;
    }

    @Override
    public void setChecked(boolean checked) {
        // The drawable refresh and the listener fire only on an actual change, so setting the same
        // value again notifies no one.
        if (checked != mChecked) {
            mChecked = checked;
            refreshDrawableState();
            if (mOnCheckedChangeListener != null) {
                mOnCheckedChangeListener.onCheckedChanged(this, mChecked);
            }
        }
        // Children are updated on every call, even when the state did not change, which keeps them
        // matched to the argument. Only direct children are reached, not nested ones.
        int childCount = this.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View view = this.getChildAt(i);
            if (view instanceof Checkable) {
                ((Checkable)view).setChecked(checked);
            } else if (view instanceof TextView) {
                ((TextView)view).setSelected(checked);
            }
        }
    }

    @Override
    public void toggle() {
        setChecked(!mChecked);
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // Requests one extra slot so that mergeDrawableStates has room to add state_checked.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (isChecked()) {
            mergeDrawableStates(drawableState, CHECKED_STATE_SET);
        }
        return drawableState;
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener onCheckedChangeListener) {
        mOnCheckedChangeListener = onCheckedChangeListener;
    }

    public interface OnCheckedChangeListener {
        void onCheckedChanged(View layout, boolean isChecked);
    }
}
