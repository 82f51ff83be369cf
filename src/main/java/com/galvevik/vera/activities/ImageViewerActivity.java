package com.galvevik.vera.activities;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.galvevik.vera.R;
import com.galvevik.vera.core.mtrx.MtrxControl;
import com.galvevik.vera.models.mtrx.MtrxMessage;
import com.galvevik.vera.utils.ErrorManager;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.mtrx.ImageUtils;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Full screen picture of a chat image message (extra "msg": the MtrxMessage). The original
 * picture is fetched (or decrypted) through ImageUtils.loadImageSize; a tap closes the screen.
 */
public class ImageViewerActivity extends BaseActivity {

    private MtrxMessage message;
    private boolean requested = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mxown_activity_image_viewer);
        message = (MtrxMessage) getIntent().getSerializableExtra("msg");
        if (message == null || message.imageDetail == null || !MtrxControl.isReady()) {
            Logger.w("No picture to show");
            finish();
            return;
        }
        findViewById(R.id.image_viewer_image).setOnClickListener(v -> finish());
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (message != null && !requested && !isFinishing()) {
            requested = true;
            ImageUtils.loadImageSize(message, false);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MtrxMessage.ImageSize imageSize) {
        findViewById(R.id.image_viewer_progress).setVisibility(View.GONE);
        if (TextUtils.isEmpty(imageSize.url)) {
            ErrorManager.showPopup(App.getAppContext(), R.string.mtrx_error_generic, "", ErrorManager.ErrorLevel.ERROR);
            finish();
            return;
        }
        ImageView image = findViewById(R.id.image_viewer_image);
        Glide.with(this).load(imageSize.url).into(image);
    }
}
