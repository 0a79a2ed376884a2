/*
 * A spinner whose closed face shows a single summary text, while a click opens a dialog of
 * checkable items for picking several at once. Three parallel arrays hold the state: selected is
 * the working choice edited in the dialog, savedSelected is the last confirmed choice, and
 * disabled marks items that are greyed out and left out of the count. After each change
 * summaryAdapter is cleared and refilled with one string from buildSummary. Saving the dialog
 * copies selected into savedSelected and notifies the listener, and cancelling copies it back.
 * setItems must run first, since every other method reads arrays it creates.
 */
package fi.dorvolix.silvalogis.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatSpinner;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.SpinnerAdapter;

import fi.dorvolix.silvalogis.R;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class MultiSelectionSpinner extends AppCompatSpinner {

    private String[] items;
    private String defaultText;

    /**
     * Working checks that the dialog toggles live, so the summary changes before anything is
     * saved.
     */
    boolean[] selected = null;
    /**
     * Last confirmed checks; cancelling the dialog copies these back over selected.
     */
    boolean[] savedSelected = null;
    /**
     * Disabled items can still be toggled, but they are drawn in the disabled colour and
     * buildSummary leaves them out of its count.
     */
    boolean[] disabled = null;
    /**
     * Holds at most one entry, the summary text, so the closed spinner always displays that
     * string.
     */
    private ArrayAdapter<String> summaryAdapter;
    /**
     * Assigned only once the dialog is shown, because its buttons do not exist before then.
     */
    private AlertDialog dialog;
    /**
     * Summary captured when the dialog opens, restored on cancel so live edits disappear from the
     * face.
     */
    private String selectedSummary = null;
    private CheckableItemAdapter checkableAdapter;
    private String tag;
    private OnSaveListener saveListener = null;

    public interface OnSaveListener {
        void onSelectionSaved(MultiSelectionSpinner tag);
    }

    /**
     * getView reads selected and disabled by position, so notifyDataSetChanged after changing
     * those arrays redraws the checks. The row layout's root must be a CheckedTextView for the
     * cast to work.
     */
    private class CheckableItemAdapter extends ArrayAdapter {

        public CheckableItemAdapter(Context context, int resource, int textViewResourceId, String[] items) {
            super(context, resource, textViewResourceId, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CheckedTextView itemView = (CheckedTextView) super.getView(position, convertView, parent);
            itemView.setChecked(selected[position]);
            itemView.setTextColor(ContextCompat.getColor(getContext(), disabled[position] ? R.color.buttonDisabled : R.color.primaryText));
            return itemView;
        }
    }

    public MultiSelectionSpinner(Context context) {
        super(context);
        summaryAdapter = new ArrayAdapter(context, android.R.layout.simple_spinner_item);
        // Goes through super because this class's own setAdapter throws.
        super.setAdapter(summaryAdapter);
    }

    public MultiSelectionSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        // When the android:text attribute is present, the summary becomes that text plus a count
        // instead of a list of names. The one-argument constructor leaves it null.
        defaultText = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "text");
        summaryAdapter = new ArrayAdapter(context, android.R.layout.simple_spinner_item);
        super.setAdapter(summaryAdapter);
    }

    /**
     * Overloads View.setTag(Object) for String arguments and stores the value in this class's own
     * field.
     */
    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setSaveListener(OnSaveListener listener) {
        this.saveListener = listener;
    }

    @Override
    public boolean performClick() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        // A fresh list adapter and dialog are built on every click from the current items.
        checkableAdapter = new CheckableItemAdapter(getContext(), R.layout.spinner_list_item_checkbox, android.R.id.text1, items);

        ListView view = new ListView(getContext());
        view.setAdapter(checkableAdapter);
        builder.setView(view);

        view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int which, long id) {
                if (selected == null || which >= selected.length) {
                    throw new IllegalArgumentException("Argument 'which' is out of bounds.");
                }
                // Only the working state flips here; savedSelected stays untouched until the
                // positive button is pressed.
                selected[which] = !selected[which];
                summaryAdapter.clear();
                summaryAdapter.add(buildSummary());
                updateSelectAllButton();
                checkableAdapter.notifyDataSetChanged();
            }
        });
        selectedSummary = buildSummary();
        builder.setPositiveButton("Tallenna", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Commits the working checks.
                System.arraycopy(selected, 0, savedSelected, 0, selected.length);
                if (saveListener != null)
                    saveListener.onSelectionSaved(MultiSelectionSpinner.this);
            }
        });
        builder.setNegativeButton("Peruuta", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                summaryAdapter.clear();
                summaryAdapter.add(selectedSummary);
                // Reverts the working checks.
                System.arraycopy(savedSelected, 0, selected, 0, savedSelected.length);
            }
        });
        // Back-key or outside-touch cancellation takes the same revert path as the negative
        // button.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                summaryAdapter.clear();
                summaryAdapter.add(selectedSummary);
                System.arraycopy(savedSelected, 0, selected, 0, savedSelected.length);
            }
        });
        // The null listener is only a placeholder. onShow attaches a View listener to the button,
        // which replaces the default handler, so pressing it does not close the dialog.
        builder.setNeutralButton("Valitse kaikki", null);
        final AlertDialog alertDialog = builder.create();
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // getButton returns a real button only after show, so the field is set here before
                // updateSelectAllButton reads it.
                dialog = alertDialog;
                updateSelectAllButton();
            }
        });
        alertDialog.show();
        return true;
    }

    /**
     * Turns the neutral button into "clear all" when every item is checked, disabled ones
     * included, and into "select all" otherwise. Each press rewires the button by calling this
     * method again. Example: with three items and two checked, the label is "Valitse kaikki";
     * pressing it checks all three and switches the label to "Poista valinnat".
     */
    private void updateSelectAllButton() {
        Button selectAllButton = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
        if (getSelectedIndices(true).size() == getItems().length) {
            selectAllButton.setText("Poista valinnat");
            selectAllButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    for (int i = 0; i < selected.length; i++) {
                        selected[i] = false;
                    }
                    summaryAdapter.clear();
                    summaryAdapter.add(buildSummary());
                    updateSelectAllButton();
                    checkableAdapter.notifyDataSetChanged();
                }
            });
        } else {
            selectAllButton.setText("Valitse kaikki");
            selectAllButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    for (int i = 0; i < selected.length; i++) {
                        selected[i] = true;
                    }
                    summaryAdapter.clear();
                    summaryAdapter.add(buildSummary());
                    updateSelectAllButton();
                    checkableAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    @Override
    public void setAdapter(SpinnerAdapter adapter) {
        // Blocked so the summary adapter cannot be replaced.
        throw new RuntimeException(
                "setAdapter is not supported by MultiSelectSpinner.");
    }

    public String[] getItems() {
        return items;
    }

    /**
     * Resets all three arrays and marks the first item both selected and saved. It indexes
     * items[0], so an empty array throws. The summary is set straight to the first item's text,
     * without going through buildSummary.
     */
    public void setItems(String[] items) {
        this.items = items;
        selected = new boolean[this.items.length];
        savedSelected = new boolean[this.items.length];
        disabled = new boolean[this.items.length];
        summaryAdapter.clear();
        summaryAdapter.add(this.items[0]);
        Arrays.fill(selected, false);
        selected[0] = true;
        savedSelected[0] = true;
    }

    /**
     * An empty list is accepted and leaves the summary blank. Otherwise the first item starts
     * selected and confirmed.
     */
    public void setItems(List<String> items) {
        this.items = items.toArray(new String[items.size()]);
        selected = new boolean[this.items.length];
        savedSelected = new boolean[this.items.length];
        disabled = new boolean[this.items.length];
        summaryAdapter.clear();
        if (this.items.length > 0) {
            summaryAdapter.add(this.items[0]);
            Arrays.fill(selected, false);
            selected[0] = true;
            savedSelected[0] = true;
        }
    }

    /**
     * Adds to the current choice without clearing it first and leaves the summary text unchanged.
     * Every item equal to a given string is marked, and unmatched strings are ignored.
     */
    public void setSelection(String[] selection) {
        for (String cell : selection) {
            for (int j = 0; j < items.length; ++j) {
                if (items[j].equals(cell)) {
                    selected[j] = true;
                    savedSelected[j] = true;
                }
            }
        }
    }

    /**
     * Replaces both the working and saved choices, then refreshes the summary. Unmatched strings
     * are ignored.
     */
    public void setSelection(List<String> selection) {
        for (int i = 0; i < selected.length; i++) {
            selected[i] = false;
            savedSelected[i] = false;
        }
        for (String sel : selection) {
            for (int j = 0; j < items.length; ++j) {
                if (items[j].equals(sel)) {
                    selected[j] = true;
                    savedSelected[j] = true;
                }
            }
        }
        summaryAdapter.clear();
        summaryAdapter.add(buildSummary());
    }

    @Override
    public void setSelection(int itemIndex) {
        for (int i = 0; i < selected.length; i++) {
            selected[i] = false;
            savedSelected[i] = false;
        }
        if (itemIndex >= 0 && itemIndex < selected.length) {
            selected[itemIndex] = true;
            savedSelected[itemIndex] = true;
        } else {
            throw new IllegalArgumentException("Index " + itemIndex
                    + " is out of bounds.");
        }
        summaryAdapter.clear();
        summaryAdapter.add(buildSummary());
    }

    /**
     * Indices apply in order. With three items, {0, 5} marks 0 and then throws, leaving 0 set and
     * the summary not refreshed.
     */
    public void setSelection(int[] itemIndices) {
        for (int i = 0; i < selected.length; i++) {
            selected[i] = false;
            savedSelected[i] = false;
        }
        for (int index : itemIndices) {
            if (index >= 0 && index < selected.length) {
                selected[index] = true;
                savedSelected[index] = true;
            } else {
                throw new IllegalArgumentException("Index " + index
                        + " is out of bounds.");
            }
        }
        summaryAdapter.clear();
        summaryAdapter.add(buildSummary());
    }

    /**
     * Reads the working state, so unsaved toggles count while the dialog is open. Disabled items
     * are included.
     */
    public List<String> getSelectedStrings() {
        List<String> selection = new LinkedList<String>();
        for (int i = 0; i < items.length; ++i) {
            if (selected[i]) {
                selection.add(items[i]);
            }
        }
        return selection;
    }

    /**
     * Example: with selected {T,T,F} and disabled {F,T,F}, passing false gives [0] and passing
     * true gives [0,1].
     */
    public List<Integer> getSelectedIndices(boolean includeDisabled) {
        List<Integer> selection = new LinkedList<Integer>();
        for (int i = 0; i < items.length; ++i) {
            if (selected[i] && (includeDisabled || !disabled[i])) {
                selection.add(i);
            }
        }
        return selection;
    }

    /**
     * With defaultText, returns "text (n)", where n counts selected items that are not disabled.
     * Otherwise it joins the names of all selected items with ", ", so items A, B, C with A and C
     * checked give "A, C". An empty result becomes "Ei valintaa".
     */
    private String buildSummary() {
        if (!TextUtils.isEmpty(defaultText)) {
            return defaultText + " (" + getSelectedIndices(false).size() + ")";
        } else {
            StringBuilder sb = new StringBuilder();
            boolean someUnselected = false;
            for (int i = 0; i < items.length; i++) {
                // The flag is set once a name has been appended, so separators go only between
                // names.
                if (selected[i] == true) {
                    if (someUnselected) {
                        sb.append(", ");
                    }
                    someUnselected = true;
                    sb.append(items[i]);
                }
            }
            if (sb.length() == 0) {
                sb.append("Ei valintaa");
            }
            return sb.toString();
        }
    }

    /**
     * Same as buildSummary, except that an empty selection gives an empty string instead of the
     * placeholder.
     */
    public String getSelectedItemsAsString() {
        if (!TextUtils.isEmpty(defaultText)) {
            return defaultText + " (" + getSelectedIndices(false).size() + ")";
        } else {
            StringBuilder sb = new StringBuilder();
            boolean foundOne = false;

            for (int i = 0; i < items.length; ++i) {
                if (selected[i] == true) {
                    if (foundOne) {
                        sb.append(", ");
                    }
                    foundOne = true;
                    sb.append(items[i]);
                }
            }

            return sb.toString();
        }
    }

    /**
     * Replaces the whole disabled set, ignoring unknown names, and then refreshes the summary
     * because the count depends on it.
     */
    public void setDisabledItems(List<String> disabledItems) {
        for (int i = 0; i < disabled.length; i++) {
            disabled[i] = false;
        }
        for (String disItem : disabledItems) {
            for (int j = 0; j < items.length; ++j) {
                if (items[j].equals(disItem)) {
                    disabled[j] = true;
                }
            }
        }
        summaryAdapter.clear();
        summaryAdapter.add(buildSummary());
    }
}
