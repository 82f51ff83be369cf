package com.galvevik.vera.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import com.galvevik.vera.R;
import com.galvevik.vera.models.Contact;

import java.util.ArrayList;
import java.util.List;

/**
 * Suggestions of directory contacts for a number field. The list comes from the server search
 * (updateList); only contacts with a number to call are offered, and choosing one puts its
 * default number in the field.
 */
public class AutoCompleteContactAdapter extends ArrayAdapter<Contact> {

    private final int mLayoutRes;
    private List<Contact> mAllContacts = new ArrayList<>();

    public AutoCompleteContactAdapter(Context context, int layoutRes, List<Contact> contacts) {
        super(context, layoutRes, new ArrayList<Contact>());
        mLayoutRes = layoutRes;
        if (contacts != null)
            mAllContacts = new ArrayList<>(contacts);
    }

    /**
     * New search results; they are shown once the filter runs.
     */
    public void updateList(ArrayList<Contact> contacts) {
        mAllContacts = contacts == null ? new ArrayList<Contact>() : new ArrayList<>(contacts);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(mLayoutRes, parent, false);
        Contact contact = getItem(position);
        TextView name = view.findViewById(R.id.name);
        TextView number = view.findViewById(R.id.phone_number);
        if (contact != null) {
            if (name != null)
                name.setText(contact.displayName == null ? "" : contact.displayName);
            if (number != null)
                number.setText(contact.getDefaultNumber());
        }
        return view;
    }

    @Override
    public Filter getFilter() {
        return mFilter;
    }

    private final Filter mFilter = new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // The server already matched the text (names, numbers...); contacts without a number
            // cannot fill a number field.
            List<Contact> results = new ArrayList<>();
            for (Contact contact : mAllContacts) {
                String number = contact.getDefaultNumber();
                if (number != null && !number.isEmpty())
                    results.add(contact);
            }
            FilterResults filterResults = new FilterResults();
            filterResults.values = results;
            filterResults.count = results.size();
            return filterResults;
        }

        @Override
        @SuppressWarnings("unchecked")
        protected void publishResults(CharSequence constraint, FilterResults results) {
            clear();
            if (results != null && results.values != null)
                addAll((List<Contact>) results.values);
            if (getCount() > 0)
                notifyDataSetChanged();
            else
                notifyDataSetInvalidated();
        }

        @Override
        public CharSequence convertResultToString(Object resultValue) {
            return ((Contact) resultValue).getDefaultNumber();
        }
    };
}
