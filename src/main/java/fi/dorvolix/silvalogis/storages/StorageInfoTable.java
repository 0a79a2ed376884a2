package fi.dorvolix.silvalogis.storages;

import android.text.TextUtils;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.melletor.karttaselaincore.database.sync.Delivery;
import com.melletor.karttaselaincore.database.sync.SyncDatabase;
import com.melletor.karttaselaincore.database.sync.ValueList;
import com.melletor.karttaselaincore.utils.DialogUtils;

import fi.dorvolix.silvalogis.R;

public class StorageInfoTable extends StorageGridView {

    StorageInfoTable(TableLayout realContentLayout, TableLayout realTotalLayout, StorageStockTable model, String filterText) {
        super(realContentLayout, realTotalLayout, null, model, filterText);

        contentLayout.requestLayout();
        // The content table is kept at least as wide as the totals table's current width.
        contentLayout.setMinimumWidth(totalLayout.getWidth());
    }

    @Override
    protected void buildRows() {
        TableRow totalRow = createHeaderRow(totalLayout);

        // Hide the corner cell of the header row
        View cornerText = totalRow.getChildAt(0);
        // INVISIBLE still takes its space, so the header columns stay aligned with the rows below.
        cornerText.setVisibility(View.INVISIBLE);

        super.buildRows();
    }

    @Override
    protected TableRow createStorageRow(int row) {
        // Show a row with name, edit button and site column headers
        final TableRow stockRow = (TableRow) inflater.inflate(R.layout.storage_info_title_row, null);

        TextView storageName = (TextView) stockRow.findViewById(R.id.storage_name_text);
        storageName.setText(model.getRowLabel(row));

        final Delivery storage = model.getRecord(row);
        View editButton = stockRow.findViewById(R.id.editStorageButton);
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty vKoodi marks a storage that is not synced yet, and the edit activity
                // needs that code.
                if (storage.vKoodi.isEmpty()) {
                    // Storage is not synced yet, so display a message informing the user not to try to edit it
                    String message = "Varaston luonti on kesken. Yritä uudelleen kun tiedot ovat päivittyneet palvelimelta.";
                    DialogUtils.showMessageDialog(context, context.getString(R.string.app_name), message);
                }
                else {
                    // If the storage has been synced we're ready to launch add/edit storage activity
                    EditStorageActivity.start(context, storage.pvt, storage.vKoodi);
                }

            }
        });
        contentLayout.addView(stockRow);

        // Add a repeated header row
        TableRow headerRow = createHeaderRow(contentLayout);
        // The repeated header's first cell is removed from layout entirely, unlike the top
        // header's hidden cell.
        headerRow.getChildAt(0).setVisibility(View.GONE);

        TableRow workRow = super.createStorageRow(row);
        // Store the repeated header as the tag so we can toggle it as one
        workRow.setTag(headerRow);
        return workRow;
    }

    @Override
    protected TableRow createWorkRow(int row) {
        TableRow recordRow = (TableRow) inflater.inflate(R.layout.storage_info_row, null);
        // Fill the values from the stock record
        bindRow(recordRow, model.getRecord(row));
        return recordRow;
    }

    private void bindRow(TableRow row, Delivery stock) {
        SyncDatabase db = SyncDatabase.getInstance(context);
        TextView transportEquipmentLabel = (TextView) row.findViewById(R.id.transportEquipmentText);
        ValueList transportEquipmentCode = null;
        if (stock.kulkalu != null) {
            // Value lists are keyed by code as a double. A missing code or entry shows "?".
            transportEquipmentCode = (ValueList) db.getValueList(SyncDatabase.TransportLoadColumn).get(stock.kulkalu.doubleValue());
        }
        if (transportEquipmentCode != null) {
            transportEquipmentLabel.setText(transportEquipmentCode.selite);
        } else {
            transportEquipmentLabel.setText("?");
        }

        TextView qualityLabel = (TextView) row.findViewById(R.id.storageQualityText);
        ValueList qualityCodeEntry = null;
        if (stock.varlaatu != null) {
            qualityCodeEntry = (ValueList) db.getValueList(SyncDatabase.QualityColumn).get(stock.varlaatu.doubleValue());
        }
        if (qualityCodeEntry != null) {
            qualityLabel.setText(qualityCodeEntry.selite);
        } else {
            qualityLabel.setText("?");
        }

        TextView transferClassText = (TextView) row.findViewById(R.id.transferClassText);
        ValueList transferClass = null;
        if (stock.kuljKelp != null) {
            transferClass = (ValueList) db.getValueList(SyncDatabase.KulkeTranColumn).get(stock.kuljKelp.doubleValue());
        }
        if (transferClass != null) {
            transferClassText.setText(transferClass.selite);
        } else {
            transferClassText.setText("?");
        }

        TextView memoText = (TextView) row.findViewById(R.id.storageMemoText);
        if (stock.vMemo != null) {
            memoText.setText(stock.vMemo);
        } else {
            memoText.setText("");
        }
    }

    @Override
    protected void hideTotalRow() {
        // Do a full rebuild instead
        rebuild();
        // These child indices depend on the order in which buildRows and createStorageRow add
        // rows.
        contentLayout.getChildAt(0).setVisibility(View.GONE);
        totalLayout.getChildAt(2).setVisibility(View.GONE);

    }
    private void rebuild() {
        // Set cell visibility based on whether the cells have any values
        for (StorageCell [] row : cells) {
            // Skip special rows
            if (model.isSpecialRow(row[0].storageIndex)) continue;

            // Hide the row selector
            row[0].rowView.getChildAt(0).setVisibility(View.GONE);

            // Iterate the values cells and check if they should visible or not
            int validCellsCount = 0;
            for(StorageCell cell : row) {
                // This is an identity check against the row's last cell.
                boolean isLast = row[row.length-1] == cell;

                TableRow repeatedHeader = (TableRow) cell.rowView.getTag();
                // amountIndex + 1 skips the header's leading corner cell.
                View headerCell = repeatedHeader.getChildAt(cell.amountIndex + 1);
                // Empty cells are hidden, and so is the last cell when fewer than two cells before
                // it are shown. Example: with one cell shown before it, the last cell and its
                // header are hidden.
                if (TextUtils.isEmpty(cell.getValueText()) || (isLast && validCellsCount < 2)) {
                    cell.setVisible(false);
                    headerCell.setVisibility(View.GONE);
                } else {
                    validCellsCount++;
                    cell.setVisible(true);
                    // Show the proper header cell too
                    headerCell.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    protected void setSearchText(String newFilter) {
        super.setSearchText(newFilter);
        // Filtering rebuilds the rows, so cell and header visibility is applied again.
        rebuild();
    }

    @Override
    public boolean isLocked() {
        // Storage information is always locked
        return true;
    }
}
