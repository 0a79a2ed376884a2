/*
 * Downloads one map tile as a Callable, stores it through TileStore and reports the outcome as a
 * DownloadResult to a DownloadListener. download builds the tile URL from the template and checks
 * the subscription. It then fetches through an OkHttp client whose interceptor makes up to seven
 * attempts with randomized pauses and leaves the body, optionally re-encoded as JPEG, in the
 * shared tileData field. After execute returns, download reads that field and writes it to
 * TileStore, retrying with shorter randomized backoff pauses. Interruption of the worker thread
 * suppresses most reports.
 */
package com.melletor.karttaselaincore.offline;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.melletor.karttaselaincore.database.offlinemaps.OfflineMapDownloadFactory;
import com.melletor.karttaselaincore.database.c.TileStore;
import com.melletor.karttaselaincore.settings.CorePreferences;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Callable;

/**
 * Class used for downloading mobile map tiles
 */

public class OfflineDownloadRunnable implements Callable
{
    /**
     * Passed to DownloadListener.onDownloadFinished; NO_VALID_QUOTA covers both an invalid
     * subscription found before the request and an HTTP 400 response.
     */
    public enum DownloadResult {
        SUCCESS,
        NO_VALID_QUOTA,
        NETWORK_ERROR,
        FAILED_TO_WRITE_FILE
    }

    /**
     * Runs download on the calling thread; the result is always null, so callers learn the outcome
     * only through the listener.
     */
    @Override
    public Object call(){
        return download();
    }

    /**
     * Keyed by the retry number 1 to 6 used in the interceptor's seven-attempt loop; each value is
     * the upper end of that pause in seconds.
     */
    private static Map<Integer, Integer> retryDelaySeconds = new HashMap<>();
    /**
     * Keyed by the save retry number 1 to 4, matching the four extra TileStore attempts in
     * download.
     */
    private static Map<Integer, Integer> backoffDelaySeconds = new HashMap<>();
    static {
        retryDelaySeconds.put(1, 5);
        retryDelaySeconds.put(2, 10);
        retryDelaySeconds.put(3, 15);
        retryDelaySeconds.put(4, 30);
        retryDelaySeconds.put(5, 60);
        retryDelaySeconds.put(6, 60);

        backoffDelaySeconds.put(1, 3);
        backoffDelaySeconds.put(2, 4);
        backoffDelaySeconds.put(3, 5);
        backoffDelaySeconds.put(4, 8);
    }

    // Randomize the delay between half of the configured value and the full value
    private int randomRetryDelay(int index) {
        // nextInt's bound is exclusive, so index 1 (5 s) gives nextInt(3) + 2, a pause of 2 to 4
        // seconds, and index 6 (60 s) gives 30 to 59 seconds; index must be a key of the map.
        return (new Random().nextInt(retryDelaySeconds.get(index) - retryDelaySeconds.get(index) / 2)) + retryDelaySeconds.get(index) / 2;
    }

    private int randomBackoffDelay(int index) {
        // Same halving scheme: index 1 (3 s) gives nextInt(2) + 1, so 1 or 2 seconds, and index 4
        // (8 s) gives 4 to 7 seconds.
        return (new Random().nextInt(backoffDelaySeconds.get(index) - backoffDelaySeconds.get(index) / 2)) + backoffDelaySeconds.get(index) / 2;
    }

    /**
     * Target format when compressTiles is set; the quality passed to compress below is 60.
     */
    private static final Bitmap.CompressFormat imageFormat = Bitmap.CompressFormat.JPEG;
    // Interface used for entities that want to listen android download events
    public interface DownloadListener {
        /**
         * Every call in download passes tile.regionName as tileName; url may be null when the
         * template did not form a valid URL.
         */
        public void onDownloadFinished(DownloadResult downloadResult, URL downloadUrl, OfflineMapDownloadFactory currentTile, String tileName);
    }

