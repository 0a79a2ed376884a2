/*
 * Collects the route features of one machine at one worksite and derives summary values from them.
 * These are a key, the earliest creation time, the latest update time and the sum of the features'
 * getArea values. The Machine record is looked up in SyncDatabase on first request and cached in
 * the machine field.
 */
package fi.dorvolix.silvalogis.machine_routes;

import android.content.Context;

import com.melletor.karttaselaincore.database.sync.Machine;
import com.melletor.karttaselaincore.database.sync.Feature;
import com.melletor.karttaselaincore.database.sync.SyncDatabase;

import java.util.ArrayList;
import java.util.List;

public class MachineRouteGroup {

    String worksiteId;
    String machineId;
    Machine machine;

    List<Feature> entries = new ArrayList<Feature>();

    public MachineRouteGroup(String worksite, String machine) {
        this.worksiteId = worksite;
        this.machineId = machine;
    }

    /**
     * Key in the form worksite:machine, for example "W1:42". The list screen stores these keys as
     * the persisted selection.
     */
    public String getKey() {
        return worksiteId + ":" + machineId;
    }

    public Machine getMachine(Context c) {
        if(machine == null) {
            // A null lookup result is not cached, so each later call queries the database again.
            machine = SyncDatabase.getInstance(c).getMachine(machineId);
        }

        return machine;
    }

    /**
     * With no entries this returns Long.MAX_VALUE.
     */
    public long getStartTime() {
        long time = Long.MAX_VALUE;
        for(Feature e : entries) {
            time = Math.min(e.createdAt, time);
        }
        return time;
    }

    /**
     * With no entries this returns 0, which the adapter's endTime > 0 check treats as having no
     * end time.
     */
    public long getEndTime() {
        long endTime = 0;
        for(Feature e : entries) {
            endTime = Math.max(e.updatedAt, endTime);
        }
        return endTime;
    }

    public double getTotalLength(Context c) {
        double sum = 0;
        for(Feature e : entries) {
            sum += e.getArea(c);
        }
        return sum;
    }
}
