/*
 * Fills the presence home card from each sticky UserProfile. It shows the label and colour of the
 * current state, a background chosen for that state, and the text of the next planned state with
 * its time. A tap posts the fragment on the bus.
 */
package com.galvevik.vera.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galvevik.vera.R;
import com.galvevik.vera.models.UserProfile;
import com.galvevik.vera.utils.PresenceStateToBackgroundConverter;
import com.galvevik.vera.utils.PresenceStateToColorConverter;
import com.galvevik.vera.utils.Strings;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Home card with the user's presence state and the next planned one. A tap posts this fragment
 * on the bus; MainActivity then opens the presence screen.
 */
public class AvailabilityFragment extends EventBusSubscriberFragment {

    private View mRoot;
    private TextView mState;
    private TextView mNext;

    public AvailabilityFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRoot = inflater.inflate(R.layout.fragment_availability, container, false);
        mState = mRoot.findViewById(R.id.availability_state);
        mNext = mRoot.findViewById(R.id.availability_next);
        mRoot.setOnClickListener(v -> EventBus.getDefault().post(AvailabilityFragment.this));
        return mRoot;
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(UserProfile userProfile) {
        Context context = getContext();
        // Profiles without a user are skipped, which leaves the card as it was; the view and
        // context checks cover sticky delivery outside the view's lifetime.
        if (context == null || mRoot == null || userProfile.user == null)
            return;
        String state = userProfile.user.presenceState;
        mState.setText(Strings.getPresenceStateLabel(context, state));
        // The raw state string is turned into a state by Strings.getPresenceState before it is
        // mapped to a colour.
        mState.setTextColor(PresenceStateToColorConverter.getColorResource(context, Strings.getPresenceState(state)));

        int background = PresenceStateToBackgroundConverter.getPresenceBackgroundResourceId(state);
        // A resource id of 0 means the state has no background of its own, so the default card
        // style is used.
        mRoot.setBackgroundResource(background != 0 ? background : R.drawable.layout_background_style);

        // Built from the next calendar state and its time, both taken from the profile.
        String next = Strings.getNextPresenceStateTimeString(context, userProfile.user.nextCalendarPresenceState,
                userProfile.user.timeNextCalendarPresenceState);
        mNext.setText(next);
    }
}
