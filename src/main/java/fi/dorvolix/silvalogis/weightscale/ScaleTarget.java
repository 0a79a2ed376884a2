/*
 * One entry in the weight-scale target list. It is either a load header that carries only a title,
 * or a storage identified by storageId and groupId that collects one StorageRow of
 * ready-to-display strings for each Stock added.
 */
package fi.dorvolix.silvalogis.weightscale;

import android.content.Context;

import com.melletor.karttaselaincore.database.sync.ConsignmentProduct;
import com.melletor.karttaselaincore.database.sync.ResourceSummary;
import com.melletor.karttaselaincore.database.sync.Stock;
import com.melletor.karttaselaincore.database.sync.SyncDatabase;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class ScaleTarget {
	String storageId;
	ArrayList<StorageRow> rows;
	String title;
	String groupId;
	
	/**
	 * Header entry: rows, storageId and groupId stay null, and the adapter tells headers apart by
	 * a non-null title.
	 */
	ScaleTarget(String title) {
		this.title = title;		
	}
	
	/**
	 * The ids come from the first stock; rows added later through addRow are not checked against
	 * them.
	 */
	ScaleTarget(Context context, Stock stock) {
		rows = new ArrayList<StorageRow>();
		addRow(context, stock);
		storageId = stock.tsop;
		groupId = stock.owner;
	}
	
	void addRow(final Context context, final Stock stock) {
		StorageRow row = new StorageRow();
		row.storageName = stock.unit;
		
		if (stock.stockDate != null) {
			// Formats as day.month.year hour:minute:second; a missing date shows as "-".
			SimpleDateFormat deliveryDateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
			row.deliveryDate = deliveryDateFormat.format(stock.stockDate);
		} else {
			row.deliveryDate = "-";
		}
		
		if (stock.target != null) {
			ResourceSummary summary = SyncDatabase.getInstance(context).getDeliveryDestination(stock.target);
			if (summary != null && summary.code != null) {
				// Joins the target and the destination's code as "target | code" when a code is
				// found, otherwise shows the target alone.
				row.destination = stock.target + " | " + summary.code;
			} else {
				row.destination = stock.target;			
			}
		} else {
			row.destination = "-";
		}
		
		ConsignmentProduct product = SyncDatabase.getInstance(context).getConsignmentProduct(stock.name, stock.description);
		String description = stock.description;
		if (product != null) {
			// Appends the matching consignment product's number to the description when such a
			// product exists.
			description += " | " + product.tuoteNo;
		}
		row.ptlCode = description;
		
		rows.add(row);
	}
	
	class StorageRow {
		String storageName;
		String destination;
		String ptlCode;
		String deliveryDate;
	}
}
