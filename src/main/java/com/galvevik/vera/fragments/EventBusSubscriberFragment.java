package com.galvevik.vera.fragments;

import androidx.fragment.app.Fragment;

import com.galvevik.vera.utils.Logger;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.EventBusException;

/**
 * Fragment that receives its @Subscribe events on the default EventBus while it is started
 * (registered in onStart, unregistered in onStop). A subclass without any @Subscribe method is
 * simply not registered.
 */
public abstract class EventBusSubscriberFragment extends Fragment {

    @Override
    public void onStart() {
        super.onStart();
        EventBus bus = EventBus.getDefault();
        if (!bus.isRegistered(this)) {
            try {
                bus.register(this);
            } catch (EventBusException e) {
                Logger.d(getClass().getSimpleName() + " has no subscriber method: not registered");
            }
        }
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }
}
