/*
 * Shows room members with their name, avatar and a status label for pending, kicked, banned, admin
 * or moderator, plus a per-row button that opens a popup menu of moderation actions. Two flags
 * control the actions: canIMoveOutMemmber is taken once from the first member at construction and
 * governs the ban and kick entries, and isMyselfHasPowerUser is set through setKickAllowed and
 * governs whether the button shows at all. Menu choices call methods on the MemberHeader itself,
 * or, for promotion to admin, go through a confirmation on the hosting MtrxRoomMembersActivity,
 * which both click handlers cast the row's context to.
 */
package com.galvevik.vera.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.recyclerview.widget.RecyclerView;

import com.galvevik.vera.R;
import com.galvevik.vera.activities.App;
import com.galvevik.vera.activities.MtrxRoomMembersActivity;
import com.galvevik.vera.models.mtrx.MemberHeader;
import com.galvevik.vera.models.mtrx.MtrxRoom;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.Ui;
import com.galvevik.vera.utils.mtrx.MtrxPopupMemberActions;

import java.util.ArrayList;
import java.util.List;

public class MtrxMembersRecyclerViewAdapter extends RecyclerView.Adapter<MtrxMembersRecyclerViewAdapter.MembersViewHolder> {

    private List<MemberHeader> roomMembersList;
    /**
     * Read at bind time, so it must be set through setKickAllowed before rows are bound, or the
     * rows must be rebound afterwards.
     */
    private boolean isMyselfHasPowerUser = false;
    /**
     * Fixed at construction from the first member's canIMoveOut; an empty list leaves it false and
     * hides ban and kick in every popup.
     */
    private boolean canIMoveOutMemmber = false;

    /**
     * Copies the list, so the adapter's rows change only if a new adapter is created.
     */
    public MtrxMembersRecyclerViewAdapter(List<MemberHeader> roomMembersList) {
        this.roomMembersList = roomMembersList == null ? new ArrayList<>(0) : new ArrayList<>(roomMembersList);
        this.canIMoveOutMemmber = (this.roomMembersList.size() > 0) && (this.roomMembersList.get(0).canIMoveOut());
    }

