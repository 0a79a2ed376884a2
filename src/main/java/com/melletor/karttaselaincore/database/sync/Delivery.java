package com.melletor.karttaselaincore.database.sync;

import jsqlite.Stmt;

/**
 * Delivery point record.
 */

public class Delivery implements Cloneable {
    /**
     * Table columns V1 version.
     */
    public static String columnsV1 = "id,PVT,VKoodi,VSeli,KaantoOk,KuljKelp,AlkaenPv,VMemo,ValiVarOk,"
			+ "Kulkalu,AurausOk,Varsuunta,Varlaatu,KuljetusKielto,VarastoitavatJakeet,local_change";

    /**
     * Table columns V2 version.
     */
    public static String columnsV2 = "id,PVT,VKoodi,VSeli,KaantoOk,KuljKelp,AlkaenPv,VMemo,ValiVarOk,"
			+ "Kulkalu,AurausOk,Varsuunta,Varlaatu,KuljetusKielto,VarastoitavatJakeet,TurningPlace,VarastoPainorajoitus,Painorajoitus,local_change";
    /**
     * Logger tag.
     */
    private static final String TAG = "p";

    /**
     * Row ID.
     */
    public String id;
    /**
     * Harvest block code.
     */
    public String pvt;
    /**
     * Storage ID.
     */
    public String vKoodi;
    /**
     * Storage name.
     */
    public String vSeli;
    /**
     * Possibility to turn.
     */
    public Boolean kaantoOk;
    /**
     * Transport suitability.
     */
    public Integer kuljKelp;
    /**
     * Start date.
     */
    public Long alkaenPv;
    /**
     * Free text comments.
     */
    public String vMemo;
    /**
     * Intermediate storing allowed.
     */
    public Boolean valiVarOk;
    /**
     * Kulkalu value.
     */
    public Integer kulkalu;
    /**
     * Snow plowing of the field road.
     */
    public Boolean aurausOk;
    /**
     * Storage direction.
     */
    public Integer varsuunta;
    /**
     * Storage quality.
     */
    public Integer varlaatu;
    /**
     * Prohibition of transportation.
     */
    public Boolean kuljetusKielto;
    /**
     * Materials stored.
     */
    public Integer varastoitavatJakeet;
    /**
     * Local change.
     */
    public String localChange;

	/**
	 * Possibility to turn.
	 */
	public Integer turningPlace;

	/**
	 * Storage weight limit.
	 */
	public Boolean varastoPainorajoitus;

	/**
	 * Weight limit.
	 */
	public Integer painorajoitus;

    /**
     * This is a shallow copy. Every field is a String or a boxed value, so the copy shares no
     * mutable state.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    /**
     * Records are equal when harvest block code and storage ID match; all other fields are
     * ignored. pvt must be non-null on this object.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Delivery) {
            Delivery other = (Delivery) obj;
            return pvt.equals(other.pvt) && vKoodi.equals(other.vKoodi);
        }

        return false;
    }

    /**
     * Hash code built from harvest block code and storage ID, consistent with equals.
     */
    @Override
    public int hashCode() {
        int result = pvt == null ? 0 : pvt.hashCode();
        return 31 * result + (vKoodi == null ? 0 : vKoodi.hashCode());
    }

    /**
     * version picks the column layout. Below 2, the query must select columnsV1 in that order; 2
     * and above, columnsV2.
     */
    public static Delivery fromCursor(Stmt c, int version) {
        Delivery delivery = new Delivery();

        delivery.id = c.column_string(0);
        delivery.pvt = c.column_string(1);
        delivery.vKoodi = c.column_string(2);
        delivery.vSeli = c.column_string(3);
        // Boolean columns are true only for a stored 1; any other value gives false.
        delivery.kaantoOk = c.column_int(4) == 1;
        delivery.kuljKelp = c.column_int(5);
        delivery.alkaenPv = c.column_long(6);
        delivery.vMemo = c.column_string(7);
        delivery.valiVarOk = c.column_int(8) == 1;
        delivery.kulkalu = c.column_int(9);
        delivery.aurausOk = c.column_int(10) == 1;
        delivery.varsuunta = c.column_int(11);
        delivery.varlaatu = c.column_int(12);
        delivery.kuljetusKielto = c.column_int(13) == 1;
        delivery.varastoitavatJakeet = c.column_int(14);

        // local_change is the last column in both layouts: index 15 in V1, 18 in V2.
        int localChangeColumnIndex = 15;
        if (version >= 2) {
            delivery.turningPlace = c.column_int(15);
            delivery.varastoPainorajoitus = c.column_int(16) == 1;

            // The weight limit stays null when the column is NULL. The other integer columns are
            // read without this check.
            if (c.column(17) != null) {
                delivery.painorajoitus = c.column_int(17);
            }
            localChangeColumnIndex = 18;
        }

        delivery.localChange = c.column_string(localChangeColumnIndex);

        return delivery;
    }
}
