package fi.dorvolix.silvalogis.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.JobIntentService;
import backend.BackendServer;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Shared test helpers: the backend stand-in with a seed the test gives, and the services the app starts. */
public final class AppTestSupport {

    private AppTestSupport() {
    }

    /** Starts the backend stand-in (stubs/backend) on a fresh store filled from the given seed JSON. */
    public static void startBackend(String seedJson) throws Exception {
        BackendServer.stop();
        File dir = Files.createTempDirectory("backend").toFile();
        File seed = new File(dir, "seed.json");
        Files.write(seed.toPath(), seedJson.getBytes(StandardCharsets.UTF_8));
        BackendServer.start(seed, new File(dir, "data"));
    }

    public static void stopBackend() {
        BackendServer.stop();
    }

    /** The app's singletons that hold a context; the next test's application builds them anew. */
    private static final String[] SINGLETONS = {
        "com.melletor.karttaselaincore.provider.SyncDataProvider",
        "fi.dorvolix.silvalogis.broadcast.UpdateNotificationReceiver",
        "fi.dorvolix.silvalogis.migration.database.LegacyDatabase",
        "com.melletor.karttaselaincore.database.features.FeatureDatabase",
        "com.melletor.karttaselaincore.database.offlinemaps.MapStore",
        "com.melletor.karttaselaincore.database.sync.SyncDatabase",
        "com.melletor.karttaselaincore.database.sync.SyncDatabase2",
        "com.melletor.karttaselaincore.database.sync.changes.change_notifications.NotificationDatabase",
        "com.melletor.karttaselaincore.wfs.WfsFeatureCache",
        "com.melletor.karttaselaincore.offline.TileTaskPool",
        "com.melletor.karttaselaincore.routes.RouteRecordingManager",
        "com.melletor.karttaselaincore.routes.RouteRecorder",
    };

    /** Classes that keep the first preferences object or a parsed setting in a static field. */
    private static final String[] CACHES = {
        "com.melletor.karttaselaincore.settings.CorePreferences",
        "com.melletor.karttaselaincore.settings.GlobalPreferences",
        "com.melletor.karttaselaincore.settings.AppSettings",
        "fi.dorvolix.silvalogis.preferences.AppPreferences",
    };

    /**
     * Call after each test that starts the app (surefire gives each test class its own JVM, and the
     * tests of one class share it): stops the sync data provider's timers, forgets the app's
     * singletons and the queued service work, so the next test's application starts clean.
     */
    public static void resetApp() throws Exception {
        synchronized (ShadowJobIntentService.queued) {
            ShadowJobIntentService.queued.clear();
        }
        for (String name : SINGLETONS) {
            Class<?> type = Class.forName(name);
            for (java.lang.reflect.Field field : type.getDeclaredFields()) {
                if (java.lang.reflect.Modifier.isStatic(field.getModifiers()) && field.getType() == type) {
                    field.setAccessible(true);
                    Object instance = field.get(null);
                    if (instance != null) {
                        for (java.lang.reflect.Field f : type.getDeclaredFields()) {
                            if (java.util.concurrent.ExecutorService.class.isAssignableFrom(f.getType())) {
                                f.setAccessible(true);
                                ((java.util.concurrent.ExecutorService) f.get(instance)).shutdownNow();
                            }
                        }
                    }
                    field.set(null, null);
                }
            }
        }
        for (String name : CACHES) {
            for (java.lang.reflect.Field field : Class.forName(name).getDeclaredFields()) {
                if (java.lang.reflect.Modifier.isStatic(field.getModifiers()) && !java.lang.reflect.Modifier.isFinal(field.getModifiers())
                        && (field.getType() == android.content.SharedPreferences.class || field.getName().startsWith("cached"))) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        java.lang.reflect.Field provider = Class.forName("com.melletor.karttaselaincore.sync.SyncManager")
                .getDeclaredField("dataProvider");
        provider.setAccessible(true);
        provider.set(null, null);
    }

    /**
     * Runs what the app started until nothing is left: the work enqueued to JobIntentServices and the
     * intents started to IntentServices and other services, each on a service created as the platform
     * would create it, with the main looper idled in between.
     */
    public static void runServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (int round = 0; round < 200; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent work;
            synchronized (ShadowJobIntentService.queued) {
                work = ShadowJobIntentService.queued.poll();
            }
            if (work != null) {
                JobIntentService service = (JobIntentService) Robolectric.buildService(
                        Class.forName(work.getComponent().getClassName()).asSubclass(Service.class), work).create().get();
                invoke(service, JobIntentService.class, "onHandleWork", work);
                continue;
            }
            Intent started = shadowOf(app).getNextStartedService();
            if (started == null) {
                return;
            }
            Class<? extends Service> type = Class.forName(started.getComponent().getClassName()).asSubclass(Service.class);
            if (IntentService.class.isAssignableFrom(type)) {
                Service service = Robolectric.buildService(type, started).create().get();
                invoke(service, IntentService.class, "onHandleIntent", started);
                service.onDestroy();
            } else {
                Robolectric.buildService(type, started).create().startCommand(0, 1);
            }
        }
        throw new AssertionError("services kept starting each other");
    }

    /** Calls the service's own override of a protected handler, as the platform's worker thread would. */
    private static void invoke(Object target, Class<?> declaring, String name, Intent intent) throws Exception {
        for (Class<?> c = target.getClass(); c != declaring; c = c.getSuperclass()) {
            try {
                Method method = c.getDeclaredMethod(name, Intent.class);
                method.setAccessible(true);
                method.invoke(target, intent);
                return;
            } catch (NoSuchMethodException e) {
                // declared further up
            }
        }
        throw new AssertionError(target.getClass() + " has no " + name);
    }
}
