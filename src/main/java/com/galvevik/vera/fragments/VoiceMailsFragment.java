/*
 * Paged voicemail list that also drives playback through one MediaPlayerWrapper. The scroll
 * listener fetches ranges with Voicemails.fetch, and arriving pages are merged into the adapter.
 * Event-bus messages keep the player and the visible rows in step. Playing a message turns the
 * speakerphone off, starts playback, requests the proximity sensor and checks only the matching
 * row's play button. Pause, completion, a resume while idle and cleanStopMediaPlayer release the
 * sensor. The player subscribes in onStart and unsubscribes in cleanStopMediaPlayer, which
 * onDestroy calls.
 */
package com.galvevik.vera.fragments;

import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.transition.ChangeBounds;
import android.transition.Transition;
import android.transition.TransitionManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.galvevik.vera.R;
import com.galvevik.vera.activities.App;
import com.galvevik.vera.adapters.UpdatingRangeRecyclerViewScrollListener;
import com.galvevik.vera.adapters.VoiceMailRecyclerViewAdapter;
import com.galvevik.vera.core.MediaPlayerWrapper;
import com.galvevik.vera.models.Log;
import com.galvevik.vera.models.voicemail.VoicemailDetail;
import com.galvevik.vera.models.voicemail.Voicemails;
import com.galvevik.vera.utils.CallControlUIHelper;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.notifications.NotificationShower;
import com.galvevik.vera.views.VariableScrollSpeedLinearLayoutManager;

