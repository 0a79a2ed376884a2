/*
 * Background job that checks the harvester output folders and sorts each file by its extension.
 * Measurement files (prd, pri, hpr, ktr) are read for a worksite code and a start date. Each is
 * then checked against the active worksite and the synced lohko resource. A valid file is moved
 * into the upload-read folder, which enqueues HarvesterFileUploaderIntentService, while an invalid
 * one is deleted and reported in a notification. Files ending in fpr, prl or xml can only raise a
 * local broadcast asking for a weight scale selection. Parse-error notifications are keyed by the
 * file name plus "_parse", the same key storeParsedFile cancels once a file is stored.
 */
package com.melletor.karttaselaincore.harvesting_prd;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.JobIntentService;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.melletor.karttaselaincore.database.sync.LohkoResource;
import com.melletor.karttaselaincore.database.sync.SyncDatabase;
import com.melletor.karttaselaincore.notification.NotificationHelper;
import com.melletor.karttaselaincore.settings.AppSettings;
import com.melletor.karttaselaincore.settings.CorePreferences;
import com.melletor.karttaselaincore.utils.FileUtils;
import com.i.a.reader.KtrReader;
import com.i.a.reader.MachineXmlReader;
import com.i.a.reader.PrdReader;
import com.i.a.reader.Report;

import java.io.File;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * Work runs on the JobIntentService background thread, one enqueued intent at a time, so the
 * folder scan does not block the caller of startParsing.
 */
public class HarvestDataParserIntentService extends JobIntentService
{
    private static final String TAG = HarvestDataParserIntentService.class.getSimpleName();
    /**
     * Derived from the class name, so every enqueue of this service uses the same job id, as
     * JobIntentService expects for one service class.
     */
    static final int JOB_ID = TAG.hashCode();

    public HarvestDataParserIntentService() {

    }

    /**
     * The intent carries no extras because onHandleWork rescans the harvest folders itself.
     */
    public static void startParsing(Context context){
        Intent intent = new Intent(context, HarvestDataParserIntentService.class);
        enqueueWork(context, HarvestDataParserIntentService.class, JOB_ID, intent);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        // Without a stored auth token nothing is parsed, and the files stay in place for a later
        // run.
        if(CorePreferences.hasAuthToken(this)){
            parseHarvesterFiles();
        }
    }

    private void parseHarvesterFiles(){
        int resourceId = AppSettings.getResourceId(this);
        // Returns before touching any file when no resource is configured (id below 1) or the
        // first sync has not finished, because validation needs the synced lohko resources.
        if(resourceId < 1 || !CorePreferences.isInitialSyncDone(this)) {
            return;
        }

        for (File harvestDir : FileUtils.getHarvestDirectories(this)) {

            // listFiles returns null when the path is not a readable directory, so such entries
            // are skipped.
            File[] files = harvestDir.listFiles();
            if(files == null)
                continue;

            Set<String> processedFiles = new HashSet<>();

            for (int i=0; i<files.length; i++){
                File file = files[i];
                String filename = file.getName();

                try {
                    // Only plain files with at least two characters after the last dot go further;
                    // for example "a.prd" passes, while "a.p" or "README" are ignored and left
                    // where they are.
                    if(!file.isDirectory() && filename.lastIndexOf('.') >= 0 && filename.length() >= filename.lastIndexOf('.') + 3 && getFileExtension(file) != null) {

                        // get file modification date
                        Date lastModifiedDate = new Date(file.lastModified());

                        // Remove file if older than 8 hours
                        if (new Date().getTime() - lastModifiedDate.getTime() > 8 * 60 * 60 * 1000) {
                            // The limit is 8 * 60 * 60 * 1000 = 28,800,000 ms; an older file is
                            // deleted and reported before any parsing, so it is not stored for
                            // upload.
                            Log.d(TAG, "Measurement file " + file.getName() + " is too old ( " + lastModifiedDate + "). Deleting.");
                            file.delete();
                            showParseError(file, "Tiedostoa " + filename + " ei käsitelty. Tiedosto on liian vanha.");
                            continue;
                        }

                        // Extensions are compared ignoring case, so "PRD" and "prd" are both
                        // treated as measurement files.
                        if (isMeasurementFile(file)) {

                            parseMeasurementFile(resourceId, file);
                        } else if (isHorizontalFile(file)) {
                            processedFiles.add(file.getName());
                            handleHorizontalFile(resourceId, file);
                        } else {
                            // Other extensions are reported but, unlike the branches above, left
                            // on disk, so they are reported again on each run under the same
                            // notification id.
                            showParseError(file, "Mittaustiedostoa ei käsitelty. Tiedostotyyppi ei ole tuettu: " + filename);
                        }
                    }
                } catch (Exception e){
                    Log.e("HARVESTER_FILE_PARSER", "FAILED\u00A0TO\u00A0PARSE\u00A0HARVESTER\u00A0FILE:\u00A0" + filename + " Exception: " +  e.getMessage() );
                    e.printStackTrace();
                    // A measurement file whose reader throws is moved into the upload-failed
                    // folder instead of being deleted, and PendingHarvesterUploader later retries
                    // it with "/true" added to its path.
                    if(isMeasurementFile(file)){
                        moveToDummyDirectory(file, AppSettings.getActiveWorksiteId(this), resourceId);
                    }
                    showParseError(file, "Korjuutiedostoa ei käsitelty. Virheellinen tiedosto: " + filename);
                }
            }
        }

    }

