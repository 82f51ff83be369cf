/*
 * Shows contacts as rows that can be invited into a chat room, resolved once from a room id, or
 * used to start a direct chat when the fragment is in direct-chat creation mode. onBindViewHolder
 * fills each row and decides from the contact's Matrix service data and the room's membership
 * whether to show the invite button. Its click handler either creates a new room, invites into the
 * existing room, or asks the fragment to open a direct chat. When a contact carries search
 * matchings, the name and a multi-line list of matched fields are highlighted with the current
 * search keywords, so setSearchText must be called before such rows are bound.
 */
package com.galvevik.vera.adapters;

import android.content.Context;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.galvevik.vera.R;
import com.galvevik.vera.fragments.MtrxInviteMemberFragment;
import com.galvevik.vera.models.Contact;
import com.galvevik.vera.models.mtrx.MtrxRoom;
import com.galvevik.vera.models.mtrx.MtrxRooms;
import com.galvevik.vera.utils.ErrorManager;
import com.galvevik.vera.utils.FirebaseHandler;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.NavigateTo;
import com.galvevik.vera.utils.Ui;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

public class MtrxInviteMembersRecyclerViewAdapter extends RecyclerView.Adapter<MtrxInviteMembersRecyclerViewAdapter.InviteMembersViewHolder> {
    /**
     * Holds a private copy of the caller's list, so later changes to the caller's list do not
     * change the row count until a new adapter is built.
     */
    private List<Contact> contactList;
    /**
     * Looked up once in the constructor; a null room is accepted in onBindViewHolder only when the
     * fragment is creating a direct chat.
     */
    private MtrxRoom room;
    private MtrxInviteMemberFragment fragment;
    /**
     * Space-separated keywords used for highlighting; it is read only for contacts whose matchings
     * are non-null.
     */
    private String searchText;

    /**
     * Resolves the room immediately, so a room created after construction is not seen by this
     * adapter.
     */
    public MtrxInviteMembersRecyclerViewAdapter(List<Contact> contactList, String roomId, MtrxInviteMemberFragment f) {
        this.contactList = contactList == null ? new ArrayList<>(0) : new ArrayList<>(contactList);
        this.fragment = f;
        this.room = MtrxRooms.getRoom(roomId);
    }

    /**
     * Takes effect only for rows bound afterwards; rows already on screen keep their old
     * highlighting until they are rebound.
     */
    public void setSearchText(String searchText) {
        this.searchText = searchText;
    }

