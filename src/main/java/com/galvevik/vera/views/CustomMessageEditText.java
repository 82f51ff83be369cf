/*
 * A text field for the user's custom presence status, kept in step with profile events from the
 * default EventBus while it is attached to a window. A profile event fills in the text and enables
 * the field; a profile error clears and disables it. Pressing the IME Done action drops focus and
 * sends the current text to the last profile received.
 */
package com.galvevik.vera.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatEditText;

import com.galvevik.vera.R;
import com.galvevik.vera.models.UserProfile;
import com.galvevik.vera.rest.UserProfileException;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CustomMessageEditText extends AppCompatEditText {
    // user profile that has been last received
    private UserProfile userProfile;

    public CustomMessageEditText(Context context) {
        super(context);
    }

    public CustomMessageEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomMessageEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Lets the status text wrap, up to the number of lines set by the
        // custom_message_line_count resource.
        setHorizontallyScrolling(false);
        setMaxLines(getResources().getInteger(R.integer.custom_message_line_count));
        // The subscriptions are not sticky, so only profile events posted after attaching reach
        // this field. Registration here is paired with the unregister in onDetachedFromWindow.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onEditorAction(int actionCode) {
        super.onEditorAction(actionCode);
        // Only the Done action commits the text; other editor actions just run the default
        // handling.
        if(EditorInfo.IME_ACTION_DONE == actionCode) {
            clearFocus();
            updateCustomStatus();
        }
    }

    private void updateCustomStatus(){
        String result = getText().toString();
        // Until a profile event arrives there is no profile to update, so the edit is not sent.
        if(userProfile != null){
            userProfile.updateCustomStatus(getContext(), result);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(@NonNull UserProfile userProfile) {
        this.userProfile = userProfile;
        setEnabled(true);
        updateViews(userProfile);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(@NonNull UserProfileException e) {
        // mark the profile as unavailable
        this.userProfile = UserProfile.INITIALIZED_WITH_ERRORS;
        this.setEnabled(false);
        updateViews(this.userProfile);
    }

    private void updateViews(UserProfile userProfile){
        // The error sentinel is matched by identity and shows empty text; any other profile shows
        // its user's customPresenceState.
        this.setText(userProfile == UserProfile.INITIALIZED_WITH_ERRORS ? "" : userProfile.user.customPresenceState);
    }

}
