package com.galvevik.vera.activities;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.galvevik.vera.R;
import com.galvevik.vera.fragments.AvailabilityAttendantFragment;
import com.galvevik.vera.fragments.PresenceStateDialog;
import com.galvevik.vera.models.AnalyticsEvent;
import com.galvevik.vera.models.ApplicationCapabilities;
import com.galvevik.vera.models.AttendantAvailability;
import com.galvevik.vera.models.Presence;
import com.galvevik.vera.models.UserProfile;
import com.galvevik.vera.utils.ErrorManager;
import com.galvevik.vera.utils.FirebaseHandler;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.PresenceStatePredefinedDuration;
import com.galvevik.vera.utils.PresenceStateToColorConverter;
import com.galvevik.vera.utils.Strings;
import com.galvevik.vera.utils.Ui;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Activities containing the list of possible presence states
 */
public class PresenceStateActivity extends BaseActivity {
	/**
	 * Tag under which the duration dialog is added, so it can be looked up in the fragment
	 * manager.
	 */
	private static final String FRAGMENT_DIALOG_PRESENCE = "fragment_dialog_presence";
	private static final int INDEFINITE = -1;

	// UI
	private TextView stateText;
	private TextView timeText;

	/**
	 * Maps each presence state identifier to its button; used to find a button for a state and a
	 * state for a clicked button.
	 */
	private Map<String, CompoundButton> states = new HashMap<>();

	// Presence state management
	private Presence presence;

	// Flag when a new state is requested to disable buttons until an answer is received
	private boolean inProgress = false;

	// Handling of the dot loader
	private static final int TIMER_SHOW_LOADER = 700;
	/**
	 * Cleared when the presence arrives, so a loader runnable still pending at that point does
	 * nothing.
	 */
	private AtomicBoolean showLoader = new AtomicBoolean(false);

	// Availability attendant
	AttendantAvailability attendantAvailability = null;

	// Presence state selected
	private String currentState;

	// Selected date & time for presence expiration
	private Calendar dateCalendar;
	DatePickerDialog datePickerDialog;
	TimePickerDialog timePickerDialog;

