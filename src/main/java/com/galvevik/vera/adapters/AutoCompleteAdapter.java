/*
 * Matches a private copy of the room members against each typed text into a suggestions list, and
 * serves rows from that list, not from the ArrayAdapter's own storage, which stays empty.
 * performFiltering builds the matches, publishResults swaps them into suggestions and notifies,
 * and getCount, getItem and getView all read suggestions, so they must agree on it. A chosen
 * suggestion puts the member's toString text into the field.
 */
package com.galvevik.vera.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import com.galvevik.vera.models.mtrx.MemberHeader;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Mention suggestions of the message field: the room members whose name (or one word of it)
 * starts with the typed text, the user excluded. The row layout is a TextView, or holds one with
 * id android:id/text1; it shows the member name.
 */
public class AutoCompleteAdapter extends ArrayAdapter<MemberHeader> {

    private final int layoutRes;
    private final List<MemberHeader> members;
    private final List<MemberHeader> suggestions = new ArrayList<>();

    public AutoCompleteAdapter(Context context, int layoutRes, ArrayList<MemberHeader> members) {
        // The superclass gets an empty list that is never filled; getCount and getItem are
        // overridden to read suggestions instead.
        super(context, layoutRes, new ArrayList<MemberHeader>());
        this.layoutRes = layoutRes;
        // The members are copied, so later changes to the caller's list do not affect matching; a
        // null list gives no suggestions.
        this.members = members == null ? new ArrayList<MemberHeader>() : new ArrayList<>(members);
    }

    @Override
    public int getCount() {
        return suggestions.size();
    }

    @Override
    public MemberHeader getItem(int position) {
        return suggestions.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(layoutRes, parent, false);
        // A row that is itself a TextView or holds android.R.id.text1 both work; if neither is
        // found the row is returned without text.
        TextView text = view instanceof TextView ? (TextView) view : (TextView) view.findViewById(android.R.id.text1);
        if (text != null) {
            text.setText(getItem(position).toString());
        }
        return view;
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    private final Filter filter = new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            List<MemberHeader> found = new ArrayList<>();
            // A null constraint, as for a cleared field, gives an empty result.
            if (constraint != null) {
                // Both sides are lowercased with the default locale, so matching ignores case.
                String typed = constraint.toString().toLowerCase(Locale.getDefault());
                for (MemberHeader member : members) {
                    // The user, members with a non-zero state and members with no name are never
                    // offered.
                    if (member.isMyself || member.state != 0 || member.name == null) {
                        continue;
                    }
                    String name = member.name.toLowerCase(Locale.getDefault());
                    // A match is at the start of the name or of a word after a space: typed "be"
                    // matches "alpha beta" and "bear" but not "albert".
                    if (name.startsWith(typed) || name.contains(" " + typed)) {
                        found.add(member);
                    }
                }
            }
            FilterResults results = new FilterResults();
            results.values = found;
            results.count = found.size();
            return results;
        }

        @Override
        @SuppressWarnings("unchecked")
        protected void publishResults(CharSequence constraint, FilterResults results) {
            suggestions.clear();
            if (results != null && results.values != null) {
                suggestions.addAll((List<MemberHeader>) results.values);
            }
            // An empty result signals invalidation rather than a change; otherwise the rows are
            // redrawn with the new suggestions.
            if (suggestions.isEmpty()) {
                notifyDataSetInvalidated();
            } else {
                notifyDataSetChanged();
            }
        }

        @Override
        public CharSequence convertResultToString(Object resultValue) {
            // Uses the same toString text that getView shows as the text put into the field.
            return resultValue.toString();
        }
    };
}
