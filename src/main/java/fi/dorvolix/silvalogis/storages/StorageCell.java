/*
 * Builds and refreshes one cell of a storage table: a static factory inflates a layout for one of
 * three cell kinds, binds it to the host's StorageStockTable and a click listener, and appends it
 * to a table row. All displayed values are read from the repository by storage index and amount
 * index rather than stored in the cell. updateBackground is the central refresh: it derives the
 * text, picks a background, updates the linked total view, icon and loaded value. Selection state
 * is kept in the cell and controls the detail row's visibility. Two status flags are fetched
 * lazily and reused until clearCachedFlags is called.
 */
package fi.dorvolix.silvalogis.storages;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.melletor.karttaselaincore.database.sync.Delivery;
import com.melletor.karttaselaincore.settings.AppSettings;
import com.melletor.karttaselaincore.utils.DecimalUtils;

import fi.dorvolix.silvalogis.R;

import java.math.BigDecimal;

/**
 * A single cell of the storage table, inflated into a table row.
 */
public class StorageCell {
    /**
     * Chooses the branch taken in getValueText, updateBackground and updateIcon; it is fixed by
     * whichever factory method created the cell.
     */
    private CellType type;
    private RelativeLayout cellLayout;
    TextView valueView;
    private boolean selected;
    int storageIndex;
    /**
     * Null for title cells; isSelectable unboxes it only after checking that detailRow is
     * non-null.
     */
    Integer amountIndex;
    private TableRow detailRow;
    private TextView totalView;
    TableRow rowView;
    private Context context;
    private StorageStockTable repository;
    private CellClickListener listener;
    private CellHost host;
    private int defaultBackground;
    private ImageView iconView;
    /**
     * Null means not yet fetched; updateBackground fills this and hasDelivery on first use, and
     * clearCachedFlags resets both so the next refresh queries the repository again.
     */
    private Boolean workDone;
    private Boolean hasDelivery;
    private View loadedLayout;
    private TextView loadedText;

    private StorageCell() {}

    public static StorageCell createTitleCell(TableRow row, CellHost host, int storageIndex, CellClickListener listener) {
        return create(CellType.StorageTitle, row, host, storageIndex, null, null, null, R.layout.storage_cell_storage_title, listener);
    }

    public static StorageCell createTotalCell(TableRow row, CellHost host, int storageIndex, int amountIndex, CellClickListener listener) {
        return create(CellType.TotalValue, row, host, storageIndex, amountIndex, null, null, R.layout.storage_cell_total, listener);
    }

    public static StorageCell createAmountCell(TableRow row, CellHost host, int storageIndex, int amountIndex, TableRow detailRow, TextView totalView, CellClickListener listener) {
        return create(CellType.StorageAmount, row, host, storageIndex, amountIndex, detailRow, totalView, R.layout.storage_cell, listener);
    }

