/*
 * Shows a presence dot. setState builds a new oval drawable filled with the state's colour and
 * uses the state's name as the content description; setIsNone clears both the image and the
 * description.
 */
package com.galvevik.vera.views;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.galvevik.vera.utils.PresenceStateToColorConverter;
import com.galvevik.vera.utils.Strings;

/**
 * Presence indicator: a dot in the colour of the presence state (PresenceStateToColorConverter);
 * empty for a contact that has no presence.
 */
public class ProfileStateImageView extends AppCompatImageView {

    public ProfileStateImageView(Context context) {
        super(context);
    }

    public ProfileStateImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ProfileStateImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setState(Strings.PresenceState state) {
        // A new drawable on each call, so no two views share the colour set here.
        GradientDrawable dot = new GradientDrawable();
        dot.setShape(GradientDrawable.OVAL);
        dot.setColor(PresenceStateToColorConverter.getColorResource(getContext(), state));
        setImageDrawable(dot);
        // The description is the enum constant's name as declared; a null state sets no
        // description.
        setContentDescription(state == null ? null : state.name());
    }

    /** No presence to show. */
    public void setIsNone() {
        setImageDrawable(null);
        setContentDescription(null);
    }
}