import java.util.ArrayList;
import java.util.Arrays;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class VoiceMailsFragment extends EventBusSubscriberFragment {

  /**
   * Size of every fetched window and of the saved window.
   */
  final static int LOG_RESULT_NR_OF_VALUES = 50;

  public static VoiceMailsFragment newInstance() {
    return new VoiceMailsFragment();
  }

  VoiceMailRecyclerViewAdapter mAdapter;
  VariableScrollSpeedLinearLayoutManager mManager;
  int mSavedRangeStart = 0;
  int mSavedRangeEnd = LOG_RESULT_NR_OF_VALUES;

  RecyclerView mRecyclerView;
  /**
   * Created once in onCreate and shared by all rows for the fragment's lifetime.
   */
  MediaPlayerWrapper mPlayer;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    mPlayer = new MediaPlayerWrapper();

  }

  @Override
  public void onResume() {
    super.onResume();

    // When nothing is playing, every visible play button is unchecked and the sensor released, so
    // the list matches an idle player.
    if (!mPlayer.isPlaying()) {
      int first = mManager.findFirstVisibleItemPosition();
      int last = mManager.findLastVisibleItemPosition();

      Logger.d("visible " + first + " /" + last);
      // The -1 guard covers an empty list, where both visible positions are -1.
      while ((first > -1) && (first <= last)) {
        VoiceMailRecyclerViewAdapter.ViewHolder viewHolder =
            (VoiceMailRecyclerViewAdapter.ViewHolder) mRecyclerView.findViewHolderForAdapterPosition(
                first++);
        // Null for positions that are not currently laid out.
        if (viewHolder != null)
          viewHolder.mPlayButton.setChecked(false);
      }

      activateProxymitySensor(false);
    }
  }

  @Override
  public void onStart() {
    super.onStart();
    Logger.in();

    // The matching unSubscribe is in cleanStopMediaPlayer, called from onDestroy, not in onStop.
    mPlayer.subscribe();
  }

  @Override
  public void onStop() {
    super.onStop();
    Logger.in();
  }


  @Override
  public void onDestroy() {
    super.onDestroy();
    Logger.in();

    cleanStopMediaPlayer();
  }

  @Override
  public void onPause() {
    super.onPause();
    Logger.in();
  }

  public void cleanStopMediaPlayer() {
    Logger.in();

    // The null check covers a call made before onCreate has created the player.
    if (mPlayer != null) {
      mPlayer.unSubscribe();
    }

    activateProxymitySensor(false);
  }

  /**
   * Centres a 50-item window on the visible rows. Example: first 20, last 30, middle 25, start 0,
   * end 50.
   */
  private void setSavedRange() {
    int firstItem = mManager.findFirstVisibleItemPosition();
    int middleItem = firstItem + (mManager.findLastVisibleItemPosition() - firstItem) / 2;
    mSavedRangeStart = Math.max(middleItem - LOG_RESULT_NR_OF_VALUES / 2, 0);
    mSavedRangeEnd = mSavedRangeStart + LOG_RESULT_NR_OF_VALUES;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_voicemail_list, container, false);

    // Set the adapter
    Context context = view.getContext();
    // The layout's root view must itself be a RecyclerView, or this cast throws.
    mRecyclerView = (RecyclerView) view;

    mManager = new VariableScrollSpeedLinearLayoutManager(context, 5f);

    mRecyclerView.setLayoutManager(mManager);

    UpdatingRangeRecyclerViewScrollListener listener =
        new UpdatingRangeRecyclerViewScrollListener(mManager, LOG_RESULT_NR_OF_VALUES, 0,
            16,
            0,
            false
        ) {
          @Override
          public void onLoadRange(Range range) {
            // Records the on-screen window before fetching, so a later Log event refetches around
            // it.
            setSavedRange();

            Voicemails.fetch(VoiceMailsFragment.this.getContext(), range.endIndex - range.startIndex,
                range.startIndex);
          }
        };

    mAdapter = new VoiceMailRecyclerViewAdapter(listener, new VoicemailDetail());
    mRecyclerView.setAdapter(mAdapter);
    mRecyclerView.addOnScrollListener(listener);

    return view;
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onMessageRecieved(Voicemails voicemailMessages) {
    // A failed fetch is dropped here without any popup.
    if (!voicemailMessages.failedFetch)
      mAdapter.addContentToRange(new ArrayList<>(Arrays.asList(voicemailMessages.items)),
          voicemailMessages.count, voicemailMessages.offset);
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onMessageEvent(final MediaPlayerWrapper.ChangingEvent event) {

    int itemId = mManager.findFirstVisibleItemPosition();
    int last = mManager.findLastVisibleItemPosition();

    while (itemId <= last) {
      VoiceMailRecyclerViewAdapter.ViewHolder viewHolder =
          (VoiceMailRecyclerViewAdapter.ViewHolder) mRecyclerView.findViewHolderForAdapterPosition(
              itemId++);
      // Ids are compared, so only the row of the message the player reports gets its time moved.
      if (viewHolder != null && viewHolder.getId().equals(event.getId())) {
        viewHolder.changeTime(event.getPosition());
      }
    }
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onPlayVoiceMail(final VoicemailDetail.PlayMessage event) {
    Logger.d("RCV onPlayVoicemail message can be read. / Play and activate sensor");

    /*Ensure the audio is not playing on speaker*/
    if (getContext() != null) {
      AudioManager audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
      if (audioManager != null) {
        if (audioManager.isSpeakerphoneOn())
          audioManager.setSpeakerphoneOn(false);
      }
    }

    // play the selected voice mail
    mPlayer.playVoiceMail(event, true);

    // activate proxymity sensor
    activateProxymitySensor(true);

    int itemId = mManager.findFirstVisibleItemPosition();
    int last = mManager.findLastVisibleItemPosition();

    // Update only visible view holders in order to reset the play/pause button
    while (itemId <= last) {
      VoiceMailRecyclerViewAdapter.ViewHolder viewHolder =
          (VoiceMailRecyclerViewAdapter.ViewHolder) mRecyclerView.findViewHolderForAdapterPosition(
              itemId++);
      if (viewHolder != null) {
        // Checks the button of the row whose id matches the played message and unchecks all other
        // visible rows.
        viewHolder.mPlayButton.setChecked(viewHolder.getId().equals(event.id));
      }
    }
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onPauseVoicemail(final MediaPlayerWrapper.PauseAudioPlaying event) {
    Logger.d("RCV Pause voicemail playing. stop proximitySensor.");

    activateProxymitySensor(false);
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onFullyReadVoicemail(final MediaPlayerWrapper.CompleteAudioPlaying event) {
    Logger.d("RCV voicemail fully read. stop proximitySensor.");

    activateProxymitySensor(false);
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onItemExpanded(final VoiceMailRecyclerViewAdapter.ExpandItem event) {
    final int pos = event.position;

    // beginDelayedTransition below records the current bounds and animates the next layout change,
    // the expansion, with this ChangeBounds.
    ChangeBounds transition = new ChangeBounds();
    transition.addListener(new Transition.TransitionListener() {
      @Override
      public void onTransitionStart(Transition transition) {}

      @Override
      public void onTransitionEnd(Transition transition) {
        // Once the animation ends, an expanded row at or past the last visible position is
        // scrolled into view. Example: last visible 7 with pos 7 scrolls, with pos 5 it does not.
        if (mManager.findLastVisibleItemPosition() <= pos) {
          mManager.smoothScrollToPosition(mRecyclerView, null, pos);
        }
      }

      @Override
      public void onTransitionCancel(Transition transition) {}

      @Override
      public void onTransitionPause(Transition transition) {}

      @Override
      public void onTransitionResume(Transition transition) {}
    });

    TransitionManager.beginDelayedTransition(mRecyclerView, transition);
  }

  @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
  public void onMessageEvent(Log msg) {

    // Sticky Log events also arrive on registration and refetch the saved window; at first that is
    // rows 0 to 50.
    Voicemails.fetch(getContext(), mSavedRangeEnd - mSavedRangeStart, mSavedRangeStart);
  }

  public void activateProxymitySensor(boolean active){
    Logger.d("set proximitySensor " + active);

    // Called before each event is built. The event carries the "esbvoicemail" key and the
    // requested sensor state to whichever subscriber handles it.
    CallControlUIHelper.initialize();
    CallControlUIHelper.EventCallControlUI event = new CallControlUIHelper.EventCallControlUI("esbvoicemail", active);
    EventBus.getDefault().post(event);
  }


  @Override
  public void setUserVisibleHint(boolean isVisibleToUser) {
    super.setUserVisibleHint(isVisibleToUser);

    // Becoming visible to the user clears the unread-voicemail notification.
    if (isVisibleToUser)
      NotificationShower.removeNotification(App.getAppContext(), NotificationShower.ID_UNREAD_VM);
  }
}
