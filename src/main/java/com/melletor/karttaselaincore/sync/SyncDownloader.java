/*
 * Fetches sync data over HTTPS for a download id announced earlier, then either replaces the local
 * sync database file or hands a serialized payload to SyncDownloader2 to apply. downloadSyncData
 * first checks the id against the pending one in CorePreferences and streams the body. After
 * either branch succeeds it clears the pending id and stores the journal id from a response header
 * before returning success. A 404 is retried by the method calling itself after a pause, and other
 * failures return a failed SyncResult. Progress goes to an optional listener and, for database
 * downloads, to a local broadcast.
 */
package com.melletor.karttaselaincore.sync;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.melletor.karttaselaincore.backend.BackendRequest;
import com.melletor.karttaselaincore.backend.RequestResult;
import com.melletor.karttaselaincore.database.sync.SyncDatabase;
import com.melletor.karttaselaincore.database.sync.changes.ChangeDetector;
import com.melletor.karttaselaincore.settings.CorePreferences;
import com.melletor.karttaselaincore.utils.StorageFolders;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;

public class SyncDownloader
{
    private static final String TAG = "e";

    public interface ProgressListener
    {
        // return true to interrupt
        boolean onProgress(long progress, long total);
    }

    ProgressListener progressListener;


    protected SyncResult downloadSyncData(Context context, String dataType, String downloadId, String url, int tryTimes, ProgressListener progressListener)
    {
        this.progressListener = progressListener;

        String pendingDownloadId = CorePreferences.getSyncDownloadId(context);

        // Only a download whose id still matches the one stored in preferences proceeds.
        // TextUtils.isEmpty also rejects a null pending id, so an id already cleared by an earlier
        // finish or failure makes this call fail.
        if (!TextUtils.isEmpty(pendingDownloadId) && downloadId.equals(pendingDownloadId))
        {
            Log.d(TAG, "Downloading sync data");

            String lastTimestamp;
            InputStream in = null;
            FileOutputStream out = null;

            try
            {
                // download
                URL u = new URL(url);
                HttpsURLConnection conn = (HttpsURLConnection) FirebasePerfUrlConnection.instrument(u.openConnection());
                conn.setDoInput(true);
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(BackendRequest.timeoutMillis);
                conn.setReadTimeout(BackendRequest.timeoutMillis);


                conn.connect();

                int status = conn.getResponseCode();

                if (status == HttpsURLConnection.HTTP_OK)
                {
                    // The header is read before the body so the value is at hand when the journal
                    // id is stored after either branch succeeds.
                    lastTimestamp = conn.getHeaderField("x-amz-meta-last-timestamp");
                    // A missing Content-Length header gives -1. A non-numeric value throws
                    // NumberFormatException, which is not caught here.
                    String contentLengthHeader = conn.getHeaderField("Content-Length");
                    long contentLength = contentLengthHeader != null ? Long.valueOf(contentLengthHeader) : -1;
                    long totalProgress = 0;
                    int progressCounter = 0;

                    in = conn.getInputStream();
                    if (dataType.equals("db"))
                    {
                        // A DB with no unsent rows has its time recorded here, so only local edits
                        // abort the download below.
                        SyncManager.hasNoPendingChanges(context);

                        File syncDownloadFile = new File(StorageFolders.getDatabasesFolder(context), "sync_download");

                        out = new FileOutputStream(syncDownloadFile);
                        byte[] bytes = new byte[4096];
                        int length;
                        boolean interrupt = false;
                        // The read runs before the interrupt flag is checked, so after the
                        // listener asks to stop, one more chunk is read and not written.
                        while ((length = in.read(bytes)) != -1 && !interrupt)
                        {
                            // This check runs before each chunk is written, so a local edit to the
                            // current database during the download discards the partial file
                            // instead of overwriting those edits.
                            if (StorageFolders.isSyncDbChanged(context))
                            {
                                if (syncDownloadFile.exists())
                                    syncDownloadFile.delete();

                                Log.d(TAG, "Abort downloading DB. Existing DB has changed and needs to be synchronized.");
                                return null;
                            }

                            out.write(bytes, 0, length);

                            if (progressListener != null)
                            {
                                // totalProgress only grows while a listener is set, so without one
                                // the broadcast below reports 0.
                                totalProgress += length;

                                // Throttles callbacks to about one per megabyte. With the counter
                                // at 0 the first chunk fires; after that, each call needs a total
                                // above the next multiple of 1,000,000. With full 4096-byte reads
                                // the second call comes at 1,003,520 bytes (245 chunks), since 244
                                // chunks give only 999,424.
                                if (totalProgress > 1000000 * progressCounter)
                                {
                                    interrupt = progressListener.onProgress(totalProgress, contentLength);
                                    progressCounter++;
                                }
                            }
                        }

                        sendProgress(context, totalProgress, contentLength);

                        out.close();
                        in.close();

                        // Checked once more after the streams close, because the database can
                        // change between the last chunk and the file swap.
                        if (StorageFolders.isSyncDbChanged(context))
                        {
                            if (syncDownloadFile.exists())
                                syncDownloadFile.delete();

                            Log.d(TAG, "Abort downloading DB. Existing DB has changed and needs to be synchronized.");
                            return null;
                        }

                        File syncDbFile = StorageFolders.getSyncDbFile(context);
                        // The open database is released before its file is deleted, and the rename
                        // below then puts the downloaded file at the same path.
                        if (!interrupt && syncDbFile.exists())
                        {
                            SyncManager.releaseDatabase();
                            syncDbFile.delete();
                        }

                        if (!interrupt)
                        {
                            syncDownloadFile.renameTo(syncDbFile);

                            // init spatial data
                            SyncDatabase syncDatabase = SyncDatabase.getInstance(context);
                            syncDatabase.initSpatialData();

                            long mod = syncDbFile.lastModified();
                            CorePreferences.setSyncDbModificationTime(context, mod);

                            Log.d(TAG, "Sync DB downloaded successfully.");
                        }
                        else
                        {
                            Log.d(TAG, "Sync DB download was cancelled.");
                            return new SyncResult(RequestResult.Failed, "Sync DB download was cancelled.");
                        }
                    }
                    else
                    {
                        // Non-database payloads are buffered whole in memory. A null result from
                        // applyPayload means the bytes could not be processed, and the method
                        // returns with the pending id left as it is.
                        byte[] responseBytes = readAll(conn.getInputStream());
                        Bundle result = SyncDownloader2.applyPayload(context, responseBytes);
                        if (result == null)
                            return new SyncResult(RequestResult.Failed, "Could not process downloaded sync data.");

                        // On the first sync, change notification for the listed lohkos is skipped
                        // and the initial sync is only marked as done.
                        if (!CorePreferences.isInitialSyncDone(context))
                        {
                            CorePreferences.setInitialSyncDone(context, true);
                        }
                        else
                        {

                            ArrayList<String> lohkos = result.getStringArrayList("lohkos");
                            if (lohkos != null)
                            {
                                ChangeDetector.notifyChanges(context, lohkos);
                            }
                        }

                        // The result Bundle from applyPayload is forwarded as extras of the local
                        // broadcast.
                        Intent intent = new Intent("broadcast_journal_updated_succeeded");
                        intent.putExtras(result);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                        Log.d(TAG, "Sync protobuf downloaded successfully.");
                    }

                    CorePreferences.setSyncDownloadId(context, null);

                    // A missing header stores "0" as the last journal id, so the next token-based
                    // URL built by SyncManager ends in /since/0.
                    if (!TextUtils.isEmpty(lastTimestamp))
                        CorePreferences.setLastJournalId(context, lastTimestamp);
                    else
                        CorePreferences.setLastJournalId(context, "0");

                    return SyncResult.SUCCESS;
                }
                else if (status == 404 && tryTimes > 0)
                {
                    // A 404 is retried after a 4-second sleep with tryTimes reduced by one, so
                    // tryTimes 2 allows up to three requests. The pending id is not cleared in
                    // between, so the recursive call passes the id check again.
                    Thread.sleep(4 * 1000);
                    Log.d(TAG, "Retrying. Times left " + tryTimes);
                    return downloadSyncData(context, dataType, downloadId, url, tryTimes - 1, progressListener);
                }
                else
                {
                    // Any other status, or a 404 once the tries run out, clears the pending id and
                    // fails without a message.
                    CorePreferences.setSyncDownloadId(context, null);
                    return new SyncResult(RequestResult.Failed, null);
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
                // Network, file and sleep interruptions clear the pending id and return the stack
                // trace as the failure message.
                CorePreferences.setSyncDownloadId(context, null);
                return new SyncResult(RequestResult.Failed, Log.getStackTraceString(e));
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
                CorePreferences.setSyncDownloadId(context, null);
                return new SyncResult(RequestResult.Failed, Log.getStackTraceString(e));
            }
            finally
            {
                // The streams may already be closed on the database path or still null after an
                // early failure; closeQuietly handles both.
                closeQuietly(out);
                closeQuietly(in);
            }
        }
        else
        {
            Log.d(TAG, "Skip downloading sync data: download URL's don't match.");
            CorePreferences.setSyncDownloadId(context, null);
            return new SyncResult(RequestResult.Failed, "Skip downloading sync data: download URL's don't match.");
        }
    }

    /**
     * Closes a stream, ignoring null and printing rather than throwing any IOException, so cleanup
     * in finally cannot replace the method's return value.
     */
    private static void closeQuietly(Closeable closeable)
    {
        if (closeable == null)
            return;
        try
        {
            closeable.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Broadcasts the byte count and the Content-Length total (-1 when the header is absent) as
     * extras of a local progress intent.
     */
    private void sendProgress(Context context, long totalProgress, long contentLength)
    {
        Intent intent = new Intent("broadcast_journal_update_progress");
        intent.putExtra("progress_total", contentLength);
        intent.putExtra("progress", totalProgress);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Copies the stream into memory in 1024-byte reads until end of stream. It does not close the
     * stream, so the caller keeps that duty.
     */
    public byte[] readAll(InputStream stream) throws IOException
    {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();

        byte[] bytes = new byte[1024];
        int length;
        while ((length = stream.read(bytes)) != -1)
            buf.write(bytes, 0, length);
        byte[] data = buf.toByteArray();

        return data;
    }

}