    @Override
    public MembersViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.mtrx_item_members, parent, false);
        return new MembersViewHolder(view);
    }


    /**
     * Binds name, avatar, status and action button for one member; a null entry leaves the row
     * unbound.
     */
    @Override
    public void onBindViewHolder(final MembersViewHolder holder, int position) {
        final MemberHeader member = roomMembersList.get(position);
        final Context mContext = holder.memberName.getContext();
        String userPowerLevel = "";

        if (member != null) {
            holder.memberName.setText(member.name);

            // Reset the listener of a recycled view
            holder.memberAvatar.setOnClickListener(null);
            // Le clic sur l'avatar n'est actif que si l'on a un nom d'utilisateur
            if (!TextUtils.isEmpty(member.name)) {
                // The avatar popup is offered only when MtrxPopupMemberActions allows it for this
                // member id.
                if (MtrxPopupMemberActions.isPopupDisplayable(member.id) ) {
                    holder.memberAvatar.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The cast requires the list to be hosted directly in a
                            // MtrxRoomMembersActivity.
                            MtrxRoomMembersActivity activity = (MtrxRoomMembersActivity) mContext;
                            activity.getMtrxPopupMemberActions().setPopupMenu(member.id, activity);
                        }
                    });
                }
            }

            Ui.setMtrxAvatar(mContext, holder.memberAvatar, member.urlAvatar, member.name);

            // 2 = pending, 1 = kicked, 3 = banned
            if (member.state == 2) {
                userPowerLevel = mContext.getResources().getString(R.string.mtrx_member_pending);
            } else if (member.state == 1) {
                userPowerLevel = mContext.getResources().getString(R.string.mtrx_member_kicked);
            } else if (member.state == 3) {
                userPowerLevel = mContext.getResources().getString(R.string.mtrx_member_banned);
            } else {
                // Members in none of the three special states show admin or moderator if they hold
                // that exact power level, and nothing otherwise.
                if (member.getMemberPowerLevel() == MtrxRoom.POWERLEVEL_ADMIN) {
                    userPowerLevel = mContext.getResources().getString(R.string.mtrx_user_power_admin);
                }
                if (member.getMemberPowerLevel() == MtrxRoom.POWERLEVEL_MODERATOR) {
                    userPowerLevel = mContext.getResources().getString(R.string.mtrx_user_power_moderator);
                }
            }

            // An empty label makes the view INVISIBLE rather than GONE, so the row layout keeps
            // its space. The same label string is compared against the kicked text to decide
            // whether the remove button is allowed.
            holder.memberState.setText(userPowerLevel);
            // Set the visibility of the user power level according to its value
            holder.memberState.setVisibility((!TextUtils.isEmpty(userPowerLevel)) ? View.VISIBLE : View.INVISIBLE);

            // Seul quelqu'un ayant le role Administrateur peut virer un utilisateur
            // On ne peut pas virer un administrateur
            // Je peux pas me viré moi-même
            boolean isKickAllowed = isMyselfHasPowerUser
                    && !member.isMyself
                    && !userPowerLevel.equals(mContext.getResources().getString(R.string.mtrx_member_kicked))
                    && (member.getMemberPowerLevel() != MtrxRoom.POWERLEVEL_ADMIN);

            // Button only shown to allowed users
            holder.removeMemberButton.setVisibility((isKickAllowed) ? View.VISIBLE : View.INVISIBLE);

            // Change the button image for other members
            if (!member.isMyself)
                holder.removeMemberButton.setBackgroundResource(R.drawable.ic_more_vert);

            // set actions listener
            holder.removeMemberButton.setOnClickListener(new View.OnClickListener() {
                // Builds a fresh popup on every tap, so the menu always reflects the member's
                // current power level and state.
                @Override
                public void onClick(View v) {
                    Logger.in();
                    try {
                        // Wraps the application context in the popup style so the menu is themed
                        // independently of the row's context.
                        ContextThemeWrapper ctw = new ContextThemeWrapper(App.getAppContext(), R.style.MtrxPopupMenuStyle);
                        PopupMenu popup = new PopupMenu(ctw, holder.removeMemberButton);
                        popup.inflate(R.menu.menu_mtrx_room_detail_users);

                        // For a moderator the moderator entry reads as a return to normal,
                        // matching the toggle in the click handler below.
                        if (member.getMemberPowerLevel() == MtrxRoom.POWERLEVEL_MODERATOR)
                            popup.getMenu().findItem(R.id.action_moderator).setTitle(R.string.mtrx_user_normal_menu_item);

                        // Ban and kick visibility come from the flag captured in the constructor,
                        // not from the tapped member.
                        popup.getMenu().findItem(R.id.action_ban).setVisible(canIMoveOutMemmber);
                        popup.getMenu().findItem(R.id.action_kick).setVisible(canIMoveOutMemmber);
                        // banned user ?
                        if (member.state == 3) {
                            // For a banned member only the ban entry stays, relabelled to unban,
                            // because its handler unbans when the state is 3.
                            popup.getMenu().findItem(R.id.action_ban).setTitle(R.string.mtrx_user_unban_menu_item);
                            // Cannot update banned user
                            popup.getMenu().findItem(R.id.action_admin).setVisible(false);
                            popup.getMenu().findItem(R.id.action_moderator).setVisible(false);
                            popup.getMenu().findItem(R.id.action_kick).setVisible(false);
                        }

                        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                // Each handled item returns true to consume the click; unknown ids
                                // return false.
                                switch (item.getItemId()) {
                                    case R.id.action_admin: {
                                        // Promotion from a lower level goes through the activity's
                                        // confirmation; a member already at admin level is set to
                                        // admin directly.
                                        if (member.getMemberPowerLevel() < MtrxRoom.POWERLEVEL_ADMIN)
                                            ((MtrxRoomMembersActivity) mContext).confirmUpdateUserPowerLevels(member, MtrxRoom.POWERLEVEL_ADMIN);
                                        else
                                            member.updateMemberPowerLevels(member.id, MtrxRoom.POWERLEVEL_ADMIN);
                                        break;
                                    }

                                    case R.id.action_ban: {
                                        if (member.state == 3) {
                                            member.unban();
                                        }
                                        else {
                                            member.ban();
                                        }
                                        break;
                                    }

                                    case R.id.action_kick:
                                        member.kick();
                                        break;

                                    case R.id.action_moderator:
                                        // Toggles the level: a moderator drops to POWERLEVEL_USER,
                                        // and any other level, admin included, becomes
                                        // POWERLEVEL_MODERATOR.
                                        int newLevel = (member.getMemberPowerLevel() == MtrxRoom.POWERLEVEL_MODERATOR) ? MtrxRoom.POWERLEVEL_USER : MtrxRoom.POWERLEVEL_MODERATOR;
                                        member.updateMemberPowerLevels(member.id, newLevel);
                                        break;

                                    default:
                                        return false;
                                }
                                return true;
                            }
                        });

                        // Displaying the popup
                        popup.show();
                    } catch (Exception e) {
                        // Any failure while building or showing the menu is only logged, so the
                        // tap does nothing visible.
                        Logger.w("Error : " + e.getLocalizedMessage());
                    }
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return roomMembersList.size();
    }

    /**
     * Caches the row's views once per inflated layout for reuse across bindings.
     */
    class MembersViewHolder extends RecyclerView.ViewHolder {
        LinearLayout memberLine;
        ImageView memberAvatar;
        TextView memberName;
        TextView memberState;
        Button removeMemberButton;

        MembersViewHolder(View itemView) {
            super(itemView);
            memberLine = itemView.findViewById(R.id.member_line);
            memberAvatar = itemView.findViewById(R.id.member_avatar);
            memberName = itemView.findViewById(R.id.member_name);
            memberState = itemView.findViewById(R.id.member_state);
            removeMemberButton = itemView.findViewById(R.id.remove_member);
        }
    }

    /**
     * Stores the caller's permission under isMyselfHasPowerUser; it only affects whether the
     * remove button is visible on rows bound afterwards.
     */
    public void setKickAllowed(boolean isKickAllowed) {
        this.isMyselfHasPowerUser = isKickAllowed;
    }
}
