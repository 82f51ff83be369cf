/*
 * Fragment that only inflates the fixed presence state layout.
 */
package com.galvevik.vera.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.galvevik.vera.R;

/**
 * Shows the presence state layout.
 */
public class PresenceStateFragment extends Fragment {

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    // attachToRoot is false because the fragment framework adds the returned view to the container
    // itself.
    return inflater.inflate(R.layout.fragment_presence_state, container, false);
  }
}