    /**
     * The extension must not be null, because getFileExtension returns null for a missing or
     * one-character extension.
     */
    private boolean isMeasurementFile(File file){
        String extension = getFileExtension(file);
        return extension.equalsIgnoreCase("prd") || extension.equalsIgnoreCase("pri") || extension.equalsIgnoreCase("hpr") || extension.equalsIgnoreCase("ktr");
    }

    private boolean isHorizontalFile(File file){
        String extension = getFileExtension(file);
        return extension.equalsIgnoreCase("fpr") || extension.equalsIgnoreCase("prl") || extension.equalsIgnoreCase("xml");
    }

    /**
     * Only the first error is kept: unsupported type, then a missing worksite code or an
     * unpublished or unselected lohko, then a missing start date. Each later check runs only while
     * error is still null.
     */
    private void parseMeasurementFile(int resourceId, File file){
        String worksiteId = null;

        String activeResourceId = AppSettings.getActiveWorksiteId(this);
        String extension = getFileExtension(file);
        String filename = file.getName();
        Date startDate = null;
        String error = null;
        String hashName = filename + "_parse";
        int notificationId = hashName.hashCode();

        // Each reader returns a Report whose userId holds the worksite code, and toWorksitePath
        // turns it into the form compared with the active worksite id.
        if(extension.equalsIgnoreCase("prd") || extension.equalsIgnoreCase("pri")) {
            Report report = new PrdReader().readPrdFile(file.getPath());
            startDate = report.getStartDate();
            worksiteId = toWorksitePath(report.userId);
        }else if(extension.equalsIgnoreCase("hpr")) {
            Report report = new MachineXmlReader().readMachineFile(file.getPath());
            startDate = report.getStartDate();
            worksiteId = toWorksitePath(report.userId);
        }else if(extension.equalsIgnoreCase("ktr")) {
            Report report = new KtrReader().readKtrFile(file.getPath());
            startDate = report.getStartDate();
            worksiteId = toWorksitePath(report.userId);
        }else{
            error = "Korjuutiedostoa ei käsitelty. Tiedostotyyppi ei ole tuettu: " + filename;
        }

        if(worksiteId != null){

            // The lohko resource must exist in the local sync database for this resource id and
            // worksite; otherwise the file is treated as unpublished.
            LohkoResource lohkoRes = SyncDatabase.getInstance(this).getLohkoResource(resourceId, worksiteId);
            if(lohkoRes != null) {
                if (worksiteId.equals(AppSettings.getActiveWorksiteId(this))) {
                    Log.d(TAG, "Measurement file is valid: " + filename);
                    // The work state of the active lohko is updated in the sync database before
                    // the file is stored.
                    lohkoRes.updateWorkState(this, true, false, SyncDatabase.getInstance(this));
                } else {
                    error = "Korjuutiedostoa ei käsitelty. Työmaa " + worksiteId + " ei ole valittuna: " + filename;
                    Log.d(TAG, "Measurement status skipped. Worksite not selected: " + worksiteId);
                }
            }else{
                error = "Korjuutiedostoa ei käsitelty. Lohko " + worksiteId + " ei julkaistu: " + filename;
                Log.d(TAG, "Measurement status skipped. Lohko resource not found for " + worksiteId);
            }
        }else if(error == null){
            Log.d(TAG, "Measurement status skipped. No worksite found in PRD.");
            error = "Korjuutiedostoa ei käsitelty. Työmaakoodi puuttuu: " + filename;
        }

        if(startDate == null && error == null){
            error = "Korjuutiedostoa ei käsitelty. Aloituspäivä puuttuu: " + filename;
        }

        if(error == null){
            // startDate is non-null here because a null date would have set error. For worksite
            // "1234/5", resource 7 and start 1000, the file ends up at
            // harvester/1234/5/7/1000/<name>, six segments, as PendingHarvesterUploader requires;
            // overwrite removes an earlier folder with the same start time.
            storeParsedFile(this, file, "harvester/" + activeResourceId + "/" + resourceId + "/" + startDate.getTime(), true);
        }else{
            // A rejected measurement file is deleted, so only the notification remains.
            file.delete();
            Log.e("HARVESTER_FILE_PARSER", "FAILED\u00A0TO\u00A0PARSE\u00A0HARVESTER\u00A0FILE:\u00A0" + filename );
            showParseError(file, error);
        }
    }

