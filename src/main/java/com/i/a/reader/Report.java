/*
 * Holds a parsed result file's header text, dates and item lists. KtrReader and MachineXmlReader
 * set only header fields and dates, so the list fields stay null unless PrdReader fills them.
 */
package com.i.a.reader;

import java.util.ArrayList;
import java.util.Date;

public class Report {

    public String title;
    public String description;
    public String userId;
    public String code;
    public String serial;
    public String version;
    public String fileName;
    public ArrayList<Measurement> measurements;
    public ArrayList<Sample> samples;
    public ArrayList<Channel> channels;
    public String format;
    public ArrayList<DateEntry> entries;

    public Date startDate;
    public Date endDate;
    public Date modifiedDate;


    public Date getStartDate(){
        return this.startDate;
    }

}
