package com.galvevik.vera.account;

import android.os.Bundle;

import com.galvevik.vera.services.VeraFirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.robolectric.Robolectric;

/** Delivers an FCM data message to the app's messaging service, as the push would. */
final class Push {

    private Push() {
    }

    /** key, value, key, value... */
    static void send(String... keyValues) {
        Bundle data = new Bundle();
        for (int i = 0; i < keyValues.length; i += 2) data.putString(keyValues[i], keyValues[i + 1]);
        Robolectric.setupService(VeraFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(data));
    }
}
