package com.melletor.karttaselaincore.database.sync;

/**
 * The forest owner's contact details of a worksite, one row of the worksites table found by
 * Hankenum.
 */
public class ForestOwner {

    public String hankenum;
    public String vastuu;
    public String nimi1A;
    public String nimi1B;
    public String los;
    public String pno;
    public String ptp;
    public String puhKoti;
    public String puhTyo;
    public String puhMatka;
    public String omNumero;
}
