package com.galvevik.vera.utils;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.PowerManager;

import com.galvevik.vera.R;
import com.galvevik.vera.activities.App;
import com.galvevik.vera.activities.GroupCallControlActivity;
import com.galvevik.vera.utils.notifications.NotificationShower;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Class responsible to manage the UI reaction for Call Control when app is in background mode.
 */
public class CallControlUIHelper {
    // incoming call.
    public static final String SHOW_INCOMING_NOTIFICATION = "ccnni";
    // local notification.
    public static final String SHOW_LOCAL_NOTIFICATION = "ccln";
    // Start new Call Control Activity.
    public static final String START_UI = "ccui";
    // Log Off
    public static final String LOG_OFF = "cclogoff";
    // VERA stopped, UI sanitize
    public static final String RESET = "ccsanitize";
    // Enable proximity sensor over a call
    public static final String ENABLE_SENSOR_PROXIMITY_CALLCONTROL = "esb";
    // Enable proximity sensor during voicemail.
    public static final String ENABLE_SENSOR_PROXIMITY_VOICEMAIL = "esbvoicemail";
    // Enable Floating button
    public static final String SHOW_FLOATING_BUTTON = "flb";
    // Show native call notification whether is running
    public static final String NATIVE_CALL_ONGOING = "ccnative";

    /**
     * Posted on EventBus. type selects the action and active turns it on or off. number, label and
     * bodyMessage are optional, and null becomes "" in the handler.
     */
    public static class EventCallControlUI {
        public final String type;
        public final boolean active;
        public String number = null;
        public String label = null;
        public String bodyMessage = null;

        /**
         * Ctor
         * @param type UI request type
         * @param active whether the requested UI is enabled
         */
        public EventCallControlUI(String type, boolean active) {
            this.type = type;
            this.active = active;
        }
    }

    /**
     * Separate ids let the incoming and local notifications be removed independently.
     */
    public final int ID_INCOMING_NOTIFICATION = 877;
    public final int ID_LOCAL_NOTIFICATION = 888;
    public final int ID_SERVER_UNREACHABLE_NOTIFICATION = 899;


    /**
     * Records the last flag per sensor event type. turnScreenOff reads the voicemail flag.
     */
    private static Map<String, Boolean> sensorUI = new HashMap<>(2);
    /**
     * Created when the class loads, and the constructor calls App.getAppContext(), so the app
     * context must exist before any static use of this class.
     */
    private static final CallControlUIHelper instance = new CallControlUIHelper();
    /**
     * Prevents posting the local notification twice. It is reset only when the notification is
     * hidden.
     */
    private boolean isNotificationShowing = false;
    // Sensor Proximity
    private Sensor proximitySensor = null;
    private SensorManager sensorManager = null;
    private PowerManager.WakeLock proximityLock = null;
    private SensorEventListener proximityListener = null;
    // Position of the button
    private static final String SAVED_BUTTON_POS_X = "savedX";
    private static final String SAVED_BUTTON_POS_Y = "savedY";
    private static final String STORAGE_FILE = "savedButtonPos";

    /**
     * Ctor
     */
    private CallControlUIHelper() {
        // getDefaultSensor returns null on devices without a proximity sensor.
        if (sensorManager == null) {
            sensorManager = (SensorManager)App.getAppContext().getSystemService(Context.SENSOR_SERVICE);
            proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        }
    }

    /**
     * Start listening events.
     */
    public static void initialize() {
        // EventBus throws if a subscriber is registered twice, hence the check.
        if (instance != null && !EventBus.getDefault().isRegistered(instance)) {
            EventBus.getDefault().register(instance);
        }
    }

    /**
     * Destroy listeners; reset states for instance.
     */
    public static void destroy() {
        // Keeps the EventBus registration. Only LOG_OFF unregisters.
        instance.reset();
    }

    /**
     * Reset listener, back to non call state.
     */
    private void reset() {
        // Cleared first so the voicemail key no longer keeps the screen off. Stopping the sensor
        // then releases the wake lock.
        sensorUI.clear();
        listenProximitySensor(false);
        showLocalNotification(false, null);
    }

    /**
     * Start Call Control UI from GroupCallControlActiviy.class.
     */
    private void startCallControlActivity() {

        Intent intent = new Intent(App.getAppContext(), GroupCallControlActivity.class);
        // NEW_TASK is required when starting an activity from the application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        App.getAppContext().startActivity(intent);
    }

