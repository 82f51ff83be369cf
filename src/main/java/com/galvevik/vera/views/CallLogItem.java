/*
 * A row for a call-log category that shows an icon and a numeric badge. Both can come from XML
 * attributes at inflation or be set later through the public setters. setCount shows a capped
 * number, while setBadgeVisible toggles the badge with its number cleared.
 */
package com.galvevik.vera.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.galvevik.vera.R;

public class CallLogItem extends LinearLayout {
    public CallLogItem(Context context) {
        super(context);
        // This constructor only inflates, so no icon or count from attributes is applied.
        inflate(context, R.layout.item_call_log, this);
    }

    public CallLogItem(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.item_call_log, this);
        initAttrs(context, attrs);
    }

    public CallLogItem(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, R.layout.item_call_log, this);
        initAttrs(context, attrs);
    }

    private void initAttrs(Context context, @Nullable AttributeSet attrs) {
        TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.CallLogItem);
        // Attribute 1 is the icon and attribute 0 is the count. A missing icon leaves the layout's
        // default, and a missing count means 0, which hides the badge.
        Drawable iconDrawable = arr.getDrawable(1);
        if (iconDrawable != null) {
            setIcon(iconDrawable);
        }
        setCount(arr.getInteger(0, 0));
        arr.recycle();
    }

    public void setIcon(int resId) {
        setIcon(getResources().getDrawable(resId));
    }

    public void setIcon(Drawable drawable) {
        ((ImageView)findViewById(R.id.message_type_icon)).setImageDrawable(drawable);
    }

    /**
     * Clears the number, then toggles only the badge container; the count view's own visibility is
     * left as it was.
     */
    public void setBadgeVisible(boolean visible) {
        ((TextView) findViewById(R.id.count)).setText("");
        if (visible) {
            findViewById(R.id.calls_notification).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.calls_notification).setVisibility(View.GONE);
        }
    }

    public void setCount(int count) {
        // A count of zero empties the text and hides the badge.
        if (count == 0) {
            ((TextView) findViewById(R.id.count)).setText("");
            findViewById(R.id.calls_notification).setVisibility(View.GONE);
        } else {
            String notification = String.valueOf(count);
            // Caps the label at two characters: 5 shows "5", and 10 or more shows "9+". Negative
            // values are not capped and show their digits with a minus sign.
            notification = count > 9 ? "9+" : notification;
            ((TextView) findViewById(R.id.count)).setText(notification);
            findViewById(R.id.count).setVisibility(View.VISIBLE);
            findViewById(R.id.calls_notification).setVisibility(View.VISIBLE);
        }
    }
}
