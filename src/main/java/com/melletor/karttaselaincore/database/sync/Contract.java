package com.melletor.karttaselaincore.database.sync;

import java.util.Date;

/**
 * Contract record.
 */

public class Contract {
    /**
     * Logger tag.
     */
    private static final String TAG = "u";

    /**
     * Row ID.
     */
    public String id;
    /**
     * Harvest block code.
     */
    public String pvt;
    /**
     * Code.
     */
    public String reference;
    /**
     * Title.
     */
    public String title;
    /**
     * Party.
     */
    public String party;
    /**
     * Version.
     */
    public Integer version;
    /**
     * Start date.
     */
    public Date startDate;
    /**
     * End date.
     */
    public Date endDate;
    /**
     * Signed flag.
     */
    public Boolean signedFlag;
    /**
     * Created date.
     */
    public Date createdDate;
    /**
     * Site.
     */
    public String site;
    /**
     * Remark.
     */
    public String remark;
    /**
     * Text.
     */
    public String text;
    /**
     * Closed flag.
     */
    public Boolean closedFlag;
    /**
     * Sent flag.
     */
    public Boolean sentFlag;
    /**
     * Active flag.
     */
    public Boolean activeFlag;
    /**
     * Status.
     */
    public String status;
}
