package com.galvevik.vera.activities;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galvevik.vera.R;
import com.galvevik.vera.adapters.MtrxMembersRecyclerViewAdapter;
import com.galvevik.vera.fragments.MtrxInviteMemberFragment;
import com.galvevik.vera.models.mtrx.MemberHeader;
import com.galvevik.vera.models.mtrx.MtrxRoom;
import com.galvevik.vera.models.mtrx.MtrxRooms;
import com.galvevik.vera.utils.ErrorManager;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.NavigateTo;
import com.galvevik.vera.utils.PopupLoadInProgress;
import com.galvevik.vera.utils.Ui;
import com.galvevik.vera.utils.mtrx.MtrxPopupMemberActions;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Members of a room (extra ROOM_ID) with their roles, the moderation menu for administrators and
 * the invitation of contacts (MtrxInviteMemberFragment).
 */
public class MtrxRoomMembersActivity extends BaseActivity {

    public static final String ROOM_ID = MtrxRoomMessagesActivity.ROOM_ID;
    private static final String TAG_INVITE = "MtrxInvite";

    private String roomId;
    private RecyclerView recyclerView;
    private View inviteButton;
    private View inviteContainer;
    private MtrxPopupMemberActions mtrxPopupMemberActions = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mxown_activity_room_members);
        Ui.setupToolBar(this, R.id.toolbar_subpage);
        Ui.setToolbarTitle(this, R.string.mxown_room_members_title);

        roomId = getIntent().getExtras() != null ? getIntent().getExtras().getString(ROOM_ID) : null;
        recyclerView = findViewById(R.id.members_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(new MtrxMembersRecyclerViewAdapter(null));
        inviteButton = findViewById(R.id.members_invite);
        inviteContainer = findViewById(R.id.members_invite_container);
        inviteButton.setOnClickListener(v -> showInvite());
        getSupportFragmentManager().addOnBackStackChangedListener(() -> {
            boolean shown = getSupportFragmentManager().findFragmentByTag(TAG_INVITE) != null;
            inviteContainer.setVisibility(shown ? View.VISIBLE : View.GONE);
            if (!shown) {
                Ui.hideSoftKeyboard(recyclerView);
            }
        });

        MtrxRoom room = MtrxRooms.getRoom(roomId);
        if (room == null) {
            Logger.w("Room not found " + roomId);
            finish();
            return;
        }
        inviteButton.setVisibility(room.isMyselfHasPowerUser ? View.VISIBLE : View.GONE);
    }

    private void showInvite() {
        Bundle args = new Bundle();
        args.putString(MtrxInviteMemberFragment.ROOM_ID, roomId);
        MtrxInviteMemberFragment fragment = new MtrxInviteMemberFragment();
        fragment.setArguments(args);
        inviteContainer.setVisibility(View.VISIBLE);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.members_invite_container, fragment, TAG_INVITE)
                .addToBackStack(TAG_INVITE)
                .commit();
    }

    @Override
    protected void onStart() {
        super.onStart();
        MtrxRoom room = MtrxRooms.getRoom(roomId);
        if (room != null) {
            room.getMembers(true);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        PopupLoadInProgress.hide();
        if (mtrxPopupMemberActions != null) {
            mtrxPopupMemberActions.destroy();
            mtrxPopupMemberActions = null;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MtrxRoom.MembersList members) {
        MtrxRoom room = MtrxRooms.getRoom(roomId);
        // Lists of other rooms are not for this screen.
        if (room == null || members == null || (!members.isEmpty() && !roomId.equals(members.get(0).roomId))) {
            return;
        }
        MtrxMembersRecyclerViewAdapter adapter = new MtrxMembersRecyclerViewAdapter(members);
        adapter.setKickAllowed(room.isMyselfHasPowerUser);
        recyclerView.setAdapter(adapter);
        inviteButton.setVisibility(room.isMyselfHasPowerUser ? View.VISIBLE : View.GONE);
    }

    /** A room created from the invitation search of a direct chat (current members + contact). */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MtrxRooms.NewRoomCreated event) {
        if (mtrxPopupMemberActions != null && EventBus.getDefault().isRegistered(mtrxPopupMemberActions)) {
            // The member actions popup opens the direct chat it asked for.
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

    /** Giving the administrator level cannot be undone: the user confirms first. */
    public void confirmUpdateUserPowerLevels(final MemberHeader member, final int level) {
        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.mxown_room_members_admin_confirm, member.name))
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    dialog.dismiss();
                    member.updateMemberPowerLevels(member.id, level);
                })
                .setNegativeButton(R.string.cancel, (dialog, which) -> dialog.dismiss())
                .show();
    }

    /** Created on first use and destroyed in onStop. */
    public MtrxPopupMemberActions getMtrxPopupMemberActions() {
        if (mtrxPopupMemberActions == null) {
            mtrxPopupMemberActions = new MtrxPopupMemberActions();
        }
        return mtrxPopupMemberActions;
    }
}
