package fi.dorvolix.silvalogis.migration;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import com.melletor.karttaselaincore.utils.StorageFolders;
import fi.dorvolix.silvalogis.migration.legacy.LegacyPreferences;
import fi.dorvolix.silvalogis.preferences.AppPreferences;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Test data of the legacy app (its "userdata" database and its preferences file), and the caches to forget between tests. */
public final class LegacyData {

    private LegacyData() {
    }

    /** One place and one hidden route of two points, in microdegrees as the legacy app stored them. */
    public static void writeDatabase(Context context) {
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(StorageFolders.getUserDataFolder(context), null);
        db.execSQL("CREATE TABLE waypoints (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, lat INTEGER, lon INTEGER, visible INTEGER)");
        db.execSQL("CREATE TABLE routes (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, visible INTEGER)");
        db.execSQL("CREATE TABLE routepoints (_id INTEGER PRIMARY KEY AUTOINCREMENT, routeid INTEGER, pointorder INTEGER, lat INTEGER, lon INTEGER, altitude REAL, time INTEGER)");
        db.execSQL("INSERT INTO waypoints (title, lat, lon, visible) VALUES ('Kota', 64867417, 25029790, 1)");
        db.execSQL("INSERT INTO routes (title, visible) VALUES ('Polku', 0)");
        db.execSQL("INSERT INTO routepoints (routeid, pointorder, lat, lon, altitude, time) VALUES (1, 2, 64100000, 25100000, NULL, NULL)");
        db.execSQL("INSERT INTO routepoints (routeid, pointorder, lat, lon, altitude, time) VALUES (1, 1, 64000000, 25000000, 100.4, 1500000000000)");
        db.setVersion(1);
        db.close();
    }

    /** The legacy preferences file with the given entries (xml lines inside map). */
    public static void writePreferences(Context context, String entries) throws Exception {
        File file = StorageFolders.getSharedPreferencesFile(context);
        file.getParentFile().mkdirs();
        String xml = "<?xml version='1.0' encoding='utf-8' standalone='yes' ?>\n<map>\n" + entries + "</map>\n";
        Files.write(file.toPath(), xml.getBytes(StandardCharsets.UTF_8));
    }

    /** One visible marker "Laavu" at 61.5, 23.75. */
    public static final String MARKER = "<string name=\"mapMarkers\">m1</string>\n"
            + "<string name=\"marker_title_m1\">Laavu</string>\n"
            + "<int name=\"marker_lat_m1\" value=\"61500000\" />\n"
            + "<int name=\"marker_lon_m1\" value=\"23750000\" />\n";

    /** The preference caches these classes keep in statics outlive a test's application. */
    public static void forgetCaches() throws Exception {
        for (Class<?> type : new Class<?>[] {AppPreferences.class, LegacyPreferences.class}) {
            for (Field field : type.getDeclaredFields()) {
                if (java.lang.reflect.Modifier.isStatic(field.getModifiers())
                        && field.getType() == android.content.SharedPreferences.class) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
    }
}
