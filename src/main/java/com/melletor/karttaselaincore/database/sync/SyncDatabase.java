/*
 * Gives the rest of the app one access layer over the SpatiaLite sync database file. getDatabase
 * opens the file lazily from StorageFolders and, on first open, registers the worksite geometry
 * column and the ETRS89-GK projections. Every query and save method then uses that one shared
 * Database connection. Reads build SQL text and map result columns by position into model objects,
 * while most writes go through SqlStatementBuilder with bound values and mark changed rows through
 * local_change and sync_status. Geometries are stored in SRID 3067 and converted to and from SRID
 * 4326 inside SQL, and close() drops the connection so the next call reopens the file.
 */
package com.melletor.karttaselaincore.database.sync;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.melletor.karttaselaincore.database.SqlStatementBuilder;
import com.melletor.karttaselaincore.database.sync.changes.ChangeDetector;
import com.melletor.karttaselaincore.settings.CorePreferences;
import com.melletor.karttaselaincore.sync.SyncManager;
import com.melletor.karttaselaincore.sync.SyncTypes;
import com.melletor.karttaselaincore.utils.GeoUtils;
import com.melletor.karttaselaincore.utils.StorageFolders;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LinearRing;
import com.vividsolutions.jts.geom.Polygon;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jsqlite.Database;
import jsqlite.Stmt;

/**
 * Methods catch jsqlite.Exception themselves and only log or print it, so callers see a failure
 * only as null, an empty list, false, zero or a default value, never as a thrown jsqlite
 * exception.
 */
public class SyncDatabase
{
    /**
     * Shared instance handed out by getInstance; it is created on the first call and reused
     * afterwards, and close() does not clear it.
     */
    private static SyncDatabase instance;
    /**
     * The log tag is taken from ChangeDetector's simple name, so log lines from this class appear
     * under that class's tag.
     */
    private static final String TAG = ChangeDetector.class.getSimpleName();

    /**
     * These column names are public, static and not final, so any class can read them, and a
     * reassignment changes the name for every reader at once.
     */
    public static String HarvestColumn = "hakk";
    public static String LeiTyColumn = "LeiTy";
    public static String KulkeTranColumn = "kulkeTRAN";
    public static String QualityColumn = "Varlaatu";
    public static String TransportLoadColumn = "Kulkalu";
    public static String TreeColumn = "spuu";
    public static String DamageColumn = "kehilk";
    public static String ErrorColumn = "hohjaus";
    public static String ApprovalColumn = "erteilin";
    public static String MachineTypeColumn = "MachineType";
    public static String BlockStateColumn = "KLohkontila";
    public static String TurnColumn = "kaantoluo";
    public static String DirectionColumn = "Varsuunta";
    public static String ParticlesColumn = "jakeet";
    public static String ErToimColumn = "ErToim";

    /**
     * Used to find the sync file through StorageFolders and to read CorePreferences; getInstance
     * passes the application context here.
     */
    protected Context context;
    /**
     * The single open connection, shared by every method. It stays null until getDatabase opens
     * the file, and close() sets it back to null so the next use reopens it.
     */
    protected Database database;

    /**
     * Only stores the context; no file is opened until getDatabase is first called.
     */
    public SyncDatabase (Context context)
    {
        this.context = context;
    }

    /**
     * Passes the application context, so the long-lived singleton does not keep an Activity or
     * other short-lived context alive. Later calls ignore their argument and return the first
     * instance.
     */
    public static SyncDatabase getInstance (Context context)
    {
        if (instance == null)
        {
            instance = new SyncDatabase(context.getApplicationContext());
        }

        return instance;
    }

    /**
     * Returns the shared connection, opening it on first use. The result is null when the sync
     * file does not exist, or when opening it throws, because the field then stays null.
     */
    public Database getDatabase ()
    {
        try
        {
            // The file is checked on every call, before the cached field. After deleteDatabase
            // removes the file, this returns null even while the field still holds an open
            // connection.
            if (!isDatabaseFile())
            {
                return null;
            }

            // Opening and the spatial setup run only once, while the field is null; later calls
            // return the cached connection.
            if (database == null)
            {

                final File dbFile = StorageFolders.getSyncDbFile(context);

                Database opened = new Database();
                // The read-write flag is passed without the create flag, so SQLite opens only an
                // existing file; the isDatabaseFile check above has already confirmed it exists.
                opened.open(dbFile.getAbsolutePath(), jsqlite.Constants.SQLITE_OPEN_READWRITE);
                // The field is set before getVersionInfo runs. getVersionInfo calls getDatabase,
                // and with the field already non-null that nested call returns at once instead of
                // trying to open the file again and recursing.
                database = opened;
                String versionInfo = getVersionInfo();

                //Initialize spatial table if needed
                if (!hasProjection())
                {
                    // hasProjection looks only for SRID 50031, the last zone this block inserts,
                    // so its presence is taken as a sign that the geometry column, the spatial
                    // index and all thirteen zones are already set up.
                    final String initializeGeometries = "SELECT RecoverGeometryColumn('worksite_geometries','wkb_geometry', 4326, 'MULTILINESTRING', 'XY');";
                    Stmt stmt = database.prepare(initializeGeometries);
                    // step() runs the SELECT so that the SpatiaLite function is executed; its
                    // returned value is not read.
                    stmt.step();
                    stmt.close();

                    final String spatialIndex = "SELECT CreateSpatialIndex('worksite_geometries','wkb_geometry');";
                    stmt = database.prepare(spatialIndex);
                    stmt.step();
                    stmt.close();

                    // Add the ETRS89-GK19FIN ... ETRS89-GK31FIN projections as SRIDs 50019 ... 50031
                    for (int i = 19; i <= 31; ++i)
                    {
                        // Each pass inserts one spatial_ref_sys row; for i = 19 the row has SRID
                        // 50019 (see buildSpatialRefSql).
                        String addSpatialRef = buildSpatialRefSql(i);
                        stmt = database.prepare(addSpatialRef);
                        stmt.step();
                        stmt.close();
                    }
                }

                // The version text is fetched once, right after the open, only for this debug
                // line.
                Log.d(TAG, "Opened sync database. Version info:" + versionInfo);
            }
        }
        catch (jsqlite.Exception e)
        {
            // If a setup statement fails after the open, the field already holds the connection,
            // so later calls skip this whole block and the setup is not tried again.
            e.printStackTrace();
        }

        return database;
    }

