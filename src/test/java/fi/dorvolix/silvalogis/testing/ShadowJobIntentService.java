package fi.dorvolix.silvalogis.testing;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.JobIntentService;
import java.util.ArrayDeque;
import java.util.Deque;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric keeps the work items that JobIntentService hands to the JobScheduler nowhere, so the
 * enqueued intents are queued here and {@link AppTestSupport#runServices()} runs them as the platform would.
 */
@Implements(JobIntentService.class)
public class ShadowJobIntentService {

    static final Deque<Intent> queued = new ArrayDeque<>();

    @Implementation
    public static void enqueueWork(Context context, Class<?> cls, int jobId, Intent work) {
        enqueueWork(context, new ComponentName(context, cls), jobId, work);
    }

    @Implementation
    public static void enqueueWork(Context context, ComponentName component, int jobId, Intent work) {
        synchronized (queued) {
            queued.add(new Intent(work).setComponent(component));
        }
    }
}
