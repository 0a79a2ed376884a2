/*
 * Plain holder for one resource amount entry, with public fields and no behaviour; the numeric
 * fields are boxed types, so each may be null when not set.
 */
package com.melletor.karttaselaincore.database.sync;

import java.util.Date;

public class ResourceAmount {
    private static final String logTag = "f";

    public String id;
    public String reference;
    public Integer serial;
    public Integer count;
    public Integer sequence;
    public String name;
    public String code;
    public String description;
    public String amountType;
    public Integer level;
    public Integer quantity;
    public Double amount;
    public String unit;
    public Date date;
    public String note;
    public Boolean active;
    public String owner;
    public Integer rowNumber;
}
