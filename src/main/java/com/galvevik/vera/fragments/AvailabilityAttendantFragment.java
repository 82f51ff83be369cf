/*
 * Shows whether selective routing is active and lets a switch change it. The switch stays disabled
 * until an AttendantAvailability event arrives. Each event sets the switch without firing its
 * listener, then re-enables it. A user toggle disables the switch and sends a PUT. Whether the PUT
 * succeeds or fails, a fetch follows, and the event it produces puts the switch and status back in
 * step with the server.
 */
package com.galvevik.vera.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import com.galvevik.vera.R;
import com.galvevik.vera.activities.App;
import com.galvevik.vera.models.AttendantAvailability;
import com.galvevik.vera.rest.ConstsRest;
import com.galvevik.vera.rest.RestCallback;
import com.galvevik.vera.rest.RestClient;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.Ui;
import com.google.gson.JsonObject;

import java.io.Reader;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Selective routing (availability attendant) of the presence screen: its state and a switch to
 * turn it on or off. The new state is fetched again once saved, which also updates the presence
 * screen's status line.
 */
public class AvailabilityAttendantFragment extends EventBusSubscriberFragment {

    /**
     * Built once, from the V2 configuration base path.
     */
    private static final String URL = ConstsRest.V2_BASE_CONFIG.concat("AttendantAvailability");

    private SwitchCompat mSwitch;
    private TextView mStatus;

    public AvailabilityAttendantFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_availability_attendant, container, false);
        mSwitch = view.findViewById(R.id.availability_attendant_switch);
        mStatus = view.findViewById(R.id.availability_attendant_state);
        // Off until the first state arrives, so the user cannot toggle a state that is not yet
        // known.
        mSwitch.setEnabled(false);
        if (getActivity() != null)
            Ui.setToolbarTitle(getActivity(), R.string.availability_attendant_title);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The handler is not sticky, so an event posted before this screen listens is not
        // replayed; fetching on each start makes sure a fresh one comes.
        AttendantAvailability.fetch(getContext(), false);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(AttendantAvailability attendantAvailability) {
        if (mSwitch == null || getContext() == null)
            return;
        boolean activated = attendantAvailability.serviceFwd.activated;
        // The listener is detached while the state is set from code, so setChecked does not call
        // update() and start another PUT; it is attached again right after.
        mSwitch.setOnCheckedChangeListener(null);
        mSwitch.setChecked(activated);
        mSwitch.setEnabled(true);
        mSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> update(isChecked));
        showState(getContext(), activated);
    }

    private void showState(Context context, boolean activated) {
        // Active shows in green, inactive in red.
        mStatus.setText(activated ? R.string.availability_attendant_status_active : R.string.availability_attendant_status_inactive);
        mStatus.setTextColor(ContextCompat.getColor(context, activated ? R.color.green : R.color.red));
    }

    private void update(boolean activate) {
        // Stays disabled until the fetch after the PUT produces a new event.
        mSwitch.setEnabled(false);
        JsonObject serviceFwd = new JsonObject();
        serviceFwd.addProperty("activated", activate);
        // The body is {"serviceFwd":{"activated":true|false}}.
        JsonObject body = new JsonObject();
        body.add("serviceFwd", serviceFwd);
        // The application context is used because the fragment's context can be gone by the time
        // the reply comes back.
        RestClient.getInstance().executePut(App.getAppContext(), URL, null, body.toString(), new RestCallback() {
            @Override
            public void onSuccess(Reader response) {
                // The event this produces re-enables the switch and repaints the status.
                AttendantAvailability.fetch(App.getAppContext(), true);
            }

            @Override
            public void onError(Exception exception) {
                Logger.w("Availability attendant not changed. " + exception.getMessage());
                // The saved state comes back and resets the switch.
                AttendantAvailability.fetch(App.getAppContext(), true);
            }
        });
    }
}
