/*
 * Holds one product stock row. fromCursor fills it from 27 columns in fixed order. Three nullable
 * columns are null-checked so that their boxed field stays null on SQL NULL. The class is
 * Serializable, and equals compares only pvt.
 */
package com.melletor.karttaselaincore.database.sync;

import java.io.Serializable;
import java.util.Date;

import jsqlite.Stmt;

/**
 * Product stock.
 */

public class Stock implements Serializable {
    /**
     * Logger tag.
     */
    private static final String TAG = "t";

    /**
     * Row ID.
     */
    public String id;
    /**
     * Product label.
     */
    public String label;
    /**
     * Harvest block code.
     */
    public String pvt;
    /**
     * Row.
     */
    public String rivi;
    /**
     * Contract code.
     */
    public String tsop;
    /**
     * Count.
     */
    public Integer count;
    /**
     * Rank.
     */
    public Integer rank;
    /**
     * Product name.
     */
    public String name;
    /**
     * Description.
     */
    public String description;
    /**
     * Unit code.
     */
    public Integer unitCode;
    /**
     * Unit name.
     */
    public String unit;
    /**
     * Weight.
     */
    public Double weight;
    /**
     * Volume.
     */
    public Double volume;
    /**
     * Load number.
     */
    public Integer batch;
    /**
     * Price.
     */
    public Double price;
    /**
     * Date.
     */
    public Date stockDate;
    /**
     * Source.
     */
    public String source;
    /**
     * Target.
     */
    public String target;
    /**
     * Active flag.
     */
    public Boolean activeFlag;
    /**
     * Level.
     */
    public Integer level;
    /**
     * Ratio.
     */
    public Double ratio;
    /**
     * Sort order.
     */
    public Integer sortOrder;
    /**
     * Remark.
     */
    public String note;
    /**
     * Reference.
     */
    public String reference;
    /**
     * Owner.
     */
    public String owner;
    /**
     * Extra code.
     */
    public Integer extraCode;
    /**
     * Deleted flag.
     */
    public Boolean deletedFlag;

    /**
     * Creates from cursor.
     * @param c Cursor
     * @return Stock amount
     */
    public static Stock fromCursor(Stmt c) {
        Stock stock = new Stock();

        // A single running index walks the columns from 0 to 26, so every branch below must
        // advance it exactly once per column.
        int i = 0;
        stock.id = c.column_string(i++);
        stock.label = c.column_string(i++);
        stock.pvt = c.column_string(i++);
        stock.rivi = c.column_string(i++);
        stock.tsop = c.column_string(i++);
        // The else branch still advances the index, so later columns stay aligned. For example, if
        // column 5 is NULL, count stays null, i moves to 6, and rank is read from column 6.
        if (c.column(i) != null) {
            stock.count = c.column_int(i++);
        }
        else {
            i++;
        }
        stock.rank = c.column_int(i++);
        stock.name = c.column_string(i++);
        stock.description = c.column_string(i++);
        stock.unitCode = c.column_int(i++);
        stock.unit = c.column_string(i++);
        stock.weight = c.column_double(i++);
        stock.volume = c.column_double(i++);
        stock.batch = c.column_int(i++);
        stock.price = c.column_double(i++);
        if (c.column(i) != null) {
            // Column 15 holds epoch milliseconds; on SQL NULL, stockDate stays null and the index
            // skips to source at 16.
            stock.stockDate = new Date(c.column_long(i++));
        }
        else {
            i++;
        }
        stock.source = c.column_string(i++);
        stock.target = c.column_string(i++);
        stock.activeFlag = c.column_int(i++) == 1;
        stock.level = c.column_int(i++);
        stock.ratio = c.column_double(i++);
        stock.sortOrder = c.column_int(i++);
        stock.note = c.column_string(i++);
        stock.reference = c.column_string(i++);
        stock.owner = c.column_string(i++);
        // Column 25 follows the same null-checked pattern as count, before the deleted flag at 26.
        if (c.column(i) != null) {
            stock.extraCode = c.column_int(i++);
        }
        else {
            i++;
        }
        // Any value other than 1, including 0, gives false.
        stock.deletedFlag = c.column_int(i++) == 1;

        return stock;
    }

    /**
     * Two stocks with the same pvt are equal even when every other field differs; this record's
     * pvt must be non-null.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Stock) {
            Stock other = (Stock)obj;
            return pvt.equals(other.pvt);
        }

        return false;
    }
}
