/*
 * Maps one row from a jsqlite statement to a harvest receipt. columnList lists 15 unqualified
 * columns in the positions fromStatement reads, 0 through 14, so a query built from it must keep
 * that order.
 */
package com.melletor.karttaselaincore.database.sync;

import java.util.Date;

import jsqlite.Stmt;

/**
 * Harvest receipt row.
 */
public class HarvestReceipt {
    public static String columnList = "HarvestReceiptId,LohkoResourceId,PVT,Rivi,ResourceId,TSop,TKoodi,Amount,AmountUnit," +
            "ReceiptDateTime,ActualHtapa,Info,HarvestPrdId,IsDeleted,Varasto";

    private static final String logTag = "g";

    public String key;
    public String receiptId;
    public Integer lohkoResourceId;
    public String pvt;
    public Integer row;
    public Integer resourceId;
    public String tSop;
    public String tKoodi;
    public Double amount;
    public Integer amountUnit;
    public Date receiptDate;
    public Integer actualHtapa;
    public String info;
    public String harvestPeriodId;
    public Boolean deleted;
    public String storage;

    public static HarvestReceipt fromStatement(Stmt response) {
        // Reads by position; ReceiptDateTime at index 9 is taken as milliseconds since the epoch
        // and receiptDate stays null when that column is NULL.
        HarvestReceipt r = new HarvestReceipt();
        r.receiptId = response.column_string(0);
        r.lohkoResourceId = response.column_int(1);
        r.pvt = response.column_string(2);
        r.row = response.column_int(3);
        r.resourceId = response.column_int (4);
        r.tSop = response.column_string(5);
        r.tKoodi = response.column_string(6);
        r.amount = response.column_double(7);
        r.amountUnit = response.column_int(8);
        if (response.column(9) != null) {
            r.receiptDate = new Date(response.column_long(9));
        }
        r.actualHtapa = response.column_int(10);
        r.info = response.column_string(11);
        r.harvestPeriodId = response.column_string(12);
        // Only the value 1 counts as deleted; any other stored integer gives false.
        r.deleted = response.column_int(13) == 1;
        r.storage = response.column_string(14);
        return r;
    }
}
