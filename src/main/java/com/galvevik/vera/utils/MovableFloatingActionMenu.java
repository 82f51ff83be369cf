/*
 * Shows a floating overlay window for the current call: an avatar and a label, with a panel of
 * call-action buttons that a tap shows and hides. After construction, init must run before any
 * touch arrives. It stores the WindowManager and layout params that onTouch moves, and finds the
 * popup_buttons panel that the visibility helpers toggle. On release, a drag snaps to the left or
 * right screen edge and the position is saved to Settings. setCurrentCall refreshes the avatar and
 * label, then rebuilds each action button. A button's visibility and listener depend on how many
 * calls CallState holds and which actions the call supports.
 */
package com.galvevik.vera.utils;

import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galvevik.vera.R;
import com.galvevik.vera.activities.App;
import com.galvevik.vera.core.calls.CallState;
import com.galvevik.vera.core.calls.PhoneControls;
import com.galvevik.vera.models.Settings;
import com.galvevik.vera.models.calls.Call;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

public class MovableFloatingActionMenu extends LinearLayout implements View.OnTouchListener {

	/**
	 * Raw-pixel distance from the touch-down point below which a release counts as a tap. A
	 * release 6px right and 4px down toggles the menu; one 12px away is treated as a drag.
	 */
	private static final float CLICK_DRAG_TOLERANCE = 10;
	LinearLayout popup_buttons;
	private Call call;
	/**
	 * The touch and window positions are captured on ACTION_DOWN. Each move offsets from these,
	 * not from the previous move, so rounding errors don't build up.
	 */
	private float initialTouchX;
	private float initialTouchY;
	private int initialX;
	private int initialY;
	private WindowManager windowManager;
	private WindowManager.LayoutParams layoutParams;
	/**
	 * Turned off while the button panel is open, so touches on the open menu do not move the
	 * window.
	 */
	private boolean isDraggable = true;

	/**
	 * Each constructor inflates the layout with the theme from Settings, so themed attributes in
	 * it resolve before init looks up child views.
	 */
	public MovableFloatingActionMenu(Context context) {
		super(context);
		Context cw = new ContextThemeWrapper(context,Settings.getTheme(context));
		inflate(cw, R.layout.call_floating_menu, this);
	}

