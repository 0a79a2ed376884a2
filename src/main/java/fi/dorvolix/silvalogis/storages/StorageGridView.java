package fi.dorvolix.silvalogis.storages;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.melletor.karttaselaincore.database.sync.Delivery;

import fi.dorvolix.silvalogis.R;

import java.math.BigDecimal;
import java.util.ArrayList;

/** Displays an editable spreadsheet-like view of a StorageStockTable. */
public class StorageGridView implements StorageCell.CellHost {
	/** Controls the behavior of the grid */
	protected enum SelectionMode {
		/** No selection active */
		UNSET,
		/** Plain mode for moving assortment amounts across storages */
		MOVE_TO_STORAGE
	}

	/** Cell grid indexed by model row and column. */
	protected StorageCell[][] cells;
	/** Storage title cells by model row; null for special rows. */
	protected StorageCell[] storageCells;

	private boolean enabled = true;
	protected Context context;
	protected LayoutInflater inflater;
	protected TableLayout contentLayout, totalLayout;
	private StorageCell selectedCell, selectedStorageCell;
	private ArrayList<TextView> headerViews = new ArrayList<TextView>();
	StorageStockTable model;
	private SelectionMode mode = SelectionMode.UNSET;
	private String searchText;
	private StorageGridCallback callback;

	public StorageGridView(TableLayout contentLayout, TableLayout totalLayout,
						   StorageGridCallback callback, StorageStockTable model, String query) {
		this.contentLayout = contentLayout;
		this.totalLayout = totalLayout;
		context = contentLayout.getContext();
		this.model = model;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.callback = callback;
		searchText = query;
		// Must run before updateHeaderColors, which needs storageCells and headerViews filled.
		rebuild();
		updateHeaderColors();
	}

	public void setEnabled(boolean doEnable) {
		enabled = doEnable;
	}

	@Override
	public boolean isEditable() {
		return enabled;
	}

	/** Reconstruct the whole grid. Use after a major change to the table model. */
	private void rebuild() {
		contentLayout.removeAllViews();
		totalLayout.removeAllViews();
		storageCells = new StorageCell[model.getAllRowCount()];
		// Rows follow model rows, including special rows; columns follow model.getRowCount().
		// buildRows must fill every entry, because refreshCells and resetSelection dereference
		// them without null checks.
		cells = new StorageCell[model.getAllRowCount()][model.getRowCount()];
		selectedCell = null;
		buildRows();
		hideTotalRow();
		refreshCells(false);
	}

	protected void hideTotalRow() {
		// Relies on buildRows having added at least two total rows to totalLayout; the second one
		// added is hidden, and fewer than two would make getChildAt return null.
		totalLayout.getChildAt(1).setVisibility(View.GONE);
	}

	/**
	 * Recalculate the totals and bring all cells to sync with the model.
	 * @param animate If set, cell appearance is allowed to animate as the change may be due to
	 *                model updates rather than rebuild.
	 */
	protected void refreshCells(boolean animate) {
		model.recalculateTotals();
		// Child 0 is the header row, because buildRows adds it first.
		TableRow titleRow = (TableRow) contentLayout.getChildAt(0);
		titleRow.requestLayout();
		for (int i=0; i < cells.length; ++i)
			for (int j=0; j < cells[i].length; ++j)
				cells[i][j].updateBackground(animate);
		// update storage cells, skipping rows without one
		for (StorageCell cell : storageCells)
			if (cell != null)
				cell.updateBackground(animate);
	}

	/** Clear the cached flags of all cells. */
	private void clearCells() {
		for (int i=0; i < cells.length; ++i)
			for (int j=0; j < cells[i].length; ++j)
				cells[i][j].clearCachedFlags();
	}

	protected void setSearchText(String str) {
		searchText = str;
		// A true result means the table structure changed and the views must be recreated.
		// Otherwise only cached flags and colors are refreshed.
		if (model.reload(searchText)) {
			rebuild();
		} else {
			clearCells();
			refreshCells(true);
			updateHeaderColors();
		}
	}