    /**
     * Unless the machine is a special type, a horizontal file needs an active worksite; without
     * one the file is deleted and the user is told to choose a lohko and transfer again.
     */
    private void handleHorizontalFile(int resourceId, File file) {


        if(!AppSettings.isSpecialMachineType(this)) {
            if (AppSettings.getActiveWorksiteId(this) == null) {
                showParseError(file, "Vaakatiedostoa ei voida siirtää, koska korjuulohkoa ei ole valittuna. Valitse korjuulohko ja suorita tiedonsiirto uudestaan Korjuun tiedosiirto -ohjelmassa.");
                file.delete();
                return;
            }
        }

        // Comparing the file's modification time with the stored last-shown time makes the
        // broadcast fire once per newer file, even though the file itself stays in the folder.
        if (file.lastModified() > AppSettings.getWeightScaleSelectionLastShownTime(this)) {
            AppSettings.setWeightScaleSelectionLastShownTime(this, file.lastModified());
            broadcastSelectionRequired();
        }
    }

    private void showParseError(File file, String error){
        // The same file name gives the same id, so a repeated error replaces the earlier
        // notification instead of adding another one.
        String hashName = file.getName() + "_parse";
        NotificationHelper.showNotification(this, error, hashName.hashCode());
    }

    /**
     * At least two characters must follow the last dot: "x.ab" gives "ab" (dotPos 1, length 4 >=
     * 4), while "x.a" gives null.
     */
    private String getFileExtension(File file){
        String filename = file.getName();

        int dotPos = filename.lastIndexOf('.');
        if(dotPos >= 0 && filename.length() >= dotPos + 3){
            return filename.substring(dotPos + 1);
        }else{
            return null;
        }
    }

    /**
     * Sent through LocalBroadcastManager, so only receivers registered inside this app process get
     * it.
     */
    private void broadcastSelectionRequired(){
        Intent intent = new Intent("broadcast_weight_scale_selection_required");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Public entry for other classes; unlike the parser, it keeps an existing target folder.
     */
    public static void moveToStorage(Context context, File file, String path){
        storeParsedFile(context, file, path, false);
    }

    /**
     * Moves the file under the upload-read folder, clears its parse-error notification and
     * enqueues the uploader, so a stored file is sent without waiting for another trigger.
     */
    private static void storeParsedFile(Context context, File file, String path, boolean overwrite){
        File dir = new File(FileUtils.getUploadReadDir(context),  path);
        // With overwrite set, the whole target folder is removed first, so only the newest file
        // for that path remains.
        if(overwrite && dir.exists()) {
            FileUtils.deleteRecursively(dir);
        }
        dir.mkdirs();
        File moveTo = new File(dir, file.getName());
        FileUtils.moveFile(file, moveTo);

        String hashName = file.getName() + "_parse";
        int notificationId = hashName.hashCode();
        NotificationHelper.cancelNotification(context, notificationId);

        HarvesterFileUploaderIntentService.startUpload(context);

        Log.d(TAG, "Harvesting file parsed successfully: " + file.getName());
    }


    /**
     * Normalises a worksite code. Text from the first dot onward is dropped; otherwise everything
     * up to the last underscore is dropped. Then, if there is no slash, the last "H" becomes a
     * slash. For example, "1234H5.01" becomes "1234H5" and then "1234/5", and "AB_1234H5" becomes
     * "1234/5". Null stays null. A code with neither a slash nor an "H" makes substring throw, and
     * parseHarvesterFiles handles that as an invalid file.
     */
    private String toWorksitePath(String workSiteNumber){
        String workSiteId = workSiteNumber;

        if(workSiteId != null) {
            if (workSiteId.contains(".")) {
                workSiteId = workSiteId.replace(workSiteId.substring(workSiteId.indexOf(".")), "");
            } else if (workSiteId.contains("_")) {
                workSiteId = workSiteId.substring(workSiteId.lastIndexOf("_") + 1);
            }

            if(!workSiteId.contains("/")) {
                int lastH = workSiteId.lastIndexOf("H");
                workSiteId = workSiteId.substring(0, lastH) + "/" + workSiteId.substring(lastH + 1);
            }
        }

        return workSiteId;
    }

    /**
     * Keeps one failed file per worksite and resource, because the dummydate folder is cleared
     * before the move. The resulting path below the failed folder, for example
     * /1234/5/7/dummydate/<name>, has the five slashes PendingHarvesterUploader checks for.
     */
    private void moveToDummyDirectory(File file, String activeWorksiteId, int activeResourceId){
        File dummyDate = new File(FileUtils.getUploadFailedDir(this), "/" +  activeWorksiteId + "/" + activeResourceId + "/dummydate");
        if(dummyDate.exists())
            FileUtils.deleteRecursively(dummyDate);
        dummyDate.mkdirs();
        File target = new File(dummyDate, file.getName());
        FileUtils.moveFile(file, target);
    }
}