	private PresenceStateDialog presenceDialogFragment;
	/**
	 * Set by the calendar path before the date picker opens, so picking a date goes on to the time
	 * picker.
	 */
	private boolean showTimePicker = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_presence_state);

		// activity requires a custom toolbar to be initialized (action bar)
		Ui.setupToolBar(this, R.id.toolbar_subpage);
		Ui.setToolbarTitle(this, R.string.title_activity_presence_state);

		// Starts at the current time; later overwritten by predefined slots or picker choices, and
		// read as the end timestamp.
		dateCalendar = Calendar.getInstance();

		// Keep a reference of buttons allowing to fork from a generic handler
		states.put("$professionalActivity$atDesk$available",	findViewById(R.id.available_button));
		states.put("$professionalActivity$atDesk$working", 		findViewById(R.id.working_button));

		states.put("$professionalActivity$notAtDesk$meeting$customerMeeting",	 	findViewById(R.id.meeting_button));
		states.put("$professionalActivity$notAtDesk$lunch",		findViewById(R.id.lunch_button));
		states.put("$professionalActivity$notAtDesk$travelling",	findViewById(R.id.travel_button));
		states.put("$professionalActivity$notAtDesk$meeting$courseTraining",		findViewById(R.id.training_button));

		states.put("$personalActivity$away",			findViewById(R.id.away_button));
		states.put("$personalActivity$sick",			findViewById(R.id.sick_button));
		states.put("$personalActivity$holidays",		findViewById(R.id.vacation_button));

		// UI
		stateText = findViewById(R.id.presence_state);
		timeText = findViewById(R.id.presence_time);

		// The loader appears only if no presence event arrives within TIMER_SHOW_LOADER ms (700).
		showDelayedDotLoader();
	}


	/**
	 * Configure the view to manage selective routing of calls
	 */
	private void setupAvailabilityAttendant() {
		// Without capability support the attendant layout keeps its layout-defined state and gets
		// no click listener.
		if(!new ApplicationCapabilities(this).isAvailabilityAttendantSupported())
			return;

		RelativeLayout layoutOptions = findViewById(R.id.layout_availability_attendant);

		if (UserProfile.getCurrent() != null && UserProfile.getCurrent().isAvailabilityAttendantAllowed) {
			AttendantAvailability.fetch(this, true);

			layoutOptions.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Display the fragment as the main content.
					Ui.replaceFragment(
							getSupportFragmentManager(),
							new AvailabilityAttendantFragment(),
							R.id.presenceStateFragment,
							"tag");
				}
			});

		} else {
			((TextView) findViewById(R.id.availability_attendant_status)).setText(R.string.availability_attendant_status_not_allowed);
			// Not allowed: show a blue "not allowed" status without loader or arrow; a click only
			// shows an info popup.
			findViewById(R.id.layout_availability_attendant).setBackgroundResource(R.drawable.layout_background_blue_border_style);
			((TextView) findViewById(R.id.availability_attendant_status)).setTextColor(ContextCompat.getColor(this, R.color.blue));
			findViewById(R.id.availability_attendant_loader).setVisibility(View.GONE);
			findViewById(R.id.arrow).setVisibility(View.GONE);
			findViewById(R.id.layout_availability_attendant).setVisibility(View.VISIBLE);

			layoutOptions.setOnClickListener(new View.OnClickListener() {
						                     @Override
						                     public void onClick(View view) {
							                     ErrorManager.showPopup(getApplicationContext(), R.string.availability_attendant_not_authorized, "",
								                     ErrorManager.ErrorLevel.INFO, false);
						                     }
					                     }
			);
		}
	}

    @Override
    protected void onStart() {
        super.onStart();

        // The result comes back through onMessageReceived(Presence).
        Presence.fetch(this);
    }

	@Override
	protected void onPause() {
		super.onPause();

		// Reset the flag as the activity may not be recreated between two events
		inProgress = false;

		// If a popup is showed, close it in all cases
		if(presenceDialogFragment != null && presenceDialogFragment.isVisible()) {
			presenceDialogFragment.dismiss();
			presenceDialogFragment = null;
		}

		if(datePickerDialog != null && datePickerDialog.isShowing())
			datePickerDialog.dismiss();

		if(timePickerDialog != null && timePickerDialog.isShowing())
			timePickerDialog.dismiss();
	}

	/**
	 * Display the status of selective routing
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageReceived(AttendantAvailability attendantAvailability) {
		// Kept for later use; the layout becomes visible only once this status arrives, when the
		// user is allowed.
		this.attendantAvailability = attendantAvailability;

		((TextView)findViewById(R.id.availability_attendant_status)).setText(
			attendantAvailability.serviceFwd.activated ? R.string.availability_attendant_status_active :
				R.string.availability_attendant_status_inactive);
		((TextView)findViewById(R.id.availability_attendant_status)).setTextColor(ContextCompat.getColor(this,
			attendantAvailability.serviceFwd.activated ? R.color.green : R.color.red));
		findViewById(R.id.layout_availability_attendant).setBackgroundResource(
			attendantAvailability.serviceFwd.activated ? R.drawable.layout_background_green_border_style :
					R.drawable.layout_background_red_border_style);
		findViewById(R.id.availability_attendant_loader).setVisibility(View.GONE);
		findViewById(R.id.layout_availability_attendant).setVisibility(View.VISIBLE);
	}

    /**
     * Populate UI based on user presence state information
     * @param presence
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageReceived(Presence presence) {
		Logger.d("RCV presence");

        this.presence = presence;

		// Runs on every presence event, so the attendant fetch and click listener are redone each
		// time.
		setupAvailabilityAttendant();

		// Cleared before the null check so buttons are re-enabled even when the payload is null.
		inProgress = false;

		if(presence == null) {
			Logger.w("RCV Presence current / next null. This is unexpected");
			return;
		}

		// Clear the flag before hiding, otherwise a pending delayed runnable could show the loader
		// again.
		showLoader.set(false);
		showDotLoader(false);

		String label = Strings.getPresenceStateTimeString(this, presence.getNext() != null ? presence.getNext().startTimestamp : null,
				presence.getCurrent().isWeekSlot, presence.getCurrent().isBankHoliday);
		int color = PresenceStateToColorConverter.getColorResource(this, Strings.getPresenceState(presence.getCurrent().presenceState));

		stateText.setText(Strings.getPresenceStateLabel(this, presence.getCurrent().presenceState).toUpperCase());
		stateText.setTextColor(color);

		timeText.setText(label);
		timeText.setTextColor(color);
		// INVISIBLE rather than GONE keeps the row's space when the label is empty.
		timeText.setVisibility(label.length() == 0 ? View.INVISIBLE : View.VISIBLE);

		// Update the UI to reflect the collected presence state
		for(Map.Entry<String, CompoundButton> entry : states.entrySet()) {
			entry.getValue().setChecked(false);
		}

		if(states.containsKey(presence.getCurrent().presenceState))
			states.get(presence.getCurrent().presenceState).setChecked(true);

		// Resynchronise the selection with the server state.
		currentState = presence.getCurrent().presenceState;
    }

	/**
	 * Handler for each presence state selection made by the end user
	 * @param view	Selected button
	 */
	public void onStateClicked(View view) {
		// Disable buttons until the operation completes
		if(inProgress) {
			((CheckBox)view).setChecked(false);
			return;
		}

		// Blocks further clicks until a presence event, onPause or closePresenceDialog clears it.
		inProgress = true;

		showDelayedDotLoader();

		// Every state button must be a CheckBox.
		CheckBox checkbox = (CheckBox) view;

		// If current button is checked, disable others and reference current state
		if (checkbox.isChecked()) {
			// Put in temporary state all others buttons while awaiting result coming from server
			for(Map.Entry<String, CompoundButton> entry : states.entrySet()) {
				// When the click unchecked the button, currentState keeps its previous value and
				// that value is acted on below.
				if(entry.getValue().equals(checkbox)) {
					currentState = entry.getKey();
				} else {
					entry.getValue().setChecked(false);
				}
			}
		}

		// Perform business logic according to business rules
		handleStateClicked();
	}

    /**
     * Make sure to wait for current presence state to be received before proceeding with the update
     */
    private void handleStateClicked() {
	    // Leaves inProgress set; it is cleared by the next presence event or onPause.
	    if(presence == null) {
		    Logger.d("Presence current / next null. This is unexpected");
		    return;
	    }

	    // First ask for confirmation if returning to the workplace will remove a planned recurrent or bank holiday
	    if(currentState.equals("$professionalActivity$atDesk$available") && (presence.getCurrent().isWeekSlot || presence.getCurrent().isBankHoliday)) {
		    showConfirmationDialog(currentState, -1, presence.getCurrent().isBankHoliday);
	    } else if(currentState.equals("$professionalActivity$atDesk$available")) {
		    // Available has no duration; it is sent as permanent and the screen closes.
		    updatePresenceStatePermanent(currentState);
			finish();
	    } else {
			showPresenceDialog(currentState);
	    }
    }

	/**
	 * Display a confirmation dialog when update of presence state will remove a planned presence state
	 * @param state				New selected state
	 */
	private void showConfirmationDialog(final String state, int currentPresencePosition, boolean isBankHoliday) {
		// Both buttons close the screen; only OK sends the new state.
		new AlertDialog.Builder(this).
				setMessage(isBankHoliday ? R.string.presence_confirmation_remove_bankHoliday : R.string.presence_confirmation_remove_recurrent).
				setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						updatePresenceStatePermanent(state);
						dialog.dismiss();
						finish();
					}
				}).
				setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
						finish();
					}
				}).create().show();
	}

    /**
     * Present a dialog to allow user to pick a predefined duration or select a date and time for
     * the presence state to expire
     */
    private void showPresenceDialog(String state) {
        FragmentManager fragmentManager = getSupportFragmentManager();
	    Bundle args = new Bundle();
	    args.putString("state", state);
	    presenceDialogFragment = new PresenceStateDialog();
	    presenceDialogFragment.setArguments(args);
	    // Not cancelable, so it closes only through its own buttons.
	    presenceDialogFragment.setCancelable(false);
	    FragmentTransaction ft = fragmentManager.beginTransaction();
	    ft.add(presenceDialogFragment, FRAGMENT_DIALOG_PRESENCE);
	    // Allows the commit after the state was saved instead of throwing; the dialog may then not
	    // be restored.
	    ft.commitAllowingStateLoss();
    }

    /**
     * Show loader if the payload is not received within a short delay
     */
    private void showDelayedDotLoader() {
        showLoader.set(true);

        // The no-argument Handler posts to the calling thread's looper, here the main thread.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The flag is read when the delay expires, not when it was posted.
                if (showLoader.get())
                    showDotLoader(true);
            }
        }, TIMER_SHOW_LOADER);
    }

    /**
     * Toggle state text / loader in timer value
     * @param isShowing	Flag indicating whether loader should be shown or hidden
     */
    private void showDotLoader(boolean isShowing) {
        // INVISIBLE keeps the layout from shifting while loader and texts swap.
        findViewById(R.id.dot_loader).setVisibility(isShowing ? View.VISIBLE : View.INVISIBLE);
        findViewById(R.id.presence_state).setVisibility(isShowing ? View.INVISIBLE : View.VISIBLE);
        findViewById(R.id.presence_time).setVisibility(isShowing ? View.INVISIBLE : View.VISIBLE);
    }

	/**
	 * Method called to close the screen if user simply ignore dialog
	 * @param view
	 */
	public void closePresenceDialog(View view) {
        // A null view only dismisses the dialog and keeps the current selection and inProgress.
        if(presenceDialogFragment != null && presenceDialogFragment.isVisible())
            presenceDialogFragment.dismiss();

		// User chose to ignore dialog. Keep current state selected
		if(view == null)
			return;

		inProgress = false;

		showLoader.set(false);
		showDotLoader(false);

		// Update the UI to reflect the collected presence state
		for(Map.Entry<String, CompoundButton> entry : states.entrySet()) {
			entry.getValue().setChecked(false);
		}

		// Requires presence to be set; restores the buttons to the server state.
		if(states.containsKey(presence.getCurrent().presenceState)) {
			states.get(presence.getCurrent().presenceState).setChecked(true);
			currentState = presence.getCurrent().presenceState;
		}
	}

    /**
     * Update presence state for predefined amount of time
     * @param view
     */
    public void predefinedDurationSlot1(View view) {
        // Slot indices are 0 to 3 for slots 1 to 4.
        setPresence(view, PresenceStatePredefinedDuration.SLOT_1);
    }

	/**
	 * Update presence state for predefined amount of time
	 * @param view
	 */
	public void predefinedDurationSlot2(View view) {
		setPresence(view, PresenceStatePredefinedDuration.SLOT_2);
	}

	/**
	 * Update presence state for predefined amount of time
	 * @param view
	 */
	public void predefinedDurationSlot3(View view) {
		setPresence(view, PresenceStatePredefinedDuration.SLOT_3);
	}

	/**
	 * Update presence state for predefined amount of time
	 * @param view
	 */
	public void predefinedDurationSlot4(View view) {
		setPresence(view, PresenceStatePredefinedDuration.SLOT_4);
	}

	/**
	 * Display a calendar to allow selection of expiration date for presence state
	 * @param semaphore					Clicked view
	 */
	public void predefinedDurationUseCalendar(View semaphore) {
		if(currentState == null) {
			Logger.e("Current state is null. This is unexpected");
			return;
		}

		switch (currentState) {
			case "$professionalActivity$atDesk$working":
			case "$professionalActivity$notAtDesk$meeting$customerMeeting":
			case "$professionalActivity$notAtDesk$lunch":
			case "$professionalActivity$notAtDesk$travelling":
			case "$professionalActivity$notAtDesk$meeting$courseTraining":
			case "$personalActivity$away":
			case "$personalActivity$sick":
			case "$personalActivity$holidays":
				// Every non-available state goes through date then time selection.
				showTimePicker = true;
				// If selected date is before NOW preset calendar to one hour from now, otherwise to 8:00
				if (getEndTimestamp() < System.currentTimeMillis()) {
					// One hour is 60 * 60 * 1000 = 3,600,000 ms past now.
					dateCalendar.setTime(new Date(System.currentTimeMillis() + 60 * 60 * 1000));
				} else {
					// Keeps the calendar's day and sets 08:00:00.
					setCalendarTime(8, 0, 0);
				}
				selectDate();
				break;
			// Available and unknown states open no picker.
			default:
				Logger.w("WT? Presence state unknown. " + currentState);
				break;
		}
	}

	/**
	 * Update presence state permanently
	 * @param view
	 */
	public void predefinedPermanentDuration(View view) {
		updatePresenceStatePermanent(currentState);
		closeView();
	}

    /**
     * Set presence state until NOW + given offset
     * @param view
     * @param slot Predefined slot identifier
     */
    private void setPresence(View view, int slot) {
        // End time is now plus the offset in ms for this state and slot.
        long endTimestamp = System.currentTimeMillis() + PresenceStatePredefinedDuration.getOffset(currentState, slot);

        if(view == null)
            return;

        if(dateCalendar == null)
            dateCalendar = Calendar.getInstance();

        // Stored in dateCalendar because updatePresenceStateTimestamp reads the end time from
        // there.
        dateCalendar.setTime(new Date(endTimestamp));
        updatePresenceStateTimestamp(true);
    }

    /**
     * End timestamp currently selected in the calendar
     * @return End timestamp
     */
    private long getEndTimestamp() {
        return dateCalendar.getTimeInMillis();
    }

    /**
     * Create the date picker and wait for date selection
     */
    public void selectDate() {
        DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                if(presence == null) {
                    Logger.d("Presence current / next null. This is unexpected");
                    return;
                }

                // DatePicker months are 0-based like Calendar.MONTH; hour and minute are kept,
                // seconds zeroed.
                setCalendarDate(year, month, dayOfMonth);

                // if start date and time is expired then close dialog
                if (getEndTimestamp() < System.currentTimeMillis()) {
                    ErrorManager.showPopup(getApplicationContext(), R.string.error_presence_endtime_invalid, "", ErrorManager.ErrorLevel.ERROR);
                    return;
                }

                // Without the time picker, the picked date with the kept time is sent directly.
                if (showTimePicker)
                    selectTime();
                else
                    updatePresenceStateTimestamp(false);
            }
        };

        datePickerDialog = new DatePickerDialog(this, listener, dateCalendar.get(Calendar.YEAR),
                dateCalendar.get(Calendar.MONTH), dateCalendar.get(Calendar.DAY_OF_MONTH));
        datePickerDialog.show();
    }

    /**
     * Display the time picker dialog
     */
    public void selectTime() {
        TimePickerDialog.OnTimeSetListener listener = new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                if(presence == null) {
                    Logger.d("Presence current / next null. This is unexpected");
                    return;
                }

                setCalendarTime(hourOfDay, minute, 0);

                // if start date and time is expired then close dialog
                if (getEndTimestamp() < System.currentTimeMillis()) {
                    ErrorManager.showPopup(getApplicationContext(), R.string.error_presence_endtime_invalid, "", ErrorManager.ErrorLevel.ERROR);
                    return;
                }

                updatePresenceStateTimestamp(false);
            }
        };

        // The last argument selects the 24-hour view.
        timePickerDialog = new TimePickerDialog(this, listener, dateCalendar.get(Calendar.HOUR_OF_DAY), dateCalendar.get(Calendar.MINUTE), true);
        timePickerDialog.show();
    }

    /**
     * Update the year / day / month
     * @param year          Year
     * @param month         Month
     * @param dayOfMonth    Day of month
     */
    private void setCalendarDate(int year, int month, int dayOfMonth) {
        // Calendar.set with six fields does not reset MILLISECOND; it keeps its previous value.
        dateCalendar.set(year, month, dayOfMonth, dateCalendar.get(Calendar.HOUR_OF_DAY), dateCalendar.get(Calendar.MINUTE), 0);
    }

    /**
     * Update time
     * @param hourOfDay Hour of the day
     * @param minute    Minute
     */
    private void setCalendarTime(int hourOfDay, int minute, int second) {
        // Keeps the calendar's date; only the time fields change.
        dateCalendar.set(dateCalendar.get(Calendar.YEAR), dateCalendar.get(Calendar.MONTH), dateCalendar.get(Calendar.DAY_OF_MONTH), hourOfDay, minute, second);
    }

	/**
     * Update presence state permanently
     * @param state	Requested state to be set
     */
    private void updatePresenceStatePermanent(String state) {
	    final String pickerEvent = AnalyticsEvent.getPresenceSateChangeEvent(state, false, true);

	    FirebaseHandler.logAnalytics(getApplicationContext(), pickerEvent);

        presence.updatePresenceStatePermanent(getApplicationContext(), state);
    }

    /**
     * Send the payload
     * @param isPredefinedTemp Flag indicating source of the time stamp (predefined slot or calendar)
     */
    private void updatePresenceStateTimestamp(boolean isPredefinedTemp) {
	    final String pickerEvent = AnalyticsEvent.getPresenceSateChangeEvent(currentState, isPredefinedTemp, false);

	    // Log analytics
	    FirebaseHandler.logAnalytics(getApplicationContext(), pickerEvent);

	    // Sends currentState with the end time held in dateCalendar.
	    presence.updatePresenceStateTimestamp(getApplicationContext(), currentState, getEndTimestamp());
		closeView();
	}

	/**
	 * Close view
	 */
	private void closeView() {
		// With the dialog visible, wait 300 ms before dismissing it and finishing.
		if(presenceDialogFragment != null && presenceDialogFragment.isVisible()) {
			// Wait a few ms before closing the dialog and the screen
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// Dismissing after the state was saved can throw; finish still runs.
					try {
						if (presenceDialogFragment != null && presenceDialogFragment.isVisible())
							presenceDialogFragment.dismiss();
					} catch(Exception e) {
						Logger.d("closeView error: " + e.getLocalizedMessage());
					}

					finish();
				}
			}, 300);
		} else {
			finish();
		}
	}

	@Override
	public void onBackPressed() {
		// Back pops a back-stack fragment and restores this screen's title instead of closing the
		// activity.
		if (getSupportFragmentManager().getBackStackEntryCount() == 0)
			super.onBackPressed();
		else {
			getSupportFragmentManager().popBackStack();
			Ui.setToolbarTitle(this, R.string.title_activity_presence_state);
		}
	}
}
