/*
 * Maps one row from a jsqlite statement to a consignment contract object. columnList names 18
 * qualified columns in the order fromStatement reads them by position, and equals and hashCode use
 * only oKoodi, so two contracts read with the same code count as one in sets and maps.
 */
package com.melletor.karttaselaincore.database.sync;

import jsqlite.Stmt;

/**
 * Consignment contract row.
 */
public class ConsignmentContract {
    /**
     * The order here must match the indexes in fromStatement: OKoodi is column 0 and
     * KuljetusKielto column 17, so a new column is appended here and read at the next index.
     */
    public static String columnList = "consignment_contracts.OKoodi,consignment_contracts.Nimi,consignment_contracts.Nimi2,consignment_contracts.LyTun,consignment_contracts.Los,consignment_contracts.Pno,consignment_contracts.Ptp,consignment_contracts.Maa,consignment_contracts.Lepo,consignment_contracts.Lahetys,consignment_contracts.Pidatys,consignment_contracts.OstMemo,consignment_contracts.VLisaTxt,consignment_contracts.TSopYrOsotteeks,consignment_contracts.OstMemoMittTul,consignment_contracts.AlkuPvm,consignment_contracts.LoppuPvm,consignment_contracts.KuljetusKielto";

    public String nimi;
    public String nimi2;
    public String oKoodi;
    public String lyTun;
    public String los;
    public String pno;
    public String ptp;
    public String maa;
    public Boolean lepo;
    public Boolean lahetys;
    public Boolean pidatys;
    public String ostMemo;
    public String vLisaTxt;
    public Boolean tSopYrOsotteeks;
    public Boolean ostMemoMittTul;
    public String alkuPvm;
    public String loppuPvm;
    public Boolean kuljetusKielto;

    /**
     * Reads a consignment contract from the current row of a statement.
     *
     * @param response Stmt to read.
     * @return Consignment contract read from the row.
     */
    public static ConsignmentContract fromStatement(Stmt response) {
        // Flag columns become true only when the stored integer is exactly 1, so 0 and 2 both give
        // false.
        ConsignmentContract order = new ConsignmentContract();
        order.oKoodi = response.column_string(0);
        order.nimi = response.column_string(1);
        order.nimi2 = response.column_string(2);
        order.lyTun = response.column_string(3);
        order.los = response.column_string(4);
        order.pno = response.column_string(5);
        order.ptp = response.column_string(6);
        order.maa = response.column_string(7);
        order.lepo = response.column_int(8) == 1;
        order.lahetys = response.column_int(9) == 1;
        order.pidatys = response.column_int(10) == 1;
        order.ostMemo = response.column_string(11);
        order.vLisaTxt = response.column_string(12);
        order.tSopYrOsotteeks = response.column_int(13) == 1;
        order.ostMemoMittTul = response.column_int(14) == 1;
        order.alkuPvm = response.column_string(15);
        order.loppuPvm = response.column_string(16);
        order.kuljetusKielto = response.column_int(17) == 1;
        return order;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }

        // Two contracts are equal when their oKoodi strings match, whatever the other fields hold.
        if (o instanceof ConsignmentContract) {
            ConsignmentContract lhs = (ConsignmentContract) o;
            return lhs.oKoodi.equals(oKoodi);
        }

        return false;
    }

    @Override
    public int hashCode() {
        // The hash is built from oKoodi alone to stay consistent with equals; for example a code
        // whose String hash is 5 gives 31 * 17 + 5 = 532.
        int result = 17;
        result = 31 * result + oKoodi.hashCode();
        return result;
    }
}
