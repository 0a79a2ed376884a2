/*
 * Applies a work-state change for one resource on one worksite. updateWorkState reloads the stored
 * row, picks at most one of three updates from its flags and the stored status, writes that update
 * and starts a sync, and then copies every field of the stored row into this object.
 */
package com.melletor.karttaselaincore.database.sync;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.melletor.karttaselaincore.sync.SyncManager;

import java.util.Date;

public class LohkoResource {
    public Integer id;
    public String worksiteCode;
    public String resourceCode;
    public Date workStartedAt;
    public Date workDoneAt;
    public Boolean done;
    public String status;
    public Boolean active;
    public Date cancelledAt;
    public Boolean locked;

    private final static String logTag = "i";

    public void updateWorkState(Context context, boolean startWork, boolean workDone, SyncDatabase database) {
        // Decisions use the freshly loaded row, not this object's fields; resourceCode must be a
        // decimal integer string or Integer.valueOf throws NumberFormatException.
        LohkoResource lr = database.getLohkoResource(Integer.valueOf(resourceCode), worksiteCode);
        // A null stored status counts as 0. The branches below are exclusive and checked in order:
        // with workDone true and stored status 32 the first sets 50, while with stored status 50
        // workDone is passed over and startWork alone can still set 32.
        int status = (lr.status != null) ? Integer.valueOf(lr.status) : 0;
        // Do stateful update
        if (workDone && status != 40 && status != 50) {
            lr.done = true;
            lr.status = String.valueOf(50);
            lr.workDoneAt = new Date();
            Log.d(logTag, "LohkoResource (" + this.id + ") work done.");
            database.updateLohkoResource(lr);

            SyncManager.runSync(context);
        } else if (startWork && status != 32) {
            lr.status = String.valueOf(32);
            lr.workStartedAt = new Date();
            Log.d(logTag, "LohkoResource (" + this.id + ") work started.");
            database.updateLohkoResource(lr);

            SyncManager.runSync(context);
        } else if (!startWork && !workDone && !TextUtils.isEmpty(this.status)) {
            // cancel all work
            lr.status = String.valueOf(32);
            // Reached only when both flags are false and this object's own status is non-empty:
            // the stored status becomes 32 and done is cleared.
            lr.done = false;
            Log.d(logTag, "LohkoResource (" + this.id + ") work cancelled.");
            database.updateLohkoResource(lr);

            SyncManager.runSync(context);
        }

        // Read back possible modifications
        this.id = lr.id;
        this.worksiteCode = lr.worksiteCode;
        this.resourceCode = lr.resourceCode;
        this.workStartedAt = lr.workStartedAt;
        this.workDoneAt = lr.workDoneAt;
        this.done = lr.done;
        this.status = lr.status;
        this.active = lr.active;
        this.cancelledAt = lr.cancelledAt;
        this.locked = lr.locked;
    }
}
