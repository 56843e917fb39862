/*
 * Supplies contact suggestions to an autocomplete text view. The constructor keeps two separate
 * copies of the contacts: the shown list, which the filter rewrites, and mAll, which every search
 * scans. A search runs performFiltering over mAll, and publishResults then swaps the matches into
 * the shown list. getView labels each shown row, and convertResultToString gives the text entered
 * for a picked contact.
 */
package com.privotra.thetachat.widget;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import com.privotra.thetachat.beans.Contact;
import com.privotra.thetachat.util.ContactUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Recipient suggestions: contacts whose name, number or user id contain the typed text. A chosen
 * contact is entered as its id, the key CustomMultiAutoCompleteTextView looks it up by.
 */
public class ContactPickerAdapter extends ArrayAdapter<Contact> {

    /**
     * Fixed source of every search, so narrowing the shown rows never loses a contact for a later,
     * wider query.
     */
    private final List<Contact> mAll;
    private Filter mFilter;

    public ContactPickerAdapter(Activity context, int textViewResourceId, List<Contact> contacts) {
        // Separate copies, so clear() in publishResults empties only the shown list, never mAll or
        // the caller's list.
        super(context, textViewResourceId, new ArrayList<Contact>(contacts));
        mAll = new ArrayList<Contact>(contacts);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        Contact c = getItem(position);
        // Rows without a phone number show the short name and the others the long name; a row view
        // that is not a TextView is returned as ArrayAdapter built it.
        if (view instanceof TextView) {
            ((TextView) view).setText(c.getPhoneNo() == null ? c.getShortName()
                    : ContactUtils.getLongName(c));
        }
        return view;
    }

    @Override
    public Filter getFilter() {
        if (mFilter == null) {
            mFilter = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    List<Contact> list = new ArrayList<Contact>();
                    // A null query becomes "", which every text contains, so all contacts match.
                    // Both sides are lowercased and the query is trimmed, so "ANN " matches
                    // "Anna".
                    String text = constraint == null ? "" : constraint.toString().trim().toLowerCase();
                    for (Contact c : mAll) {
                        if (c.getSearchableData().toLowerCase().contains(text)) {
                            list.add(c);
                        }
                    }
                    FilterResults results = new FilterResults();
                    results.values = list;
                    results.count = list.size();
                    return results;
                }

                @SuppressWarnings("unchecked")
                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // Stops clear() and each add() from redrawing the list one by one; the single
                    // notifyDataSetChanged at the end redraws once and turns notifying back on.
                    setNotifyOnChange(false);
                    clear();
                    for (Contact c : (List<Contact>) results.values) {
                        add(c);
                    }
                    notifyDataSetChanged();
                }

                @Override
                public CharSequence convertResultToString(Object resultValue) {
                    // Contact id 42 is entered as the text "42".
                    return String.valueOf(((Contact) resultValue).id);
                }
            };
        }
        return mFilter;
    }
}