    @Override
    public InviteMembersViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.mtrx_item_invite_members, parent, false);
        return new InviteMembersViewHolder(view);
    }

    /**
     * Hides the invite button before any early return, so a recycled row never shows a button left
     * over from another contact.
     */
    @Override
    public void onBindViewHolder(final InviteMembersViewHolder holder, int position) {
        final Contact contact = contactList.get(position);
        final Context context = holder.userName.getContext();

        holder.buttonInvite.setVisibility(View.INVISIBLE);
        if (contact == null) {
            Logger.w("Contact is null. This is unexpected");
            return;
        }

        // Without a room there is nothing to check membership against, so the row stays bare
        // unless a direct chat is being created, where the room is not needed.
        if ((room == null) && (!fragment.isCreateDirectChat())) {
            Logger.w("Room is null. This is unexpected");
            return;
        }

        // Highlighting is applied only when the search produced matchings; otherwise the plain
        // display name is shown.
        holder.userName.setText(contact.matchings == null ? contact.displayName :
                getMatchingNameText(context, searchText, contact.displayName));

        if (contact.matchings != null) {
            holder.matchingsResult.setText(getMatchingResultText(context, contact.matchings, searchText));
            holder.matchingsResult.setVisibility(View.VISIBLE);
        } else {
            holder.matchingsResult.setVisibility(View.GONE);
        }

        // A contact with no external services or no Matrix entry cannot be invited, so the invite
        // button stays hidden.
        final Contact.Matrix contactMatrix = (contact.externalServices == null) ? null : contact.externalServices.Matrix;
        boolean bInviteAuthorized = false;
        if ((contactMatrix != null) && (contactMatrix.userID != null)) {
            // For an encrypted room the contact must be secureAllowed; for an unencrypted room it
            // must have a non-null userType. In both cases it must not already be in the member
            // list, and the room must be non-null.
            bInviteAuthorized = (room != null) && (room.isEncrytped ? contactMatrix.secureAllowed && !room.isInMemberList(contactMatrix.userID)
                    : (contactMatrix.userType != null) && !room.isInMemberList(contactMatrix.userID));
            // This overrides the room checks above but still requires a Matrix userID, and it
            // relabels the button as a chat action.
            if (fragment.isCreateDirectChat()) {
                // Always authorize when creating a direct chat
                bInviteAuthorized = true;
                holder.buttonInvite.setText(R.string.mtrx_room_members_search_chat_button);
            }
        }

        if (bInviteAuthorized) {
            holder.buttonInvite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Hides the button as soon as it is tapped, so the same invitation cannot be
                    // sent twice from this row.
                    holder.buttonInvite.setVisibility(View.INVISIBLE);
                    // A null room is reachable only in direct-chat creation mode, which is handled
                    // after this if/else.
                    if (room == null) {
                        // nop
                    } else if (room.isDirectChat) {
                        // create a new room with all members
                        // means the existing members + the ones we invite
                        // Truncate the room name and the contact display name at their first space
                        int idx = room.name.indexOf(" ");
                        // An index of -1 (no space) or 0 (leading space) falls back to the whole
                        // name. For example, room "Team Alpha" and contact "Bob Lee" give the name
                        // "Team-Bob".
                        if (idx <= 0) idx = room.name.length();
                        String displayName = room.name.substring(0, idx);
                        int idx2 = contact.displayName.indexOf(" ");
                        if (idx2 <= 0) idx2 = contact.displayName.length();
                        displayName = displayName + "-" + contact.displayName.substring(0, idx2);
                        // Collects the existing members' ids plus the contact's Matrix id, so the
                        // new room holds everyone from the direct chat and the newcomer.
                        List<String> lstIds = room.getMembersIds();
                        lstIds.add(contactMatrix.userID);
                        // The new room copies the encryption setting of the direct chat it
                        // extends.
                        fragment.inviteAndCreateRoom(context, displayName, lstIds, room.isEncrytped);
                    } else {
                        // Invite user to existing room to either chat or add him to room
                        // Send invitation
                        room.invite(contactMatrix.userID);
                        // Logs an analytics event and shows an info popup naming the contact,
                        // after room.invite has been called.
                        FirebaseHandler.logAnalytics(context, "mtrx_send_invitation");
                        ErrorManager.showPopup(context,
                                context.getString(R.string.mtrx_invitation_sent_dialog, contact.displayName),
                                "", ErrorManager.ErrorLevel.INFO);
                    }
                    // This runs after whichever room branch ran above, so in direct-chat mode with
                    // a non-null room both actions happen.
                    if (fragment.isCreateDirectChat()) {
                        // Create the direct chat room with this contact
                        fragment.createDirectChatRoom(contact);
                    }
                }
            });
            holder.buttonInvite.setVisibility(View.VISIBLE);
        }

        // Cancels any pending image load for this recycled ImageView, so a late load cannot
        // overwrite the avatar of the current contact.
        Glide.with(holder.userAvatar.getContext()).clear(holder.userAvatar);

        // Show contact avatar if any
        if (contact.publicInfo != null) {
            // A photo URL wins; a contact with publicInfo but no URL gets the placeholder
            // drawable.
            if (contact.publicInfo.urlPhoto != null) {
                // Show contact avatar from its URL
                Ui.setImageView(context, holder.userAvatar, contact.publicInfo.urlPhoto);
            } else {
                holder.userAvatar.setImageDrawable(context.getResources().getDrawable(
                        R.drawable.profile_placeholder, holder.userAvatar.getContext().getTheme()));
            }
        }

        holder.userAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens contact details only when the contact has a REST URI, which is passed
                // under the key CONTACT_URI.
                if (contact.restUri != null) {
                    Bundle args = new Bundle();
                    args.putString("CONTACT_URI", contact.restUri);
                    NavigateTo.contactDetailsActivity(v.getContext(), args);
                }

            }
        });
    }

    @Override
    public int getItemCount() {
        return contactList.size();
    }

    /**
     * Highlights the first case-insensitive occurrence of each keyword in the name, using both a
     * background and a foreground colour span. For example, "Anna Berg" searched with "an be"
     * highlights characters 0–2 and 5–7.
     */
    private Spannable getMatchingNameText(Context context, String searchText, String name) {
        Spannable spannable = new SpannableString(name);
        int color = ContextCompat.getColor(context, R.color.highlight_background);
        int foregroundColor = ContextCompat.getColor(context, R.color.highlight_foreground);
        // Splits on single spaces only, so each word of the search is matched on its own.
        String[] keywords = searchText.split(" ");
        for (String keyword : keywords) {
            // Only the first hit per keyword is highlighted; the span length is the keyword's
            // length.
            int startPos = name.toLowerCase().indexOf(keyword.toLowerCase());
            if (startPos > -1) {
                int keywordLength = keyword.length();
                spannable.setSpan(new BackgroundColorSpan(color), startPos, startPos + keywordLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannable.setSpan(new ForegroundColorSpan(foregroundColor), startPos, startPos + keywordLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return spannable;
    }

    /**
     * Builds one "label: value" line for each matched field in a fixed order, joins the lines into
     * one string, then highlights keyword hits inside each value at its absolute position in the
     * joined text.
     */
    private Spannable getMatchingResultText(Context context, Contact.Matchings matchings, String searchText) {
        int color = ContextCompat.getColor(context, R.color.highlight_background);
        int foregroundColor = ContextCompat.getColor(context, R.color.highlight_foreground);
        String[] keywords = searchText.split(" ");
        List<MatchingText> matchingsTextList = new ArrayList<>();

        // The order of these checks is the display order of the lines.
        if (matchings.firstName != null) {
            matchingsTextList.add(new MatchingText(formatMatchingLabel(context, R.string.search_matching_firstName), matchings.firstName));
        }
        if (matchings.lastName != null) {
            matchingsTextList.add(new MatchingText(formatMatchingLabel(context, R.string.search_matching_lastName), matchings.lastName));
        }
        if (matchings.nickName != null) {
            matchingsTextList.add(new MatchingText(formatMatchingLabel(context, R.string.search_matching_nickName), matchings.nickName));
        }
        if (matchings.title != null) {
            matchingsTextList.add(new MatchingText(formatMatchingLabel(context, R.string.search_matching_title), matchings.title));
        }
        if (matchings.label != null) {
            matchingsTextList.add(new MatchingText(formatMatchingLabel(context, R.string.search_matching_label), matchings.label));
        }
        if (matchings.addressNumber != null) {
            matchingsTextList.add(new MatchingText(formatMatchingLabel(context, R.string.search_matching_addressNumber), matchings.addressNumber));
        }
        if (matchings.ivrName != null) {
            matchingsTextList.add(new MatchingText(formatMatchingLabel(context, R.string.search_matching_ivrName), matchings.ivrName));
        }
        if (matchings.location != null) {
            matchingsTextList.add(new MatchingText(formatMatchingLabel(context, R.string.search_matching_location), matchings.location));
        }
        if (matchings.company != null) {
            matchingsTextList.add(new MatchingText(formatMatchingLabel(context, R.string.search_matching_company), matchings.company));
        }
        if (matchings.department != null) {
            matchingsTextList.add(new MatchingText(formatMatchingLabel(context, R.string.search_matching_department), matchings.department));
        }
        if (matchings.emails != null) {
            matchingsTextList.add(new MatchingText(formatMatchingLabel(context, R.string.search_matching_emails), matchings.emails));
        }
        if (matchings.workNumbers != null) {
            matchingsTextList.add(new MatchingText(formatMatchingLabel(context, R.string.search_matching_workNumbers), matchings.workNumbers));
        }
        if (matchings.homeNumbers != null) {
            matchingsTextList.add(new MatchingText(formatMatchingLabel(context, R.string.search_matching_homeNumbers), matchings.homeNumbers));
        }
        if (matchings.mobileNumbers != null) {
            matchingsTextList.add(new MatchingText(formatMatchingLabel(context, R.string.search_matching_mobileNumbers), matchings.mobileNumbers));
        }
        if (matchings.websites != null) {
            matchingsTextList.add(new MatchingText(formatMatchingLabel(context, R.string.search_matching_websites), matchings.websites));
        }
        // Tag names are added whenever the array is non-null, even when empty, which yields a
        // label with no value; duties and both number arrays below are skipped when empty.
        if (matchings.tagNames != null) {
            String label = formatMatchingLabel(context, R.string.search_matching_tagNames);
            StringBuilder text = new StringBuilder();
            for (int i = 0; i < matchings.tagNames.length; i++) {
                text.append(matchings.tagNames[i]);
                if (i < (matchings.tagNames.length - 1)) {
                    text.append(", ");
                }
            }
            String matchingText = text.toString();
            matchingsTextList.add(new MatchingText(label, matchingText));
        }
        if ((matchings.duties != null) && (matchings.duties.length > 0)) {
            String label = formatMatchingLabel(context, R.string.search_matching_duties);
            StringBuilder text = new StringBuilder();
            for (int i = 0; i < matchings.duties.length; i++) {
                text.append(matchings.duties[i]);
                if (i < (matchings.duties.length - 1)) {
                    text.append(", ");
                }
            }
            String matchingText = text.toString();
            matchingsTextList.add(new MatchingText(label, matchingText));
        }
        // Spaces are removed from each PSTN number before joining, so highlighting matches against
        // the compacted form; PLMN numbers are treated the same way below.
        if ((matchings.pstnNumbers != null) && (matchings.pstnNumbers.length > 0)) {
            String label = formatMatchingLabel(context, R.string.search_matching_pstnNumbers);
            StringBuilder text = new StringBuilder();
            for (int i = 0; i < matchings.pstnNumbers.length; i++) {
                text.append(matchings.pstnNumbers[i].replace(" ", ""));
                if (i < (matchings.pstnNumbers.length - 1)) {
                    text.append(", ");
                }
            }
            String matchingText = text.toString();
            matchingsTextList.add(new MatchingText(label, matchingText));
        }
        if ((matchings.plmnNumbers != null) && (matchings.plmnNumbers.length > 0)) {
            String label = formatMatchingLabel(context, R.string.search_matching_plmnNumbers);
            StringBuilder text = new StringBuilder();
            for (int i = 0; i < matchings.plmnNumbers.length; i++) {
                text.append(matchings.plmnNumbers[i].replace(" ", ""));
                if (i < (matchings.plmnNumbers.length - 1)) {
                    text.append(", ");
                }
            }
            String matchingText = text.toString();
            matchingsTextList.add(new MatchingText(label, matchingText));
        }

        // get full text
        StringBuilder text = new StringBuilder();
        // The joined text must be built before the spans are added, because the spans index into
        // this exact string.
        for (MatchingText matchingText : matchingsTextList) {
            text.append(matchingText.getFullText());
        }
        Spannable spannable = new SpannableString(text.toString());
        // Despite its name, this is the running start offset of the current entry: the total
        // length of all previous full lines, newlines included.
        int labelLength = 0;
        for (MatchingText matchingText : matchingsTextList) {
            int matchingLabelLength = matchingText.getMatchingLabelLength();
            for (String keyword : keywords) {
                int startPos = matchingText.getMatchingText().toLowerCase().indexOf(keyword.toLowerCase());
                if (startPos > -1) {
                    // The offset in the value is shifted by this entry's label length plus earlier
                    // lines. For example, a first line "Name: Anna\n" of 11 chars and a label
                    // "Org: " of 5 put "berg" in "Bergco" at 0+5+11 = 16.
                    startPos += matchingLabelLength + labelLength;
                    int keywordLength = keyword.length();
                    spannable.setSpan(new BackgroundColorSpan(color), startPos, startPos + keywordLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spannable.setSpan(new ForegroundColorSpan(foregroundColor), startPos, startPos + keywordLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
            // Advances by the whole line, including the trailing newline, to keep later offsets
            // aligned.
            labelLength += matchingText.getFullText().length();
        }
        return spannable;
    }

    /**
     * Appends ": " so every label's length already includes the separator used in the offset
     * arithmetic.
     */
    private String formatMatchingLabel(Context context, int resourceId) {
        return context.getResources().getString(resourceId) + ": ";
    }

    /**
     * Caches the row's views once per inflated layout so binding does not repeat the findViewById
     * lookups.
     */
    class InviteMembersViewHolder extends RecyclerView.ViewHolder {
        LinearLayout memberLine;
        TextView userName;
        TextView matchingsResult;
        Button buttonInvite;
        CircleImageView userAvatar;


        InviteMembersViewHolder(View itemView) {
            super(itemView);
            memberLine = itemView.findViewById(R.id.member_line);
            userName = itemView.findViewById(R.id.member_name);
            matchingsResult = itemView.findViewById(R.id.matchings_result);
            buttonInvite = itemView.findViewById(R.id.button_invite_member);
            userAvatar = itemView.findViewById(R.id.member_avatar);
        }
    }

    /**
     * Pairs a field label with its matched value; the highlighting offsets rely on getFullText
     * being exactly label, value and one newline.
     */
    public class MatchingText {
        String matchingLabel;
        String matchingText;

        MatchingText(String matchingLabel, String matchingText) {
            this.matchingLabel = matchingLabel;
            this.matchingText = matchingText;
        }

        String getFullText() {
            return matchingLabel + matchingText + "\n";
        }

        /**
         * Treats a null label as zero length, so the offset for that entry falls back to the
         * value's position alone.
         */
        int getMatchingLabelLength() {
            return (matchingLabel == null) ? 0 : matchingLabel.length();
        }

        String getMatchingText() {
            return matchingText;
        }
    }
}
