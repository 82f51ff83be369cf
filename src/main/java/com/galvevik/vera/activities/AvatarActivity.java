package com.galvevik.vera.activities;

import android.view.View;

import com.galvevik.vera.utils.AvatarUtils;

/**
 * Screen that shows the user's own profile with the avatar buttons (fragment_profile's
 * android:onClick): change the avatar (pick a picture, crop it, upload) or remove it. Subclasses
 * forward onActivityResult / onRequestPermissionsResult to AvatarUtils.
 */
public abstract class AvatarActivity extends BaseActivity {

    public void onAvatarUpdateClicked(View view) {
        AvatarUtils.startPickImageActivity(this);
    }

    public void onAvatarResetClicked(View view) {
        AvatarUtils.resetAvatar(this);
    }
}
