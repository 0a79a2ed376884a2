package com.melletor.karttaselaincore.database.sync;

/**
 * One row of the value_lists table: a code (Tunniste) of a list (Ryhma) and its text (Selite).
 */
public class ValueList {

    public String tunnisteAbc;
    public String tunniste;
    public String esitJar;
    public String ryhma;
    public String selite;
    public String rTunnisteAbc;
    public String rSelite;
    public String ryhmaSelite;
    public String ryhmaSeliteSv;
}