    /**
     * Show incoming notification.
     * @param show show or hide the notification.
     * @param number caller number.
     * @param label caller name.
     */
    private void showIncomingNotification(boolean show, String number, String label) {
        Logger.in("Show incoming notification ? " + show);
        if (show) {
            Intent intent = new Intent(App.getAppContext(), GroupCallControlActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            NotificationShower.showNotificationChannelPersistent(
                    ID_INCOMING_NOTIFICATION,
                    number,
                    label,
                    intent
            );
        } else {
            NotificationShower.removeNotification(App.getAppContext(), ID_INCOMING_NOTIFICATION);
        }
    }

    /**
     * Show local (foreground) notification.
     * @param show if show or hide notification.
     * @param msg body of message.
     */
    private void showLocalNotification(boolean show, String msg) {
        Logger.d("show local notification ? " + show);

        // first hide previous notification !
        NotificationShower.removeNotification(App.getAppContext(), ID_INCOMING_NOTIFICATION);

        if (show) {
            // While visible, a second show is ignored and its msg is dropped.
            if (isNotificationShowing) {
                Logger.d("Local notification already visible");
                return;
            }

            Intent intent = new Intent(App.getAppContext(), GroupCallControlActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            NotificationShower.showNotificationChannelPersistent(
                    ID_LOCAL_NOTIFICATION,
                    App.getAppContext().getResources().getString(R.string.non_softphone_notification_title),
                    (msg == null ? "" : msg),
                    intent
            );
            isNotificationShowing = true;
        } else {
            isNotificationShowing = false;
            NotificationShower.removeNotification(App.getAppContext(), ID_LOCAL_NOTIFICATION);
        }
    }

    /**
     * Start/Stop listening the proximity sensor; add/remove it if necessary.
     */
    private synchronized void listenProximitySensor(boolean listen) {
        Logger.d((listen ? "start Listening" : "stop Listening") + "listener  running ? " + (proximityListener != null));
        if (listen) {
            // Only one listener exists at a time, so repeated enable events do nothing.
            if (proximityListener == null) {
                proximityListener = createProximityListener();
                sensorManager.registerListener(proximityListener, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
            }
        } else {
            // The call-control and voicemail events share this one listener, so disabling either
            // one stops it for both.
            if (proximityListener != null) {
                sensorManager.unregisterListener(proximityListener);
                proximityListener = null;
            }
            // in this case, I need to stop listening to any proximity sensor. So the call ended, so I unlock the screen.
            turnScreenOn();
        }
    }

    /**
     * Turn off the screen, using a PROXIMITY_SCREEN_OFF_WAKE_LOCK.
     */
    private synchronized void turnScreenOff() {
        // The screen is turned off only while the call-control UI is in the foreground or a
        // the voicemail sensor is on.
        boolean isCallControlInForeground = GroupCallControlActivity.isIsCallControlInForeground();

        Logger.d("Is screen is off ? " + (proximityLock != null) + " callcontrol UI is foreground ? " + isCallControlInForeground);

        // The null check prevents a second lock on repeated "near" readings.
        if (proximityLock == null && proximityListener != null && (isCallControlInForeground || Boolean.TRUE.equals(sensorUI.get(ENABLE_SENSOR_PROXIMITY_VOICEMAIL)))) {
            PowerManager powerManager = (PowerManager) App.getAppContext().getSystemService(Context.POWER_SERVICE);
            proximityLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "vera:CallControlUIHelper");
            // Acquired with no timeout, so it is held until turnScreenOn releases it.
            proximityLock.acquire();
        }
    }

    /**
     * Turn screen on.
     */
    private synchronized void turnScreenOn() {
        Logger.d("Is screen is already on ? " + (proximityLock == null));
        if (proximityLock != null) {
            // Releasing a lock that is not held throws, so release only when held.
            if (proximityLock.isHeld()) {
                proximityLock.release();
            }
            proximityLock = null;
        }
    }

    /**
     * Create listener for proximity sensor and react accordingly.
     */
    private SensorEventListener createProximityListener() {
        return new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent event) {
                // Ignores events from any sensor other than proximity.
                if (event.sensor.getType() != Sensor.TYPE_PROXIMITY) {
                    return;
                }

                // Lock screen.
                if (event.values[0] < event.sensor.getMaximumRange()) {
                    // Many proximity sensors report only 0 or their maximum range. With a 5 cm
                    // range, a reading of 0 turns the screen off and a reading of 5 turns it back
                    // on.
                    turnScreenOff();
                } else {
                    // turn on screen
                    turnScreenOn();
                }
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {
                // Ignore
            }
        };
    }

    /**
     * Listen to require UI event.
     */
    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onMessageEvent(EventCallControlUI eventUI) {

        if (eventUI == null) {
            return;
        }

        // Switching on a null type throws NullPointerException, so type must be set.
        switch (eventUI.type) {
            case SHOW_INCOMING_NOTIFICATION:
                Logger.d("Intent SHOW_INCOMING_NOTIFICATION " + eventUI.active);
                if (eventUI.active) {
                    showIncomingNotification(
                            true,
                            (eventUI.number != null ? eventUI.number : ""),
                            (eventUI.label != null ? eventUI.label : "")
                    );
                } else {
                    showIncomingNotification(false, null, null);
                }
                break;

            case SHOW_LOCAL_NOTIFICATION:
                Logger.d("Intent SHOW_LOCAL_NOTIFICATION " + eventUI.active);

                if (eventUI.active) {
                    showLocalNotification(true, (eventUI.bodyMessage != null ? eventUI.bodyMessage : ""));
                } else {
                    showLocalNotification(false, null);
                }
                break;

            case START_UI:
                Logger.d("Intent START_UI");
                startCallControlActivity();

                break;

            case ENABLE_SENSOR_PROXIMITY_CALLCONTROL:
                Logger.d("Intent ENABLE_SENSOR_PROXIMITY_CALLCONTROL" + eventUI.active);
                // Recorded before toggling so turnScreenOff already sees the voicemail key when
                // the first reading arrives.
                sensorUI.put(ENABLE_SENSOR_PROXIMITY_CALLCONTROL ,eventUI.active);
                listenProximitySensor(eventUI.active);
                break;

            case ENABLE_SENSOR_PROXIMITY_VOICEMAIL:
                Logger.d("Intent ENABLE_SENSOR_PROXIMITY_VOICEMAIL" + eventUI.active);
                sensorUI.put(ENABLE_SENSOR_PROXIMITY_VOICEMAIL ,eventUI.active);
                listenProximitySensor(eventUI.active);
                break;

            case LOG_OFF:
                Logger.d("Intent LOG_OFF");
                reset();
                // After this, initialize() must run again for this helper to receive events.
                EventBus.getDefault().unregister(instance);
                break;

            case RESET:
                Logger.d("Intent RESET");
                reset();
                break;

            default:
                Logger.w("Event not handled! " + eventUI.type);
                break;
        }
    }

}
