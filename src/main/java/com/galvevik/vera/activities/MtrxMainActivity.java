package com.galvevik.vera.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.galvevik.vera.R;
import com.galvevik.vera.core.mtrx.MtrxControl;
import com.galvevik.vera.core.mtrx.MtrxKeys;
import com.galvevik.vera.fragments.MtrxInviteMemberFragment;
import com.galvevik.vera.fragments.MtrxRoomsFragment;
import com.galvevik.vera.models.mtrx.MtrxRooms;
import com.galvevik.vera.utils.ErrorManager;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.NavigateTo;
import com.galvevik.vera.utils.PopupLoadInProgress;
import com.galvevik.vera.utils.Ui;
import com.galvevik.vera.utils.mtrx.MtrxPopupPassphrase;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Chat home: the rooms list (MtrxRoomsFragment), a floating menu to create a room or start a
 * direct chat, and a menu to the public rooms search and the devices. It follows the chat state:
 * a banner while the chat is not ready, and the key backup passphrase prompt when asked for.
 */
public class MtrxMainActivity extends BaseActivity {

    /** Floating button action: 0 close its menu, 1 show the button, 2 hide it. */
    public static class FabAction {
        public static final int CLOSE_MENU = 0;
        public static final int SHOW = 1;
        public static final int HIDE = 2;

        final int action;

        public FabAction(int action) {
            this.action = action;
        }
    }

    private static final String TAG_ROOMS = "MtrxRooms";
    private static final String TAG_DIRECT_CHAT = "MtrxDirectChat";

    private View fabLayout;
    private View fabMenu;
    private TextView stateBanner;
    private MtrxControl.State lastState = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mxown_activity_mtrx_main);
        Ui.setupToolBar(this, R.id.toolbar_subpage);
        Ui.setToolbarTitle(this, R.string.mxown_main_title);

        fabLayout = findViewById(R.id.mtrx_main_fab_layout);
        fabMenu = findViewById(R.id.mtrx_main_fab_menu);
        stateBanner = findViewById(R.id.mtrx_main_state);

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.mtrx_main_container, new MtrxRoomsFragment(), TAG_ROOMS)
                    .commit();
        }

        findViewById(R.id.mtrx_main_fab).setOnClickListener(v ->
                fabMenu.setVisibility(fabMenu.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE));
        findViewById(R.id.mtrx_main_fab_new_room).setOnClickListener(v -> {
            fabMenu.setVisibility(View.GONE);
            startActivity(new Intent(this, MtrxAddRoomActivity.class));
        });
        findViewById(R.id.mtrx_main_fab_direct_chat).setOnClickListener(v -> {
            fabMenu.setVisibility(View.GONE);
            showDirectChat();
        });
        getSupportFragmentManager().addOnBackStackChangedListener(() ->
                fabLayout.setVisibility(isDirectChatShown() ? View.GONE : View.VISIBLE));

        showState(MtrxControl.isReady() ? MtrxControl.State.READY : MtrxControl.State.IDLE);
    }

    private void showDirectChat() {
        Bundle args = new Bundle();
        args.putBoolean("DIRECT_CHAT", true);
        Fragment fragment = new MtrxInviteMemberFragment();
        fragment.setArguments(args);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.mtrx_main_container, fragment, TAG_DIRECT_CHAT)
                .addToBackStack(TAG_DIRECT_CHAT)
                .commit();
    }

    private boolean isDirectChatShown() {
        return getSupportFragmentManager().findFragmentByTag(TAG_DIRECT_CHAT) != null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.mxown_menu_mtrx_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.mtrx_main_search_public:
                startActivity(new Intent(this, MtrxSearchPublicRoomActivity.class));
                return true;
            case R.id.mtrx_main_devices:
                startActivity(new Intent(this, MtrxDevicesActivity.class));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(FabAction event) {
        switch (event.action) {
            case FabAction.CLOSE_MENU:
                fabMenu.setVisibility(View.GONE);
                break;
            case FabAction.SHOW:
                if (!isDirectChatShown()) {
                    fabLayout.setVisibility(View.VISIBLE);
                }
                break;
            case FabAction.HIDE:
                fabLayout.setVisibility(View.GONE);
                break;
            default:
                Logger.w("Unknown fab action " + event.action);
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MtrxControl.MtrxState event) {
        Logger.d("RCV MtrxState " + event.state);
        boolean wasNotReady = lastState != null && lastState != MtrxControl.State.READY;
        showState(event.state);
        switch (event.state) {
            case READY:
                MtrxPopupPassphrase.hide();
                if (wasNotReady) {
                    // Invitations and rooms can be listed now.
                    EventBus.getDefault().post(new MtrxRooms.RefreshRoomsList());
                }
                break;
            case WAIT_MANUAL_PASSPHRASE_VERIFICATION:
                MtrxPopupPassphrase.showNotTrustedPassphrase(this, MtrxKeys.isResetSuggested(),
                        MtrxKeys.getPassphraseErrors(), new PassphraseCallback(true));
                break;
            case WAIT_MANUAL_PASSPHRASE_SETUP:
                MtrxPopupPassphrase.showNotTrustedPassphrase(this, false,
                        MtrxKeys.getPassphraseErrors(), new PassphraseCallback(false));
                break;
            default:
                break;
        }
    }

    private void showState(MtrxControl.State state) {
        lastState = state;
        switch (state) {
            case READY:
                stateBanner.setVisibility(View.GONE);
                break;
            case ERROR:
                stateBanner.setText(R.string.mxown_main_error);
                stateBanner.setVisibility(View.VISIBLE);
                break;
            default:
                stateBanner.setText(R.string.mxown_main_not_ready);
                stateBanner.setVisibility(View.VISIBLE);
                break;
        }
    }

    /** A direct chat started from the contact search of this screen. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MtrxRooms.NewRoomCreated event) {
        if (!isDirectChatShown()) {
            return;
        }
        PopupLoadInProgress.hide();
        if (event.hasError) {
            ErrorManager.showPopup(this, R.string.mtrx_error_generic, "", ErrorManager.ErrorLevel.ERROR);
        } else {
            getSupportFragmentManager().popBackStack();
            NavigateTo.roomMessagesActivity(this, event.roomId);
        }
    }

    private static class PassphraseCallback implements MtrxPopupPassphrase.PassPhraseCallback {
        private final boolean isVerification;

        PassphraseCallback(boolean isVerification) {
            this.isVerification = isVerification;
        }

        @Override
        public void success(String passphrase) {
            if (isVerification) {
                MtrxKeys.restoreBackup(passphrase);
            } else {
                MtrxKeys.createBackup(passphrase);
            }
        }

        @Override
        public void error(int errorKey) {
            Logger.w("Passphrase error " + errorKey);
        }

        @Override
        public void cancel() {
            MtrxKeys.skip();
        }
    }
}
