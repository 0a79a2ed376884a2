/*
 * Holds one storage search result as a Serializable object marked @Keep so shrinking leaves its
 * fields in place. equals and hashCode use the five fields PVT, VKoodi, TKoodi, TPiste and TSop,
 * and transportReceiptsBelongsToResult matches a Stock against four of them.
 */
package com.melletor.karttaselaincore.database.sync;

import android.support.annotation.Keep;
import android.text.TextUtils;

import java.io.Serializable;

@Keep
public class StorageAmountsSearchResult implements Serializable {
    public String StorageId;
    public String PVT;
    public String VKoodi;
    public String VSeli;
    public String TKoodi;
    public String TPiste;
    public String TSop;
    public String MyyNimi1;
    public Integer KuljKelp;
    public double VarastollaM3;
    public boolean lohkoResourceWorkDone;
    public int ongoingTransportReceiptCount;
    public boolean transportationDone;

    /**
     * Pairs stock.tsop with PVT, stock.unit with VKoodi, stock.description with TKoodi and
     * stock.name with TSop; TextUtils.equals treats two nulls as equal, so a result and a stock
     * both missing a code still match.
     */
    public boolean transportReceiptsBelongsToResult(Stock stock) {
        if (stock == null) {
            return false;
        }
        return TextUtils.equals(stock.tsop, PVT) && TextUtils.equals(stock.unit, VKoodi) &&
                TextUtils.equals(stock.description, TKoodi) && TextUtils.equals(stock.name, TSop);
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }

        if (o instanceof StorageAmountsSearchResult) {
            StorageAmountsSearchResult rhs = (StorageAmountsSearchResult) o;
            return rhs.PVT.equals(PVT) &&
                    rhs.VKoodi.equals(VKoodi) &&
                    rhs.TKoodi.equals(TKoodi) &&
                    rhs.TPiste.equals(TPiste) &&
                    rhs.TSop.equals(TSop);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Uses the same five fields as equals so equal results hash alike; StorageId and the
        // amounts take no part.
        int result = 17;
        result = 31 * result + PVT.hashCode();
        result = 31 * result + VKoodi.hashCode();
        result = 31 * result + TKoodi.hashCode();
        result = 31 * result + TPiste.hashCode();
        result = 31 * result + TSop.hashCode();
        return result;
    }
}
