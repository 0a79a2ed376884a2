package com.melletor.karttaselaincore.database.sync;

/**
 * One row of the multi_codes table: a code (Koodi), its text (Selite) and group (Ryhma).
 */
public class MultiCode {

    public String koodi;
    public String mLaki;
    public String lsLaki;
    public String arvEl;
    public String lisa;
    public String selite;
    public String seliteSwe;
    public String lakiSeli;
    public String rauh;
    public String ryhma;
}
