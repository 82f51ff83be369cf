/*
 * Profile screen filled from UserProfile events on the event bus. It also lets the user send a
 * custom status message with the keyboard's send action. A UserProfileException event replaces the
 * stored profile with the shared INITIALIZED_WITH_ERRORS instance. That instance is rendered
 * through the same path, except the picture is always the placeholder. Sending updates whichever
 * profile is stored at that moment.
 */
package com.galvevik.vera.fragments;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.galvevik.vera.R;
import com.galvevik.vera.models.UserProfile;
import com.galvevik.vera.rest.UserProfileException;
import com.galvevik.vera.utils.Strings;
import com.galvevik.vera.utils.Ui;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class UserProfileFragment extends EventBusSubscriberFragment {

  /**
   * Null until the first profile event. Until then the send action does nothing.
   */
  private UserProfile userProfile;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_user_profile, container, false);
    EditText editText = view.findViewById(R.id.customStatusMessage);
    // The listener reads the outer userProfile field when it fires, not a copy taken here.
    editText.setOnEditorActionListener(new StatusMessageSendActionListener());
    return view;
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onMessageEvent(UserProfile profile) {
    // Stored so the send action can call updateCustomStatus on the latest profile.
    this.userProfile = profile;
    updateViews(profile);
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onMessageEvent(UserProfileException e) {
    this.userProfile = UserProfile.INITIALIZED_WITH_ERRORS;
    updateViews(this.userProfile);
  }

  private void updateViews(UserProfile profile) {
    // Relies on getView() being non-null, so profile events must only reach this fragment while
    // its view exists.
    TextView labelView = getView().findViewById(R.id.customStatusMessage);
    labelView.setText(profile.user.customPresenceState);

    ImageView imageView = getView().findViewById(R.id.profilePic);
    setProfilePicOrDefaultIfEmpty(imageView, profile);

    // The next calendar presence state and its time are combined into one display string.
    String nextPresenceStateTime =
        Strings.getNextPresenceStateTimeString(getContext(), profile.user.nextCalendarPresenceState,
            profile.user.timeNextCalendarPresenceState);
    TextView nextCalendarEventTextView =
        (TextView) getView().findViewById(R.id.nextCalendarEvent);
    nextCalendarEventTextView.setText(nextPresenceStateTime);

    TextView callerId = getView().findViewById(R.id.callerId);
    callerId.setText(profile.user.callerId);

    TextView presenceStateTextView = getView().findViewById(R.id.presenceState);
    presenceStateTextView.setText(Strings.getPresenceStateLabel(getContext(), profile.user.presenceState));
  }

  private void setProfilePicOrDefaultIfEmpty(ImageView view, UserProfile profile) {
    // Identity check against the shared error instance. Its extension data is never read, and the
    // placeholder is shown.
    if (profile == UserProfile.INITIALIZED_WITH_ERRORS) {
      Drawable drawable = getResources().getDrawable(R.drawable.profile_placeholder, view.getContext().getTheme());
      view.setImageDrawable(drawable);
      return;
    }
    // A null or empty photo URL also falls back to the placeholder. Otherwise Ui.setImageView
    // loads the URL into the view.
    if (TextUtils.isEmpty(profile.extension.urlPhoto)) {
      Drawable drawable = getResources().getDrawable(R.drawable.profile_placeholder, view.getContext().getTheme());
      view.setImageDrawable(drawable);
    } else {
      Ui.setImageView(getContext(), view, profile.extension.urlPhoto);
    }
  }

  class StatusMessageSendActionListener implements OnEditorActionListener {
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
      // Only the IME send action acts, and only once a profile has arrived.
      if(actionId == EditorInfo.IME_ACTION_SEND && userProfile != null){
        userProfile.updateCustomStatus(getContext(), v.getText().toString());
        v.clearFocus();
        Ui.hideSoftKeyboard(v);
      }
      // Returning false leaves the event unconsumed, so the default editor handling still runs.
      return false;
    }
  }
}