    /**
     * The shared construction path; nextRow and totalView are only non-null when createAmountCell
     * supplies them, so only amount cells can own a detail row or a total view.
     */
    private static StorageCell create(CellType type, TableRow row, CellHost host, int storageIndex, Integer amountIndex, TableRow nextRow, TextView totalView, Integer layoutId, CellClickListener listener) {
        Context context = host.getContext();
        StorageCell sc = new StorageCell();
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        sc.type = type;
        sc.cellLayout = (RelativeLayout)layoutInflater.inflate(layoutId, null);
        sc.valueView = sc.cellLayout.findViewById(R.id.storageValueCell);
        // The inflated value view's background must be a ColorDrawable or this cast throws; its
        // colour is kept so later refreshes and animations can restore it.
        sc.defaultBackground = ((ColorDrawable)sc.valueView.getBackground()).getColor();
        sc.iconView = sc.cellLayout.findViewById(R.id.storageIcon);
        sc.loadedLayout = sc.cellLayout.findViewById(R.id.loadedValueLayout);
        sc.loadedText = sc.cellLayout.findViewById(R.id.loadedValueText);
        sc.repository = host.getRepository();
        sc.host = host;
        sc.storageIndex = storageIndex;
        sc.amountIndex = amountIndex;
        sc.context = context;
        sc.listener = listener;
        // The click handler reads the listener at click time, so a null listener simply makes
        // clicks do nothing.
        final StorageCell cell = sc;
        sc.cellLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cell.listener != null) cell.listener.onCellClick(cell);
            }
        });
        sc.rowView = row;
        sc.detailRow = nextRow;
        sc.totalView = totalView;
        sc.rowView.addView(sc.cellLayout);
        return sc;
    }

    /**
     * The check uses the value returned by applyAdjustment, but the flash is applied to the cell
     * passed in, not to this one, and only in additive mode.
     */
    public void highlightZeroValue(BigDecimal adjustment, StorageCell cell) {
        boolean zero = repository.applyAdjustment(storageIndex, amountIndex, adjustment).signum() == 0;
        // Highlight the given cell when the adjusted amount becomes zero in additive mode
        if (zero && repository.isAdditive()) {
            cell.animateBackground(Color.RED);
        }
    }

    /**
     * Title cells have no amount index and are ignored; the cell's own selected flag is not
     * changed here.
     */
    public void setChecked(boolean selected) {
        if (amountIndex != null) {
            repository.saveAdjustments(selected, storageIndex, amountIndex);
        }
    }

    public void resetAmount() {
        repository.resetAdjustment(storageIndex, amountIndex);
    }

    public Delivery getStorageInfo() {
        return repository.getRecord(storageIndex);
    }

    public String getTitle() {
        return repository.getRowLabel(storageIndex);
    }

    public String getAmountLabel() {
        return repository.getRowDescription(amountIndex);
    }

    /**
     * A zero amount is shown as empty text, so a zero value never triggers the change flash in
     * setValueText.
     */
    public String getValueText() {
        switch (type) {
            case StorageTitle:
                return repository.getRowLabel(storageIndex);
            default:
                BigDecimal value = repository.getAmount(storageIndex, amountIndex);
                return value.signum() == 0 ? "" : DecimalUtils.format(repository.getAmount(storageIndex, amountIndex));
        }
    }

    /**
     * For amount cells the selected colour wins; otherwise, outside additive mode, work done beats
     * a missing delivery, which beats the default. An unselected amount cell in additive mode
     * keeps whatever background it already had.
     */
    public void updateBackground(boolean animate) {
        String value = getValueText();
        switch (type) {
            case StorageAmount:
                if (selected && repository.isVisible(amountIndex)) {
                    valueView.setBackgroundResource(R.color.storageSelectedCellBackground);
                }
                else if (!repository.isAdditive()) {
                    if (workDone == null)
                        workDone = repository.hasCellIssue(storageIndex, amountIndex);
                    if (hasDelivery == null)
                        hasDelivery = repository.isCellLocked(storageIndex, amountIndex);
                    // Both flags were filled just above, so unboxing here cannot meet null.
                    if (workDone)
                        valueView.setBackgroundResource(R.color.storageCellWorkDoneBackground);
                    else if (!hasDelivery)
                        valueView.setBackgroundResource(R.color.grayDarker);
                    else
                        valueView.setBackgroundColor(defaultBackground);
                }
                updateTotal(animate);
                break;

            default:
                valueView.setBackgroundColor(defaultBackground);
                break;
        }
        setValueText(valueView, value, animate);
        updateIcon();
        updateLoadedValue();
    }

    /**
     * Total cells have no case here, so their icon is never changed.
     */
    private void updateIcon() {
        switch (type) {
            case StorageTitle: {
                Delivery storage = repository.getRecord(storageIndex);
                // The driving ban icon is hidden in additive mode
                if (!repository.isAdditive() && storage != null && storage.kuljetusKielto)
                    iconView.setVisibility(View.VISIBLE);
                else
                    iconView.setVisibility(View.GONE);
                break;
            }
            case StorageAmount:
                if (!repository.isAdditive() && !host.isLocked()) {
                    // Boolean.TRUE.equals is needed because workDone stays null when
                    // updateBackground took the selected branch and never fetched it.
                    if (Boolean.TRUE.equals(workDone)) {
                        iconView.setImageResource(R.drawable.ic_check_circle_12dp);
                        iconView.setVisibility(View.VISIBLE);
                    }
                    else if (repository.hasIssue(storageIndex, amountIndex) && !host.isLocked()) {
                        iconView.setImageResource(R.drawable.ic_driving_ban);
                        iconView.setVisibility(View.VISIBLE);
                    }
                    else
                        iconView.setVisibility(View.GONE);
                }
                else {
                    // In additive mode or while the host is locked, the icon only marks whether
                    // findItem returns an item for this cell.
                    if (repository.findItem(storageIndex, amountIndex) != null) {
                        iconView.setImageResource(R.drawable.ic_default_storage_cell_icon);
                        iconView.setVisibility(View.VISIBLE);
                    }
                    else
                        iconView.setVisibility(View.GONE);
                }
                break;
        }
    }

    /**
     * Only a strictly positive override is shown; null, zero or negative hides the layout.
     */
    public void updateLoadedValue() {
        if (loadedText == null || repository.isAdditive())
            return;
        BigDecimal loadedValue = repository.getValueOverride(storageIndex, amountIndex);
        if (loadedValue != null && loadedValue.signum() > 0) {
            loadedLayout.setVisibility(View.VISIBLE);
            loadedText.setText(DecimalUtils.format(loadedValue));
        }
        else
            loadedLayout.setVisibility(View.GONE);
    }

    public void clearCachedFlags() {
        workDone = null;
        hasDelivery = null;
    }

    /**
     * Shows the adjustment rather than the amount, with zero displayed as empty, and colours the
     * total view to match the selection.
     */
    private void updateTotal(boolean animate) {
        if (totalView != null) {
            if (selected)
                totalView.setBackgroundResource(R.color.storageSelectedCellBackground);
            else
                totalView.setBackgroundResource(R.color.storageWorkCellBackground);
            BigDecimal bValue = repository.getAdjustment(storageIndex, amountIndex);
            String value = bValue.signum() == 0 ? "" : DecimalUtils.format(bValue);
            setValueText(totalView, value, animate);
        }
    }

    /**
     * The white flash happens only when animation is requested and the new text is non-empty and
     * differs from the old; clearing a value never flashes.
     */
    private void setValueText(final TextView view, String value, boolean animate) {
        if (!TextUtils.isEmpty(value)) {
            String old = view.getText().toString();
            if (animate && !value.equals(old))
                animateColor(view, Color.WHITE);
        }
        view.setText(value);
    }

    public void animateBackground(int color) {
        animateColor(cellLayout, color);
    }

    /**
     * Fades from the given colour back to a rest colour over 250 ms. For example,
     * animateBackground(Color.RED) targets cellLayout, which is not valueView, so it fades from
     * red to storageWorkCellBackground, or to the selected colour when the cell is selected.
     */
    private void animateColor(final View view, int color) {
        int restoreColor = view == valueView ? defaultBackground
                : context.getResources().getColor(R.color.storageWorkCellBackground);
        if (selected)
            restoreColor = context.getResources().getColor(R.color.storageSelectedCellBackground);
        ValueAnimator colorAnim = ValueAnimator.ofObject(new ArgbEvaluator(), color, restoreColor);
        colorAnim.setDuration(250);
        colorAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                view.setBackgroundColor((Integer) animator.getAnimatedValue());
            }

        });
        colorAnim.start();
    }

    /**
     * A locked host blocks selection, and so does machine type 1 when no forwarder is chosen
     * outside demo mode; otherwise the cell needs a detail row and must not be in the last amount
     * row. With getRowCount() of 5, indexes 0 to 3 are selectable and 4 is not.
     */
    public boolean isSelectable() {
        if (host.isLocked())
            return false;
        if (AppSettings.getMachineType(context).intValue() == 1 &&
            AppSettings.getSelectedForwarder(context) == null && !AppSettings.isDemoMode(context))
                return false;
        return detailRow != null && amountIndex < repository.getRowCount() - 1;
    }

    public void setSelected(boolean selected) {
        // Asking to select an unselectable cell only clears the flag and leaves the views
        // untouched.
        if (selected && !isSelectable()) {
            this.selected = false;
            return;
        }
        if (selected) {
            valueView.setBackgroundResource(R.color.storageSelectedRowBackground);
            // detailRow is non-null here because isSelectable required it before this branch could
            // be reached.
            detailRow.setBackgroundResource(R.color.storageSelectedRowBackground);
            this.selected = true;
        } else {
            valueView.setBackgroundResource(R.color.storageRowBackground);
            if (detailRow != null)
                detailRow.setBackgroundResource(R.color.storageRowBackground);
            this.selected = false;
        }
        if (detailRow != null) {
            // The detail row stays visible after deselection only if the storage still has an
            // adjustment, and is always hidden when the host is not editable.
            if ((!selected && !repository.hasAdjustment(storageIndex)) || !host.isEditable())
                detailRow.setVisibility(View.GONE);
            else
                detailRow.setVisibility(View.VISIBLE);
        }
        // Refreshes without flashing; for amount cells this can replace the row background just
        // set on valueView.
        updateBackground(false);
    }

    /**
     * Resource id 0 removes the row's background instead of setting a colour.
     */
    public void setRowHighlight(boolean selected) {
        if (selected)
            rowView.setBackgroundResource(R.color.storageSelectedRowBackground);
        else
            rowView.setBackgroundResource(0);
    }

    public void setVisible(boolean visible) {
        cellLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private enum CellType {
        StorageTitle,
        StorageAmount,
        TotalValue
    }

    interface CellClickListener {
        void onCellClick(StorageCell cell);
    }

    /**
     * The host supplies the repository and context once at creation, and is asked for its locked
     * and editable state on every refresh and selection.
     */
    interface CellHost {
        StorageStockTable getRepository();
        Context getContext();
        boolean isEditable();
        boolean isLocked();
    }
}