    /**
     * Returns true when a spatial_ref_sys row with SRID 50031 exists. It returns false both when
     * there is no such row and when the query throws, for example on a file without
     * spatial_ref_sys.
     */
    private boolean hasProjection ()
    {
        try
        {
            String checkQuery = "SELECT srid FROM spatial_ref_sys WHERE srid = 50031";
            Stmt stmt = database.prepare(checkQuery);
            boolean result = stmt.step();
            stmt.close();

            return result;

        }
        catch (jsqlite.Exception e)
        {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Builds one INSERT for spatial_ref_sys from a zone number. For zone 19 it produces SRID
     * 50019, the name 'ETRS89-GK19FIN', central meridian 19 and false easting 19500000. All text
     * values are already wrapped in single quotes before they go into the format.
     */
    private String buildSpatialRefSql (int zoneNumber)
    {
        final String format = "INSERT INTO spatial_ref_sys (srid, auth_name, auth_srid, ref_sys_name, proj4text, srtext) VALUES (%s, %s, %s, %s, %s, %s)";

        // The SRID is 50000 plus the zone, so zones 19 to 31 map to 50019 to 50031, the range
        // hasProjection relies on.
        int srid = 50000 + zoneNumber;
        String auth = "'NONE'";
        String ref_sys_name = "'ETRS89-GK" + zoneNumber + "FIN'";
        // The zone number is placed directly in front of "500000", so zone 25 gives +x_0=25500000;
        // the same joining appears in the false_easting parameter of srtext.
        String proj4text = String.format("'+proj=tmerc +lat_0=0 +lon_0=%s +k=1 +x_0=%s500000 +y_0=0 +ellps=GRS80 +units=m +no_defs'", zoneNumber, zoneNumber);
        String srtext = "'PROJCS[\"ETRS89-GK" + zoneNumber + "FIN\",GEOGCS[\"GRS 1980(IUGG, 1980)\",DATUM[\"unknown\",SPHEROID[\"GRS80\",6378137,298.257222101]],PRIMEM[\"Greenwich\",0],UNIT[\"degree\",0.0174532925199433]],PROJECTION[\"Transverse_Mercator\"],PARAMETER[\"latitude_of_origin\",0],PARAMETER[\"central_meridian\","+ zoneNumber + "],PARAMETER[\"scale_factor\",1],PARAMETER[\"false_easting\","+ zoneNumber + "500000],PARAMETER[\"false_northing\",0],UNIT[\"Meter\",1]]'";

        // The SRID fills both the srid and auth_srid columns, and auth_name is the literal 'NONE'.
        String addSpatialRef = String.format(format, srid, auth, srid, ref_sys_name, proj4text, srtext);
        return addSpatialRef;
    }
    /**
     * Add custom projection to database
     */
    public void initSpatialData ()
    {
        Database database = getDatabase();
        try
        {
            final String initializeGeometries = "SELECT RecoverGeometryColumn('worksite_geometries','wkb_geometry', 4326, 'MULTILINESTRING', 'XY');";
            Stmt stmt = database.prepare(initializeGeometries);
            stmt.step();
            stmt.close();

            final String spatialIndex = "SELECT CreateSpatialIndex('worksite_geometries','wkb_geometry');";
            stmt = database.prepare(spatialIndex);
            stmt.step();
            stmt.close();

            for (int i = 19; i <= 31; ++i)
            {
                String addSpatialRef = buildSpatialRefSql(i);
                stmt = database.prepare(addSpatialRef);
                stmt.step();
                stmt.close();
            }
        }
        catch (jsqlite.Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Closes and forgets the shared connection, so the next getDatabase call opens the file again.
     * Calling it when nothing is open still releases SyncDatabase2.
     */
    public void close ()
    {
        if (database != null)
        {
            try
            {
                database.close();
            }
            catch (jsqlite.Exception e)
            {
                e.printStackTrace();
            }

            // The field is cleared even when close() throws, so a failed close never leaves a
            // stale handle cached.
            database = null;
        }
        // SyncDatabase2 opens the same file: released too, so its next use opens the new or a fresh file.
        SyncDatabase2.getInstance(context).close();
    }

    /**
     * Deletes only the file; the cached connection is left as it is. From then on getDatabase
     * returns null because its file check fails first.
     */
    public void deleteDatabase ()
    {
        final File dbFile = StorageFolders.getSyncDbFile(context);
        dbFile.delete();
    }

    /**
     * True only for an existing regular file at the sync path; a directory at that path counts as
     * missing.
     */
    public boolean isDatabaseFile ()
    {
        final File dbFile = StorageFolders.getSyncDbFile(context);
        return dbFile.isFile();
    }

    /**
     * Reads schema_version from db_info and falls back to 1 when there is no such row or the query
     * throws, for example when db_info does not exist. getStorage, getStorageFromTable,
     * saveStorage and updateStorage use it to choose their column lists.
     */
    public int getSchemaVersion ()
    {
        Database database = getDatabase();
        int emptyVersion = 1;

        try
        {
            StringBuilder getSchemaVersionQuery = new StringBuilder();
            getSchemaVersionQuery.append("SELECT property_value FROM db_info WHERE property_name='schema_version'");
            Stmt stmt = database.prepare(getSchemaVersionQuery.toString());
            if (stmt.step())
            {
                // A value that is not a whole number makes parseInt throw NumberFormatException,
                // which is not caught here and reaches the caller.
                emptyVersion = Integer.parseInt(stmt.column_string(0));
            }
            stmt.close();
        }
        catch (jsqlite.Exception e)
        {
            //return empty version
        }

        return emptyVersion;
    }

    /**
     * Returns the SQLite and SpatiaLite version text for logging, or an empty string if the query
     * fails or yields no row. getDatabase calls it during the open, after setting the field.
     */
    public String getVersionInfo ()
    {
        StringBuilder info = new StringBuilder();
        Database database = getDatabase();
        StringBuilder versionQuery = new StringBuilder();
        versionQuery.append("SELECT ").append("sqlite_version(), ").append("spatialite_version(), ").append("spatialite_target_cpu()");
        try
        {
            Stmt stmt = database.prepare(versionQuery.toString());
            if (stmt.step())
            {
                info.append("SQLite version: ");
                info.append(stmt.column_string(0));
                info.append(", Spatialite version: ");
                info.append(stmt.column_string(1));
                info.append(", Spatialite cpu: ");
                info.append(stmt.column_string(2));
            }
            stmt.close();
        }
        catch (jsqlite.Exception e)
        {
            e.printStackTrace();
        }
        return info.toString();
    }

    /**
     * Starts an explicit transaction on the shared connection; statements run through it stay
     * uncommitted until commitTransaction. A failure is only printed, so the caller cannot tell
     * whether the transaction began.
     */
    public void beginTransaction ()
    {
        Database database = getDatabase();

        try
        {
            final String beginTransactionSql = "BEGIN TRANSACTION";
            Stmt stmt = database.prepare(beginTransactionSql);
            stmt.step();
            stmt.close();
        }
        catch (jsqlite.Exception e)
        {
            e.printStackTrace();
        }

    }


    /**
     * Commits the transaction begun by beginTransaction. A failure, such as no open transaction,
     * is only printed.
     */
    public void commitTransaction ()
    {
        Database database = getDatabase();

        try
        {

            final String commitTransactionSql = "COMMIT TRANSACTION";
            Stmt stmt = database.prepare(commitTransactionSql);
            stmt.step();
            stmt.close();
        }
        catch (jsqlite.Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Starts a sync only when an auth token is stored and full sync is enabled in CorePreferences;
     * otherwise it returns without doing anything.
     */
    public void triggerSync ()
    {
        if (!CorePreferences.hasAuthToken(context) || !CorePreferences.isFullSyncEnabled(context))
        {
            return;
        }

        SyncManager.runSync(context);
    }

    /**
     * Lists lohko_resources rows, filtered by whichever of resourceId and pvt is non-null; with
     * both null every row is returned. Rows are sorted by PVT and then WorkDone, and an empty list
     * is returned on error.
     */
    public ArrayList<LohkoResource> getLohkoResources (Integer resourceId, String pvt)
    {
        Database database = getDatabase();
        StringBuilder recordsQuery = new StringBuilder();
        StringBuilder baseQuery = new StringBuilder();
        baseQuery.append("SELECT ").append("LohkoResourceId,").append("PVT,").append("ResourceId,").append("WorkStartDate,").append("WorkEndDate,")
                 .append("WorkDone,").append("WorkState,").append("Published,").append("PublishedDate,").append("Locked")
                 .append(" from lohko_resources");

        // The WHERE keyword is added only when at least one filter is given, and AND is added only
        // when both are, so every null combination yields valid SQL.
        if (resourceId != null || pvt != null)
        {
            baseQuery.append(" where ");

            if (resourceId != null)
            {
                baseQuery.append("ResourceId").append(" = ").append("'" + resourceId + "'");
                if (pvt != null)
                {
                    baseQuery.append(" AND ");
                }
            }

            if (pvt != null)
            {
                baseQuery.append("PVT").append(" = ").append("'" + pvt + "'");
            }
        }

        // Ordering by PVT and then WorkDone keeps each site's rows together, with rows whose
        // WorkDone is NULL or 0 before those with 1.
        baseQuery.append(" ORDER BY ").append("PVT").append(",").append("WorkDone");
        recordsQuery = baseQuery;

        ArrayList<LohkoResource> tuples = new ArrayList<>();

        try
        {
            Stmt stmt = database.prepare(recordsQuery.toString());

            while (stmt.step())
            {
                LohkoResource record = new LohkoResource();
                // Columns are read by position, so they must follow the SELECT list above: 0
                // LohkoResourceId, 1 PVT, 2 ResourceId, and so on up to 9 Locked.
                record.id = stmt.column_int(0);
                record.worksiteCode = stmt.column_string(1);
                record.resourceCode = stmt.column_string(2);

                // Dates are stored as epoch milliseconds. A NULL column leaves the field null
                // instead of becoming a Date at time zero.
                if (stmt.column(3) != null)
                {
                    record.workStartedAt = new Date(stmt.column_long(3));
                }

                if (stmt.column(4) != null)
                {
                    record.workDoneAt = new Date(stmt.column_long(4));
                }

                // Only a stored 1 counts as true; 0, NULL and any other number read as false.
                record.done = stmt.column_int(5) == 1;
                record.status = stmt.column_string(6);
                // Published is read into active and PublishedDate into cancelledAt;
                // updateLohkoResource writes the same fields back to the same columns.
                record.active = stmt.column_int(7) == 1;

                if (stmt.column(8) != null)
                {
                    record.cancelledAt = new Date(stmt.column_long(8));
                }

                record.locked = stmt.column_int(9) == 1;

                tuples.add(record);
            }

            stmt.close();
        }
        catch (jsqlite.Exception e)
        {
            Log.e(TAG, "Failed get lohko resources, error: " + e.toString());
        }

        return tuples;
    }

    /**
     * Returns the single row for one resource and PVT, or null when none matches or the query
     * fails. Both values are placed in the text, so a null argument becomes the literal 'null' and
     * matches nothing.
     */
    public LohkoResource getLohkoResource (Integer resourceId, String pvt)
    {
        Database database = getDatabase();
        StringBuilder baseQuery = new StringBuilder();

            baseQuery.append("SELECT ").append("LohkoResourceId,").append("PVT,").append("ResourceId,").append("WorkStartDate,").append("WorkEndDate,").append("WorkDone,").append("WorkState,").append("Published,").append("PublishedDate,").append("Locked").append(" from lohko_resources where ")
                    .append("ResourceId").append(" = ").append("'" + resourceId + "'")
                    .append(" AND ").append("PVT").append(" = ").append("'" + pvt + "'");


        // With several matching rows only the first is kept, and ascending WorkDone puts NULL
        // first, then 0, then 1, so an unfinished row is preferred over a finished one.
        baseQuery.append(" ORDER BY ").append("WorkDone");

        LohkoResource tuple = null;

        try
        {
            Stmt stmt = database.prepare(baseQuery.toString());

            if (stmt.step())  {
                tuple = new LohkoResource();
                tuple.id = stmt.column_int(0);
                tuple.worksiteCode = stmt.column_string(1);
                tuple.resourceCode = stmt.column_string(2);

                if (stmt.column(3) != null)
                {
                    tuple.workStartedAt = new Date(stmt.column_long(3));
                }

                if (stmt.column(4) != null)
                {
                    tuple.workDoneAt = new Date(stmt.column_long(4));
                }

                tuple.done = stmt.column_int(5) == 1;
                tuple.status = stmt.column_string(6);
                tuple.active = stmt.column_int(7) == 1;

                if (stmt.column(8) != null)
                {
                    tuple.cancelledAt = new Date(stmt.column_long(8));
                }

                tuple.locked = stmt.column_int(9) == 1;
            }

            stmt.close();
        }
        catch (jsqlite.Exception e)
        {
            Log.e(TAG, "Failed get lohko resource, error: " + e.toString());
        }

        return tuple;
    }

    /**
     * Writes back the editable fields of one lohko_resources row, found by PVT and
     * LohkoResourceId, and returns how many rows changed: 0 when no row matches.
     */
    public int updateLohkoResource (LohkoResource record)
    {
        SqlStatementBuilder sqlBuilder = new SqlStatementBuilder(getDatabase());
        sqlBuilder.append("UPDATE ").append("lohko_resources").append(" SET ");
        // A null Date is bound as NULL, while a set Date is stored as epoch milliseconds, the same
        // form getLohkoResources reads.
        sqlBuilder.appendBind("WorkStartDate = ?,", record.workStartedAt != null ? record.workStartedAt.getTime() : null);
        sqlBuilder.appendBind("WorkEndDate = ?,", record.workDoneAt != null ? record.workDoneAt.getTime() : null);
        sqlBuilder.appendBind("WorkDone = ?,", record.done);
        sqlBuilder.appendBind("WorkState = ?,", record.status);
        sqlBuilder.appendBind("Published = ?,", record.active);
        sqlBuilder.appendBind("PublishedDate = ?,", record.cancelledAt != null ? record.cancelledAt.getTime() : null);
        sqlBuilder.appendBind("Locked = ?,", record.locked);
        // Sets local_change to the updated ChangeType and sync_status to NULL, the same pair that
        // updateStorage and deleteTransportReceipt write when they change a row.
        sqlBuilder.appendBind("local_change = ?,", SyncTypes.ChangeType.updated.toString());
        sqlBuilder.append("sync_status = NULL");
        // Only PVT and id identify the row; ResourceId is not part of the WHERE clause, so it
        // cannot be changed through this method.
        sqlBuilder.append(" WHERE ").append("PVT").appendBind(" = ?", record.worksiteCode);
        sqlBuilder.append(" AND ").append("LohkoResourceId").appendBind(" = ?", record.id);
        int rowsChanged = sqlBuilder.execute();
        // Zero changed rows is logged as an error but still returned, so callers must check the
        // count themselves.
        if (rowsChanged < 1)
        {
            Log.e(TAG, "Failed to update LohkoResource to DB.");
        }

        return rowsChanged;
    }

    /**
     * Returns the sites attached to a resource, or null when the sync file is missing. It first
     * collects PVT codes, then loads each site with a separate getLohko call, one extra query per
     * row.
     */
    public ArrayList<WorkSite> getLohkosForResource (int resourceId)
    {
        Database database = getDatabase();
        if (database == null)
        {
            return null;
        }

        StringBuilder baseQuery = new StringBuilder();
        // Only published resource links on sites whose UusiTMaa and PValmis are both 0 are listed,
        // and the join stops after 1000 PVT rows.
        baseQuery.append("SELECT lohkos.PVT").append(" FROM lohkos, lohko_resources")
                .append(" WHERE ").append("ResourceId").append(" = ").append(resourceId).append(" AND lohkos.PVT = lohko_resources.PVT")
                .append(" AND UusiTMaa = 0 AND PValmis = 0")
                .append(" AND Published = 1")
                .append(" LIMIT 1000");

        ArrayList<WorkSite> tuples = new ArrayList<>();

        try
        {
            Stmt stmt = database.prepare(baseQuery.toString());

            while (stmt.step())
            {
                // A PVT that getLohko cannot load, giving null, is skipped rather than added, so
                // the list can be shorter than the number of joined rows.
                WorkSite tuple = getLohko(stmt.column_string(0));
                if (tuple != null)
                {
                    tuples.add(tuple);
                }
            }

            stmt.close();
        }
        catch (jsqlite.Exception e)
        {
            Log.e(TAG, "Failed get lohkos for resource, error: " + e.toString());
        }

        return tuples;
    }


    /**
     * Returns every site with the given HankeTun, newest timestamp first, each loaded through
     * getLohko; null when the sync file is missing.
     */
    public ArrayList<WorkSite> getLohkosForHankeTun (String hankeTun)
    {
        Database database = getDatabase();
        if (database == null)
        {
            return null;
        }

        StringBuilder baseQuery = new StringBuilder();
        baseQuery.append("SELECT ").append("PVT").append(" FROM ").append("lohkos").append(" WHERE ").append("HankeTun").append(" = ").append("'" + hankeTun + "'")
                .append(" ORDER BY ").append("timestamp").append(" DESC");

        ArrayList<WorkSite> tuples = new ArrayList<>();
        try
        {
            Stmt stmt = database.prepare(baseQuery.toString());
            while (stmt.step())
            {
                WorkSite tuple = getLohko(stmt.column_string(0));
                if (tuple != null)
                {
                    tuples.add(tuple);
                }
            }

            stmt.close();
        }
        catch (jsqlite.Exception e)
        {
            Log.e(TAG, "Failed get lohkos for HankeTun, error: " + e.toString());
        }

        return tuples;
    }

    /**
     * Loads one lohkos row by PVT and returns null when the file is missing, no row matches or the
     * query fails.
     */
    public WorkSite getLohko (String pvt)
    {
        Database database = getDatabase();
        WorkSite record = null;
        if (database == null)
        {
            return null;
        }

        StringBuilder recordQuery = new StringBuilder();
        recordQuery.append("SELECT ").append("id,").append("timestamp,").append("PVT,").append("HankeTun,").append("KorjLohko,").append("VaNum,").append("Pvm,").append("AsTun,").append("MyyNimi1,")
                .append("MyyNim2,").append("Los,").append("Pno,").append("Ptp,").append("Maa,").append("OmNum,").append("KaupTapa,").append("Huom,").append("KorjPv,").append("KorjKesto,")
                .append("KorjSuor,").append("KorjOk,").append("LahikPv,").append("LahikKesto,").append("LahiKSuor,").append("LahikOk,").append("PValmis,").append("TilaNimi,")
                .append("Kunta,").append("Kyla,").append("Talo,").append("Tila,").append("Mala,").append("KorjKelp,").append("TmKuvaus,").append("UusiTMaa,").append("MKIlmPvm,")
                .append("HOikeusPvm,").append("EnnakRaiv,").append("MetsanOmistajaInfo,").append("HakkuukoneInfo,").append("AjokoneInfo,").append("KaukokuljHaketusInfo,")
                .append("KLohkontila,").append("Hakkuutapa,").append("KuljetusKielto,").append("Puh")
                .append(" FROM ").append("lohkos").append(" WHERE ").append("PVT").append(" = ").append("'" + pvt + "'");

        try
        {
            Stmt stmt = database.prepare(recordQuery.toString());

            if (stmt.step())
            {
                // WorkSite.fromStatement reads the columns by position, so the SELECT list above
                // and that reader must keep the same order.
                record = WorkSite.fromStatement(stmt);
            }

            stmt.close();
        }
        catch (jsqlite.Exception e)
        {
            Log.e(TAG, "Failed get lohko, error: " + e.toString());
        }

        return record;
    }


    /**
     * Reports whether any lohkos row whose PVT starts with the prefix has a UusiTMaa value other
     * than 1. The loop stops at the first such row.
     */
    public boolean hasActivePvtsWithPrefix (String pvtPrefix)
    {
        Database database = getDatabase();
        boolean hasRecords = false;
        if (database == null)
        {
            return false;
        }

        StringBuilder recordQuery = new StringBuilder();
        // The prefix is put into a LIKE pattern as is, so '%' or '_' inside it act as wildcards,
        // and SQLite's LIKE ignores ASCII case.
        recordQuery.append("SELECT ").append("UusiTMaa")
                .append(" FROM ").append("lohkos")
                .append(" WHERE ").append("PVT").append(" LIKE ").append("'" + pvtPrefix + "%'");

        try
        {
            Stmt stmt = database.prepare(recordQuery.toString());
            while (stmt.step())
            {
                // SQLite's integer read gives 0 for a NULL column, so a row with NULL UusiTMaa
                // also counts as a match.
                boolean isPublished = stmt.column_int(0) == 1;
                if (!isPublished)
                {
                    hasRecords = true;
                    break;
                }
            }

            stmt.close();
        }
        catch (jsqlite.Exception e)
        {
            Log.e(TAG, "Failed hasActivePvtsWithPvtPrefix, error: " + e.toString());
        }

        return hasRecords;
    }

    /**
     * Deletes every row tied to the given PVTs from six tables, in turn. Each PVT must contain
     * '/'; the part before it is used for the two stand tables. No transaction is opened here, so
     * each DELETE takes effect on its own.
     */
    public void deleteLohkoData (List<String> pvtSet)
    {

        Database database = getDatabase();

        List<String> hankenums = new ArrayList<>();
        for (String pvt : pvtSet)
        {
            // Everything before the first '/' is kept, so "1234/5" gives "1234". A PVT without '/'
            // makes substring throw before any DELETE runs.
            hankenums.add(pvt.substring(0, pvt.indexOf('/')));
        }

        // The four PVT-keyed tables are cleared with an IN list built from the PVT list; the
        // values are pasted into the text, not bound.
        SqlStatementBuilder delLohkoQueryBuilder = new SqlStatementBuilder(database);
        delLohkoQueryBuilder.append("DELETE FROM ").append("lohkos")
                .append(" WHERE ").append("PVT").append(" IN " + "(" + "'" + TextUtils.join("','", pvtSet) + "'" + ")");
        delLohkoQueryBuilder.execute();

        SqlStatementBuilder deleteStorageAmountsBuilder = new SqlStatementBuilder(database);
        deleteStorageAmountsBuilder.append("DELETE FROM ").append("storage_amounts")
                .append(" WHERE ").append("PVT").append(" IN " + "(" + "'" + TextUtils.join("','", pvtSet) + "'" + ")");
        deleteStorageAmountsBuilder.execute();

        SqlStatementBuilder deleteLohkoResources = new SqlStatementBuilder(database);
        deleteLohkoResources.append("DELETE FROM ").append("lohko_resources")
                .append(" WHERE ").append("PVT").append(" IN " + "(" + "'" + TextUtils.join("','", pvtSet) + "'" + ")");
        deleteLohkoResources.execute();

        SqlStatementBuilder deleteStorages = new SqlStatementBuilder(database);
        deleteStorages.append("DELETE FROM ").append("storages")
                .append(" WHERE ").append("PVT").append(" IN " + "(" + "'" + TextUtils.join("','", pvtSet) + "'" + ")");
        deleteStorages.execute();

        // Stands are removed by the Hankenum prefix, so stands of every other PVT sharing that
        // prefix are removed too.
        SqlStatementBuilder deleteStands = new SqlStatementBuilder(database);
        deleteStands.append("DELETE FROM ").append("stands")
                .append(" WHERE ").append("Hankenum").append(" IN " + "(" + "'" + TextUtils.join("','", hankenums) + "'" + ")");
        deleteStands.execute();

        SqlStatementBuilder deleteLohkoStands = new SqlStatementBuilder(database);
        deleteLohkoStands.append("DELETE FROM ").append("lohko_stands")
                .append(" WHERE ").append("Hankenum").append(" IN " + "(" + "'" + TextUtils.join("','", hankenums) + "'" + ")");
        deleteLohkoStands.execute();
    }

    /**
     * Returns the map features of one site: rows whose tunnus matches the site's storageCode and
     * that are not marked deleted locally. Rows are then filtered in Java on geometry, stand
     * membership and reference, and an empty list is returned on error.
     */
    public List<MapFeature> getWorksiteGeometries (WorkSite lohko)
    {
        Database database = getDatabase();

        StringBuilder recordsQuery = new StringBuilder();


        // The stand keys are fetched once, before the loop, and reused for every stand feature.
        ArrayList<String> standKeys = getStandsInLohko(lohko.worksiteCode);

        StringBuilder baseQuery = new StringBuilder();

        baseQuery.append("SELECT ");
        baseQuery.append("id,");
        baseQuery.append("local_change,");
        baseQuery.append("sync_status,");
        baseQuery.append("ogc_fid,");
        baseQuery.append("tunnus,");
        baseQuery.append("kunta,");
        baseQuery.append("alue,");
        baseQuery.append("lohko,");
        baseQuery.append("mts,");
        baseQuery.append("kuvio,");
        baseQuery.append("alakuvio,");
        baseQuery.append("pinta_ala,");
        baseQuery.append("ryhma,");
        baseQuery.append("luokka,");
        baseQuery.append("aika,");
        baseQuery.append("teksti,");
        baseQuery.append("organizationid,");
        baseQuery.append("silvagis_style,");
        baseQuery.append("vkoodi,");
        baseQuery.append("pvt,");
        baseQuery.append("style,");
        baseQuery.append("resource_id, ");
        // Stored geometries are in SRID 3067; Transform turns them back into SRID 4326 and
        // AsBinary returns WKB for MapFeature to read.
        baseQuery.append("AsBinary(Transform(wkb_geometry, 4326)) ");
        baseQuery.append("FROM ").append("worksite_geometries").append(" WHERE ");
        // The site is selected through storageCode, not worksiteCode; worksiteCode is compared
        // later against each feature's reference.
        baseQuery.append("tunnus").append(" IS ").append("'" + lohko.storageCode + "'");
        baseQuery.append(" AND ");
        // IS NOT also matches NULL, so rows that never had a local change are kept; only rows
        // marked deleted are dropped.
        baseQuery.append("local_change").append(" IS NOT ").append("'" + SyncChanges.ChangeTypes.ChangeOperation.deleted.toString() + "'");
        recordsQuery = baseQuery;

        List<MapFeature> features = new ArrayList<>();
        try
        {
            Stmt stmt = database.prepare(recordsQuery.toString());
            while (stmt.step())
            {
                // MapFeature.fromCursor reads the SELECT columns by position, so the list above
                // must stay in that order.
                MapFeature newFeature = MapFeature.fromCursor(context, stmt);

                byte[] geometry = newFeature.getGeometryBytes();
                // Features without geometry bytes cannot be drawn and are skipped.
                if (geometry == null)
                {
                    continue;
                }

                // Stand features are shown only when the stand belongs to this lohko
                if (newFeature.featureType == 70)
                {
                    boolean isVisible = false;
                    for (String key : standKeys)
                    {
                        // Stand keys come from getStandsInLohko as text such as "12.3" and are
                        // split at the dot. "12.3" matches a feature with majorCode 12 and
                        // minorCode 3, while "12.0" matches 12 and 0.
                        String[] splitted = key.split("\\.");
                        int majorCode = Integer.parseInt(splitted[0]);
                        int minorCode = Integer.parseInt(splitted[1]);
                        if (newFeature.majorCode == majorCode && newFeature.minorCode == minorCode)
                        {
                            isVisible = true;
                            break;
                        }
                    }

                    if (!isVisible)
                    {
                        continue;
                    }
                }

                // A feature with an empty reference is kept; a feature that names a different site
                // in its reference is left out.
                if (!TextUtils.isEmpty(newFeature.reference) && !lohko.worksiteCode.equals(newFeature.reference))
                {
                    continue;
                }

                features.add(newFeature);
            }

            stmt.close();
        }
        catch (jsqlite.Exception e)
        {
            Log.e(TAG, "Failed get worksiteGeometry, error: " + e.toString());
        }
        return features;
    }


    /**
     * Returns every feature whose pvt and vkoodi pair matches one of the search results. No
     * deleted-row or geometry filter is applied here, unlike getWorksiteGeometries.
     */
    public List<MapFeature> getWorksiteGeometriesForStorages (ArrayList<StorageAmountsSearchResult> searchResults)
    {
        Database database = getDatabase();

        StringBuilder recordsQuery = new StringBuilder();
        StringBuilder baseQuery = new StringBuilder();

        baseQuery.append("SELECT ");
        baseQuery.append("id,");
        baseQuery.append("local_change,");
        baseQuery.append("sync_status,");
        baseQuery.append("ogc_fid,");
        baseQuery.append("tunnus,");
        baseQuery.append("kunta,");
        baseQuery.append("alue,");
        baseQuery.append("lohko,");
        baseQuery.append("mts,");
        baseQuery.append("kuvio,");
        baseQuery.append("alakuvio,");
        baseQuery.append("pinta_ala,");
        baseQuery.append("ryhma,");
        baseQuery.append("luokka,");
        baseQuery.append("aika,");
        baseQuery.append("teksti,");
        baseQuery.append("organizationid,");
        baseQuery.append("silvagis_style,");
        baseQuery.append("vkoodi,");
        baseQuery.append("pvt,");
        baseQuery.append("style,");
        baseQuery.append("resource_id, ");
        baseQuery.append("AsBinary(Transform(wkb_geometry, 4326)) ");
        baseQuery.append("FROM ").append("worksite_geometries");

        baseQuery.append(" WHERE ");
        List<String> values = new ArrayList<>();
        for (StorageAmountsSearchResult result : searchResults)
        {
            // Each result gives a key of PVT, '_' and VKoodi, so PVT "A" with VKoodi "3" gives
            // "A_3"; repeated keys are added only once.
            String value = result.PVT + "_" + result.VKoodi;
            if (!values.contains(value))
            {
                values.add(value);
            }
        }
        // The same joining is done in SQL, pvt || '_' || vkoodi, so the keys built in Java can be
        // compared with an IN list.
        baseQuery.append("pvt || '_' || vkoodi").append(" IN ").append("('" + TextUtils.join("','", values) + "')");

        recordsQuery = baseQuery;

        List<MapFeature> features = new ArrayList<>();
        try
        {
            Stmt stmt = database.prepare(recordsQuery.toString());
            while (stmt.step())
            {
                MapFeature newFeature = MapFeature.fromCursor(context, stmt);
                features.add(newFeature);
            }

            stmt.close();
        }
        catch (jsqlite.Exception e)
        {
            Log.e(TAG, "Failed get filtered geometries, error: " + e.toString());
        }

        return features;
    }

    /**
     * Returns the first feature stored for a PVT and storage code, or null. Rows marked deleted
     * locally are not excluded.
     */
    public MapFeature getWorksiteGeometryForStorage (String pvt, String storageId)
    {
        Database database = getDatabase();

        MapFeature feature = null;
        StringBuilder recordsQuery = new StringBuilder();
        StringBuilder baseQuery = new StringBuilder();

        baseQuery.append("SELECT ");
        baseQuery.append("id,");
        baseQuery.append("local_change,");
        baseQuery.append("sync_status,");
        baseQuery.append("ogc_fid,");
        baseQuery.append("tunnus,");
        baseQuery.append("kunta,");
        baseQuery.append("alue,");
        baseQuery.append("lohko,");
        baseQuery.append("mts,");
        baseQuery.append("kuvio,");
        baseQuery.append("alakuvio,");
        baseQuery.append("pinta_ala,");
        baseQuery.append("ryhma,");
        baseQuery.append("luokka,");
        baseQuery.append("aika,");
        baseQuery.append("teksti,");
        baseQuery.append("organizationid,");
        baseQuery.append("silvagis_style,");
        baseQuery.append("vkoodi,");
        baseQuery.append("pvt,");
        baseQuery.append("style,");
        baseQuery.append("resource_id, ");
        baseQuery.append("AsBinary(Transform(wkb_geometry, 4326)) ");
        baseQuery.append("FROM ").append("worksite_geometries");

        baseQuery.append(" WHERE ");
        // IS is used instead of =, so a comparison with NULL gives false instead of NULL; a null
        // argument still becomes the text 'null'.
        baseQuery.append("pvt").append(" IS ").append("'" + pvt + "'");
        baseQuery.append(" AND ");
        baseQuery.append("vkoodi").append(" IS ").append("'" + storageId + "'");
        recordsQuery = baseQuery;

        try
        {
            Stmt stmt = database.prepare(recordsQuery.toString());
            if (stmt.step())
            {
                feature = MapFeature.fromCursor(context, stmt);
            }

            stmt.close();
        }
        catch (jsqlite.Exception e)
        {
            Log.e(TAG, "Failed get worksite geometry for storage, error: " + e.toString());
        }

        return feature;
    }

    /**
     * Returns the feature with the given id, or null when none exists or the query fails; rows
     * marked deleted locally are still returned.
     */
    public MapFeature getWorksiteGeometryById (String id)
    {
        Database database = getDatabase();

        MapFeature feature = null;
        StringBuilder recordsQuery = new StringBuilder();
        StringBuilder baseQuery = new StringBuilder();

        baseQuery.append("SELECT ");
        baseQuery.append("id,");
        baseQuery.append("local_change,");
        baseQuery.append("sync_status,");
        baseQuery.append("ogc_fid,");
        baseQuery.append("tunnus,");
        baseQuery.append("kunta,");
        baseQuery.append("alue,");
        baseQuery.append("lohko,");
        baseQuery.append("mts,");
        baseQuery.append("kuvio,");
        baseQuery.append("alakuvio,");
        baseQuery.append("pinta_ala,");
        baseQuery.append("ryhma,");
        baseQuery.append("luokka,");
        baseQuery.append("aika,");
        baseQuery.append("teksti,");
        baseQuery.append("organizationid,");
        baseQuery.append("silvagis_style,");
        baseQuery.append("vkoodi,");
        baseQuery.append("pvt,");
        baseQuery.append("style,");
        baseQuery.append("resource_id, ");
        baseQuery.append("AsBinary(Transform(wkb_geometry, 4326)) ");
        baseQuery.append("FROM ").append("worksite_geometries");

        baseQuery.append(" WHERE ");
        baseQuery.append("id").append(" IS ").append("'" + id + "'");
        recordsQuery = baseQuery;

        try
        {
            Stmt stmt = database.prepare(recordsQuery.toString());
            if (stmt.step())
            {
                feature = MapFeature.fromCursor(context, stmt);
            }

            stmt.close();
        }
        catch (jsqlite.Exception e)
        {
            Log.e(TAG, "Failed get worksite geometry for id, error: " + e.toString());
        }

        return feature;
    }

    /**
     * Removes the row at once, without marking local_change, so the removal leaves no row behind
     * for a later sync to see. A null id returns before the database is touched.
     */
    public void deleteWorksiteGeometry (String id)
    {
        if (id == null)
        {
            return;
        }

        Database database = getDatabase();
        StringBuilder baseQuery = new StringBuilder();

        baseQuery.append("DELETE ");
        baseQuery.append(" FROM ").append("worksite_geometries").append(" WHERE ");
        baseQuery.append("id").append(" IS ").append("'" + id + "'");

        try
        {
            Stmt stmt = database.prepare(baseQuery.toString());
            stmt.step();
            stmt.close();
        }
        catch (jsqlite.Exception e)
        {
            Log.e(TAG, "Failed to delete geometry for id, error: " + e.toString());
        }
    }

    /**
     * Lists a site's features for one resource, leaving out rows marked deleted locally; an empty
     * list is returned on error.
     */
    public List<MapFeature> getWorksiteGeometriesForResource (String pvt, int resourceId)
    {
        Database database = getDatabase();

        StringBuilder recordsQuery = new StringBuilder();
        StringBuilder baseQuery = new StringBuilder();

        baseQuery.append("SELECT ");
        baseQuery.append("id,");
        baseQuery.append("local_change,");
        baseQuery.append("sync_status,");
        baseQuery.append("ogc_fid,");
        baseQuery.append("tunnus,");
        baseQuery.append("kunta,");
        baseQuery.append("alue,");
        baseQuery.append("lohko,");
        baseQuery.append("mts,");
        baseQuery.append("kuvio,");
        baseQuery.append("alakuvio,");
        baseQuery.append("pinta_ala,");
        baseQuery.append("ryhma,");
        baseQuery.append("luokka,");
        baseQuery.append("aika,");
        baseQuery.append("teksti,");
        baseQuery.append("organizationid,");
        baseQuery.append("silvagis_style,");
        baseQuery.append("vkoodi,");
        baseQuery.append("pvt,");
        baseQuery.append("style,");
        baseQuery.append("resource_id, ");
        baseQuery.append("AsBinary(Transform(wkb_geometry, 4326)) ");
        baseQuery.append("FROM ").append("worksite_geometries").append(" WHERE ");
        baseQuery.append("pvt").append(" IS ").append("'" + pvt + "'");
        baseQuery.append(" AND ");
        // The resource id is compared as quoted text with IS, so the match depends on resource_id
        // being stored in a form SQLite treats as equal to that text.
        baseQuery.append("resource_id").append(" IS ").append("'" + resourceId + "'");
        baseQuery.append(" AND ");
        baseQuery.append("local_change").append(" IS NOT ").append("'" + SyncChanges.ChangeTypes.ChangeOperation.deleted.toString() + "'");
        recordsQuery = baseQuery;

        List<MapFeature> features = new ArrayList<>();

        try
        {
            Stmt stmt = database.prepare(recordsQuery.toString());
            while (stmt.step())
            {
                MapFeature newFeature = MapFeature.fromCursor(context, stmt);
                features.add(newFeature);
            }

            stmt.close();
        }
        catch (jsqlite.Exception e)
        {
            Log.e(TAG, "Failed get worksite geometries for resource ID, error: " + e.toString());
        }

        return features;
    }

    /**
     * Inserts a feature or replaces the existing row on a key conflict, and returns true when at
     * least one row was written.
     */
    public boolean saveWorksiteGeometry (MapFeature feature)
    {
        SqlStatementBuilder insertQueryBuilder = new SqlStatementBuilder(getDatabase());
        // On a conflict INSERT OR REPLACE deletes the old row and inserts a new one, so any column
        // not listed here is reset to its default.
        insertQueryBuilder.append("INSERT OR REPLACE INTO ").append("worksite_geometries");
        insertQueryBuilder.append("(");
        insertQueryBuilder.append("id,");
        insertQueryBuilder.append("ogc_fid,");
        insertQueryBuilder.append("tunnus,");
        insertQueryBuilder.append("kunta,");
        insertQueryBuilder.append("alue,");
        insertQueryBuilder.append("lohko,");
        insertQueryBuilder.append("mts,");
        insertQueryBuilder.append("kuvio,");
        insertQueryBuilder.append("alakuvio,");
        insertQueryBuilder.append("pinta_ala,");
        insertQueryBuilder.append("ryhma,");
        insertQueryBuilder.append("luokka,");
        insertQueryBuilder.append("aika,");
        insertQueryBuilder.append("teksti,");
        insertQueryBuilder.append("organizationid,");
        insertQueryBuilder.append("silvagis_style,");
        insertQueryBuilder.append("vkoodi,");
        insertQueryBuilder.append("pvt,");
        insertQueryBuilder.append("style,");
        insertQueryBuilder.append("resource_id");
        insertQueryBuilder.append(",wkb_geometry");
        insertQueryBuilder.append(",sync_status");
        insertQueryBuilder.append(",local_change");
        insertQueryBuilder.append(") VALUES (");
        // Values are bound by position: featureCode fills id, description fills ogc_fid, majorCode
        // and minorCode fill kuvio and alakuvio, featureType fills luokka and reference fills pvt,
        // and so on down the column list.
        insertQueryBuilder.appendBind("?,", feature.featureCode);
        insertQueryBuilder.appendBind("?,", feature.description);
        insertQueryBuilder.appendBind("?,", feature.featureGroup);
        insertQueryBuilder.appendBind("?,", feature.zoomMin);
        insertQueryBuilder.appendBind("?,", feature.zoomMax);
        insertQueryBuilder.appendBind("?,", feature.styleCode);
        insertQueryBuilder.appendBind("?,", feature.flags);
        insertQueryBuilder.appendBind("?,", feature.majorCode);
        insertQueryBuilder.appendBind("?,", feature.minorCode);
        insertQueryBuilder.appendBind("?,", feature.lengthMeters);
        insertQueryBuilder.appendBind("?,", feature.rank);
        insertQueryBuilder.appendBind("?,", feature.featureType);
        insertQueryBuilder.appendBind("?,", feature.remarks);
        insertQueryBuilder.appendBind("?,", feature.label);
        insertQueryBuilder.appendBind("?,", feature.priority);
        insertQueryBuilder.appendBind("?,", feature.subtype);
        insertQueryBuilder.appendBind("?,", feature.source);
        insertQueryBuilder.appendBind("?,", feature.reference);
        insertQueryBuilder.appendBind("?,", feature.getStyleJson());
        insertQueryBuilder.appendBind("?,", feature.extraLabel);
        // The WKB is read as SRID 4326 and stored in SRID 3067; every reader here converts it back
        // with Transform(..., 4326).
        insertQueryBuilder.appendBind("Transform(GeomFromWKB(?, 4326),3067),", feature.getGeometryBytes());
        // sync_status is written as NULL on every save.
        insertQueryBuilder.appendBind("?,", (String) null);
        insertQueryBuilder.appendBind("?", feature.nameLocal);
        insertQueryBuilder.append(")");
        return (insertQueryBuilder.execute() > 0);
    }

    /**
     * Loads one worksites row by Hankenum into a ForestOwner; null when the file is missing, no
     * row matches or the query fails.
     */
    public ForestOwner getWorksite (String hankenum)
    {
        Database database = getDatabase();
        ForestOwner record = null;
        if (database == null)
        {
            return null;
        }

        StringBuilder recordQuery = new StringBuilder();
        // The eleven columns are read back by index 0 to 10 in this order, so adding or moving a
        // column means renumbering the reads below.
        recordQuery.append("SELECT ").append("Hankenum,").append("Vastuu,").append("Nimi1A,").append("Nimi1B," + "Los,").append("Pno,").append("Ptp,").append("PuhKoti,").append("PuhTyo," + "PuhMatka,").append("OmNumero").append(" FROM ").append("worksites").append(" WHERE ").append("Hankenum").append(" = ").append("'" + hankenum + "'");
        try
        {
            Stmt stmt = database.prepare(recordQuery.toString());

            if (stmt.step())
            {
                record = new ForestOwner();
                record.hankenum = stmt.column_string(0);
                record.vastuu = stmt.column_string(1);
                record.nimi1A = stmt.column_string(2);
                record.nimi1B = stmt.column_string(3);
                record.los = stmt.column_string(4);
                record.pno = stmt.column_string(5);
                record.ptp = stmt.column_string(6);
                record.puhKoti = stmt.column_string(7);
                record.puhTyo = stmt.column_string(8);
                record.puhMatka = stmt.column_string(9);
                record.omNumero = stmt.column_string(10);
            }

            stmt.close();
        }
        catch (jsqlite.Exception e)
        {
            Log.e(TAG, "Failed get worksite, error: " + e.toString());
        }

        return record;
    }

    /**
     * Reads the PVT's rows from the storages table through queryStorages.
     */
    public List<Delivery> getStorages (String pvt)
    {
        return queryStorages("storages", pvt);
    }

    /**
     * Lists every row of the named table for one PVT as Delivery objects. The table name is put
     * into the SQL text, so it must be a real table with these columns.
     */
    private List<Delivery> queryStorages (String tableName, String pvt)
    {
        Database database = getDatabase();

        StringBuilder recordsQuery = new StringBuilder();
        StringBuilder baseQuery = new StringBuilder();
        baseQuery.append("SELECT ").append("id,").append("PVT,").append("VKoodi,").append("VSeli,").append("KaantoOk,").append("KuljKelp,").append("AlkaenPv,").append("VMemo,")
                .append("ValiVarOk,").append("Kulkalu,").append("AurausOk,").append("Varsuunta,").append("Varlaatu,").append("KuljetusKielto,").append("local_change")
                .append(" FROM ").append(tableName).append(" WHERE ").append("PVT").append(" = ").append("'" + pvt + "'");

        recordsQuery = baseQuery;

        List<Delivery> tuples = new ArrayList<>();

        try
        {
            Stmt stmt = database.prepare(recordsQuery.toString());

            while (stmt.step())
            {
                Delivery tuple = new Delivery();

                // Columns 4, 8, 10 and 13 are true only when they hold 1; the other numeric
                // columns are copied as plain numbers, with NULL read as 0.
                tuple.id = stmt.column_string(0);
                tuple.pvt = stmt.column_string(1);
                tuple.vKoodi = stmt.column_string(2);
                tuple.vSeli = stmt.column_string(3);
                tuple.kaantoOk = stmt.column_int(4) == 1;
                tuple.kuljKelp = stmt.column_int(5);
                tuple.alkaenPv = stmt.column_long(6);
                tuple.vMemo = stmt.column_string(7);
                tuple.valiVarOk = stmt.column_int(8) == 1;
                tuple.kulkalu = stmt.column_int(9);
                tuple.aurausOk = stmt.column_int(10) == 1;
                tuple.varsuunta = stmt.column_int(11);
                tuple.varlaatu = stmt.column_int(12);
                tuple.kuljetusKielto = stmt.column_int(13) == 1;
                tuple.localChange = stmt.column_string(14);

                tuples.add(tuple);
            }

            stmt.close();
        }
        catch (jsqlite.Exception e)
        {
            Log.e(TAG, "Failed get storages, error: " + e.toString());
        }
        return tuples;
    }

    /**
     * Returns the storage with a given PVT and VKoodi, or null. The column list depends on the
     * schema version so that older files without the newer columns can still be queried.
     */
    public Delivery getStorage (String pvt, String vKoodi)
    {
        Database database = getDatabase();

        StringBuilder recordsQuery = new StringBuilder();
        recordsQuery.append("SELECT ");

        //Initialize columns based on database version to prevent unwanted query errors
        if (getSchemaVersion() >= 2)
        {
            recordsQuery.append(Delivery.columnsV2);
        }
        else
        {
            recordsQuery.append(Delivery.columnsV1);
        }

        recordsQuery.append(" FROM ").append("storages")
                    .append(" WHERE ").append("PVT").append(" = ").append("'" + pvt + "'")
                    .append(" AND ").append("VKoodi").append(" = ").append("'" + vKoodi + "'");

        Delivery record = null;
        try
        {
            Stmt stmt = database.prepare(recordsQuery.toString());

            if (stmt.step())
            {
                // The version is passed on so that Delivery.fromCursor reads the same column set
                // that was selected; schema_version is read again from db_info here.
                record = Delivery.fromCursor(stmt, getSchemaVersion());
            }

            stmt.close();
        }
        catch (jsqlite.Exception e)
        {
            Log.e(TAG, "Failed get storage, error: " + e.toString());
        }

        return record;
    }

    /**
     * Looks the storage up by its id in the storages table.
     */
    public Delivery getStorageById (String id)
    {
        return getStorageFromTable("storages", id);
    }

    /**
     * Same lookup as getStorage, but by id and in any table with a storages-like layout. It is
     * package-private, so only classes in this package can call it.
     */
    Delivery getStorageFromTable (String tableName, String id)
    {
        Database database = getDatabase();

        StringBuilder recordsQuery = new StringBuilder();
        recordsQuery.append("SELECT ");

        if (getSchemaVersion() >= 2)
        {
            recordsQuery.append(Delivery.columnsV2);
        }
        else
        {
            recordsQuery.append(Delivery.columnsV1);
        }
        recordsQuery.append(" FROM ").append(tableName)
                    .append(" WHERE ").append("id").append(" = ").append("'" + id + "'");

        Delivery record = null;
        try
        {
            Stmt stmt = database.prepare(recordsQuery.toString());

            if (stmt.step())
            {
                record = Delivery.fromCursor(stmt, getSchemaVersion());
            }

            stmt.close();
        }
        catch (jsqlite.Exception e)
        {
            Log.e(TAG, "Failed get storage, error: " + e.toString());
        }

        return record;
    }


    /**
     * Inserts or replaces a storages row and returns true when a row was written. From schema
     * version 2 on, three more columns are written.
     */
    public boolean saveStorage (Delivery record)
    {
        SqlStatementBuilder sqlBuilder = new SqlStatementBuilder(getDatabase());
        sqlBuilder.append("INSERT OR REPLACE INTO ").append("storages");
        sqlBuilder.append("(").append("id,").append("PVT,").append("VKoodi,").append("VSeli,").append("KaantoOk,").append("KuljKelp,").append("AlkaenPv,").append("VMemo,")
                  .append("ValiVarOk,").append("Kulkalu,").append("AurausOk,").append("Varsuunta,").append("Varlaatu,").append("KuljetusKielto,").append("VarastoitavatJakeet,")
                  .append("local_change");

        // The version is read through the singleton, which points at the same file as this
        // instance.
        if (SyncDatabase.getInstance(context).getSchemaVersion() >= 2)
        {
            sqlBuilder.append(", TurningPlace")
                      .append(", ").append("VarastoPainorajoitus")
                      .append(", ").append("Painorajoitus");
        }

        sqlBuilder.append(") VALUES (");
        sqlBuilder.appendBind("?,", record.id);
        sqlBuilder.appendBind("?,", record.pvt);
        sqlBuilder.appendBind("?,", record.vKoodi);
        sqlBuilder.appendBind("?,", record.vSeli);
        sqlBuilder.appendBind("?,", record.kaantoOk);
        sqlBuilder.appendBind("?,", record.kuljKelp);
        sqlBuilder.appendBind("?,", record.alkaenPv);
        sqlBuilder.appendBind("?,", record.vMemo);
        sqlBuilder.appendBind("?,", record.valiVarOk);
        sqlBuilder.appendBind("?,", record.kulkalu);
        sqlBuilder.appendBind("?,", record.aurausOk);
        sqlBuilder.appendBind("?,", record.varsuunta);
        sqlBuilder.appendBind("?,", record.varlaatu);
        sqlBuilder.appendBind("?,", record.kuljetusKielto);
        sqlBuilder.appendBind("?,", record.varastoitavatJakeet);
        // local_change is taken from the record as given, unlike updateStorage, which always
        // writes the updated value.
        sqlBuilder.appendBind("?", record.localChange);

        // The extra values are bound under the same version test as the extra column names, so the
        // column count and the value count stay equal.
        if (SyncDatabase.getInstance(context).getSchemaVersion() >= 2)
        {
            sqlBuilder.appendBind(",?", record.turningPlace);
            sqlBuilder.appendBind(",?", record.varastoPainorajoitus);
            sqlBuilder.appendBind(",?", record.painorajoitus);
        }

        sqlBuilder.append(")");

        return (sqlBuilder.execute() > 0);
    }

    /**
     * Updates a storages row found by id and returns how many rows changed, 0 when the id is
     * unknown; the three newer columns are set only from schema version 2 on.
     */
    public int updateStorage (Delivery record)
    {
        SqlStatementBuilder sqlBuilder = new SqlStatementBuilder(getDatabase());
        sqlBuilder.append("UPDATE ").append("storages").append(" SET ");
        sqlBuilder.appendBind("PVT = ?", record.pvt);
        sqlBuilder.append(", ").appendBind("VKoodi = ?", record.vKoodi);
        sqlBuilder.append(", ").appendBind("VSeli = ?", record.vSeli);
        sqlBuilder.append(", ").appendBind("KaantoOk = ?", record.kaantoOk);
        sqlBuilder.append(", ").appendBind("KuljKelp = ?", record.kuljKelp);
        sqlBuilder.append(", ").appendBind("AlkaenPv = ?", record.alkaenPv);
        sqlBuilder.append(", ").appendBind("VMemo = ?", record.vMemo);
        sqlBuilder.append(", ").appendBind("ValiVarOk = ?", record.valiVarOk);
        sqlBuilder.append(", ").appendBind("Kulkalu = ?", record.kulkalu);
        sqlBuilder.append(", ").appendBind("AurausOk = ?", record.aurausOk);
        sqlBuilder.append(", ").appendBind("Varsuunta = ?", record.varsuunta);
        sqlBuilder.append(", ").appendBind("Varlaatu = ?", record.varlaatu);
        sqlBuilder.append(", ").appendBind("KuljetusKielto = ?", record.kuljetusKielto);
        sqlBuilder.append(", ").appendBind("VarastoitavatJakeet = ?", record.varastoitavatJakeet);
        // The trailing comma lets the optional version-2 block and then local_change follow. With
        // version 1 the text ends "VarastoitavatJakeet = ?, local_change = ?"; with version 2 the
        // three extra assignments come between them.
        sqlBuilder.append(", ");

        if (SyncDatabase.getInstance(context).getSchemaVersion() >= 2)
        {
            sqlBuilder.appendBind("TurningPlace = ?", record.turningPlace);
            sqlBuilder.append(", ").appendBind("VarastoPainorajoitus = ?", record.varastoPainorajoitus);
            sqlBuilder.append(", ").appendBind("Painorajoitus = ?", record.painorajoitus);
            sqlBuilder.append(", ");
        }

        // name() gives the enum constant's name; updateLohkoResource uses toString() for the same
        // value.
        sqlBuilder.appendBind("local_change = ?", SyncTypes.ChangeType.updated.name());

        sqlBuilder.append(", ").append("sync_status").append(" = NULL");
        // PVT and VKoodi are set like other fields, so the row is found only through its id.
        sqlBuilder.append(" WHERE ").appendBind("id = ?", record.id);

        return sqlBuilder.execute();
    }

    /**
     * Loads the machine with a given ResourceId, or null; Machine.fromStatement must read the
     * columns in the order of Machine.columnList.
     */
    public Machine getMachine (String resourceId)
    {
        Database database = getDatabase();

        StringBuilder recordsQuery = new StringBuilder();
        recordsQuery.append("SELECT ").append(Machine.columnList)
                    .append(" FROM ").append("machines")
                    .append(" WHERE ").append("ResourceId").append(" = ").append("'" + resourceId + "'");

        Machine record = null;
        try
        {
            Stmt stmt = database.prepare(recordsQuery.toString());

            if (stmt.step())
            {
                record = Machine.fromStatement(stmt);
            }

            stmt.close();
        }
        catch (jsqlite.Exception e)
        {
            Log.e(TAG, "Failed get machine, error: " + e.toString());
        }

        return record;
    }


    /**
     * Lists machines linked through lohko_resources to a PVT where the link is published and the
     * work is not marked done. A null machineType leaves out the type filter.
     */
    public List<Machine> getMachines (String pvt, Integer machineType)
    {
        Database database = getDatabase();

        StringBuilder recordsQuery = new StringBuilder();
        // WorkDone IS NOT 1 also keeps links whose WorkDone is NULL.
        recordsQuery.append("SELECT ").append(Machine.columnList)
                    .append(" FROM ").append("machines").append(", ").append("lohko_resources")
                    .append(" WHERE ").append("machines").append(".").append("ResourceId")
                    .append(" = ").append("lohko_resources").append(".").append("ResourceId")
                    .append(" AND ").append("lohko_resources").append(".").append("PVT").append(" = ").append("'" + pvt + "'")
                    .append(" AND ").append("Published").append(" = ").append(1)
                    .append(" AND ").append("WorkDone").append(" IS NOT ").append(1);

        // The machine type is a number, so it is appended without quotes.
        if (machineType != null)
        {
            recordsQuery.append(" AND ").append("MachineType").append(" = ").append(machineType);
        }

        List<Machine> tuples = new ArrayList<>();

        try
        {
            Stmt stmt = database.prepare(recordsQuery.toString());

            while (stmt.step())
            {
                Machine record = Machine.fromStatement(stmt);
                tuples.add(record);
            }

            stmt.close();
        }
        catch (jsqlite.Exception e)
        {
            Log.e(TAG, "Failed get worksite machines, error: " + e.toString());
        }
        return tuples;
    }

    /**
     * Returns the receipt with a given TransportReceiptId unless it is soft-deleted, or null.
     */
    public Stock getTransportReceipt (String transportReceiptId)
    {
        Database database = getDatabase();

        StringBuilder recordsQuery = new StringBuilder();
        // The same 27-column list is used by every receipt query, and Stock.fromCursor reads it by
        // position, so all copies must change together.
        recordsQuery.append("SELECT ")
                    .append("transport_receipts.id,transport_receipts.local_change,transport_receipts.TransportReceiptId,transport_receipts.KuljetusEraId,"
                            + "transport_receipts.PVT,transport_receipts.Rivi,transport_receipts.ResourceId,transport_receipts.TSop,transport_receipts.TKoodi,"
                            + "transport_receipts.HTapa,transport_receipts.DepartureStorage,transport_receipts.Amount,transport_receipts.FactoryAmount,"
                            + "transport_receipts.AmountUnit,transport_receipts.WeightInTons,transport_receipts.ReceiptDateTime,transport_receipts.OriginalToimPiste,"
                            + "transport_receipts.ActualToimPiste,transport_receipts.MePa,transport_receipts.Kilometres,transport_receipts.Price,"
                            + "transport_receipts.UnitNumber,transport_receipts.VatNro,transport_receipts.Info,transport_receipts.LoadId,"
                            + "transport_receipts.LoadNumber,transport_receipts.IsDeleted")
                    .append(" FROM ").append("transport_receipts")
                    .append(" WHERE ").append("TransportReceiptId").append(" = ").append("'" + transportReceiptId + "'")
                    .append(" AND ").append("COALESCE(").append("IsDeleted").append(",0) != 1");

        Stock record = null;
        try
        {
            Stmt stmt = database.prepare(recordsQuery.toString());

            if (stmt.step())
            {
                record = Stock.fromCursor(stmt);
            }

            stmt.close();
        }
        catch (jsqlite.Exception e)
        {
            Log.e(TAG, "getTransportReceipt failed, error: " + e.toString());
        }
        return record;
    }

    /**
     * Lists a transportation's receipts that are not soft-deleted, oldest ReceiptDateTime first;
     * with ongoing set, only receipts that have no ActualToimPiste yet are kept.
     */
    public ArrayList<Stock> getTransportReceiptsForTransportation (String transportationId, Boolean ongoing)
    {
        Database database = getDatabase();

        StringBuilder recordsQuery = new StringBuilder();
        recordsQuery.append("SELECT ")
                    .append("transport_receipts.id,transport_receipts.local_change,transport_receipts.TransportReceiptId,transport_receipts.KuljetusEraId,"
                            + "transport_receipts.PVT,transport_receipts.Rivi,transport_receipts.ResourceId,transport_receipts.TSop,transport_receipts.TKoodi,"
                            + "transport_receipts.HTapa,transport_receipts.DepartureStorage,transport_receipts.Amount,transport_receipts.FactoryAmount,"
                            + "transport_receipts.AmountUnit,transport_receipts.WeightInTons,transport_receipts.ReceiptDateTime,transport_receipts.OriginalToimPiste,"
                            + "transport_receipts.ActualToimPiste,transport_receipts.MePa,transport_receipts.Kilometres,transport_receipts.Price,"
                            + "transport_receipts.UnitNumber,transport_receipts.VatNro,transport_receipts.Info,transport_receipts.LoadId,"
                            + "transport_receipts.LoadNumber,transport_receipts.IsDeleted")
                    .append(" FROM ").append("transport_receipts")
                    .append(" WHERE ").append("KuljetusEraId").append(" = ").append("'" + transportationId + "'")
                    .append(" AND ").append("COALESCE(").append("IsDeleted").append(",0) != 1");
        // ongoing is a Boolean object that is unboxed here, so passing null throws
        // NullPointerException.
        if (ongoing)
        {
            recordsQuery.append(" AND ").append("COALESCE(").append("ActualToimPiste").append(",'') = ''");
        }
        recordsQuery.append(" ORDER BY ").append("ReceiptDateTime");

        ArrayList<Stock> tuples = new ArrayList<>();
        try
        {
            Stmt stmt = database.prepare(recordsQuery.toString());
            while (stmt.step())
            {
                Stock record = Stock.fromCursor(stmt);
                tuples.add(record);
            }

            stmt.close();
        }
        catch (jsqlite.Exception e)
        {
            Log.e(TAG, "getTransportReceipts failed, error: " + e.toString());
        }
        return tuples;
    }


    /**
     * Resource receipts ordered by LoadNumber, highest first.
     */
    public ArrayList<Stock> getTransportReceiptsForResourceByLoadNumber (String resourceId, Boolean ongoing,
                                                                         Boolean currentLoadId, String searchText)
    {
        return queryTransportReceiptsForResource(resourceId, ongoing, currentLoadId, searchText, "LoadNumber", false);
    }

    /**
     * Resource receipts ordered by ReceiptDateTime, oldest first.
     */
    public ArrayList<Stock> getTransportReceiptsForResourceByDate (String resourceId, Boolean ongoing,
                                                                   Boolean currentLoadId, String searchText)
    {
        return queryTransportReceiptsForResource(resourceId, ongoing, currentLoadId, searchText, "ReceiptDateTime", true);
    }


    /**
     * Lists a resource's receipts joined to their transportations. ongoing and currentLoadId pick
     * the subset, searchText adds a text match over several joined tables, and sortBy is pasted
     * into ORDER BY as raw SQL. Both Boolean flags are unboxed, so neither may be null.
     */
    private ArrayList<Stock> queryTransportReceiptsForResource (String resourceId, Boolean ongoing, Boolean currentLoadId, String searchText,
                                                                String sortBy, boolean sortAsc)
    {
        Database database = getDatabase();

        StringBuilder recordsQuery = new StringBuilder();
        recordsQuery.append("SELECT ")
                    .append("transport_receipts.id,transport_receipts.local_change,transport_receipts.TransportReceiptId,transport_receipts.KuljetusEraId,"
                            + "transport_receipts.PVT,transport_receipts.Rivi,transport_receipts.ResourceId,transport_receipts.TSop,transport_receipts.TKoodi,"
                            + "transport_receipts.HTapa,transport_receipts.DepartureStorage,transport_receipts.Amount,transport_receipts.FactoryAmount,"
                            + "transport_receipts.AmountUnit,transport_receipts.WeightInTons,transport_receipts.ReceiptDateTime,transport_receipts.OriginalToimPiste,"
                            + "transport_receipts.ActualToimPiste,transport_receipts.MePa,transport_receipts.Kilometres,transport_receipts.Price,"
                            + "transport_receipts.UnitNumber,transport_receipts.VatNro,transport_receipts.Info,transport_receipts.LoadId,"
                            + "transport_receipts.LoadNumber,transport_receipts.IsDeleted")
                    .append(" FROM ").append("transport_receipts").append(", ").append("transportations");

        // With a search term, two more tables join in. Because these are inner joins, receipts
        // without a matching product row or delivery destination row drop out of the result.
        if (!TextUtils.isEmpty(searchText))
        {
            recordsQuery.append(",").append("consignment_contract_products")
                        .append(",").append("delivery_destinations");
        }

        recordsQuery.append(" WHERE ").append("transport_receipts")
                    .append(".").append("ResourceId").append(" = ").append("'" + resourceId + "'")
                    .append(" AND ").append("COALESCE(").append("IsDeleted").append(",0) != 1")
                    .append(" AND ").append("transportations")
                    .append(".").append("KuljetusEraId")
                    .append(" = ").append("transport_receipts")
                    .append(".").append("KuljetusEraId");
        // ongoing true: the transport is not done, and currentLoadId picks receipts with no
        // ActualToimPiste (true) or with one (false). ongoing false: only receipts of done
        // transports, and currentLoadId is ignored.
        if (ongoing)
        {
            recordsQuery.append(" AND ").append("TransportDone").append(" IS NOT 1");
            if (currentLoadId)
            {
                recordsQuery.append(" AND ").append("COALESCE(").append("ActualToimPiste").append(",'') = ''");
            }
            else
            {
                recordsQuery.append(" AND ").append("COALESCE(").append("ActualToimPiste").append(",'') IS NOT ''");
            }
        }
        else
        {
            // IS 1 matches only a stored 1, so a transport with NULL TransportDone counts as not
            // done.
            recordsQuery.append(" AND ").append("TransportDone").append(" IS 1");
        }

        if (!TextUtils.isEmpty(searchText))
        {
            // Quotes are doubled so that the search text stays inside the SQL string literal
            String escapedSearch = searchText.replace("'", "''");

            // These three conditions join the product row through TSop and TKoodi and the
            // destination through ActualToimPiste.
            recordsQuery.append(" AND ").append("consignment_contract_products").append(".").append("OKoodi")
                        .append(" = ").append("transport_receipts").append(".").append("TSop");

            recordsQuery.append(" AND ").append("consignment_contract_products").append(".").append("TuoteNo")
                        .append(" = ").append("transport_receipts").append(".").append("TKoodi");

            recordsQuery.append(" AND ").append("delivery_destinations").append(".").append("ToimPiste")
                        .append(" = ").append("transport_receipts").append(".").append("ActualToimPiste");

            // The term matches anywhere in any of seven text columns, for example "12" matches
            // LoadNumber "A12B" or a PVT containing "12".
            recordsQuery.append(" AND ").append("(")
                        .append("LoadNumber").append(" LIKE ").append("'%" + escapedSearch + "%'")
                        .append(" OR ").append("KuljetusEraNumero").append(" LIKE ").append("'%" + escapedSearch + "%'")
                        .append(" OR ").append("transportations").append(".").append("PVT").append(" LIKE ").append("'%" + escapedSearch + "%'")
                        .append(" OR ").append("transport_receipts").append(".").append("TKoodi").append(" LIKE ").append("'%" + escapedSearch + "%'")
                        .append(" OR ").append("consignment_contract_products").append(".").append("Ni").append(" LIKE ").append("'%" + escapedSearch + "%'")
                        .append(" OR ").append("transport_receipts").append(".").append("ActualToimPiste").append(" LIKE ").append("'%" + escapedSearch + "%'")
                        .append(" OR ").append("delivery_destinations").append(".").append("TPNmi").append(" LIKE ").append("'%" + escapedSearch + "%'")
                        .append(")");
        }

        // sortBy is inserted as raw SQL, so callers pass only column names chosen in code, as the
        // two public wrappers do.
        recordsQuery.append(" ORDER BY ").append(sortBy).append(" ").append(sortAsc ? "ASC" : "DESC");

        ArrayList<Stock> tuples = new ArrayList<>();
        try
        {
            Stmt stmt = database.prepare(recordsQuery.toString());
            while (stmt.step())
            {
                Stock record = Stock.fromCursor(stmt);
                tuples.add(record);
            }

            stmt.close();
        }
        catch (jsqlite.Exception e)
        {
            Log.e(TAG, "getTransportReceiptsForResource failed, error: " + e.toString());
        }
        return tuples;
    }

    /**
     * Finds the open receipt for one harvest row, contract and storage: it must not be
     * soft-deleted and must have no ActualToimPiste. Returns null when none matches or the query
     * fails.
     */
    public Stock findTransportReceipt (HarvestRecord harvestRecord, Contract contract, Delivery storage)
    {
        Database database = getDatabase();

        StringBuilder recordsQuery = new StringBuilder();
        // contract.pvt is compared with KuljetusEraId because queryTransportation reads
        // KuljetusEraId into the Contract's pvt field.
        recordsQuery.append("SELECT ")
                    .append("transport_receipts.id,transport_receipts.local_change,transport_receipts.TransportReceiptId,transport_receipts.KuljetusEraId,"
                            + "transport_receipts.PVT,transport_receipts.Rivi,transport_receipts.ResourceId,transport_receipts.TSop,transport_receipts.TKoodi,"
                            + "transport_receipts.HTapa,transport_receipts.DepartureStorage,transport_receipts.Amount,transport_receipts.FactoryAmount,"
                            + "transport_receipts.AmountUnit,transport_receipts.WeightInTons,transport_receipts.ReceiptDateTime,transport_receipts.OriginalToimPiste,"
                            + "transport_receipts.ActualToimPiste,transport_receipts.MePa,transport_receipts.Kilometres,transport_receipts.Price,"
                            + "transport_receipts.UnitNumber,transport_receipts.VatNro,transport_receipts.Info,transport_receipts.LoadId,"
                            + "transport_receipts.LoadNumber,transport_receipts.IsDeleted")
                    .append(" FROM ").append("transport_receipts")
                    .append(" WHERE ").append("KuljetusEraId").append(" = ").append("'" + contract.pvt + "'")
                    .append(" AND ").append("TKoodi").append(" = ").append("'" + harvestRecord.tKoodi + "'")
                    .append(" AND ").append("TSop").append(" = ").append("'" + harvestRecord.tsop + "'")
                    .append(" AND ").append("HTapa").append(" = ").append("'" + harvestRecord.hTapa + "'")
                    .append(" AND ").append("Rivi").append(" = ").append("'" + harvestRecord.rivi + "'")
                    .append(" AND ").append("DepartureStorage").append(" = ").append("'" + storage.vKoodi + "'")
                    .append(" AND ").append("COALESCE(").append("ActualToimPiste").append(",'') = ''")
                    .append(" AND ").append("COALESCE(").append("IsDeleted").append(",0) != 1");
        try
        {
            Stmt stmt = database.prepare(recordsQuery.toString());
            if (stmt.step())
            {
                // The statement is closed before the early return, since the shared close after
                // the if is skipped on that path.
                Stock receipt = Stock.fromCursor(stmt);
                stmt.close();
                return receipt;
            }
            stmt.close();
        }
        catch (jsqlite.Exception e)
        {
            Log.e(TAG, "getTransportReceipt failed, error: " + e.toString());
        }
        return null;
    }

    /**
     * Returns the one LoadId shared by the resource's open receipts, or null when there is none.
     * Two or more different ids throw IllegalStateException, which is not caught here and reaches
     * the caller.
     */
    public String getOngoingLoadId (int resourceId)
    {
        Database database = getDatabase();

        StringBuilder recordsQuery = new StringBuilder();
        // DISTINCT collapses repeated ids, so receipts "L1" and "L1" give one row and the result
        // "L1", while "L1" and "L2" give two rows and the exception.
        recordsQuery.append("SELECT DISTINCT ").append("LoadId")
                    .append(" FROM ").append("transport_receipts").append(", ").append("transportations")
                    .append(" WHERE ").append("transport_receipts").append(".").append("ResourceId").append(" = ").append("'" + resourceId + "'")
                    .append(" AND ").append("COALESCE(").append("IsDeleted").append(",0) != 1")
                    .append(" AND ").append("transportations").append(".").append("KuljetusEraId")
                    .append(" = ").append("transport_receipts").append(".").append("KuljetusEraId")
                    .append(" AND ").append("COALESCE(").append("TransportDone").append(",0) != 1")
                    .append(" AND ").append("LoadId").append(" IS NOT NULL")
                    .append(" AND ").append("COALESCE(").append("ActualToimPiste").append(",'') = ''");
        String loadId = null;
        try
        {
            Stmt stmt = database.prepare(recordsQuery.toString());
            while (stmt.step())
            {
                String currentId = stmt.column_string(0);
                // Empty ids are skipped; saveTransportReceipt stores an empty owner as NULL, which
                // the IS NOT NULL condition already removes.
                if (TextUtils.isEmpty(currentId))
                {
                    continue;
                }

                if (loadId == null)
                {
                    loadId = currentId;
                }
                else
                {
                    // The statement is closed before throwing, because the close after the loop is
                    // never reached on this path.
                    stmt.close();
                    throw new IllegalStateException("Found multiple load Ids for ongoing transport receipts");
                }
            }
            stmt.close();
        }
        catch (jsqlite.Exception e)
        {
            Log.e(TAG, "getOngoingLoadId failed, error: " + e.toString());
        }
        return loadId;
    }

    /**
     * Soft-deletes every receipt with the given TransportReceiptId by setting IsDeleted to 1 and
     * marking the row updated for sync; returns how many rows changed.
     */
    public int deleteTransportReceipt (String transportReceiptId)
    {
        SqlStatementBuilder sqlBuilder = new SqlStatementBuilder(getDatabase());
        sqlBuilder.append("UPDATE ").append("transport_receipts").append(" SET ")
                  .append("IsDeleted").append(" = 1, ")
                  .append("local_change").append(" = 'updated', ")
                  .append("sync_status").append(" = NULL")
                  .append(" WHERE ").append("TransportReceiptId").append(" = ").append("'" + transportReceiptId + "'");
        return (sqlBuilder.execute());
    }


    /**
     * Inserts or replaces a transport_receipts row. Values are bound by position, so the 28 values
     * below must stay in the order of the 28 column names above.
     */
    public void saveTransportReceipt (Stock record)
    {
        SqlStatementBuilder sqlBuilder = new SqlStatementBuilder(getDatabase());
        sqlBuilder.append("INSERT OR REPLACE INTO ").append("transport_receipts");
        sqlBuilder.append("(");
        sqlBuilder.append("id,");
        sqlBuilder.append("TransportReceiptId,");
        sqlBuilder.append("KuljetusEraId,");
        sqlBuilder.append("PVT,");
        sqlBuilder.append("Rivi,");
        sqlBuilder.append("ResourceId,");
        sqlBuilder.append("TSop,");
        sqlBuilder.append("TKoodi,");
        sqlBuilder.append("HTapa,");
        sqlBuilder.append("DepartureStorage,");
        sqlBuilder.append("Amount,");
        sqlBuilder.append("FactoryAmount,");
        sqlBuilder.append("AmountUnit,");
        sqlBuilder.append("WeightInTons,");
        sqlBuilder.append("ReceiptDateTime,");
        sqlBuilder.append("OriginalToimPiste,");
        sqlBuilder.append("ActualToimPiste,");
        sqlBuilder.append("MePa,");
        sqlBuilder.append("Kilometres,");
        sqlBuilder.append("Price,");
        sqlBuilder.append("UnitNumber,");
        sqlBuilder.append("VatNro,");
        sqlBuilder.append("Info,");
        sqlBuilder.append("LoadId,");
        sqlBuilder.append("LoadNumber,");
        sqlBuilder.append("IsDeleted,");
        sqlBuilder.append("sync_status,");
        sqlBuilder.append("local_change");

        sqlBuilder.append(") VALUES (");
        // By position, id fills id, pvt fills TransportReceiptId, rivi fills KuljetusEraId, and so
        // on; getTransportBundle relies on Stock.pvt holding the TransportReceiptId.
        sqlBuilder.appendBind("?,", record.id);
        sqlBuilder.appendBind("?,", record.pvt);
        sqlBuilder.appendBind("?,", record.rivi);
        sqlBuilder.appendBind("?,", record.tsop);
        sqlBuilder.appendBind("?,", record.count);
        sqlBuilder.appendBind("?,", record.rank);
        sqlBuilder.appendBind("?,", record.name);
        sqlBuilder.appendBind("?,", record.description);
        sqlBuilder.appendBind("?,", record.unitCode);
        sqlBuilder.appendBind("?,", record.unit);
        sqlBuilder.appendBind("?,", record.weight);
        sqlBuilder.appendBind("?,", record.volume);
        sqlBuilder.appendBind("?,", record.batch);
        sqlBuilder.appendBind("?,", record.price);
        // stockDate is stored in ReceiptDateTime as epoch milliseconds and must not be null, since
        // getTime() is called on it.
        sqlBuilder.appendBind("?,", record.stockDate.getTime());
        sqlBuilder.appendBind("?,", record.source);
        sqlBuilder.appendBind("?,", record.target);
        sqlBuilder.appendBind("?,", record.activeFlag);
        sqlBuilder.appendBind("?,", record.level);
        sqlBuilder.appendBind("?,", record.ratio);
        sqlBuilder.appendBind("?,", record.sortOrder);
        sqlBuilder.appendBind("?,", record.note);
        sqlBuilder.appendBind("?,", record.reference);
        // An empty or null owner is stored as NULL in LoadId, so getOngoingLoadId's IS NOT NULL
        // condition leaves such receipts out.
        sqlBuilder.appendBind("?,", TextUtils.isEmpty(record.owner) ? null : record.owner);
        sqlBuilder.appendBind("?,", TextUtils.isEmpty(record.owner) ? null : record.extraCode); //Set load number only if loadId is present
        sqlBuilder.appendBind("?,", record.deletedFlag);
        // sync_status is cleared on every save.
        sqlBuilder.appendBind("?,", (String) null);
        sqlBuilder.appendBind("?", record.label);
        sqlBuilder.append(")");

        sqlBuilder.execute();
    }

    /**
     * Inserts or replaces a transport_bundles row; the eleven values are bound by position, code
     * into id through remark into local_change.
     */
    public void saveTransportBundle (Measurement bundle)
    {
        SqlStatementBuilder sqlBuilder = new SqlStatementBuilder(getDatabase());
        sqlBuilder.append("INSERT OR REPLACE INTO ").append("transport_bundles");
        sqlBuilder.append("(");
        sqlBuilder.append("id,");
        sqlBuilder.append("TransportBundleId,");
        sqlBuilder.append("TransportReceiptId,");
        sqlBuilder.append("BundlePosition,");
        sqlBuilder.append("BundleNumber,");
        sqlBuilder.append("Amount,");
        sqlBuilder.append("AmountUnit,");
        sqlBuilder.append("WeightInTons,");
        sqlBuilder.append("IsDeleted,");
        sqlBuilder.append("sync_status,");
        sqlBuilder.append("local_change");

        sqlBuilder.append(") VALUES (");
        // name fills TransportBundleId and description fills TransportReceiptId, the column
        // getTransportBundles filters on.
        sqlBuilder.appendBind("?,", bundle.code);
        sqlBuilder.appendBind("?,", bundle.name);
        sqlBuilder.appendBind("?,", bundle.description);
        sqlBuilder.appendBind("?,", bundle.countValue);
        sqlBuilder.appendBind("?,", bundle.rankValue);
        sqlBuilder.appendBind("?,", bundle.meanValue);
        sqlBuilder.appendBind("?,", bundle.unitCode);
        sqlBuilder.appendBind("?,", bundle.totalValue);
        sqlBuilder.appendBind("?,", bundle.activeFlag);
        sqlBuilder.appendBind("?,", (String) null);
        sqlBuilder.appendBind("?", bundle.remark);
        sqlBuilder.append(")");

        sqlBuilder.execute();
    }


    /**
     * Lists every bundle of a receipt, soft-deleted ones included, as Measurement objects read by
     * position.
     */
    public ArrayList<Measurement> getTransportBundles (String transportReceiptId)
    {
        Database database = getDatabase();

        StringBuilder recordsQuery = new StringBuilder();
        recordsQuery.append("SELECT ").append("id,TransportBundleId,TransportReceiptId,BundlePosition,BundleNumber,Amount,AmountUnit,WeightInTons,IsDeleted")
                    .append(" FROM ").append("transport_bundles")
                    .append(" WHERE ").append("TransportReceiptId")
                    .append(" = ").append("'" + transportReceiptId + "'");

        ArrayList<Measurement> tuples = new ArrayList<>();
        try
        {
            Stmt stmt = database.prepare(recordsQuery.toString());
            while (stmt.step())
            {
                Measurement record = Measurement.fromCursor(stmt);
                tuples.add(record);
            }

            stmt.close();
        }
        catch (jsqlite.Exception e)
        {
            Log.e(TAG, "Failed get transport bundles, error: " + e.toString());
        }
        return tuples;
    }

    /**
     * Returns the bundle at one position and number of a receipt, or null. The receipt is
     * identified by its pvt field, which holds the TransportReceiptId.
     */
    public Measurement getTransportBundle (Stock transportReceipt, int position, int number)
    {

        Database database = getDatabase();

        StringBuilder recordsQuery = new StringBuilder();
        // The position and number are written as quoted text, so the match relies on SQLite
        // comparing them with the stored values as equal.
        recordsQuery.append("SELECT ").append("id,TransportBundleId,TransportReceiptId,BundlePosition,BundleNumber,Amount,AmountUnit,WeightInTons,IsDeleted")
                    .append(" FROM ").append("transport_bundles")
                    .append(" WHERE ").append("TransportReceiptId")
                    .append(" = ").append("'" + transportReceipt.pvt + "'")
                    .append(" AND ").append("BundlePosition")
                    .append(" = ").append("'" + position + "'")
                    .append(" AND ").append("BundleNumber")
                    .append(" = ").append("'" + number + "'");

        try
        {
            Stmt stmt = database.prepare(recordsQuery.toString());
            if (stmt.step())
            {
                Measurement record = Measurement.fromCursor(stmt);
                stmt.close();
                return record;
            }

            stmt.close();
        }
        catch (jsqlite.Exception e)
        {
            Log.e(TAG, "Failed get transport bundle, error: " + e.toString());
        }
        return null;
    }


    /**
     * Looks a transportation up by KuljetusEraId alone.
     */
    public Contract getTransportationByEraId (String eraId)
    {
        return queryTransportation(eraId, null, null, null, null, null);
    }

    /**
     * Looks a transportation up by its row id alone.
     */
    public Contract getTransportationById (String transportationId)
    {
        return queryTransportation(null, transportationId, null, null, null, null);
    }

    /**
     * Finds the transportation for a PVT, row and resource whose TransportDone is not 1.
     */
    public Contract getActiveTransportation (String pvt, Integer rivi, Integer resourceId)
    {
        return queryTransportation(null, null, pvt, rivi, true, resourceId);
    }

    /**
     * True when a transportation exists for the PVT, row and resource and its Published column is
     * 1, read into signedFlag.
     */
    public boolean isTransportationPublished (String pvt, Integer rivi, Integer resourceId)
    {
        Contract record = queryTransportation(null, null, pvt, rivi, null, resourceId);
        if (record != null)
        {
            return record.signedFlag;
        }
        return false;
    }

    /**
     * True when a transportation exists for the PVT, row and resource and its TransportDone column
     * is 1, read into sentFlag.
     */
    public boolean isTransportDone (String pvt, Integer rivi, Integer resourceId)
    {
        Contract record = queryTransportation(null, null, pvt, rivi, null, resourceId);
        if (record != null && record.sentFlag != null)
        {
            return record.sentFlag;
        }
        return false;
    }

    /**
     * Returns the first transportation matching the chosen key and filters, or null. eraId wins
     * over transportationId, which wins over the pvt and rivi pair.
     */
    public Contract queryTransportation (String eraId, String transportationId, String pvt, Integer rivi, Boolean transportConditions, Integer resourceId)
    {
        Database database = getDatabase();

        StringBuilder baseQuery = new StringBuilder();
        baseQuery.append("SELECT ");
        baseQuery.append("id, ");
        baseQuery.append("KuljetusEraId, ");
        baseQuery.append("KuljetusEraNumero, ");
        baseQuery.append("PVT, ");
        baseQuery.append("Rivi, ");
        baseQuery.append("ResourceId, ");
        baseQuery.append("WorkStartDate, ");
        baseQuery.append("WorkEndDate, ");
        baseQuery.append("Published, ");
        baseQuery.append("PublishedDate, ");
        baseQuery.append("ToimPiste, ");
        baseQuery.append("MePa, ");
        baseQuery.append("MePaKuljetusEraId, ");
        baseQuery.append("Transportable, ");
        baseQuery.append("TransportDone, ");
        baseQuery.append("DeliveredToBuyer, ");
        baseQuery.append("local_change");
        baseQuery.append(" FROM ").append("transportations").append(" WHERE ");

        // Only one key is used: with eraId and transportationId both given, transportationId is
        // ignored.
        if (eraId != null)
        {
            baseQuery.append("KuljetusEraId").append(" = ").append("'" + eraId + "'");
        }
        else if (transportationId != null)
        {
            baseQuery.append("id").append(" = ").append("'" + transportationId + "'");
        }
        else
        {
            baseQuery.append("PVT").append(" = ").append("'" + pvt + "'")
                     .append(" AND ").append("Rivi").append(" = ").append("'" + rivi + "'");
        }

        // null adds no filter, true keeps transports whose TransportDone is not 1 (NULL included),
        // and false keeps only those with 1.
        if (transportConditions != null)
        {
            if (transportConditions)
            {
                baseQuery.append(" AND ").append("TransportDone").append(" IS NOT 1");
            }
            else
            {
                baseQuery.append(" AND ").append("TransportDone").append(" IS 1");
            }
        }

        if (resourceId != null)
        {
            baseQuery.append(" AND ").append("ResourceId").append(" = ").append("'" + resourceId + "'");
        }

        Contract record = null;
        try
        {
            Stmt stmt = database.prepare(baseQuery.toString());
            if (stmt.step())
            {
                // Columns map by position onto Contract fields: KuljetusEraId to pvt,
                // KuljetusEraNumero to title, PVT to party, Rivi to reference, ResourceId to
                // version; saveTransportation writes the same fields back in the same order.
                record = new Contract();
                record.id = stmt.column_string(0);
                record.pvt = stmt.column_string(1);
                record.title = stmt.column_string(2);
                record.party = stmt.column_string(3);
                record.reference = stmt.column_string(4);
                record.version = stmt.column_int(5);

                if (stmt.column(6) != null)
                {
                    record.startDate = new Date(stmt.column_long(6));
                }

                if (stmt.column(7) != null)
                {
                    record.endDate = new Date(stmt.column_long(7));
                }

                // Published goes to signedFlag, PublishedDate to createdDate, Transportable to
                // activeFlag, TransportDone to sentFlag and DeliveredToBuyer to closedFlag.
                record.signedFlag = stmt.column_int(8) == 1;
                if (stmt.column(9) != null)
                {
                    record.createdDate = new Date(stmt.column_long(9));
                }

                record.site = stmt.column_string(10);
                record.remark = stmt.column_string(11);
                record.text = stmt.column_string(12);
                record.activeFlag = stmt.column_int(13) == 1;
                record.sentFlag = stmt.column_int(14) == 1;
                record.closedFlag = stmt.column_int(15) == 1;
                record.status = stmt.column_string(16);
            }

            stmt.close();
        }
        catch (jsqlite.Exception e)
        {
            Log.e(TAG, "Failed get transportation, error: " + e.toString());
        }
        return record;
    }


    /**
     * Lists a resource's transportations, optionally for one PVT, and optionally only those not
     * done; each row is mapped like queryTransportation.
     */
    public List<Contract> getTransportations (int resourceId, String pvt, boolean onlyUnfinished)
    {
        Database database = getDatabase();

        StringBuilder recordsQuery = new StringBuilder();
        StringBuilder baseQuery = new StringBuilder();
        baseQuery.append("SELECT ");
        baseQuery.append("id, ");
        baseQuery.append("KuljetusEraId, ");
        baseQuery.append("KuljetusEraNumero, ");
        baseQuery.append("PVT, ");
        baseQuery.append("Rivi, ");
        baseQuery.append("ResourceId, ");
        baseQuery.append("WorkStartDate, ");
        baseQuery.append("WorkEndDate, ");
        baseQuery.append("Published, ");
        baseQuery.append("PublishedDate, ");
        baseQuery.append("ToimPiste, ");
        baseQuery.append("MePa, ");
        baseQuery.append("MePaKuljetusEraId, ");
        baseQuery.append("Transportable, ");
        baseQuery.append("TransportDone, ");
        baseQuery.append("DeliveredToBuyer, ");
        baseQuery.append("local_change");
        baseQuery.append(" FROM ").append("transportations").append(" WHERE ");
        // The resource id is a plain int appended without quotes.
        baseQuery.append("ResourceId = " + resourceId);

        if (pvt != null)
        {
            baseQuery.append(" AND ");
            baseQuery.append("PVT = " + "'" + pvt + "'");
        }

        // Either condition keeps rows whose TransportDone is NULL, 0 or any value other than 1.
        if (onlyUnfinished)
        {
            baseQuery.append(" AND (");
            baseQuery.append("TransportDone").append(" IS NULL").append(" OR ").append("TransportDone").append(" IS NOT 1");
            baseQuery.append(")");
        }

        recordsQuery = baseQuery;

        List<Contract> tuples = new ArrayList<>();
        try
        {
            Stmt stmt = database.prepare(recordsQuery.toString());
            while (stmt.step())
            {
                Contract tuple = new Contract();
                tuple.id = stmt.column_string(0);
                tuple.pvt = stmt.column_string(1);
                tuple.title = stmt.column_string(2);
                tuple.party = stmt.column_string(3);
                tuple.reference = stmt.column_string(4);
                tuple.version = stmt.column_int(5);

                if (stmt.column(6) != null)
                {
                    tuple.startDate = new Date(stmt.column_long(6));
                }

                if (stmt.column(7) != null)
                {
                    tuple.endDate = new Date(stmt.column_long(7));
                }

                tuple.signedFlag = stmt.column_int(8) == 1;

                if (stmt.column(9) != null)
                {
                    tuple.createdDate = new Date(stmt.column_long(9));
                }

                tuple.site = stmt.column_string(10);
                tuple.remark = stmt.column_string(11);
                tuple.text = stmt.column_string(12);
                tuple.activeFlag = stmt.column_int(13) == 1;
                tuple.sentFlag = stmt.column_int(14) == 1;
                tuple.closedFlag = stmt.column_int(15) == 1;
                tuple.status = stmt.column_string(16);

                tuples.add(tuple);
            }

            stmt.close();
        }
        catch (jsqlite.Exception e)
        {
            Log.e(TAG, "Failed get transportations, error: " + e.toString());
        }
        return tuples;
    }

    /**
     * Inserts or replaces a transportations row and returns the number of rows written. The 18
     * values follow the column order, using the same field mapping as queryTransportation.
     */
    public int saveTransportation (Contract record)
    {
        SqlStatementBuilder sqlBuilder = new SqlStatementBuilder(getDatabase());
        sqlBuilder.append("INSERT OR REPLACE INTO ").append("transportations").append(" (");
        sqlBuilder.append("id, ");
        sqlBuilder.append("KuljetusEraId, ");
        sqlBuilder.append("KuljetusEraNumero, ");
        sqlBuilder.append("PVT, ");
        sqlBuilder.append("Rivi, ");
        sqlBuilder.append("ResourceId, ");
        sqlBuilder.append("WorkStartDate, ");
        sqlBuilder.append("WorkEndDate, ");
        sqlBuilder.append("Published, ");
        sqlBuilder.append("PublishedDate, ");
        sqlBuilder.append("ToimPiste, ");
        sqlBuilder.append("MePa, ");
        sqlBuilder.append("MePaKuljetusEraId, ");
        sqlBuilder.append("Transportable, ");
        sqlBuilder.append("TransportDone, ");
        sqlBuilder.append("DeliveredToBuyer, ");
        sqlBuilder.append("sync_status, ");
        sqlBuilder.append("local_change");
        sqlBuilder.append(") VALUES (");
        // id fills id, pvt fills KuljetusEraId, title fills KuljetusEraNumero, party fills PVT,
        // reference fills Rivi and version fills ResourceId.
        sqlBuilder.appendBind("?,", record.id);
        sqlBuilder.appendBind("?,", record.pvt);
        sqlBuilder.appendBind("?,", record.title);
        sqlBuilder.appendBind("?,", record.party);
        sqlBuilder.appendBind("?,", record.reference);
        sqlBuilder.appendBind("?,", record.version);
        sqlBuilder.appendBind("?,", record.startDate != null ? record.startDate.getTime() : null);
        sqlBuilder.appendBind("?,", record.endDate != null ? record.endDate.getTime() : null);
        sqlBuilder.appendBind("?,", record.signedFlag);
        sqlBuilder.appendBind("?,", record.createdDate != null ? record.createdDate.getTime() : null);
        sqlBuilder.appendBind("?,", record.site);
        sqlBuilder.appendBind("?,", record.remark);
        sqlBuilder.appendBind("?,", record.text);
        sqlBuilder.appendBind("?,", record.activeFlag);
        sqlBuilder.appendBind("?,", record.sentFlag);
        sqlBuilder.appendBind("?,", record.closedFlag);
        sqlBuilder.appendBind("?,", (String) null);
        sqlBuilder.appendBind("?", record.status);
        sqlBuilder.append(")");
        return (sqlBuilder.execute());
    }

    /**
     * Lists delivery destinations sorted by the two name columns; with filterTv set, the '_TV'
     * destination is left out.
     */
    public ArrayList<ResourceSummary> getDeliveryDestinations (boolean filterTv)
    {
        Database database = getDatabase();

        StringBuilder recordsQuery = new StringBuilder();
        recordsQuery.append("SELECT ").append("id,").append("ToimPiste").append(",").append("TPNmi").append(",")
                    .append("TPNmi2").append(",").append("Vakio").append(",").append("KuljetusKielto")
                    .append(" FROM ").append("delivery_destinations");

        if (filterTv)
        {
            // Only that single code is excluded; searchStorageAmounts always excludes the same
            // code.
            recordsQuery.append(" WHERE ").append("ToimPiste").append(" NOT IN ").append("('_TV')");
        }

        recordsQuery.append(" ORDER BY ").append("TPNmi").append(", ").append("TPNmi2");

        ArrayList<ResourceSummary> tuples = new ArrayList<>();
        try
        {
            Stmt stmt = database.prepare(recordsQuery.toString());
            while (stmt.step())
            {
                ResourceSummary tuple = new ResourceSummary();

                // ToimPiste goes to unit, TPNmi to name, TPNmi2 to code, Vakio to active and
                // KuljetusKielto to deleted.
                tuple.id = stmt.column_string(0);
                tuple.unit = stmt.column_string(1);
                tuple.name = stmt.column_string(2);
                tuple.code = stmt.column_string(3);
                tuple.active = stmt.column_int(4) == 1;
                tuple.deleted = stmt.column_int(5) == 1;

                tuples.add(tuple);
            }

            stmt.close();
        }
        catch (jsqlite.Exception e)
        {
            Log.e(TAG, "Failed get delivery destinations, error: " + e.toString());
        }
        return tuples;
    }

    /**
     * Returns the destination with a given ToimPiste, or null, mapped the same way as
     * getDeliveryDestinations.
     */
    public ResourceSummary getDeliveryDestination (String toimPiste)
    {
        Database database = getDatabase();

        StringBuilder recordQuery = new StringBuilder();
        recordQuery.append("SELECT ").append("id,").append("ToimPiste").append(",").append("TPNmi").append(",")
                   .append("TPNmi2").append(",").append("Vakio").append(",")
                   .append("KuljetusKielto").append(" FROM ").append("delivery_destinations")
                   .append(" WHERE ").append("ToimPiste").append(" = ").append("'" + toimPiste + "'");

        ResourceSummary tuple = null;

        try
        {
            Stmt stmt = database.prepare(recordQuery.toString());
            if (stmt.step())
            {
                tuple = new ResourceSummary();

                tuple.id = stmt.column_string(0);
                tuple.unit = stmt.column_string(1);
                tuple.name = stmt.column_string(2);
                tuple.code = stmt.column_string(3);
                tuple.active = stmt.column_int(4) == 1;
                tuple.deleted = stmt.column_int(5) == 1;
            }

            stmt.close();
        }
        catch (jsqlite.Exception e)
        {
            Log.e(TAG, "Failed get delivery destination, error: " + e.toString());
        }
        return tuple;
    }


    /**
     * Inserts a new harvesting_receipts row. A plain INSERT replaces nothing, so a receipt whose
     * id already exists is not written.
     */
    public void saveHarvestingReceipt (HarvestReceipt record)
    {
        SqlStatementBuilder sqlBuilder = new SqlStatementBuilder(getDatabase());
        sqlBuilder.append("INSERT INTO ").append("harvesting_receipts").append("(");
        sqlBuilder.append("id, ");
        sqlBuilder.append("local_change, ");
        sqlBuilder.append("sync_status, ");
        sqlBuilder.append("HarvestReceiptId").append(", ");
        sqlBuilder.append("LohkoResourceId").append(", ");
        sqlBuilder.append("PVT").append(", ");
        sqlBuilder.append("Rivi").append(", ");
        sqlBuilder.append("ResourceId").append(", ");
        sqlBuilder.append("TSop").append(", ");
        sqlBuilder.append("TKoodi").append(", ");
        sqlBuilder.append("Amount").append(", ");
        sqlBuilder.append("AmountUnit").append(", ");
        sqlBuilder.append("ReceiptDateTime").append(", ");
        sqlBuilder.append("ActualHtapa").append(", ");
        sqlBuilder.append("Info").append(", ");
        sqlBuilder.append("HarvestPrdId").append(", ");
        sqlBuilder.append("IsDeleted").append(", ");
        sqlBuilder.append("Varasto");

        sqlBuilder.append(") VALUES (");
        // receiptId fills both id and HarvestReceiptId, so the two columns always hold the same
        // value for rows saved here.
        sqlBuilder.appendBind("?,", record.receiptId);
        sqlBuilder.appendBind("?,", record.key);
        sqlBuilder.appendBind("?,", (String) null);
        sqlBuilder.appendBind("?,", record.receiptId);
        sqlBuilder.appendBind("?,", record.lohkoResourceId);
        sqlBuilder.appendBind("?,", record.pvt);
        sqlBuilder.appendBind("?,", record.row);
        sqlBuilder.appendBind("?,", record.resourceId);
        sqlBuilder.appendBind("?,", record.tSop);
        sqlBuilder.appendBind("?,", record.tKoodi);
        sqlBuilder.appendBind("?,", record.amount);
        sqlBuilder.appendBind("?,", record.amountUnit);
        // receiptDate must not be null; it is stored as epoch milliseconds.
        sqlBuilder.appendBind("?,", record.receiptDate.getTime());
        sqlBuilder.appendBind("?,", record.actualHtapa);
        sqlBuilder.appendBind("?,", record.info);
        sqlBuilder.appendBind("?,", record.harvestPeriodId);
        sqlBuilder.appendBind("?,", record.deleted);
        sqlBuilder.appendBind("?", record.storage);
        sqlBuilder.append(")");

        sqlBuilder.execute();
    }

    /**
     * Returns the ajettuOk flag of the first storage amount that findStorageAmount finds, and
     * false when there is none or the flag is null.
     */
    public boolean hasStorageAmount (String pvt, String vKoodi, String tSop, String tKoodi, Integer hTapa)
    {
        HarvestRecord storageAmount = findStorageAmount(pvt, vKoodi, tSop, tKoodi, hTapa);
        if (storageAmount != null && storageAmount.ajettuOk != null)
        {
            return storageAmount.ajettuOk;
        }
        return false;
    }

    /**
     * Returns the matching storage amount with the lowest row number, or null. hTapa and vKoodi
     * are optional filters; vKoodi is compared with the Varasto column.
     */
    public HarvestRecord findStorageAmount (String pvt, String vKoodi, String tSop, String tKoodi, Integer hTapa)
    {
        Database database = getDatabase();

        StringBuilder recordsQuery = new StringBuilder();
        recordsQuery.append("SELECT ").append(HarvestRecord.COLUMNS)
                    .append(" FROM ").append("storage_amounts")
                    .append(" WHERE ").append("PVT").append(" = ").append("'" + pvt + "'")
                    .append(" AND ").append("TSop").append(" = ").append("'" + tSop + "'")
                    .append(" AND ").append("TKoodi").append(" = ").append("'" + tKoodi + "'");

        if (hTapa != null)
        {
            recordsQuery.append(" AND ").append("HTapa").append(" = ").append(hTapa);
        }

        if (vKoodi != null)
        {
            recordsQuery.append(" AND ").append("Varasto").append(" = ").append("'" + vKoodi + "'");
        }
        // Casting sorts the row numbers as numbers, so rows '2' and '10' give '2' first, where
        // text order would give '10'.
        recordsQuery.append(" ORDER BY ").append("CAST(").append("Rivi").append(" AS INTEGER) ASC");

        HarvestRecord record = null;
        try
        {
            Stmt stmt = database.prepare(recordsQuery.toString());
            if (stmt.step())
            {
                record = HarvestRecord.fromCursor(stmt);
            }

            stmt.close();
        }
        catch (jsqlite.Exception e)
        {
            Log.e(TAG, "Failed get storage amount, error: " + e.toString());
        }
        return record;
    }

    /**
     * Returns the first storage amount of a PVT with the given row number, or null; soft-deleted
     * rows are not excluded.
     */
    public HarvestRecord getStorageAmountForRivi (String pvt, String rivi)
    {
        Database database = getDatabase();

        StringBuilder recordsQuery = new StringBuilder();
        recordsQuery.append("SELECT ").append(HarvestRecord.COLUMNS)
                    .append(" FROM ").append("storage_amounts")
                    .append(" WHERE ").append("PVT").append(" = ").append("'" + pvt + "'")
                    .append(" AND ").append("Rivi").append(" = ").append("'" + rivi + "'");

        HarvestRecord record = null;
        try
        {
            Stmt stmt = database.prepare(recordsQuery.toString());
            if (stmt.step())
            {
                record = HarvestRecord.fromCursor(stmt);
            }

            stmt.close();
        }
        catch (jsqlite.Exception e)
        {
            Log.e(TAG, "Failed get storage amount for rivi, error: " + e.toString());
        }
        return record;
    }

    /**
     * Returns the storage amount with the given id, or null; soft-deleted rows are returned too.
     */
    public HarvestRecord getStorageAmountById (String id)
    {
        Database database = getDatabase();

        StringBuilder recordsQuery = new StringBuilder();
        recordsQuery.append("SELECT ").append(HarvestRecord.COLUMNS)
                    .append(" FROM ").append("storage_amounts")
                    .append(" WHERE ").append("id").append(" = ").append("'" + id + "'");

        try
        {
            Stmt stmt = database.prepare(recordsQuery.toString());
            if (stmt.step())
            {
                HarvestRecord record = HarvestRecord.fromCursor(stmt);
                stmt.close();
                return record;
            }

            stmt.close();
        }
        catch (jsqlite.Exception e)
        {
            Log.e(TAG, "Failed get storage amount, error: " + e.toString());
        }
        return null;
    }

    /**
     * Lists storage amounts for a PVT and product, with vKoodi and hTapa as optional filters.
     * Soft-deleted rows are included, unlike queryStorageAmounts.
     */
    public ArrayList<HarvestRecord> getStorageAmounts (String pvt, String tSop, String tKoodi, String vKoodi, Integer hTapa)
    {
        Database database = getDatabase();

        StringBuilder recordsQuery = new StringBuilder();
        recordsQuery.append("SELECT ").append(HarvestRecord.COLUMNS)
                    .append(" FROM ").append("storage_amounts")
                    .append(" WHERE ").append("PVT").append(" = ").append("'" + pvt + "'")
                    .append(" AND ").append("TSop").append(" = ").append("'" + tSop + "'")
                    .append(" AND ").append("TKoodi").append(" = ").append("'" + tKoodi + "'");

        if (vKoodi != null)
        {
            recordsQuery.append(" AND ").append("Varasto").append(" = ").append("'" + vKoodi + "'");
        }

        // Here HTapa is compared with quoted text, while findStorageAmount appends the number
        // without quotes.
        if (hTapa != null)
        {
            recordsQuery.append(" AND ")
                        .append("HTapa").append(" = ").append("'" + hTapa + "'");
        }

        ArrayList<HarvestRecord> tuples = new ArrayList<>();

        try
        {
            Stmt stmt = database.prepare(recordsQuery.toString());
            while (stmt.step())
            {
                HarvestRecord tuple = HarvestRecord.fromCursor(stmt);
                tuples.add(tuple);
            }

            stmt.close();
        }
        catch (jsqlite.Exception e)
        {
            Log.e(TAG, "Failed get storage amount, error: " + e.toString());
        }
        return tuples;
    }

    /**
     * Sorts a PVT's storage amounts by row number read as an integer.
     */
    public ArrayList<HarvestRecord> getStorageAmountsByRivi (String pvt)
    {
        return queryStorageAmounts(pvt, "CAST(" + "Rivi" + " AS INTEGER)");
    }

    /**
     * Sorts by TKoodi and then TSop; COLLATE NOCASE applies only to TSop, the term it follows.
     */
    public ArrayList<HarvestRecord> getStorageAmountsByProduct (String pvt)
    {
        return queryStorageAmounts(pvt, "TKoodi" + "," +
                "TSop" +
                " COLLATE NOCASE");
    }

    /**
     * Lists a PVT's storage amounts that are not soft-deleted. sortBy is pasted in as raw ORDER BY
     * text, and null means no ordering.
     */
    public ArrayList<HarvestRecord> queryStorageAmounts (String pvt, String sortBy)
    {
        Database database = getDatabase();

        StringBuilder recordsQuery = new StringBuilder();
        recordsQuery.append("SELECT ").append(HarvestRecord.COLUMNS)
                    .append(" FROM ").append("storage_amounts")
                    .append(" WHERE ").append("PVT").append(" = ").append("'" + pvt + "'")
                    .append(" AND ").append("COALESCE(IsDeleted,0) != 1");

        if (sortBy != null)
        {
            recordsQuery.append(" ORDER BY ").append(sortBy);
        }

        ArrayList<HarvestRecord> tuples = new ArrayList<>();
        try
        {
            Stmt stmt = database.prepare(recordsQuery.toString());
            while (stmt.step())
            {
                HarvestRecord tuple = HarvestRecord.fromCursor(stmt);
                tuples.add(tuple);
            }

            stmt.close();
        }
        catch (jsqlite.Exception e)
        {
            Log.e(TAG, "Failed get unique workline storage amounts, error: " + e.toString());
        }
        return tuples;
    }

    /**
     * Inserts or replaces a storage_amounts row; the 31 values below must follow the column order
     * in HarvestRecord.COLUMNS, which is also the list used for reading.
     */
    public void saveStorageAmount (HarvestRecord record)
    {
        SqlStatementBuilder sqlBuilder = new SqlStatementBuilder(getDatabase());
        sqlBuilder.append("INSERT OR REPLACE INTO ").append("storage_amounts").append("(").append(HarvestRecord.COLUMNS);
        sqlBuilder.append(") VALUES (");
        sqlBuilder.appendBind("?,", record.rowId);
        sqlBuilder.appendBind("?,", record.pvt);
        sqlBuilder.appendBind("?,", record.rivi);
        sqlBuilder.appendBind("?,", record.tsop);
        sqlBuilder.appendBind("?,", record.tKoodi);
        sqlBuilder.appendBind("?,", record.varasto);
        sqlBuilder.appendBind("?,", record.korM3);
        sqlBuilder.appendBind("?,", record.korOk);
        sqlBuilder.appendBind("?,", record.yks);
        sqlBuilder.appendBind("?,", record.luovOk);
        sqlBuilder.appendBind("?,", record.lPiste);
        sqlBuilder.appendBind("?,", record.tJarj1);
        // Null dates are bound as NULL; set ones are stored as epoch milliseconds.
        sqlBuilder.appendBind("?,", record.haketapv != null ? record.haketapv.getTime() : null);
        sqlBuilder.appendBind("?,", record.haketaViimpv != null ? record.haketaViimpv.getTime() : null);
        sqlBuilder.appendBind("?,", record.kasat);
        sqlBuilder.appendBind("?,", record.peitto);
        sqlBuilder.appendBind("?,", record.tuoteLaatu);
        sqlBuilder.appendBind("?,", record.hTapa);
        sqlBuilder.appendBind("?,", record.vapautaKuljetukseen);
        sqlBuilder.appendBind("?,", record.storageDryingClassCode);
        sqlBuilder.appendBind("?,", record.harvestingDate != null ? record.harvestingDate.getTime() : null);
        sqlBuilder.appendBind("?,", record.hinta);
        sqlBuilder.appendBind("?,", record.kiinteaHinta);
        sqlBuilder.appendBind("?,", record.kuljetusKielto);
        sqlBuilder.appendBind("?,", record.varastollaM3);
        sqlBuilder.appendBind("?,", record.varastollaOk);
        sqlBuilder.appendBind("?,", record.ajettuM3);
        sqlBuilder.appendBind("?,", record.ajettuOk);
        sqlBuilder.appendBind("?,", record.ptlM3);
        sqlBuilder.appendBind("?,", record.isDeleted);
        sqlBuilder.appendBind("?", record.localChange);
        sqlBuilder.append(")");

        sqlBuilder.execute();
    }

    /**
     * Returns the receipt with a given table id unless it is marked deleted; IS NOT 1 also keeps
     * rows whose IsDeleted is NULL.
     */
    public HarvestReceipt getHarvestingReceipt (String tableId)
    {
        Database database = getDatabase();

        StringBuilder recordsQuery = new StringBuilder();
        recordsQuery.append("SELECT ").append(HarvestReceipt.columnList)
                    .append(" FROM ").append("harvesting_receipts")
                    .append(" WHERE ").append("id").append(" = ").append("'" + tableId + "'")
                    .append(" AND ").append("IsDeleted").append(" IS NOT 1 ");
        try
        {
            Stmt stmt = database.prepare(recordsQuery.toString());
            if (stmt.step())
            {
                HarvestReceipt record = HarvestReceipt.fromStatement(stmt);
                stmt.close();
                return record;
            }
            stmt.close();
        }
        catch (jsqlite.Exception e)
        {
            Log.e(TAG, "Failed get harvesting, error: " + e.toString());
        }
        return null;
    }

    public ArrayList<HarvestReceipt> getHarvestingReceipts (String pvt, Integer resourceId, Integer rivi,
                                                            String tKoodi, String tSop, Integer actualHtapa)
    {
        return queryHarvestingReceipts(pvt, resourceId, rivi, tKoodi, tSop, actualHtapa, false);
    }

    public ArrayList<HarvestReceipt> getPendingHarvestingReceipts (String pvt, Integer resourceId, Integer rivi,
                                                                   String tKoodi, String tSop, Integer actualHtapa)
    {
        return queryHarvestingReceipts(pvt, resourceId, rivi, tKoodi, tSop, actualHtapa, true);
    }

    /**
     * Lists receipts for a PVT, resource and product. rivi and actualHtapa are optional, and
     * addOpenFileCondition limits the result to rows whose local_change is created or updated.
     */
    private ArrayList<HarvestReceipt> queryHarvestingReceipts (String pvt, Integer resourceId, Integer rivi,
                                                               String tKoodi, String tSop, Integer actualHtapa, boolean addOpenFileCondition)
    {
        Database database = getDatabase();

        StringBuilder recordsQuery = new StringBuilder();
        // Each optional piece ends with " AND ", so the text always continues with the TKoodi
        // condition and never ends with a dangling AND.
        recordsQuery.append("SELECT ").append(HarvestReceipt.columnList)
                    .append(" FROM ").append("harvesting_receipts")
                    .append(" WHERE ").append("PVT").append(" = ").append("'" + pvt + "'")
                    .append(" AND ").append("ResourceId").append(" = ").append("'" + resourceId + "'")
                    .append(" AND ").append("IsDeleted").append(" IS NOT 1")
                    .append(" AND ");

        // Rows that came from the server or are already synced have other local_change values and
        // are left out.
        if (addOpenFileCondition)
        {
            recordsQuery.append("(").append("local_change").append(" = '" + SyncTypes.ChangeType.created.toString() + "'")
                        .append(" OR ").append("local_change").append(" = '" + SyncTypes.ChangeType.updated.toString() + "')")
                        .append(" AND ");
        }

        if (rivi != null)
        {
            recordsQuery.append("Rivi").append(" = ").append(rivi)
                        .append(" AND ");
        }

        recordsQuery.append("TKoodi").append(" = ").append("'" + tKoodi + "'")
                    .append(" AND ").append("TSop").append(" = ").append("'" + tSop + "'");

        if (actualHtapa != null)
        {
            recordsQuery.append(" AND ").append("ActualHtapa").append(" = ").append("'" + actualHtapa + "'");
        }
        // Rows are grouped by ActualHtapa in ascending order, with the newest receipt first within
        // each group.
        recordsQuery.append(" ORDER BY ")
                    .append("ActualHtapa").append(" ASC, ")
                    .append("ReceiptDateTime").append(" DESC");

        ArrayList<HarvestReceipt> tuples = new ArrayList<>();
        try
        {
            Stmt stmt = database.prepare(recordsQuery.toString());
            while (stmt.step())
            {
                HarvestReceipt record = HarvestReceipt.fromStatement(stmt);
                tuples.add(record);
            }

            stmt.close();
        }
        catch (jsqlite.Exception e)
        {
            Log.e(TAG, "Failed get harvestings, error: " + e.toString());
        }
        return tuples;
    }


    /**
     * True when at least one receipt of the PVT and resource has a HarvestPrdId; soft-deleted rows
     * count too. Returns false on error.
     */
    public boolean hasHarvestingSyncedToLohko (String pvt, String resourceId)
    {
        Database database = getDatabase();

        StringBuilder recordsQuery = new StringBuilder();
        recordsQuery.append("SELECT count").append("(").append("*").append(") ")
                    .append(" FROM ").append("harvesting_receipts")
                    .append(" WHERE ").append("PVT").append(" = ").append("'" + pvt + "'")
                    .append(" AND ").append("ResourceId").append(" = ").append("'" + resourceId + "'")
                    .append(" AND ").append("HarvestPrdId").append(" IS NOT NULL");
        try
        {
            Stmt stmt = database.prepare(recordsQuery.toString());
            if (stmt.step())
            {
                boolean hasRows = stmt.column_int(0) > 0;
                stmt.close();
                return hasRows;
            }
            stmt.close();
        }
        catch (jsqlite.Exception e)
        {
            Log.e(TAG, "Failed get harvestinFilesSynchedToLohko, error: " + e.toString());
        }

        return false;
    }

    /**
     * Lists the products of a consignment contract, optionally only one TuoteNo, reading 20
     * columns by position.
     */
    private ArrayList<ConsignmentProduct> queryConsignmentProducts (String oKoodi, String tuoteNo)
    {
        Database database = getDatabase();

        StringBuilder recordsQuery = new StringBuilder();
        recordsQuery.append("SELECT ").append("id,").append("OKoodi").append(",")
                    .append("TuoteNo").append(",").append("Ni").append(",")
                    .append("Ni2").append(",").append("Yks").append(",")
                    .append("Yks2").append(",").append("Maara").append(",")
                    .append("Hinta").append(",").append("Kp").append(",")
                    .append("KpTili").append(",").append("TPiste").append(",")
                    .append("Jarj1").append(",").append("HakOhje").append(",")
                    .append("HakOhje2").append(",").append("KuljetusKielto").append(",")
                    .append("Hintaryhma").append(",").append("TRyhma").append(",")
                    .append("Active").append(",").append("Lepo")
                    .append(" FROM ").append("consignment_contract_products")
                    .append(" WHERE ").append("OKoodi").append(" = ").append("'" + oKoodi + "'");

        if (tuoteNo != null)
        {
            recordsQuery.append(" AND ").append("TuoteNo").append(" = ").append("'" + tuoteNo + "'");
        }

        recordsQuery.append(" ORDER BY ").append("OKoodi");

        ArrayList<ConsignmentProduct> tuples = new ArrayList<>();
        try
        {
            Stmt stmt = database.prepare(recordsQuery.toString());
            while (stmt.step())
            {
                ConsignmentProduct tuple = new ConsignmentProduct();

                tuple.id = stmt.column_string(0);
                tuple.oKoodi = stmt.column_string(1);
                tuple.tuoteNo = stmt.column_string(2);
                tuple.ni = stmt.column_string(3);
                tuple.ni2 = stmt.column_string(4);
                tuple.yks = stmt.column_string(5);
                tuple.yks2 = stmt.column_string(6);
                // Maara and Hinta are read as doubles, so NULL becomes 0.0.
                tuple.maara = stmt.column_double(7);
                tuple.hinta = stmt.column_double(8);
                tuple.kp = stmt.column_string(9);
                tuple.kpTili = stmt.column_string(10);
                tuple.tPiste = stmt.column_string(11);
                tuple.jarj1 = stmt.column_string(12);
                tuple.hakOhje = stmt.column_string(13);
                tuple.hakOhje2 = stmt.column_string(14);
                tuple.kuljetusKielto = stmt.column_int(15) == 1;
                tuple.hintaryhma = stmt.column_int(16);
                tuple.tRyhma = stmt.column_int(17);
                tuple.active = stmt.column_int(18) == 1;
                tuple.lepo = stmt.column_int(19) == 1;

                tuples.add(tuple);
            }

            stmt.close();
        }
        catch (jsqlite.Exception e)
        {
            Log.e(TAG, "Failed get products, error: " + e.toString());
        }
        return tuples;
    }

    public ArrayList<ConsignmentProduct> getConsignmentProducts (String oKoodi)
    {
        return queryConsignmentProducts(oKoodi, null);
    }

    /**
     * Returns the first matching product or null. Any query failure also gives null, because the
     * helper then returns an empty list.
     */
    public ConsignmentProduct getConsignmentProduct (String oKoodi, String tuoteNo)
    {
        ArrayList<ConsignmentProduct> product = queryConsignmentProducts(oKoodi, tuoteNo);
        if (!product.isEmpty())
        {
            return product.get(0);
        }

        return null;
    }

    /**
     * Maps each TuoteNo to a Ni name. With GROUP BY, SQLite takes Ni from one row of each group,
     * so codes with several names yield one of them. The HashMap keeps no order.
     */
    public Map<String, String> getUniqueProductCodes ()
    {
        Database database = getDatabase();

        StringBuilder recordsQuery = new StringBuilder();
        recordsQuery.append("SELECT DISTINCT ").append("TuoteNo").append(",").append("Ni")
                    .append(" FROM ").append("consignment_contract_products")
                    .append(" GROUP BY ").append("TuoteNo");

        Map<String, String> results = new HashMap<>();
        try
        {
            Stmt stmt = database.prepare(recordsQuery.toString());
            while (stmt.step())
            {
                String tuoteNo = stmt.column_string(0);
                String tuote = stmt.column_string(1);
                results.put(tuoteNo, tuote);
            }

            stmt.close();
        }
        catch (jsqlite.Exception e)
        {
            Log.e(TAG, "Failed get unique product codes, error: " + e.toString());
        }

        return results;
    }


    /**
     * Loads the contact for a responsibility area, or null, into a ResourceDetails read by column
     * index.
     */
    public ResourceDetails getContact (String responsibilityArea)
    {
        Database database = getDatabase();

        StringBuilder recordsQuery = new StringBuilder();
        recordsQuery.append("SELECT ").append("ResponsibilityArea").append(",").append("Nimi").append(",")
                    .append("Etunimet").append(",").append("PhoneOffice").append(",")
                    .append("PhoneCell").append(",").append("Sahkoposti")
                    .append(" FROM ").append("contacts")
                    .append(" WHERE ").append("ResponsibilityArea").append(" = ").append("'" + responsibilityArea + "'");

        try
        {
            Stmt stmt = database.prepare(recordsQuery.toString());
            if (stmt.step())
            {
                ResourceDetails contact = new ResourceDetails();
                // Columns are not read in SELECT order: Nimi goes to code, Etunimet to name,
                // PhoneOffice to unit, PhoneCell to type and Sahkoposti to info.
                contact.id = stmt.column_string(0);
                contact.unit = stmt.column_string(3);
                contact.name = stmt.column_string(2);
                contact.code = stmt.column_string(1);
                contact.type = stmt.column_string(4);
                contact.info = stmt.column_string(5);

                stmt.close();
                return contact;
            }

            stmt.close();
        }

        catch (jsqlite.Exception e)
        {
            Log.e(TAG, "Failed get contact, error: " + e.toString());
        }

        return null;
    }


    /**
     * Loads one stand of a site by its stand number, or null, reading 21 columns by position into
     * a Transport object.
     */
    public Transport getStand (String worksiteCode, int majorCode, int minorCode)
    {
        Database database = getDatabase();

        StringBuilder recordsQuery = new StringBuilder();
        recordsQuery.append("SELECT Hankenum,MlKunta,Asn,Lohko,Kuvio,Htapa,Pala,HOhjaus,Paapuu,Kehlk,Huomautus,ErTElin,MuuLKohde,WorkInfo,Poistuma,ErTeksti,ErTeksti2,ErToim1,ErToim2,TuhoLaatu,SuojaM FROM stands WHERE Hankenum = '" + worksiteCode + "' AND Kuvio = " + String.valueOf(majorCode));
        // The stand number is written as a decimal: major 12 with minor 3 gives "Kuvio = 12.3",
        // and minor 0 gives "Kuvio = 12", matching a stored 12 or 12.0.
        if (minorCode > 0)
        {
            recordsQuery.append("." + String.valueOf(minorCode));
        }

        try
        {

            Stmt stmt = database.prepare(recordsQuery.toString());
            if (stmt.step())
            {
                Transport stand = new Transport();
                stand.id = stmt.column_string(0);
                stand.pvt = stmt.column_string(1);
                stand.rivi = stmt.column_string(2);
                stand.tsop = stmt.column_string(3);
                stand.weight = stmt.column_double(4);
                stand.count = stmt.column_int(5);
                stand.latitude = stmt.column_double(6);
                stand.typeCode = stmt.column_int(7);
                stand.lengthCode = stmt.column_int(8);
                stand.widthCode = stmt.column_int(9);
                stand.vehicleName = stmt.column_string(10);
                stand.firstDay = stmt.column_int(11);
                stand.lastDay = stmt.column_int(12);
                stand.comment = stmt.column_string(13);
                stand.longitude = stmt.column_double(14);
                stand.district = stmt.column_string(15);
                stand.region = stmt.column_string(16);
                stand.seasonCode = stmt.column_int(17);
                stand.yearCode = stmt.column_int(18);
                stand.flagCode = stmt.column_int(19);
                stand.stateCode = stmt.column_int(20);
                stmt.close();
                return stand;
            }

            stmt.close();
        }
        catch (jsqlite.Exception e)
        {
            Log.e(TAG, "Failed get stand, error: " + e.toString());
        }

        return null;
    }

    /**
     * Returns the stand numbers of a site as decimal text such as "12.0" or "12.3";
     * getWorksiteGeometries splits them at the dot.
     */
    public ArrayList<String> getStandsInLohko (String worksiteCode)
    {

        Database database = getDatabase();

        StringBuilder recordsQuery = new StringBuilder();
        recordsQuery.append("SELECT Kuvio FROM lohko_stands WHERE WorkingSiteId = '" + worksiteCode + "'");

        ArrayList<String> results = new ArrayList<>();
        try
        {
            Stmt stmt = database.prepare(recordsQuery.toString());
            while (stmt.step())
            {
                // Double.toString always adds a fraction, so 12 becomes "12.0", which the split in
                // getWorksiteGeometries reads as minor code 0.
                String value = Double.toString(stmt.column_double(0));
                value = value.replace(",", ".");

                results.add(value);
            }

            stmt.close();
        }
        catch (jsqlite.Exception e)
        {
            Log.e(TAG, "Failed get stands in lohko, error: " + e.toString());
        }

        return results;
    }


    /**
     * Sums the forwarded Amount for one product, PVT and storage over receipts that are not
     * soft-deleted and are created or updated locally. The sum is returned rounded to one decimal.
     * tSop and htapa are optional filters, and every value is bound, not pasted.
     */
    public BigDecimal getForwardedVolume (String tKoodi, String tSop, Integer htapa, String pvt, String vKoodi)
    {

        SqlStatementBuilder sqlBuilder = new SqlStatementBuilder(getDatabase());
        sqlBuilder.append("SELECT ").append("f.totalvolume");
        // The aggregate subquery has no GROUP BY, so it always returns exactly one row, and TOTAL
        // gives 0.0 when no receipt matches.
        sqlBuilder.append(" FROM ").append("(SELECT ").append("TOTAL(Amount)").append(" AS totalvolume,Varasto,TKoodi,TSop,PVT")
                  .append(" FROM ").append("forwarding_receipts");
        sqlBuilder.append(" WHERE ").append("COALESCE(IsDeleted,0)").append(" != 1 AND ")
                  .appendBind("TKoodi" + " = ? AND ", tKoodi);

        if (tSop != null)
        {
            sqlBuilder.appendBind("TSop" + " = ? AND ", tSop);
        }

        if (htapa != null)
        {
            sqlBuilder.appendBind("HTapa" + " = ? AND ", htapa);
        }

        sqlBuilder.appendBind("PVT" + " = ? AND ", pvt);
        // Only locally created or updated receipts count; rows with any other local_change value
        // are left out of the sum.
        sqlBuilder.append("(")
                .append("local_change").append(" = '" + SyncTypes.ChangeType.created.toString() + "'")
                .append(" OR ").append("local_change").append(" = '" + SyncTypes.ChangeType.updated.toString() + "'")
                .append(") AND ");
        sqlBuilder.appendBind("Varasto" + " = ?)" +
                        " AS f",        vKoodi);

        Stmt stmt = sqlBuilder.build();
        // "0" is kept when the statement cannot be built or returns no row, so the BigDecimal
        // below always gets a parsable value.
        String forwarded = "0";

        try
        {
            if (stmt != null && stmt.step())
            {
                forwarded = stmt.column_string(0);
            }
            if (stmt != null)
            {
                stmt.close();
            }
        }
        catch (jsqlite.Exception e)
        {
            e.printStackTrace();
        }

        // Rounding keeps one decimal with ties going down: 12.25 gives 12.2 and 12.26 gives 12.3.
        BigDecimal forwardedAmount = new BigDecimal(forwarded).setScale(1, RoundingMode.HALF_DOWN);
        return forwardedAmount;
    }

    /**
     * Inserts a forwarding_receipts row from a ResourceAmount and then asks for a sync. The 18
     * values are bound in column order.
     */
    public void saveForwardingReceipt (ResourceAmount record)
    {
        SqlStatementBuilder sqlBuilder = new SqlStatementBuilder(getDatabase());
        sqlBuilder.append("INSERT INTO ").append("forwarding_receipts").append("(");
        sqlBuilder.append("id").append(", ");
        sqlBuilder.append("ForestryTransportReceiptId").append(", ");
        sqlBuilder.append("LohkoResourceId").append(", ");
        sqlBuilder.append("PVT").append(", ");
        sqlBuilder.append("Rivi").append(", ");
        sqlBuilder.append("ResourceId").append(", ");
        sqlBuilder.append("TSop").append(", ");
        sqlBuilder.append("TKoodi").append(", ");
        sqlBuilder.append("HTapa").append(", ");
        sqlBuilder.append("Amount").append(", ");
        sqlBuilder.append("AmountUnit").append(", ");
        sqlBuilder.append("TransportDistance").append(", ");
        sqlBuilder.append("ReceiptDateTime").append(", ");
        sqlBuilder.append("Info").append(", ");
        sqlBuilder.append("IsDeleted").append(", ");
        sqlBuilder.append("local_change").append(", ");
        sqlBuilder.append("sync_status").append(", ");
        sqlBuilder.append("Varasto");
        sqlBuilder.append(") VALUES (");
        sqlBuilder.appendBind("?,", record.id);
        sqlBuilder.appendBind("?,", record.name);
        sqlBuilder.appendBind("?,", record.rowNumber);
        sqlBuilder.appendBind("?,", record.unit);
        sqlBuilder.appendBind("?,", record.serial);
        sqlBuilder.appendBind("?,", record.count);
        sqlBuilder.appendBind("?,", record.amountType);
        sqlBuilder.appendBind("?,", record.description);
        sqlBuilder.appendBind("?,", record.sequence);
        sqlBuilder.appendBind("?,", record.amount);
        sqlBuilder.appendBind("?,", record.level);
        sqlBuilder.appendBind("?,", record.quantity);
        // A null date is stored as NULL; otherwise ReceiptDateTime gets epoch milliseconds.
        sqlBuilder.appendBind("?,", record.date != null ? record.date.getTime() : null);
        sqlBuilder.appendBind("?,", record.note);
        sqlBuilder.appendBind("?,", record.active);
        sqlBuilder.appendBind("?,", record.code);
        sqlBuilder.appendBind("?,", (String) null);
        sqlBuilder.appendBind("?", record.reference);
        sqlBuilder.append(")");
        sqlBuilder.execute();
        // The sync starts only if triggerSync's preference checks pass; the insert itself has
        // already been executed either way.
        triggerSync();
    }


    /**
     * Returns the consignment contract with the given id, or null, read by
     * ConsignmentContract.fromStatement in columnList order.
     */
    public ConsignmentContract getConsignmentContract (String id)
    {
        Database database = getDatabase();

        StringBuilder recordsQuery = new StringBuilder();
        recordsQuery.append("SELECT ").append(ConsignmentContract.columnList)
                    .append(" FROM ").append("consignment_contracts")
                    .append(" WHERE ").append("id").append(" = ").append("'" + id + "'");

        try
        {
            Stmt stmt = database.prepare(recordsQuery.toString());
            if (stmt.step())
            {
                ConsignmentContract contract = ConsignmentContract.fromStatement(stmt);
                stmt.close();
                return contract;
            }

            stmt.close();
        }
        catch (jsqlite.Exception e)
        {
            Log.e(TAG, "Failed get consignment contract, error: " + e.toString());
        }

        return null;
    }


    /**
     * Lists every consignment contract ordered by OKoodi.
     */
    public ArrayList<ConsignmentContract> getConsignmentContracts ()
    {
        Database database = getDatabase();

        StringBuilder recordsQuery = new StringBuilder();
        recordsQuery.append("SELECT ").append(ConsignmentContract.columnList)
                    .append(" FROM ").append("consignment_contracts")
                    .append(" ORDER BY ").append("OKoodi");

        ArrayList<ConsignmentContract> tuples = new ArrayList<>();
        try
        {
            Stmt stmt = database.prepare(recordsQuery.toString());
            while (stmt.step())
            {
                ConsignmentContract tuple = ConsignmentContract.fromStatement(stmt);
                tuples.add(tuple);
            }

            stmt.close();
        }
        catch (jsqlite.Exception e)
        {
            Log.e(TAG, "Failed get consignment contract, error: " + e.toString());
        }
        return tuples;
    }

    /**
     * Lists each contract that has at least one product with Active 1, TRyhma 1 and Lepo not 1.
     * GROUP BY keeps one row per OKoodi even when several products match.
     */
    public ArrayList<ConsignmentContract> getActiveConsignmentContracts ()
    {
        Database database = getDatabase();

        StringBuilder recordsQuery = new StringBuilder();
        recordsQuery.append("SELECT ").append(ConsignmentContract.columnList)
                    .append(" FROM ").append("consignment_contracts")
                    .append(" JOIN ").append("consignment_contract_products")
                    .append(" ON ").append("consignment_contract_products").append(".").append("OKoodi")
                    .append(" == ").append("consignment_contracts").append(".").append("OKoodi")
                    .append(" AND ").append("consignment_contract_products").append(".").append("Active").append(" IS 1")
                    .append(" AND ").append("consignment_contract_products").append(".").append("TRyhma").append(" IS 1")
                    .append(" AND ").append("consignment_contract_products").append(".").append("Lepo").append(" IS NOT 1")
                    .append(" GROUP BY ").append("consignment_contracts").append(".").append("OKoodi")
                    .append(" ORDER BY ").append("consignment_contracts").append(".").append("OKoodi");
        ArrayList<ConsignmentContract> tuples = new ArrayList<>();

        try
        {
            Stmt stmt = database.prepare(recordsQuery.toString());
            while (stmt.step())
            {
                ConsignmentContract tuple = ConsignmentContract.fromStatement(stmt);
                tuples.add(tuple);
            }

            stmt.close();
        }
        catch (jsqlite.Exception e)
        {
            Log.e(TAG, "Failed get consignment contract, error: " + e.toString());
        }
        return tuples;
    }

    /**
     * Deletes every row of the named table and returns the count. The name is pasted into the SQL
     * text, so it must come from code and not from input.
     */
    public int deleteFromTable (String tableName)
    {
        Database database = getDatabase();

        SqlStatementBuilder sqlBuilder = new SqlStatementBuilder(database);
        sqlBuilder.append("DELETE FROM ").append(tableName);

        return sqlBuilder.execute();
    }


    /**
     * Returns a Ryhma's value-list entries keyed by Tunniste parsed as a Double, in EsitJar order;
     * an empty map is returned when the file is missing or the query fails.
     */
    public LinkedHashMap<Double, ValueList> getValueList (String selite)
    {
        Database database = getDatabase();

        StringBuilder recordsQuery = new StringBuilder();
        recordsQuery.append("SELECT ").append("TunnisteABC").append(",")
                    .append("Tunniste").append(",").append("EsitJar").append(",")
                    .append("Ryhma").append(",").append("Selite").append(",")
                    .append("RTunnisteABC").append(",").append("RSelite").append(",")
                    .append("RyhmaSelite").append(",").append("RyhmaSeliteSv")
                    .append(" FROM ").append("value_lists")
                    .append(" WHERE ").append("Ryhma").append(" = ").append("'" + selite + "'")
                    .append(" ORDER BY ").append("EsitJar");
        LinkedHashMap<Double, ValueList> result = new LinkedHashMap<>();

        // The file check comes after the query text is built, so a missing file still costs only
        // the string building.
        if (database == null)
        {
            return result;
        }

        try
        {
            Stmt stmt = database.prepare(recordsQuery.toString());
            while (stmt.step())
            {
                ValueList item = new ValueList();
                item.tunnisteAbc = stmt.column_string(0);
                item.tunniste = stmt.column_string(1);
                item.esitJar = stmt.column_string(2);
                item.ryhma = stmt.column_string(3);
                item.selite = stmt.column_string(4);
                item.rTunnisteAbc = stmt.column_string(5);
                item.rSelite = stmt.column_string(6);
                item.ryhmaSelite = stmt.column_string(7);
                item.ryhmaSeliteSv = stmt.column_string(8);
                // Double.valueOf throws on a NULL or non-numeric Tunniste, which is not caught
                // here. "2" and "2.0" give the same key, so the later entry replaces the earlier
                // one but keeps the earlier one's place in the order.
                result.put(Double.valueOf(item.tunniste), item);
            }

            stmt.close();
        }
        catch (jsqlite.Exception e)
        {
            Log.e(TAG, "Failed get " + selite + " values from value lists, error: " + e.toString());
        }

        return result;
    }

    /**
     * Returns null when the file is missing or prepare fails, and an empty MultiCode with null
     * fields when no row has this Koodi.
     */
    public MultiCode getMultiCodeByKoodi (Integer koodi)
    {
        Database database = getDatabase();

        StringBuilder recordsQuery = new StringBuilder();
        recordsQuery.append("SELECT ").append("Koodi").append(",")
                    .append("MLaki").append(",").append("LSLaki").append(",")
                    .append("ArvEl").append(",").append("Lisa").append(",")
                    .append("Selite").append(",").append("SeliteSWE").append(",")
                    .append("LakiSeli").append(",").append("Rauh").append(",")
                    .append("Ryhma")
                    .append(" FROM ").append("multi_codes")
                    .append(" WHERE ").append("Koodi").append(" = ").append("'" + koodi + "'");

        if (database == null)
        {
            return null;
        }

        MultiCode item = null;
        try
        {
            Stmt stmt = database.prepare(recordsQuery.toString());
            // The object is created before step(), so a missing row still returns a non-null
            // MultiCode; callers tell the cases apart by its fields.
            item = new MultiCode();
            if (stmt.step())
            {
                item.koodi = stmt.column_string(0);
                item.mLaki = stmt.column_string(1);
                item.lsLaki = stmt.column_string(2);
                item.arvEl = stmt.column_string(3);
                item.lisa = stmt.column_string(4);
                item.selite = stmt.column_string(5);
                item.seliteSwe = stmt.column_string(6);
                item.lakiSeli = stmt.column_string(7);
                item.rauh = stmt.column_string(8);
                item.ryhma = stmt.column_string(9);
            }

            stmt.close();
        }
        catch (jsqlite.Exception e)
        {
            Log.e(TAG, "Failed get " + koodi + " values from multi codes, error: " + e.toString());
        }

        return item;
    }

    /**
     * Same as getMultiCodeByKoodi but matches the Lisa column, with the same null and empty-object
     * results.
     */
    public MultiCode getMultiCodeByLisa (Integer lisa)
    {
        Database database = getDatabase();

        StringBuilder recordsQuery = new StringBuilder();
        recordsQuery.append("SELECT ").append("Koodi").append(",")
                    .append("MLaki").append(",").append("LSLaki").append(",")
                    .append("ArvEl").append(",").append("Lisa").append(",")
                    .append("Selite").append(",").append("SeliteSWE").append(",")
                    .append("LakiSeli").append(",").append("Rauh").append(",")
                    .append("Ryhma")
                    .append(" FROM ").append("multi_codes")
                    .append(" WHERE ").append("Lisa").append(" = ").append("'" + lisa + "'");

        if (database == null)
        {
            return null;
        }

        MultiCode item = null;
        try
        {
            Stmt stmt = database.prepare(recordsQuery.toString());
            item = new MultiCode();

            if (stmt.step())
            {
                item.koodi = stmt.column_string(0);
                item.mLaki = stmt.column_string(1);
                item.lsLaki = stmt.column_string(2);
                item.arvEl = stmt.column_string(3);
                item.lisa = stmt.column_string(4);
                item.selite = stmt.column_string(5);
                item.seliteSwe = stmt.column_string(6);
                item.lakiSeli = stmt.column_string(7);
                item.rauh = stmt.column_string(8);
                item.ryhma = stmt.column_string(9);
            }

            stmt.close();
        }
        catch (jsqlite.Exception e)
        {
            Log.e(TAG, "Failed get Lisa " + lisa + " values from multi codes, error: " + e.toString());
        }

        return item;
    }


    /**
     * Searches the resource's storage amounts for transport: one row per site, storage, product
     * and destination with the stored volume and the number of open receipts. Sets of excluded
     * values narrow the rows, pvtFilter matches seller name or PVT, and storageFilter and the
     * search polygon are optional. An empty list is returned on error.
     */
    public ArrayList<StorageAmountsSearchResult> searchStorageAmounts (int resourceId,
                                                                       Set<String> excludedTKoodi,
                                                                       Set<String> excludedTSop,
                                                                       Set<String> excludedKuljKelp,
                                                                       Set<String> excludedTPiste,
                                                                       String pvtFilter,
                                                                       Set<String> storageFilter,
                                                                       ArrayList<Coordinate> searchAreaFilter,
                                                                       boolean transportationDone)
    {
        ArrayList<StorageAmountsSearchResult> results = new ArrayList<>();
        Database database = getDatabase();

        StringBuilder recordsQuery = new StringBuilder();

        recordsQuery.append("SELECT ");
        recordsQuery.append("l.PVT,");
        recordsQuery.append("l.MyyNimi1,");
        recordsQuery.append("lr.WorkDone,");
        recordsQuery.append("s.VKoodi,");
        recordsQuery.append("s.VSeli,");
        recordsQuery.append("s.id,");
        recordsQuery.append("sa.TKoodi,");
        recordsQuery.append("sa.TSop,");
        recordsQuery.append("t.TransportDone,");
        // SUM(DISTINCT) adds each distinct value once, so rows repeated by the joins do not
        // inflate the total; two amounts of 5.0 and 5.0 therefore also give 5.0.
        recordsQuery.append("SUM(DISTINCT sa.VarastollaM3),");
        recordsQuery.append("s.KuljKelp,");
        recordsQuery.append("ccp.TPiste,");
        // Counts the open receipts from the outer join; a storage with none still appears, with
        // count 0.
        recordsQuery.append("COUNT(tr.id)");
        recordsQuery.append(" FROM lohkos l")
                    .append(" JOIN storages s ON s.PVT = l.PVT")
                    .append(" JOIN transportations t ON t.PVT = l.PVT AND t.Rivi = sa.Rivi AND t.ResourceId = lr.ResourceId")
                    .append(" JOIN storage_amounts sa ON sa.PVT = l.PVT  AND sa.Varasto = s.Vkoodi AND sa.Rivi = t.Rivi")
                    .append(" JOIN lohko_resources lr ON lr.PVT = l.PVT")
                    .append(" JOIN consignment_contract_products ccp ON ccp.OKoodi = sa.TSop AND ccp.TuoteNo = sa.TKoodi AND ccp.OKoodi = cc.OKoodi")
                    .append(" JOIN consignment_contracts cc ON cc.OKoodi = ccp.OKoodi");

        if (searchAreaFilter != null)
        {
            // The geometry table joins only when an area is given, matching the storage by either
            // its VKoodi or its id, within the same PVT.
            recordsQuery.append(" JOIN worksite_geometries wg ON (wg.vkoodi = s.VKoodi OR wg.vkoodi = s.id) AND wg.pvt = s.PVT");
        }

        // Only receipts without an ActualToimPiste and not deleted are joined, so the count covers
        // receipts still under way.
        recordsQuery.append(" LEFT OUTER JOIN transport_receipts tr ON (tr.KuljetusEraId = t.KuljetusEraId AND COALESCE(tr.ActualToimPiste, '') IS '' AND tr.IsDeleted IS NOT 1)");

        //Add query filters
        recordsQuery.append(" WHERE lr.ResourceId = ").append(resourceId);

        //Show only published transportations
        recordsQuery.append(" AND t.Published = 1 AND lr.Published = 1 AND COALESCE(sa.IsDeleted,0) != 1");

        //Show only unfinished transportations
        if (!transportationDone)
        {
            // With transportationDone false a row stays while either the transport or the harvest
            // work is not finished; with true it stays when either is finished.
            recordsQuery.append(" AND (TransportDone IS NOT 1")
                        .append(" OR WorkDone IS NOT 1)");
        }
        else
        {
            recordsQuery.append(" AND (TransportDone IS 1")
                        .append(" OR WorkDone IS 1)");
        }

        //Exclude closed contracts from selection
        recordsQuery.append(" AND cc.Lepo IS NOT 1");

        //Exclude any unwanted products
        if (excludedTKoodi != null && !excludedTKoodi.isEmpty())
        {
            recordsQuery.append(" AND sa.TKoodi NOT IN ").append("('" + TextUtils.join("','", excludedTKoodi) + "'" + ")");
        }

        //Exclude any unwanted consignment contracts
        if (excludedTSop != null && !excludedTSop.isEmpty())
        {
            recordsQuery.append(" AND sa.TSop NOT IN ").append("('" + TextUtils.join("','", excludedTSop) + "'" + ")");
        }

        //Exclude any unwanted delivery destinations
        Set<String> totalTPisteFilter = new HashSet<>();
        // '_TV' is always excluded, whatever the caller passes, and the caller's codes are added
        // to the same set.
        totalTPisteFilter.add("_TV");
        if (excludedTPiste != null && !excludedTPiste.isEmpty())
        {
            totalTPisteFilter.addAll(excludedTPiste);
        }

        recordsQuery.append(" AND ccp.TPiste NOT IN ").append("('" + TextUtils.join("','", totalTPisteFilter) + "'" + ")");

        //Exclude any unsuitable contract criterias
        if (excludedKuljKelp != null && !excludedKuljKelp.isEmpty())
        {
            recordsQuery.append(" AND s.KuljKelp NOT IN ").append("('" + TextUtils.join("','", excludedKuljKelp) + "'" + ")");
        }

        //Add search term filter
        if (!TextUtils.isEmpty(pvtFilter))
        {
            // Quotes are doubled so that the search text stays inside the SQL string literal
            String escapedFilter = pvtFilter.replace("'", "''");
            recordsQuery.append(" AND (")
                        .append("l.MyyNimi1 LIKE ").append("'%" + escapedFilter + "%'")
                        .append(" OR ")
                        .append("l.PVT LIKE ").append("'%" + escapedFilter + "%'")
                        .append(")");
        }

        //Filter by storages
        if (storageFilter != null)
        {
            // A non-null set limits rows to those storage ids, while a null set applies no storage
            // filter.
            recordsQuery.append(" AND s.id IN ").append("('" + TextUtils.join("','", storageFilter) + "'" + ")");
        }

        //Filter by area
        if (searchAreaFilter != null)
        {
            GeometryFactory factory = new GeometryFactory();
            // JTS requires a closed ring of at least four coordinates, the first equal to the
            // last, or createLinearRing throws IllegalArgumentException. The coordinates are taken
            // as SRID 4326 x and y.
            LinearRing rectangle = new GeometryFactory().createLinearRing(searchAreaFilter.toArray(new Coordinate[searchAreaFilter.size()]));
            Polygon area = new Polygon(rectangle, null, factory);
            // The polygon goes in as WKT and is compared with each geometry transformed back to
            // SRID 4326. Only bounding boxes are tested, so a geometry whose box overlaps the area
            // but whose shape does not still matches.
            recordsQuery.append(" AND ST_EnvelopesIntersects(ST_GeomFromWKB(AsBinary(Transform(wkb_geometry, 4326)), 4326), ST_GeomFromText('")
                        .append(area.toText()).append("', 4326)) = 1");
        }

        //Group by identifiers
        recordsQuery.append(" GROUP BY l.PVT,s.VKoodi,s.id,sa.TKoodi,sa.TSop,ccp.TPiste,t.TransportDone");

        //Order results
        recordsQuery.append(" ORDER BY l.PVT, sa.Varasto, sa.Rivi");

        try
        {
            Stmt stmt = database.prepare(recordsQuery.toString());
            while (stmt.step())
            {
                StorageAmountsSearchResult result = new StorageAmountsSearchResult();
                result.PVT = stmt.column_string(0);
                result.MyyNimi1 = stmt.column_string(1);
                result.lohkoResourceWorkDone = stmt.column_int(2) == 1;
                result.VKoodi = stmt.column_string(3);
                result.VSeli = stmt.column_string(4);
                result.StorageId = stmt.column_string(5);
                result.TKoodi = stmt.column_string(6);
                result.TSop = stmt.column_string(7);
                result.transportationDone = stmt.column_int(8) == 1;
                result.VarastollaM3 = stmt.column_double(9);
                result.KuljKelp = stmt.column_int(10);
                result.TPiste = stmt.column_string(11);
                // Results are read by position in SELECT order, so index 12 is the open receipt
                // count.
                result.ongoingTransportReceiptCount = stmt.column_int(12);
                results.add(result);
            }

            stmt.close();
        }
        catch (jsqlite.Exception e)
        {
            Log.e(TAG, "Failed perform storage amounts search, error: " + e.toString());
        }

        return results;
    }


    /**
     * Returns a row's timestamp from any table with id and timestamp columns, or null when there
     * is no row or the value is NULL. A non-numeric value makes Long.valueOf throw
     * NumberFormatException to the caller.
     */
    public Long getTimestamp (String table, String id)
    {
        Database database = getDatabase();
        StringBuilder recordQuery = new StringBuilder();
        recordQuery.append("SELECT ").append("timestamp").append(" FROM ").append(table)
                   .append(" WHERE ").append("id").append(" = ").append("'" + id + "'");

        try
        {
            Stmt stmt = database.prepare(recordQuery.toString());
            if (stmt.step())
            {
                String value = stmt.column_string(0);
                if (value != null)
                {
                    stmt.close();
                    // The statement is closed before the early return, since the close after the
                    // if is skipped on this path.
                    return Long.valueOf(value);
                }
            }
            stmt.close();
        }
        catch (jsqlite.Exception e)
        {
            Log.e(TAG, "Failed to get timestamp from table " + table + " for item " + id + " " + e.toString());
        }
        return null;
    }

    /**
     * Lists recorded routes, ordered by PVT, resource and start time; pvt and resourceId are
     * optional filters. Routes with a NULL resourceId are never returned.
     */
    public List<Feature> getMachineRoutes (String pvt, String resourceId)
    {
        Database database = getDatabase();

        StringBuilder recordsQuery = new StringBuilder();
        StringBuilder baseQuery = new StringBuilder();

        baseQuery.append("SELECT ");
        baseQuery.append("id").append(",");
        baseQuery.append("local_change,");
        baseQuery.append("sync_status,");
        baseQuery.append("timestamp").append(",");
        baseQuery.append("ogc_fid,");
        baseQuery.append("PVT").append(",");
        baseQuery.append("resourceId").append(",");
        baseQuery.append("resourceType").append(",");
        baseQuery.append("route_start_time").append(",");
        baseQuery.append("route_end_time").append(", ");
        baseQuery.append("AsBinary(Transform(wkb_geometry, 4326)) ");

        baseQuery.append("FROM ").append("recorded_routes");

        baseQuery.append(" WHERE ");

        // This fixed condition lets each optional filter start with " AND ".
        baseQuery.append("resourceId").append(" IS NOT NULL");

        if (pvt != null)
        {
            baseQuery.append(" AND ");
            baseQuery.append("PVT").append(" IS ").append("'" + pvt + "'");
        }

        if (resourceId != null)
        {
            baseQuery.append(" AND ");
            baseQuery.append("resourceId").append(" IS ").append("'" + resourceId + "'");
        }

        baseQuery.append(" ORDER BY ").append("PVT").append(",").append("resourceId").append(",").append("route_start_time");

        recordsQuery = baseQuery;

        List<Feature> machineRoutes = new ArrayList<>();
        try
        {
            Stmt stmt = database.prepare(recordsQuery.toString());
            while (stmt.step())
            {
                Feature item = Feature.fromCursor(stmt);
                machineRoutes.add(item);
            }

            stmt.close();
        }
        catch (jsqlite.Exception e)
        {
            Log.e(TAG, "Failed get machineRoutes, error: " + e.toString());
        }

        return machineRoutes;
    }

    /**
     * Returns the route with the given id, or null, with its geometry converted back to SRID 4326.
     */
    public Feature getMachineRoute (String id)
    {
        Database database = getDatabase();

        StringBuilder recordsQuery = new StringBuilder();
        StringBuilder baseQuery = new StringBuilder();

        baseQuery.append("SELECT ");
        baseQuery.append("id").append(",");
        baseQuery.append("local_change,");
        baseQuery.append("sync_status,");
        baseQuery.append("timestamp").append(",");
        baseQuery.append("ogc_fid,");
        baseQuery.append("PVT").append(",");
        baseQuery.append("resourceId").append(",");
        baseQuery.append("resourceType").append(",");
        baseQuery.append("route_start_time").append(",");
        baseQuery.append("route_end_time").append(", ");
        baseQuery.append("AsBinary(Transform(wkb_geometry, 4326)) ");

        baseQuery.append("FROM ").append("recorded_routes");

        baseQuery.append(" WHERE ");
        baseQuery.append("id").append(" IS ").append("'" + id + "'");
        recordsQuery = baseQuery;

        Feature machineRoute = null;
        try
        {
            Stmt stmt = database.prepare(recordsQuery.toString());
            if (stmt.step())
            {
                machineRoute = Feature.fromCursor(stmt);
            }

            stmt.close();
        }
        catch (jsqlite.Exception e)
        {
            Log.e(TAG, "Failed get machineRoute, error: " + e.toString());
        }

        return machineRoute;
    }


    /**
     * Inserts or replaces a recorded route and returns true when a row was written. It returns
     * false without touching the database when pvt or rivi is null.
     */
    public boolean saveMachineRoute (Feature route)
    {
        if (route.pvt == null || route.rivi == null)
        {
            return false;
        }

        SqlStatementBuilder insertQueryBuilder = new SqlStatementBuilder(getDatabase());
        insertQueryBuilder.append("INSERT OR REPLACE INTO ").append("recorded_routes");
        insertQueryBuilder.append("(");
        insertQueryBuilder.append("id").append(",");
        insertQueryBuilder.append("PVT").append(",");
        insertQueryBuilder.append("ogc_fid").append(",");
        insertQueryBuilder.append("resourceId").append(",");
        insertQueryBuilder.append("resourceType").append(",");
        insertQueryBuilder.append("route_start_time").append(",");
        insertQueryBuilder.append("route_end_time").append(",");
        insertQueryBuilder.append("source").append(",");
        insertQueryBuilder.append("wkb_geometry").append(",");
        insertQueryBuilder.append("sync_status").append(",");
        insertQueryBuilder.append("local_change");
        insertQueryBuilder.append(") VALUES (");
        // Values bind by position: uuid fills id, note fills ogc_fid, rivi fills resourceId, tsop
        // fills resourceType, createdAt and updatedAt fill the start and end times, and code fills
        // local_change.
        insertQueryBuilder.appendBind("?,", route.uuid);
        insertQueryBuilder.appendBind("?,", route.pvt);
        insertQueryBuilder.appendBind("?,", route.note);
        insertQueryBuilder.appendBind("?,", route.rivi);
        insertQueryBuilder.appendBind("?,", route.tsop);
        insertQueryBuilder.appendBind("?,", route.createdAt);
        insertQueryBuilder.appendBind("?,", route.updatedAt);
        // Every route saved here gets the same fixed source value.
        insertQueryBuilder.appendBind("?,", "SilvaLOGIS");
        // The route WKB is read as SRID 4326 and stored in SRID 3067, like saveWorksiteGeometry.
        insertQueryBuilder.appendBind("Transform(GeomFromWKB(?, 4326),3067),", route.wkb);
        insertQueryBuilder.appendBind("?,", (String) null);
        insertQueryBuilder.appendBind("?", route.code);
        insertQueryBuilder.append(")");

        return insertQueryBuilder.execute() > 0;
    }

    /**
     * Measures a WKB geometry in SRID 3067: Perimeter for a closed outline when isPerimeter is
     * set, otherwise GLength along the lines. Returns 0.0 when there is no result or the query
     * fails.
     */
    public double calculateRouteLength (byte[] wkb, boolean isPerimeter)
    {
        double length = 0.0;
        SqlStatementBuilder query = new SqlStatementBuilder(getDatabase());

        if (isPerimeter)
        {
            // SetSRID labels the incoming WKB as SRID 4326 before Transform, since GeomFromWKB is
            // called here without an SRID.
            query.appendBind("SELECT Perimeter(Transform(SetSRID(GeomFromWKB(?), 4326), 3067))" + " as length", wkb);
        }
        else
        {
            query.appendBind("SELECT GLength(Transform(SetSRID(GeomFromWKB(?), 4326), 3067))" + " as length", wkb);
        }

        Stmt stmt = query.build();

        try
        {
            if (stmt.step())
            {
                length = stmt.column_double(0);
            }
            stmt.close();
        }

        catch (jsqlite.Exception e)
        {
            Log.e(TAG, "Failed to get route length, error: " + e.toString());
        }

        return length;
    }

    /**
     * Computes a polygon's area in a projection picked from its centroid longitude. It returns NaN
     * for null input and 0 when a query yields no row or fails.
     */
    public double calculateRouteArea (byte[] wkb)
    {
        if (wkb == null)
        {
            return Double.NaN;
        }

        double length = 0;

        try
        {
            SqlStatementBuilder query = new SqlStatementBuilder(getDatabase());
            // The first query gets only the centroid's x value in SRID 4326, which the code reads
            // as the longitude.
            query.appendBind("SELECT X(Centroid(SetSRID(GeomFromWKB(?), 4326)))" + " as centroid_lon", wkb);
            Stmt stmt = query.build();

            double longitude = 0;
            if (stmt.step())
            {
                longitude = stmt.column_double(0);
            }
            stmt.close();

            // The result of the two GeoUtils calls is pasted into the second query as the target
            // SRID, so it must name an SRID the database knows.
            int zoneNumber = GeoUtils.toZoomLevel(longitude);
            zoneNumber = GeoUtils.addFalseEasting(zoneNumber);
            query = new SqlStatementBuilder(getDatabase());
            // The SRID is joined into the SQL text while the WKB is bound, so the same geometry is
            // passed to both queries.
            query.appendBind("SELECT Area(Transform(SetSRID(GeomFromWKB(?), 4326), " + zoneNumber + "))" + " as area", wkb);
            stmt = query.build();

            if (stmt.step())
            {
                length = stmt.column_double(0);
            }
            stmt.close();
        }
        catch (jsqlite.Exception e)
        {
            Log.e(TAG, "Failed to get route area, error: " + e.toString());
        }
        return length;
    }
}
