package com.melletor.karttaselaincore.annotations;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

// Generic class for managing a collection of list items that can be in selection mode.
// The ItemProvider interface must be implemented by the list item adapter (usually the adapter
// that owns/uses this item manager).
public class SelectionManager<T> {

    // Callback interface to be implemented by list item adapter
    public interface ItemProvider<T> {
        T getItemAt(int position);
        List<T> getItems();
        void notifyChanged();
    }

    /**
     * While allSelected is true, getSelectedItems returns the provider's full list and every
     * checkbox shows checked, whatever selectedItems holds.
     */
    boolean selectionMode = false;
    boolean allSelected = false;
    ItemProvider<T> provider;
    /**
     * Keys are positions in the provider's current order, so the map is valid only until that list
     * changes.
     */
    private Map<Integer, T> selectedItems = new HashMap<>();    // positions mapped to selected items

    public SelectionManager(ItemProvider itemProvider) {
        provider = itemProvider;
    }

    public void updateCheckBox(CheckBox checkBox, Integer position) {
        if (selectionMode) {
            checkBox.setVisibility(View.VISIBLE);
            if (allSelected) {
                checkBox.setChecked(true);
            } else {
                checkBox.setChecked(selectedItems.containsKey(position));
            }
        } else {
            checkBox.setVisibility(View.GONE);
            // Hidden boxes are unchecked so that a recycled row shows no stale check when
            // selection mode returns.
            checkBox.setChecked(false);
        }
    }

    public boolean isAllSelected() {
        return allSelected;
    }

    public void setSelectionMode(boolean isGroupSelectionMode) {
        this.selectionMode = isGroupSelectionMode;
        if (!selectionMode) {
            // Clear selection
            selectedItems.clear();
            setAllSelected(false);
        }
    }

    // Select or deselect a single item in the list
    public void setItemSelected(int position, boolean select) {
        T item = provider.getItemAt(position);
        if (select) {
            selectedItems.put(position, item);
        } else {
            selectedItems.remove(position);
        }

        allSelected = false;    // Manual selection clears the select-all state
    }

    // Toggle the selected status of a list item
    public void toggleItem(Integer position) {
        if (selectedItems.containsKey(position)) {
            selectedItems.remove(position);
            // Only a removal clears select-all; adding an item leaves it as it is.
            allSelected = false;
        } else {
            T item = provider.getItemAt(position);
            selectedItems.put(position, item);
        }
    }


    public boolean isSelectionMode() {
        return selectionMode;
    }

    public void setAllSelected(boolean selected) {
        // Add entire list if checked
        if (!allSelected && selected) {
            // Fills keys 0..n-1 in provider order. For example, three items give positions 0, 1
            // and 2, so getSelectedCount equals the list size.
            Integer i = 0;
            for (T item : provider.getItems()) {
                selectedItems.put(i, item);
                i++;
            }
        } else if (allSelected && !selected) {
            // Clears only when select-all was on, so a manual selection survives
            // setAllSelected(false).
            selectedItems.clear();
        }

        allSelected = selected;

        provider.notifyChanged();   // Update underlying adapter
    }

    public Collection<T> getSelectedItems() {
        if (allSelected) {
            return provider.getItems();
        }

        // Copied into a set, so equal items under different positions count once here, while
        // getSelectedCount counts positions.
        return new HashSet<>(selectedItems.values());
    }

    public void restoreState(Bundle state, String searchFilter) {
        // saveState writes the flag only in selection mode, so a restored state switches it back
        // on before items are added.
        if (state != null && state.containsKey("selection_mode_enabled")) {
            // Restore selection state if searchFilter matches, or both null/empty
            setSelectionMode(state.getBoolean("selection_mode_enabled"));

            // A filter is saved only when non-empty, so a missing key reads as null and matches an
            // empty current filter.
            String selectorFilter = state.getString("selector_search_filter");
            if ((TextUtils.isEmpty(selectorFilter) && TextUtils.isEmpty(searchFilter)) ||
                    (selectorFilter != null && selectorFilter.equals(searchFilter))) {
                ArrayList<Integer> selectedPositions = state.getIntegerArrayList("selected_items");

                for (Integer position : selectedPositions) {
                    selectedItems.put(position, provider.getItemAt(position));
                }
            }
        }
    }

    public void saveState(Bundle state, String searchFilter) {
        if (isSelectionMode()) {
            state.putBoolean("selection_mode_enabled", isSelectionMode());
            // Positions are stored, not items; restoreState maps them back through getItemAt.
            state.putIntegerArrayList("selected_items", new ArrayList<>(selectedItems.keySet()));
            if (!TextUtils.isEmpty(searchFilter)) {
                state.putString("selector_search_filter", searchFilter);
            }
        }
    }

    public void clearSelection() {
        selectedItems.clear();
        provider.notifyChanged();
    }

    public int getSelectedCount() {
        return selectedItems.size();
    }
}
