/*
 * Dialog that titles itself with a presence state's label and shows up to four duration buttons.
 * Each button's visibility and text come from PresenceStatePredefinedDuration, keyed by the
 * "state" argument and a slot constant. The caller must set arguments before the dialog is shown.
 * Without them, onViewCreated only logs and leaves the layout's defaults in place. On resume the
 * window is resized to 90 percent of the display width, with content height, centred.
 */
package com.galvevik.vera.fragments;

import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.galvevik.vera.R;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.PresenceStatePredefinedDuration;
import com.galvevik.vera.utils.Strings;

public class PresenceStateDialog extends DialogFragment {

  TextView selectedPresenceTitle;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    // Window features must be requested before content is added, so this runs here rather than
    // later in the lifecycle. It is skipped when no arguments were supplied.
    if ((getArguments() != null) && (getDialog() != null) && (getDialog().getWindow() != null))
      getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

    return inflater.inflate(R.layout.fragment_dialog_presence, container);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    Bundle args = getArguments();
    if (args == null) {
      Logger.d("Bundle error this is unexpected");
      return;
    }

    // May be null if the key was never put, and it is passed on unchanged to the label and slot
    // lookups.
    String presenceName = args.getString("state");
    String presenceState = Strings.getPresenceStateLabel(getContext(), presenceName);
    selectedPresenceTitle = view.findViewById(R.id.selected_presence_title);

    selectedPresenceTitle.setText(presenceState);

    Button button1 = view.findViewById(R.id.button_slot_1);
    Button button2 = view.findViewById(R.id.button_slot_2);
    Button button3 = view.findViewById(R.id.button_slot_3);
    Button button4 = view.findViewById(R.id.button_slot_4);

    // Each slot is decided separately for the same state, so a state may show any subset of the
    // four buttons.
    button1.setVisibility(PresenceStatePredefinedDuration.getVisibility(presenceName, PresenceStatePredefinedDuration.SLOT_1));
    button2.setVisibility(PresenceStatePredefinedDuration.getVisibility(presenceName, PresenceStatePredefinedDuration.SLOT_2));
    button3.setVisibility(PresenceStatePredefinedDuration.getVisibility(presenceName, PresenceStatePredefinedDuration.SLOT_3));
    button4.setVisibility(PresenceStatePredefinedDuration.getVisibility(presenceName, PresenceStatePredefinedDuration.SLOT_4));

    button1.setText(PresenceStatePredefinedDuration.getLabel(this.getContext(), presenceName, PresenceStatePredefinedDuration.SLOT_1));
    button2.setText(PresenceStatePredefinedDuration.getLabel(this.getContext(), presenceName, PresenceStatePredefinedDuration.SLOT_2));
    button3.setText(PresenceStatePredefinedDuration.getLabel(this.getContext(), presenceName, PresenceStatePredefinedDuration.SLOT_3));
    button4.setText(PresenceStatePredefinedDuration.getLabel(this.getContext(), presenceName, PresenceStatePredefinedDuration.SLOT_4));

  }

  @Override
  public void onResume() {
    Window window = getDialog().getWindow();
    Point size = new Point();
    if (window != null) {
      Display display = window.getWindowManager().getDefaultDisplay();
      display.getSize(size);
      // Worked example: a 1080 px wide display gives 972 px; the cast truncates any fraction.
      int width = (int)(size.x * 0.90);
      int height = ViewGroup.LayoutParams.WRAP_CONTENT;
      window.setLayout(width, height);
      window.setGravity(Gravity.CENTER);
    }
    super.onResume();
  }
}
