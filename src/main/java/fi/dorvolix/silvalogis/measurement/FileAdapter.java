/*
 * Backs a list of files, giving each one a checkbox row with its name and last-modified time. It
 * tracks the checked files in a set that the owning screen reads through getSelectedFiles. Each
 * check change updates the set first and then notifies the SelectionListener, so the listener
 * reads the new selection.
 */
package fi.dorvolix.silvalogis.measurement;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import fi.dorvolix.silvalogis.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

@SuppressWarnings("unchecked")
public class FileAdapter extends ArrayAdapter {
    private ArrayList<File> files;
    private LayoutInflater inflater;
    /**
     * Keyed by File, so a file's checked state survives row rebuilds. A new adapter starts with an
     * empty selection.
     */
    private Set<File> selectedFiles = new HashSet<>();
    SelectionListener listener;

    @Override
    public Object getItem(int i) {
        // Returns the File itself, so callers of the raw ArrayAdapter API get the same object as
        // getFile.
        return getFile(i);
    }

    public FileAdapter(Context context, SelectionListener listener, ArrayList<File> files) {
        super(context, 0, files);
        this.files = files;
        this.listener = listener;

        inflater = (LayoutInflater)  context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return files.size();
    }

    public File getFile(int i) {
        return files.get(i);
    }

    @Override
    public View getView(final int i, View view, ViewGroup viewGroup) {
        final File file = this.files.get(i);

        // A fresh row is inflated on every call. The checked state is therefore restored from
        // selectedFiles before the listener is attached, so the restore does not trigger a
        // selection change.
        final View rowView = inflater.inflate(R.layout.list_item_measurement_file_selection_line, null);

        CheckBox nameView = (CheckBox) rowView.findViewById(R.id.measurement_file_name);
        nameView.setText(file.getName());
        nameView.setChecked(selectedFiles.contains(file));
        nameView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked)
                    selectedFiles.add(file);
                else
                    selectedFiles.remove(file);

                listener.onSelectionChanged();
            }
        });

        TextView dateView = (TextView) rowView.findViewById(R.id.measurement_file_date);

        // Shows day.month.year hours:minutes:seconds in the device's default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
        dateView.setText(sdf.format(new Date(file.lastModified())));

        return rowView;
    }

    public Set<File> getSelectedFiles() {
        return selectedFiles;
    }

    public interface SelectionListener {
        void onSelectionChanged();
    }
}