    public Context context;
    private OfflineMapDownloadFactory tile;
    private String urlTemplate;
    /**
     * Written inside the interceptor during execute and read back in download afterwards; holds
     * the last body read, re-encoded when compressTiles is set and encoding succeeded.
     */
    private byte[] tileData;
    private int quality;
    private String mapName;
    private DownloadListener listener;

    /**
     * Set to the thread running download at the start of each run.
     */
    private Thread workerThread;
    private boolean compressTiles;

    /**
     * Check order: build the URL, then the subscription, then a null URL, then the HTTP call and
     * the save.
     */
    public Void download(){
        URL url = null;
        workerThread = Thread.currentThread();

        try {
            // Each placeholder is replaced at every occurrence: {x} takes tile.minZoom, {y}
            // tile.maxZoom and {z} tile.tileSize, and the token comes from CorePreferences.
            url = new URL(urlTemplate
                    .replace("{x}", Integer.toString(tile.minZoom))
                    .replace("{y}", Integer.toString(tile.maxZoom))
                    .replace("{z}", Integer.toString(tile.tileSize))
                    .replace("{subscription_token}", CorePreferences.getActiveSubscriptionToken(context))
            );
        }
        catch (MalformedURLException ex) {
            // url stays null here; the subscription check below still runs first, so an invalid
            // subscription is reported ahead of the malformed URL.
            ex.printStackTrace();
        }

        if(!CorePreferences.isSubscriptionValid(context)){
            listener.onDownloadFinished(DownloadResult.NO_VALID_QUOTA, url, tile, tile.regionName);
            return null;
        }

        if (url == null) {
            if (listener != null)
                listener.onDownloadFinished((DownloadResult.NETWORK_ERROR), url, tile, tile.regionName);
            return null;
        }

        try {
            // A new client per tile; the interceptor added to interceptors() wraps the whole call,
            // so all retries happen inside one execute().
            OkHttpClient client = new OkHttpClient();

            client.interceptors().add(new Interceptor() {
                    @Override
                    public Response intercept(Interceptor.Chain chain) {
                        Request request = chain.request();
                        Response response = null;
                        boolean responseOK = false;
                        int tryCount = 0;
                        // At most 7 attempts. The loop stops early when the thread is interrupted
                        // or response.isSuccessful() returns true. Thread.interrupted() also clears the
                        // interrupt flag.
                        while (!Thread.interrupted() && !responseOK && tryCount < 7) {
                            try {
                                if (tryCount > 0){
                                    try {
                                        // tryCount is 1 to 6 here, matching the keys of
                                        // retryDelaySeconds; the first attempt is not delayed.
                                        Thread.sleep(randomRetryDelay(tryCount) * 1000);
                                    }
                                    catch (InterruptedException e) {
                                        e.printStackTrace();
                                        // Restores the flag that sleep cleared, so the while
                                        // condition ends the loop and download's isInterrupted
                                        // check can see it.
                                        Thread.currentThread().interrupt();
                                        break;
                                    }
                                }

                                response = chain.proceed(request);
                                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                byte[] buffer = new byte[1024];
                                int len;
                                // The whole body is drained into memory before the status is
                                // checked, so tileData is overwritten even by an error response.
                                while ((len = response.body().byteStream().read(buffer)) != -1)
                                {
                                    baos.write(buffer, 0, len);
                                }
                                tileData = baos.toByteArray();
                                if (compressTiles){
                                    // If the bytes do not decode, decodeStream yields null,
                                    // compress throws, and the catch below counts it as one failed
                                    // attempt and retries.
                                    Bitmap bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(tileData));
                                    ByteArrayOutputStream baos2 = new ByteArrayOutputStream();
                                    // When compression fails, tileData keeps the raw downloaded
                                    // bytes.
                                    if (!bitmap.compress(imageFormat, 60, baos2)){
                                        Log.e("OfflineDownloadRunnable", "Error compressing maptile.");
                                    }
                                    else {
                                        tileData = baos2.toByteArray();
                                    }
                                }
                                // Only a successful status ends the loop; an unsuccessful response
                                // is retried until the attempts run out.
                                responseOK = response.isSuccessful();
                                tryCount++;
                            }
                            catch (Exception e) {
                                // Any exception, including an IOException from proceed or from
                                // reading the body, costs one attempt; response keeps the previous
                                // attempt's value.
                                Log.d("OfflineDownloadRunnable", "Offline map tile request failed - retry count " + tryCount);
                                tryCount++;
                            }
                        }

                        // May return the last response even when isSuccessful() was false, or null if every
                        // attempt threw.
                        return response;
                    }

                }
            );

            Request request = new Request.Builder().url(url).build();

            // Runs synchronously on this thread and passes through the interceptor above.
            Response response = client.newCall(request).execute();
            if(response == null){
                listener.onDownloadFinished((DownloadResult.NETWORK_ERROR), url, tile, tile.regionName);
            }else {
                // 400 is tested before interruption and success, so a quota response is reported
                // even after cancellation.
                if (response.code() == 400) {
                    // No more quota available, indicate to the client.
                    listener.onDownloadFinished((DownloadResult.NO_VALID_QUOTA), url, tile, tile.regionName);
                    response.body().close();
                }
                else if (Thread.currentThread().isInterrupted()) {
                    // Cancelled: nothing is saved or reported.
                    response.body().close();
                }
                else if (!response.isSuccessful()) {
                    response.body().close();
                    if (listener != null)
                        listener.onDownloadFinished((DownloadResult.NETWORK_ERROR), url, tile, tile.regionName);
                }
                else {
                    // First save plus up to four retries, five attempts in all, each writing the
                    // tileData filled by the interceptor.
                    int tryCount = 0;
                    // Save data to database
                    boolean success = TileStore.getInstance(context, tile.regionName).saveTile(mapName, tileData);
                    while (!success && tryCount < 4) {
                        // Pause this worker thread
                        tryCount++;
                        try {
                            // Pauses range from 1-2 s after the first failure to 4-7 s after the
                            // fourth.
                            Thread.sleep(randomBackoffDelay(tryCount) * 1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            // Sets the flag again so the Thread.interrupted check below suppresses
                            // the report.
                            Thread.currentThread().interrupt();
                            break;
                        }

                        // And make a new attempt
                        success = TileStore.getInstance(context, tile.regionName).saveTile(mapName, tileData);
                    }

                    // Thread.interrupted also clears the flag, so after a cancelled save nothing
                    // is reported and the thread leaves uninterrupted.
                    if(!Thread.interrupted()) {
                        // Check if the tile was stored correctly
                        if (!success) {
                            Log.e("OfflineDownloadRunnable", "Error writing MapTile to database: " + urlTemplate);
                            if (listener != null)
                                listener.onDownloadFinished((DownloadResult.FAILED_TO_WRITE_FILE), url, tile, tile.regionName);
                        } else
                            listener.onDownloadFinished((DownloadResult.SUCCESS), url, tile, tile.regionName);
                    }
                }
            }
        }
        catch (IOException ex) {
            // Same rule for I/O failures: an interrupted run reports nothing and the flag is
            // cleared.
            if(!Thread.interrupted()){
                Log.e("OfflineDownloadRunnable", "Error downloading MapTile: " + url + ":" + ex);
                if (listener != null)
                    listener.onDownloadFinished((DownloadResult.NETWORK_ERROR), url, tile, tile.regionName);
            }
        }

        return null;
    }


    /**
     * Only stores its arguments; no network or storage work happens until call or download runs.
     */
    public OfflineDownloadRunnable(Context context,
                                   OfflineMapDownloadFactory tile,
                                   String urlTemplate,
                                   String mapName,
                                   boolean compressTiles,
                                   int quality,
                                   DownloadListener listener)
    {
        this.context = context;
        this.tile = tile;
        this.urlTemplate = urlTemplate;
        this.listener = listener;
        this.mapName = mapName;
        this.quality = quality;
        this.compressTiles = compressTiles;
    }
}
