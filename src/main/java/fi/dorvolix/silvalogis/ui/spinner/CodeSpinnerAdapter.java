/*
 * Fills a Spinner with the entries of one named value list from SyncDatabase, showing each entry's
 * selite text in both the closed spinner and its drop-down. getCodeAt turns an entry's tunniste
 * into an int code. findPosition scans those codes to map a stored code back to a spinner
 * position.
 */
package fi.dorvolix.silvalogis.ui.spinner;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.melletor.karttaselaincore.database.sync.SyncDatabase;
import com.melletor.karttaselaincore.database.sync.ValueList;

import java.util.ArrayList;

public class CodeSpinnerAdapter extends ArrayAdapter<ValueList> {
    public CodeSpinnerAdapter(Context context, String valueListName) {
        // Resource id 0 is never inflated, because both view methods are overridden. Entries are
        // copied into a new list in the iteration order of the returned values().
        super(context, 0, new ArrayList<>(SyncDatabase.getInstance(context).getValueList(valueListName).values()));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ValueList vl = getItem(position);

        View v = convertView;
        // Reuses convertView when one is given, so only the text is reset for each row.
        if (v == null) {
            v = LayoutInflater.from(getContext()).inflate(android.R.layout.simple_spinner_item, parent, false);
        }

        ((TextView)v.findViewById(android.R.id.text1)).setText(vl.selite);

        return v;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        ValueList vl = getItem(position);

        View v = convertView;
        if (v == null) {
            v = LayoutInflater.from(getContext()).inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
        }

        ((TextView)v.findViewById(android.R.id.text1)).setText(vl.selite);

        return v;
    }

    public int getCodeAt(int position) {
        // Converts through Double and then truncates toward zero, so a tunniste of 12.0 gives 12
        // and 3.7 gives 3.
        return Double.valueOf(getItem(position).tunniste).intValue();
    }

    /**
     * Returns the first position whose code equals code, or defaultPos when code is null or no
     * entry matches. Each check converts that entry's tunniste again.
     */
    public int findPosition(Integer code, int defaultPos) {
        if (code != null) {
            for (int i=0; i<getCount(); i++) {
                if (getCodeAt(i) == code) {
                    return i;
                }
            }
        }
        return defaultPos;
    }
}
