/*
 * Holds one measurement row. fromCursor fills nine fields from fixed column positions; remark is a
 * plain field that fromCursor does not fill.
 */
package com.melletor.karttaselaincore.database.sync;

import jsqlite.Stmt;

/**
 * Measurement.
 */
public class Measurement {
    /**
     * Logger tag.
     */
    private static final String TAG = "s";
    /**
     * Code.
     */
    public String code;
    /**
     * Name.
     */
    public String name;
    /**
     * Description.
     */
    public String description;
    /**
     * Count.
     */
    public Integer countValue;
    /**
     * Rank.
     */
    public Integer rankValue;
    /**
     * Mean.
     */
    public Double meanValue;
    /**
     * Unit code.
     */
    public Integer unitCode;
    /**
     * Total amount.
     */
    public Double totalValue;
    /**
     * Active flag.
     */
    public Boolean activeFlag;
    /**
     * Created from cursor.
     * @param c Cursor
     * @return Measurement
     */
    public static Measurement fromCursor(Stmt c) {
        Measurement measurement = new Measurement();

        // The post-increment index reads columns 0 to 8 in declaration order, so the query's
        // column order must match exactly.
        int i = 0;
        measurement.code = c.column_string(i++);
        measurement.name = c.column_string(i++);
        measurement.description = c.column_string(i++);
        measurement.countValue = c.column_int(i++);
        measurement.rankValue = c.column_int(i++);
        measurement.meanValue = c.column_double(i++);
        measurement.unitCode = c.column_int(i++);
        measurement.totalValue = c.column_double(i++);
        measurement.activeFlag = c.column_int(i++) == 1;

        return measurement;
    }
    /**
     * Remark.
     */
    public String remark;
}