	public MovableFloatingActionMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		Context cw = new ContextThemeWrapper(context,Settings.getTheme(context));
		inflate(cw, R.layout.call_floating_menu, this);
	}

	public MovableFloatingActionMenu(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		Context cw = new ContextThemeWrapper(context,Settings.getTheme(context));
		inflate(cw, R.layout.call_floating_menu, this);
	}

	/**
	 * Must be called before the view receives touches, because onTouch uses windowManager and
	 * layoutParams and the tap toggle uses popup_buttons.
	 */
	public void init(WindowManager wm, WindowManager.LayoutParams wmp, Call call) {
		windowManager = wm;
		layoutParams = wmp;
		popup_buttons = findViewById(R.id.popup_buttons);
		setCurrentCall(call);

		setOnTouchListener(this);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		int action = event.getAction();
		if (action == MotionEvent.ACTION_DOWN) {
			// Remember the initial position.
			initialX = layoutParams.x;
			initialY = layoutParams.y;

			// Get the touch location.
			initialTouchX = event.getRawX();
			initialTouchY = event.getRawY();
			// Returning true on DOWN is what makes the later MOVE and UP events arrive here.
			return true;
		} else if (action == MotionEvent.ACTION_MOVE) {
			if(isDraggable) {
				// Calculate the X and Y coordinates of the view.
				int dX = Math.round(event.getRawX() - initialTouchX);
				int dY = Math.round(event.getRawY() - initialTouchY);

				layoutParams.x = initialX + dX;
				layoutParams.y = initialY + dY;


				windowManager.updateViewLayout(v, layoutParams);
			}
			return true;
		} else if (action == MotionEvent.ACTION_UP) {
			Point size = new Point();
			windowManager.getDefaultDisplay().getSize(size);

			// The window snaps by comparing x with half the display width. On a 1080px-wide
			// display, x=600 becomes 1080 and x=300 becomes 0.
			layoutParams.x = layoutParams.x >= (size.x / 2) ? size.x : 0;
			windowManager.updateViewLayout(v, layoutParams);
			// The snapped position is saved on every release, taps included.
			Settings.setFloatingButtonPosition(App.getAppContext(), new Point(layoutParams.x, layoutParams.y));

			float touchX = event.getRawX() - initialTouchX;
			float touchY = event.getRawY() - initialTouchY;

			// Tap detection measures the finger's total travel since DOWN, so a drag that ends
			// near its start still counts as a tap.
			if (Math.abs(touchX) < CLICK_DRAG_TOLERANCE && Math.abs(touchY) < CLICK_DRAG_TOLERANCE) {

				setMenuVisibility(getMenuVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
				// Dragging is allowed again only once the panel is hidden.
				setDraggable(getMenuVisibility() == View.GONE ? true : false);

				FirebaseHandler.logAnalytics(v.getContext(), "floatingButton_clicked");

				// performClick runs any click listener on this view and reports the click for
				// accessibility.
				return performClick();
			}
			return true;

		}
		// Other actions, such as cancel, fall through to the default touch handling.
		return super.onTouchEvent(event);
	}

	private void setDraggable(boolean draggable) {
		this.isDraggable = draggable;
	}

	private int getMenuVisibility() {
		return popup_buttons.getVisibility();
	}

	private void setMenuVisibility(int visibility) {
		popup_buttons.setVisibility(visibility);
	}
	
    /**
     * A null call only logs a warning, and the avatar, label and buttons keep their previous
     * state.
     */
    public void setCurrentCall(Call call) {

		if(call==null){
			Logger.w("Call is null. Unexpected");
		} else {
			Logger.in();

			// Only the conference master gets the conference image and label. Other conference
			// members are shown like single calls.
			boolean isConferenceCall = call.isConference() && call.isConferenceMaster();

			CircleImageView avatar = findViewById(R.id.fab_avatar_button);

			if (isConferenceCall) {
				avatar.setDisableCircularTransformation(true);
				avatar.setImageDrawable(getResources().getDrawable(R.drawable.conference_button_style, avatar.getContext().getTheme()));
				TextView view = findViewById(R.id.display_label);
				view.setText(getResources().getString(R.string.callcontrol_text_conference));
			} else {
				avatar.setDisableCircularTransformation(false);

				if (!TextUtils.isEmpty(call.displayedPhoto)) {
					Ui.setImageView(App.getAppContext(), avatar, call.displayedPhoto);
				} else {
					avatar.setImageDrawable(getResources().getDrawable(R.drawable.ic_launcher));
				}

				// Label fallback order: the formatted remote label, then the formatted number,
				// then an empty string.
				String label = Ui.formatDisplayCallRemoteLabel(call, avatar.getContext());
				if (TextUtils.isEmpty(label)) {
					label = Ui.formatDisplayCallRemoteNumber(call);
				}
				TextView view = findViewById(R.id.display_label);
				view.setText(label == null ? "" : label);
			}


			// Setting a listener marks the label clickable, so taps on it are consumed by the
			// label.
			findViewById(R.id.display_label).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});


			// Each setup method reads the call count from CallState itself, so a button's
			// visibility reflects the state at the time of this refresh.
			setupRedirectButton(findViewById(R.id.button_redirect), call);
			setupNewCallButton(findViewById(R.id.button_newCall), call);
			setupMergeButton(findViewById(R.id.button_merge), call);
			setupTransferButton(findViewById(R.id.button_transfer), call);
			setupCallControlButton(findViewById(R.id.button_call_control_page));
		}
	}

	public void setupCallControlButton(View btn) {
		// The listener is cleared first, so a rebuild never leaves a listener from an earlier call
		// in place.
		btn.setOnClickListener(null);

		// The back-to-call text is the string resource formatted with the application name.
		String text = String.format(getResources().getString(R.string.call_floating_menu_back_to_call), getResources().getString(R.string.application_name));
		((TextView)btn).setText(text);

		btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Logger.in("Floating callcontrol clicked! ");
				NavigateTo.groupCallControlActivityAsNewTask(App.getAppContext(), null);
			}
		});
	}

	/**
	 * Shown only when there is at most one call and that call is not secured. A hidden button has
	 * no listener.
	 */
	public void setupNewCallButton(View btn, final Call call) {
		btn.setOnClickListener(null);
		boolean visible = true;
		int numberOfCalls = CallState.initialize().getCalls().size();

        if(numberOfCalls > 1){
			visible = false;
		} else if(call.isSecuredCall()){
			visible = false;
		}
			
		if(visible) {
			btn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Logger.in("Floating New Call clicked! ");
					FirebaseHandler.logAnalytics(App.getAppContext(), "floatingButton_clicked_newCall");

					String numberToPick = getResources().getString(R.string.contact_title_selectionfor_new_call);

					// This asks the call control activity for a contact pick with action
					// "new_call". The data is the prompt text, and the call id ties the pick to
					// this call.
					Bundle bundle = new Bundle();
					bundle.putBoolean("PICKABLE_CONTACT", true);
					bundle.putString("PICKABLE_ACTION", "new_call");
					bundle.putString("PICKABLE_DATA", numberToPick);
					bundle.putString("PICKABLE_CALLID", call.getCallId());

					NavigateTo.groupCallControlActivityAsNewTask(App.getAppContext(), bundle);
				}
			});
			btn.setVisibility(View.VISIBLE);
		} else {
			btn.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Shown only when there is more than one call and this call supports ACTION_MERGE.
	 */
	public void setupMergeButton(View btn, final Call call) {
		Logger.in();

		boolean visible = true;
		int numberOfCalls = CallState.initialize().getCalls().size() ;

		btn.setOnClickListener(null);

		if(numberOfCalls>1) {
			// 409: merge calls action
			if (!call.isCallSupportAction(Call.ACTION_MERGE)) {
				visible = false;
			}
		} else {
			visible = false;
		}

		if(visible) {
			btn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Logger.in("Floating Merge clicked ");
					FirebaseHandler.logAnalytics(App.getAppContext(), "floatingButton_clicked_merge");
					// The calls are read again at click time because the count may have changed
					// since the button was set up.
					List<Call> calls = CallState.initialize().getCalls();
					if(calls.size()>1) {
						// Only the first two entries are considered. If this call is first, the
						// other is the second; otherwise the other is the first. With calls [A, B,
						// C] and this call C, the merge is C with A.
						Call other = call.getCallId().equals(calls.get(0).getCallId()) ? calls.get(1) : calls.get(0);
						PhoneControls controls = PhoneControls.getInstance();
						// Without PhoneControls, the click only logs a warning.
						if(controls==null) {
							Logger.w("PhoneControls is null. this should never happen.");
						} else {
							controls.merge(call,other);
						}
					} else {
						Logger.w("A single call is available. cannot execute merge!");
					}
				}
			});
			btn.setVisibility(View.VISIBLE);
		} else {
			btn.setVisibility(View.GONE);
		}
	}

	/**
	 * Uses the same visibility rule as merge, but checks ACTION_TRANSFER. A click transfers this
	 * call with the other call, chosen the same way as in merge.
	 */
	public void setupTransferButton(View btn, final Call call) {
		boolean visible = true;
		int numberOfCalls = CallState.initialize().getCalls().size() ;

		btn.setOnClickListener(null);

		if(numberOfCalls>1) {
			// 408: transfer call action
			if (!call.isCallSupportAction(Call.ACTION_TRANSFER)) {
				visible = false;
			}
		} else {
			visible = false;
		}

		if(visible) {
			btn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Logger.in("Floating Merge clicked ");
					FirebaseHandler.logAnalytics(App.getAppContext(), "floatingButton_clicked_transfer");

					List<Call> calls = CallState.initialize().getCalls();
					if(calls.size()>1) {
						Call other = call.getCallId().equals(calls.get(0).getCallId()) ? calls.get(1) : calls.get(0);

						PhoneControls controls = PhoneControls.getInstance();
						if(controls==null) {
							Logger.w("PhoneControls is null. this should never happen.");
						} else {
							controls.transfer(call,other);
						}
					} else {
						Logger.w("A single call is available. cannot execute merge!");
					}
				}
			});
			btn.setVisibility(View.VISIBLE);
		} else {
			btn.setVisibility(View.GONE);
		}
	}

	/**
	 * The inverse of merge's count rule: shown only when there is at most one call, and only if
	 * that call supports ACTION_REDIRECT.
	 */
	public void setupRedirectButton(View btn, final Call call) {
		btn.setOnClickListener(null);
		boolean visible = true;
		int numberOfCalls = CallState.initialize().getCalls().size() ;

		if(numberOfCalls>1){
			visible = false;
		} else if (!call.isCallSupportAction(Call.ACTION_REDIRECT)) {
			// 406: redirect call action
			visible = false;
		}

		if(visible) {
			btn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Logger.in("Floating Redirect clicked! ");
					FirebaseHandler.logAnalytics(App.getAppContext(), "floatingButton_clicked_redirect");

					// The pick data is the call's displayed label when present, otherwise the
					// formatted remote number.
					String labelToPick = call.displayedLabel != null ? call.displayedLabel : Ui.formatDisplayCallRemoteNumber(call);

					Bundle args = new Bundle();
					args.putBoolean("PICKABLE_CONTACT", true);
					args.putString("PICKABLE_ACTION", "redirect");
					args.putString("PICKABLE_DATA", labelToPick);
					args.putString("PICKABLE_CALLID", call.getCallId());

					NavigateTo.groupCallControlActivityAsNewTask(App.getAppContext(), args);
				}
			});
			btn.setVisibility(View.VISIBLE);
		} else {
			btn.setVisibility(View.GONE);
		}
	}
}
