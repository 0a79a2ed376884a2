package com.i.a.reader;

import java.util.Date;

/**
 * Represents a date entry
 */
public class DateEntry {

    public String name;
    /**
     * Filled by PrdReader from ~121 5, or with the time of reading when that value is missing or
     * does not parse.
     */
    public Date date;
}
