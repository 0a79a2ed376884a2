package com.melletor.karttaselaincore.utils;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Class containing static file manipulation utilities.
 */
public class FileUtils {

    /** Deletes a file or directory and its contents.*/
    public static void deleteRecursively(File file) {
        // Children are removed first because File.delete does not remove a non-empty directory.
        if(file.isDirectory()) {
            for(File childFile : file.listFiles()) {
                deleteRecursively(childFile);
            }
        }
        file.delete();
    }

    /** Get a list of all files in a directory and its children. */
    public static List<File> listFilesRecursive(File file) {
        List<File> fileList = new ArrayList<File>();
        // Only regular files are collected. An empty directory contributes nothing, and
        // directories themselves are never listed.
        if(file.isDirectory()) {
            for(File childFile : file.listFiles()) {
                fileList.addAll(listFilesRecursive(childFile));
            }
        } else {
            fileList.add(file);
        }
        return fileList;
    }

    /** Removes all empty directories */
    public static void deleteEmptyDirectories(File file) {
        if(file.isDirectory()) {
            // A directory whose whole subtree holds no regular files is removed at once, including
            // the directory passed in. Otherwise the recursion descends into each child.
            if (hasFiles(file)) {
                for(File childFile : file.listFiles()) {
                    deleteEmptyDirectories(childFile);
                }
            } else {
                deleteRecursively(file);
            }
        }
    }

    /** Check that a directory has files */
    private static boolean hasFiles(File file) {
        // Any non-directory counts as a file. The search stops at the first file found.
        if(file.isDirectory()) {
            for(File childFile : file.listFiles()) {
                if(hasFiles(childFile))
                    return true;
            }
            return false;
        } else {
            return true;
        }
    }

    /** Moves a file */
    public static void moveFile(File source, File dest) {
        try {
            //Create the directory structure if it doesn't exist yet
            File dirs = new File(dest.getParent());
            if (!dirs.exists()){
                dirs.mkdirs();
            }
            // Copies and then deletes rather than renaming. The source is deleted only after the
            // whole copy finished without an exception.
            InputStream in = new FileInputStream(source);
            try {
                OutputStream out = new FileOutputStream(dest);
                try {
                    // Transfer bytes from in to out
                    byte[] buf = new byte[1024];
                    int len;
                    while ((len = in.read(buf)) != -1) {
                        out.write(buf, 0, len);
                    }
                    out.flush();
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
            source.delete();
        } catch (FileNotFoundException ex) {
            // Errors are logged, not thrown, so callers cannot tell whether the move happened.
            Log.e("tag", ex.getMessage());
        } catch (Exception e) {
            Log.e("tag", e.getMessage());
        }
    }

    /** Get the directories where harvest data is stored. */
    public static final ArrayList<File> getHarvestDirectories(Context ctx) {
        ArrayList<File> harvestDirs = new ArrayList<File>();
        // File(parent, child) resolves the leading slash under the parent, not at the root.
        File externalDir = new File(getAppExternalDir(ctx), "/harvestdata");
        externalDir.mkdirs();
        harvestDirs.add(externalDir);
        return harvestDirs;
    }

    /** Get the upload/read directory for harvest files. */
    public static final File getUploadReadDir(Context ctx) {
        // Unlike getHarvestDirectories, this does not create the directory.
        return new File(getAppExternalDir(ctx), "/harvestdata/upload/read");
    }

    /** Get the upload/failed directory for harvest files. */
    public static final File getUploadFailedDir(Context ctx) {
        return new File(getAppExternalDir(ctx), "/harvestdata/upload/failed");
    }

    /** Get the application's private external file directory, creating it if it doesn't exist */
    private static File getAppExternalDir(Context ctx) {
        // The path is built under the external storage root and created on every call.
        String path = "/Android/data/" + ctx.getApplicationInfo().packageName + "/files/";
        File outFile = new File(Environment.getExternalStorageDirectory(), path);
        outFile.mkdirs();
        return outFile;
    }
}
