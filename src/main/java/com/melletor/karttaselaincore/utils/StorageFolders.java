/*
 * Resolves where the app keeps its files and installs databases bundled in the APK assets. Paths
 * hang off three roots: the internal files and databases directories, a shared documents folder
 * chosen by getStorageRoot, and an app-specific external folder chosen by getAppExternalFilesDir.
 * Most getters create their folder as a side effect but never create the file itself. The asset
 * installers copy a zip to disk with copyStream, extract it with unzip and delete the zip. Feature
 * databases are versioned by the number after "features_" in their file names, and
 * findLatestFeaturesDb picks the highest.
 */
package com.melletor.karttaselaincore.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;
import android.os.StatFs;
import android.support.v4.util.Pair;
import android.util.Log;

import com.melletor.karttaselaincore.settings.AppSettings;
import com.melletor.karttaselaincore.settings.CorePreferences;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class StorageFolders {

    /**
     * Builds a path beside the files directory, e.g. /data/data/<package>/files becomes
     * /data/data/<package>/shared_prefs/KarttaselainPrefsFile.xml. Nothing is created here.
     */
    public static File getSharedPreferencesFile(Context context) {
        String systemFilesPath = context.getFilesDir().getPath();
        return new File(systemFilesPath.substring(0, systemFilesPath.lastIndexOf("/"))
                + "/shared_prefs/KarttaselainPrefsFile.xml");
    }

    /**
     * Only the parent databases folder is created, by getDatabasesFolder; the userdata path itself
     * is not.
     */
    public static File getUserDataFolder(Context context) {
        return new File(getDatabasesFolder(context), "userdata");
    }

    /**
     * The installation id in the file name gives each installation its own file. This one has the
     * same name as the backup file but lives in the update folder.
     */
    public static File getUpdateGpxFile(Context context) {
        File folder = new File(getStorageRoot(context), "/update/");
        folder.mkdirs();

        return new File(folder, "places_routes_"
                + CorePreferences.getInstallationId(context) + ".gpx");
    }

    public static File getBackupGpxFile(Context context) {
        File folder = new File(getStorageRoot(context), "/backup/");
        folder.mkdirs();

        return new File(folder, "places_routes_"
                + CorePreferences.getInstallationId(context) + ".gpx");
    }

    /**
     * The name is fixed, so each export replaces the previous export.gpx.
     */
    public static File getExportGpxFile(Context context) {
        File folder = new File(getStorageRoot(context), "/backup/");
        folder.mkdirs();

        return new File(folder, "export.gpx");
    }

    public static File getBackupFolder(Context context) {
        File folder = new File(getStorageRoot(context), "/backup/");
        folder.mkdirs();

        return folder;
    }

    public static File getImportedFolder(Context context) {
        File folder = new File(getStorageRoot(context), "/imported/");
        folder.mkdirs();

        return folder;
    }

    public static File getAnnotationsFolder(Context context, String projectId) {
        // projectId becomes a directory name; a null id produces a folder literally named "null".
        File folder = new File(getAppExternalFilesDir(context), "/annotations/" + projectId  + "/");
        folder.mkdirs();

        return folder;
    }

    public static File getSyncUploadFile(Context context) {
        File folder = new File(getAppExternalFilesDir(context), "/sync/upload/");
        folder.mkdirs();

        return new File(folder, "sync_upload.json");
    }

    /**
     * The file name carries the machine registration number, e.g. sync_export_<number>.json in the
     * storage root.
     */
    public static File getSyncExportFile(Context context) {
        File dir = getStorageRoot(context);
        dir.mkdirs();

        String machineId = AppSettings.getMachineRegistrationNumber(context);
        return new File(dir, "sync_export_" + machineId +".json");
    }

    public static File getRestoreFile(Context context) {
        File dir = getStorageRoot(context);
        dir.mkdirs();

        return new File(dir, "restore.json");
    }

    public static File getRestoredFile(Context context) {
        File dir = getStorageRoot(context);
        dir.mkdirs();

        return new File(dir, "restored.json");
    }

    public static File getOfflineMapsFolder(Context context) {
        File folder = new File(getAppExternalFilesDir(context), "/offline_maps/");
        folder.mkdirs();

        return folder;
    }

    public static File getTileFile(Context context, String tileFileId) {
        File folder = getOfflineMapsFolder(context);

        // Each tile file is <tileFileId>.tiles inside the offline maps folder. The leading slash
        // does not make the path absolute, because File joins it under the folder.
        return new File(folder, "/" + tileFileId + ".tiles");
    }

    public static File[] listFeatureDbFiles(Context context) {
        File dir = getFeaturesFolder(context);

        // Accepts names that contain "features" and end in ".db". For example features_12.db
        // matches, but features_12.db-journal does not.
        return dir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File file, String s) {
                return s.contains("features") && s.endsWith(".db");
            }
        });
    }

    public static Pair<File, Integer> findLatestFeaturesDb(Context context) {
        Integer dbVersion = null;
        File latestFeatureDb = null;

        File[] dbFiles = listFeatureDbFiles(context);
        if(dbFiles.length > 0) {
            for(File dbFile : dbFiles) {
                // Keeps only the file name, the part after the last slash.
                String fileId = dbFile.toString().substring(dbFile.toString().lastIndexOf("/") + 1);
                // The version is the text between "features_" and the first dot. For example
                // features_12.db gives 12.
                Integer version = Integer.parseInt(fileId.substring(fileId.indexOf("features_") + "features_".length(), fileId.indexOf(".")));
                // Because the comparison is >=, a later-listed file wins a tie on version. The
                // order of listFiles is not defined.
                if(dbVersion == null || version >= dbVersion) {
                    dbVersion = version;
                    latestFeatureDb = dbFile;
                }
            }

            return new Pair<>(latestFeatureDb, dbVersion);
        }

        // Null signals that no feature database exists yet. updateFeaturesFromAssets relies on
        // this to decide whether to install one.
        return null;
    }


    public static File getLatestFeaturesDb(Context context) {
        Pair<File, Integer> latestDb = findLatestFeaturesDb(context);

        if(latestDb != null) {
            return latestDb.first;
        }

        return null;
    }

    public static File getFeaturesFolder(Context context) {
        // Feature databases live in internal storage, unlike the external roots used above.
        File folder = new File(context.getFilesDir(), "/features/");
        folder.mkdirs();

        return folder;
    }

    public static long getAvailableSpaceMb(Context context) {
        File folder = getAppExternalFilesDir(context);
        StatFs stat = new StatFs(folder.getPath());
        // Casting to long before multiplying keeps large volumes from overflowing int. For
        // example, 4096-byte blocks times 1,000,000 blocks is 4,096,000,000 bytes, and dividing by
        // 1,048,576 gives 3906 MB.
        long bytesAvailable = (long) stat.getBlockSize() * stat.getAvailableBlocks();

        return bytesAvailable / (1024 * 1024);
    }

    @SuppressLint("NewApi")
    private static File getStorageRoot(Context context) {
        File root = null;
        String SDCARD = Environment.getExternalStorageDirectory().getPath();

        // Samsung Xcover 2 storage path
        if (DeviceQuirks.matchesDevice(DeviceQuirks.DeviceModel.SamsungXCover2)) {
            root = new File("/storage/extSdCard/Documents/", "/SilvaLOGIS/");
            if(!root.exists()) {
                if(!root.mkdirs()) {
                    root = null;
                }
            }
        }

        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
            root = new File(root, "/SilvaLOGIS/");
            // mkdirs returns false when the folder already exists, so isDirectory separates
            // "already there" from a real failure.
            if(!root.mkdirs() && !root.isDirectory()) {
                root = null;
            }
        }

        if(root == null && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            File[] files = context.getExternalFilesDirs(null);
            // Index 0 is primary storage, so index 1 is the first secondary volume. An entry can
            // be null when that volume is unavailable.
            if(files.length > 1) {
                root = files[1];
                if(root != null) {
                    String rootPath = root.getAbsolutePath();
                    // Cuts the app-specific suffix to reach the volume root. For example
                    // <volume>/Android/data/<package>/files becomes <volume>, and then
                    // <volume>/Documents/SilvaLOGIS is used.
                    rootPath = rootPath.substring(0, rootPath.indexOf("/Android"));
                    File f = new File(rootPath);
                    root = new File(f, "/Documents" + "/SilvaLOGIS/");
                    if(!root.mkdirs() && !root.isDirectory()) {
                        root = null;
                    }
                }
            }
        }

        if(root == null) {
            root = new File(SDCARD, "/Documents" + "/SilvaLOGIS/");
        }

        // The result of this mkdirs is ignored, so the returned fallback path may not exist.
        root.mkdirs();
        return root;
    }

    @SuppressLint("NewApi")
    public static File getAppExternalFilesDir(Context context) {
        File root = null;
        String SDCARD = Environment.getExternalStorageDirectory().getPath();
        String path = "/Android/data/" + context.getApplicationInfo().packageName + "/files/";

        // Samsung Xcover 2 storage path
        if (DeviceQuirks.matchesDevice(DeviceQuirks.DeviceModel.SamsungXCover2)) {
            root = new File("/storage/extSdCard/", path);
            if(!root.exists()) {
                if(!root.mkdirs()) {
                    root = null;
                }
            }
        }
        if(root == null && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            File[] files= context.getExternalFilesDirs(null);
            if(files.length > 1) {
                root = files[1];
            }
        }

        if(root == null) {
            root = new File(SDCARD, path);
        }

        root.mkdirs();
        return root;
    }

    /**
     * Deletes children first because File.delete only removes empty directories. Failed deletions
     * are silently ignored.
     */
    public static void deleteRecursively(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                deleteRecursively(child);

        fileOrDirectory.delete();
    }

    /**
     * Uses a sibling of the files directory, e.g. /data/data/<package>/files gives
     * /data/data/<package>/databases, and creates it.
     */
    public static File getDatabasesFolder(Context appContext) {
        String systemFilesPath = appContext.getFilesDir().getPath();
        File dbDir = new File(systemFilesPath.substring(0, systemFilesPath.lastIndexOf("/")),
                "/databases");
        dbDir.mkdirs();

        return dbDir;
    }


    public static File getSyncDbFile(Context context) {
        return new File(getDatabasesFolder(context), "Sync.db");
    }

    /**
     * Copies the zipped sync db from assets and unzips it to the databases folder when it doesn't exist yet.
     * @param context - app context
     * @return true if the db was copied, otherwise false
     */
    public static boolean copySyncDbFromAssets(Context context) {
        File dbFile = getSyncDbFile(context);
        boolean copied = false;
        // The exists check looks for Sync.db, so the zip's entry must extract under that name or
        // the copy repeats on every call.
        if (!dbFile.exists()) {
            AssetManager assets = context.getAssets();

            InputStream inputStream = null;
            OutputStream outputStream = null;
            try {
                // The zip is staged beside the target database, as Sync.db.zip in the databases
                // folder, and is removed after extraction.
                File zipFile = new File(dbFile.getAbsolutePath() + ".zip");
                inputStream = assets.open("sync/Sync.db.zip");
                outputStream = new FileOutputStream(zipFile);

                copyStream(inputStream, outputStream);

                unzip(zipFile, getDatabasesFolder(context));
                zipFile.delete();
                copied = true;
            } catch (IOException e) {
                // On any I/O failure the method returns false; a staged zip written before the
                // failure is not deleted.
                Log.e("Folders", "Failed to copy sync base db from assets");
            } finally {
                if (inputStream != null) try {inputStream.close();} catch (IOException ignored) {}
                if (outputStream != null) try {outputStream.close();} catch (IOException ignored) {}
            }
        }
        return copied;

    }

    /**
     * Update features database from new assets when found.
     */
    public static void updateFeaturesFromAssets(Context appContext) {
        AssetManager assets = appContext.getAssets();

        // Only the first entry listed under assets/features is considered. Its version is parsed
        // the same way as local file names, e.g. features_15.zip gives 15.
        ArrayList<String> dbFilesInAssets = listAssetFiles(appContext, "features");
        if(dbFilesInAssets.size() > 0) {
            String assetDbFileName = dbFilesInAssets.get(0);
            Integer assetDbVersion = Integer.parseInt(assetDbFileName.substring(assetDbFileName.indexOf("features_") + "features_".length(), assetDbFileName.indexOf(".")));
            Pair<File, Integer> localLatestDb = StorageFolders.findLatestFeaturesDb(appContext);
            // Installs when there is no local database or the bundled version is strictly newer.
            // Equal versions are left alone.
            if(localLatestDb == null || localLatestDb.second < assetDbVersion) {
                // The old databases are listed before extraction, so the freshly unzipped database
                // is not among those deleted afterwards.
                File[] oldDbs = StorageFolders.listFeatureDbFiles(appContext);
                InputStream inputStream = null;
                FileOutputStream outputStream = null;
                try {
                    inputStream = assets.open("features/" + assetDbFileName);
                    File outputFile = new File(StorageFolders.getFeaturesFolder(appContext), assetDbFileName);
                    outputStream = new FileOutputStream(outputFile);

                    copyStream(inputStream, outputStream);

                    unzip(outputFile, StorageFolders.getFeaturesFolder(appContext));
                    // Old databases are removed only after the copy and unzip succeed. An
                    // exception skips this loop and keeps the previous database usable.
                    outputFile.delete();

                    for(File oldDb : oldDbs) {
                        oldDb.delete();
                    }

                } catch (IOException e) {
                    Log.e("Folders", "Failed to update features db from assets");
                } finally {
                    if (inputStream != null) try {inputStream.close();} catch (IOException ignored) {}
                    if (outputStream != null) try {outputStream.close();} catch (IOException ignored) {}
                }
            }
        }
    }

    public static File getWfsFeaturesDbFile(Context appContext) {
        return new File(getDatabasesFolder(appContext), "wfs_features.db");
    }

    /**
     * Copies the zipped wfs db from assets and unzips it to the databases folder when it doesn't exist yet.
     * @param context - app context
     * @return true if the db was copied, otherwise false
     */
    public static boolean copyWfsDbFromAssets(Context context) {
        // Works exactly like copySyncDbFromAssets but installs wfs_features.db from assets/wfs_db.
        File dbFile = getWfsFeaturesDbFile(context);
        boolean copied = false;
        if (!dbFile.exists()) {
            AssetManager assets = context.getAssets();

            InputStream inputStream = null;
            OutputStream outputStream = null;
            try {
                File zipFile = new File(dbFile.getAbsolutePath() + ".zip");
                inputStream = assets.open("wfs_db/wfs_features.db.zip");
                outputStream = new FileOutputStream(zipFile);

                copyStream(inputStream, outputStream);

                unzip(zipFile, getDatabasesFolder(context));
                zipFile.delete();
                copied = true;
            } catch (IOException e) {
                Log.e("Folders", "Failed to copy wfs features base db from assets");
            } finally {
                if (inputStream != null) try {inputStream.close();} catch (IOException ignored) {}
                if (outputStream != null) try {outputStream.close();} catch (IOException ignored) {}
            }
        }
        return copied;
    }

    /**
     * Checks if sync db file has changed
     */
    public static boolean isSyncDbChanged(Context context) {
        File dbFile = getSyncDbFile(context);
        if (dbFile.exists()) {
            // Compares the file's modification time with the one stored in preferences. Any
            // difference, earlier or later, counts as a change.
            long dbModified = dbFile.lastModified();
            long syncedModified = CorePreferences.getSyncDbModificationTime(context);
            if(dbModified == syncedModified) {
                return false;
            } else {
                Log.d("Folders", "Sync DB has been changed. Synched modified time: " + syncedModified
                        + " current modified time: " + dbModified);
                return true;
            }
        } else {
            // A sync database that does not exist is reported as unchanged.
            return false;
        }
    }

    private static ArrayList<String> listAssetFiles(Context context, String assetFolder) {

        ArrayList<String> files = new ArrayList<>();

        try {

            String[] list = context.getAssets().list(assetFolder);
            if (list.length > 0) {
                for (String file : list){
                    files.add(file);
                }
            }

        } catch (IOException e) {
            // Failures to read the asset folder yield an empty list, which callers treat as "no
            // assets".
            return files;
        }

        return files;
    }

    /**
     * Copies in 1 KB chunks until end of stream. It neither flushes nor closes either stream; the
     * caller owns both.
     */
    public static void copyStream(InputStream inputStream, OutputStream outputStream) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while((read = inputStream.read(buffer)) != -1){
            outputStream.write(buffer, 0, read);
        }
    }

    /**
     * Each entry is written under targetFolder by its stored name, creating parent directories as
     * needed. Directory entries only create folders, and existing files are overwritten.
     */
    public static void unzip(File zipFile, File targetFolder) throws IOException {
        FileInputStream fis = new FileInputStream(zipFile);
        ZipInputStream zis = new ZipInputStream(new BufferedInputStream(fis));
        try {
            ZipEntry ze;
            int count;
            byte[] buffer = new byte[8192];
            while ((ze = zis.getNextEntry()) != null) {
                File file = new File(targetFolder, ze.getName());
                File dir = ze.isDirectory() ? file : file.getParentFile();
                if (!dir.isDirectory() && !dir.mkdirs())
                    throw new FileNotFoundException("Failed to ensure directory: " + dir.getAbsolutePath());
                if (ze.isDirectory()) {
                    continue;
                }
                FileOutputStream fos = new FileOutputStream(file);
                try {
                    while ((count = zis.read(buffer)) != -1) {
                        fos.write(buffer, 0, count);
                    }
                } finally {
                    fos.close();
                }
            }
        } finally {
            zis.close();
        }
    }

    /**
     * Returns the text after the last dot, e.g. "a.b.gpx" gives "gpx". It returns an empty string
     * when there is no dot or the only dot is at index 0, as in ".gpx".
     */
    public static String getFileExtension(String fileName) {
        String extension = "";

        int i = fileName.lastIndexOf('.');
        if (i > 0) {
            extension = fileName.substring(i+1);
        }

        return extension;
    }

}