	/**
	 * Refresh the storage cells and update the text colors of the header row. These updates are
	 * not included in refreshCells().
	 */
	private void updateHeaderColors() {
		for (StorageCell cell : storageCells)
			if (cell != null)
				cell.updateBackground(true);
		int titleIx = 0;
		for (TextView title : headerViews) {
			// In non-additive mode, titles of columns that are not blocked are shown in the
			// disabled color; all other titles are white.
			if (!model.isAdditive()) {
				if (!model.isItemBlocked(titleIx))
					title.setTextColor(ContextCompat.getColor(context, R.color.buttonDisabled));
				else
					title.setTextColor(Color.WHITE);
			} else
				title.setTextColor(Color.WHITE);
			++titleIx;
		}
	}

	/** Creates header row and returns it */
	protected TableRow createHeaderRow(TableLayout layout) {
		TableRow workRow = (TableRow) inflater.inflate(R.layout.storage_row, null);
		TextView nameCell = createStyledTextView("VARASTO", R.style.GridTitleCellStyle);
		workRow.addView(nameCell);
		// Cleared so a rebuild does not keep stale headers. This keeps each list position equal to
		// its column index, which updateHeaderColors relies on.
		headerViews.clear();
		for (int i=0; i < model.getRowCount(); ++i) {
			TextView headerCell = createStyledTextView(
				model.getRowDescription(i), R.style.GridTitleCellStyle
			);
			workRow.addView(headerCell);
			final int index = i;
			headerCell.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (callback != null)
						callback.onHeaderClick(index);
				}
			});
			headerViews.add(headerCell);
		}
		layout.addView(workRow);
		return workRow;
	}

	protected TextView createStyledTextView(String text, int resKey) {
		return createTextView(text, resKey, TableRow.LayoutParams.MATCH_PARENT);
	}

	/** Creates generic text cell view. */
	private TextView createTextView(String text, int key, int width) {
		Resources res = context.getResources();
		// The style resource is applied through a theme wrapper so the view picks up its
		// attributes.
		TextView textCell = new TextView(
				new ContextThemeWrapper(context, key), null, 0
		);
		TableRow.LayoutParams params = new TableRow.LayoutParams(
				width, TableRow.LayoutParams.MATCH_PARENT);
		int px = res.getDimensionPixelSize(R.dimen.storage_cell_margin);
		params.setMargins(px, px, px, px);
		textCell.setLayoutParams(params);
		textCell.setText(text);
		return textCell;
	}

	protected void buildRows() {
		createHeaderRow(contentLayout);
		for (int i=0; i < model.getAllRowCount(); ++i) {
			if (model.isSpecialRow(i)) {
				createTotalRow(i);
			} else {
				createStorageRow(i);
			}
		}
	}

	protected TableRow createStorageRow(final int index) {
		TableRow rowView = (TableRow) inflater.inflate(R.layout.storage_row, null);
		StorageCell storageCell = StorageCell.createTitleCell(
			rowView, this, index,
			new StorageCell.CellClickListener() {
				@Override
				public void onClick2(StorageCell cel) {
					finishSelection(false);
					resetSelection(true);
					// Commits any pending cell selection and resets the mode before highlighting
					// this storage row.
					selectStorage(model.getRecord(index).vKoodi);
				}
			}
		);
		storageCells[index] = storageCell;
		// Creates storage rows and cells
		TableRow workRow = createWorkRow(index);
		for (int i=0; i < model.getRowCount(); ++i) {
			TextView workCell = null;
			// isLocked() returns false in this class, so a work cell is created for every column.
			if (!isLocked()) {
				workCell = createStyledTextView("", R.style.GridWorkCellStyle);
				workRow.addView(workCell);
			}
			// The last column gets a total cell
			StorageCell cell = i < model.getRowCount() - 1 ?
					StorageCell.createAmountCell(
						rowView, this, index, i, workRow,
						workCell, new CellSelectionListener()
					) :
					StorageCell.createTotalCell(
							rowView, this, index, i,
							new CellSelectionListener()
					);
			cells[index][i] = cell;
		}
		// Each storage row is directly followed by its hidden work row in contentLayout.
		contentLayout.addView(rowView);
		contentLayout.addView(workRow);
		return rowView;
	}

	/** Creates the hidden work row shown below a storage row. */
	protected TableRow createWorkRow(int index) {
		// Creates work display below storage rows
		TableRow workRow = (TableRow) inflater.inflate(R.layout.storage_row, null);
		TextView workTitle = createStyledTextView("Kuormat", R.style.GridStorageNameCellStyle);
		workTitle.setBackgroundResource(R.color.storageWorkCellBackground);
		workRow.addView(workTitle);
		workRow.setVisibility(View.GONE);
		return workRow;
	}

	/** Creates a total row with all its cells */
	private void createTotalRow(int rowIx) {
		TableRow rowView = (TableRow) inflater.inflate(R.layout.storage_row, null);
		TextView rowTitle = createStyledTextView(
			model.getRowLabel(rowIx), R.style.GridTotalRowTitleStyle
		);
		rowView.addView(rowTitle);
		for (int i=0; i < model.getRowCount(); ++i) {
			StorageCell cell = StorageCell.createTotalCell(
				rowView, this, rowIx, i, new CellSelectionListener()
			);
			cells[rowIx][i] = cell;
			// Total cells are drawn at once without animation, since they are freshly created.
			cell.updateBackground(false);
		}
		totalLayout.addView(rowView);
	}

	public StorageCell getSelectedCell() {
		return selectedCell;
	}

	public void selectStorage(String uid) {
		if (uid != null)
			setSelectedStorage(model.indexOfLabel(uid));
		else
			setSelectedStorage(-1);
	}

	/** Performs the actual selection operation. */
	private void setSelectedStorage(int ix) {
		// clear any previous storage selection
		for (StorageCell cell : storageCells)
			if (cell != null)
				cell.setRowHighlight(false);
		if (ix >= 0) {
			// ix must be a storage row. Special rows have no entry in storageCells.
			selectedStorageCell = storageCells[ix];
			selectedStorageCell.setRowHighlight(true);
		} else
			selectedStorageCell = null;
	}

	/** Resets the selected cell and optionally the selection mode. */
	protected void resetSelection(boolean resetMode) {
		selectedCell = null;
		for (StorageCell[] cells2 : cells)
			for (StorageCell cell : cells2) {
				cell.setSelected(false);
				cell.updateBackground(false);
			}
		if (resetMode) mode = SelectionMode.UNSET;
	}

	public SelectionMode getMode() {
		return mode;
	}

	/**
	 * A highlighted storage row takes precedence over a selected amount cell.
	 */
	public Delivery getSelectedStorage() {
		if (selectedStorageCell != null)
			return model.getRecord(selectedStorageCell.storageIndex);
		if (selectedCell != null)
			return model.getRecord(selectedCell.storageIndex);
		return null;
	}

	/** Applies the check state to the selected cell and clears the selection, keeping the mode. */
	public void clearSelection(boolean resetSelection) {
		if (selectedCell != null)
			selectedCell.setChecked(resetSelection);
		resetSelection(false);
		refreshCells(true);
		callback.onChanged();
	}

	public void finishSelection(boolean resetSelection) {
		if (selectedCell != null)
			selectedCell.setChecked(resetSelection);
		else
			model.saveAdjustments(resetSelection, -1, -1);
		resetSelection(true);
		refreshCells(true);
		callback.onDataChanged();
		callback.onChanged();
	}

	/** Sets an amount value into the current selection and updates saved status. */
	public void setAmount(BigDecimal amount) {
		if (selectedCell != null) {
			// The last model row is passed as the reference cell for the selected column.
			selectedCell.highlightZeroValue(
					amount, cells[cells.length-1][selectedCell.amountIndex]);
		callback.onDataChanged();
		}
		refreshCells(true);
	}

	/** Deletes any selected value. */
	public void deleteSelected() {
		if (selectedCell != null) {
			selectedCell.resetAmount();
			callback.onDataChanged();
		}
		refreshCells(true);
	}

	public boolean hasValue(int index) {
		// Checks the last column, which holds the storage row's total cell.
		return model.getAdjustment(index, model.getRowCount() - 1).signum() != 0;
	}

	/** Mark the input data position selected. */
	public void selectCell(int stIx, int amIx) {
		// -1 is the marker saveState writes for a cell without an amount index.
		if (amIx == -1)
			setSelectedStorage(stIx);
		else {
			selectedCell = cells[stIx][amIx];
			selectedCell.setSelected(true);
		}
	}

	public void saveState(Bundle state) {
		if (selectedCell != null)
			state.putIntArray("instance_selected_cell", new int[] {
				selectedCell.storageIndex,
				selectedCell.amountIndex != null ?
					selectedCell.amountIndex : -1
			});
		state.putInt("state", mode.ordinal());
	}

	public void restoreState(Bundle state) {
		// The mode is restored by ordinal, so reordering SelectionMode would misread saved state.
		// A missing key reads as 0, which is UNSET.
		mode = SelectionMode.values()[state.getInt("state")];
		// Null when no cell was selected at save time.
		int[] input = state.getIntArray("instance_selected_cell");
		if (input != null) {
			selectCell(input[0], input[1]);
			setSearchText(searchText);
		}
	}

	private class CellSelectionListener implements StorageCell.CellClickListener {
		@Override
		public void onClick2(StorageCell cell) {
			if (!cell.isSelectable()) return;
			// Deselect previous storage
			selectStorage(null);
			if(cell.getStorageInfo().vKoodi.isEmpty()){		// Storage not created yet
				callback.showMessage("Varaston " + cell.getTitle() + " luonti on kesken. Odotetaan" +
					" tietoja palvelimelta.");
				return;
			}
			if (mode.equals(SelectionMode.MOVE_TO_STORAGE)) {
				// Only one assortment at a time
				if (!model.isVisible(cell.amountIndex)) {
					callback.showMessage(
						"Vain yhtä puutavaralajia kerrallaan voidaan merkitä suoritteeseen. " +
						"Tallenna tai peruuta meneillä oleva suorite."
					);
					return;
				}
			}
			// In an unlocked grid, moving to a different storage row is refused while the previous
			// storage still has a non-zero total adjustment. Otherwise the new cell is selected
			// and the mode becomes MOVE_TO_STORAGE.
			if (isLocked()) {
				// Plain selection in a locked grid
				resetSelection(false);
				selectedCell = cell;
				selectedCell.setSelected(true);
			} else if (selectedCell != null &&
					   cell.rowView != selectedCell.rowView &&
					   hasValue(selectedCell.storageIndex)) {
				// Multiple storages not allowed in one operation
				callback.showMessage(
					"Suorite voidaan tehdä vain yhdestä varastosta kerrallaan. " +
					"Tallenna tai peruuta meneillä oleva suorite."
				);
			} else {
				resetSelection(false);
				selectedCell = cell;
				selectedCell.setSelected(true);
				mode = SelectionMode.MOVE_TO_STORAGE;
			}
			if (callback != null)
				callback.onChanged();
			refreshCells(false);
		}
	}

	/** Secondary callback interface for user events. */
	public interface StorageGridCallback {
		/** Cell set changed or modified */
		void onChanged();
		/** Assortment header was clicked */
		void onHeaderClick(int ix);
		/** Storage data was modified */
		void onDataChanged();

		void showMessage(String message);
	}

	@Override
	public StorageStockTable getRepository() {
		return model;
	}

	@Override
	public Context getContext() {
		return context;
	}

	@Override
	public boolean isLocked() {
		return false;
	}
}
