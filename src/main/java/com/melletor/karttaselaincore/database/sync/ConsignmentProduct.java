package com.melletor.karttaselaincore.database.sync;

/**
 * One row of the consignment_contract_products table: a product (TuoteNo, name Ni) of a
 * consignment contract (OKoodi) and its delivery point (TPiste).
 */
public class ConsignmentProduct {

    public String id;
    public String oKoodi;
    public String tuoteNo;
    public String ni;
    public String ni2;
    public String yks;
    public String yks2;
    public Double maara;
    public Double hinta;
    public String kp;
    public String kpTili;
    public String tPiste;
    public String jarj1;
    public String hakOhje;
    public String hakOhje2;
    public Boolean kuljetusKielto;
    public Integer hintaryhma;
    public Integer tRyhma;
    public Boolean active;
    public Boolean lepo;
}
