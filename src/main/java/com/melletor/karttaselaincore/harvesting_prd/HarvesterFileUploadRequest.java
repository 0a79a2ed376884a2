/*
 * Uploads one stored harvester file in two steps. First it PUTs the raw file bytes to the upload
 * URL obtained by PrdDownloadRequest. Only after an HTTP 200 does it send an authorised GET to the
 * backend's done endpoint for the same path, with the push token as a query parameter. The result
 * is Success only when both calls answer 200, Failed for any other code, and NetworkError for an
 * IOException, including a timeout.
 */
package com.melletor.karttaselaincore.harvesting_prd;

import android.content.Context;

import com.melletor.karttaselaincore.R;
import com.melletor.karttaselaincore.backend.BackendRequest;
import com.melletor.karttaselaincore.backend.RequestResult;
import com.melletor.karttaselaincore.settings.GlobalPreferences;
import com.melletor.karttaselaincore.settings.CorePreferences;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;

import javax.net.ssl.HttpsURLConnection;

public class HarvesterFileUploadRequest extends BackendRequest {
    private Context context;
    private File file;
    private String uploadUrl;
    private String path;

    /**
     * path is the file's relative storage path, used as the backend file id and again in the done
     * URL.
     */
    public HarvesterFileUploadRequest(Context context, File file, String uploadUrl, String path) {

        this.uploadUrl = uploadUrl;
        this.context = context;
        this.path = path;
        this.file = file;
    }

    @Override
    public RequestResult execute(Context context) {
        RequestResult result = RequestResult.Success;

        try {
            URL url = new URL(uploadUrl);

            // The cast requires uploadUrl to use https; unlike the done call, this request sends
            // no Authorization header.
            HttpsURLConnection con = (HttpsURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
            con.setConnectTimeout(timeoutMillis);
            con.setReadTimeout(timeoutMillis);
            con.setDoOutput(true);
            con.setRequestMethod("PUT");
            con.setRequestProperty("Connection", "Keep-Alive");
            con.setRequestProperty("Cache-Control", "no-cache");
            con.setRequestProperty("Content-Type", "text/plain");

            DataOutputStream writer = new DataOutputStream(con.getOutputStream());

            FileInputStream inputStream = new FileInputStream(file);
            try {
                byte[] buffer = new byte[4096];
                // Streams the file in 4096-byte chunks, so the whole file is never held in memory;
                // read returns -1 at end of file.
                for(int count = inputStream.read(buffer); count != -1; count = inputStream.read(buffer)){
                    writer.write(buffer, 0, count);
                }
            } finally {
                inputStream.close();
            }
            // Flushing and closing the writer completes the request body before the response code
            // is read.
            writer.flush();
            writer.close();

            int code = con.getResponseCode();
            con.disconnect();

            if(code == HttpURLConnection.HTTP_OK) {

                // For path harvester/1234/5/7/1000/a.prd, the URL is
                // <base>/done/harvester/1234/5/7/1000/a.prd?pt=<encoded token>; only the token is
                // URL-encoded.
                URL doneUrl = new URL(context.getString(R.string.flavor_sync_prd_get_upload_url) + "/done/" + path + "?pt=" + URLEncoder.encode(GlobalPreferences.getGcmRegistrationToken(context), "utf-8"));

                HttpURLConnection doneCon;
                // The protocol decides the cast, so the same code works with an http or an https
                // base URL.
                if(doneUrl.getProtocol().equals("https"))
                    doneCon = (HttpsURLConnection) FirebasePerfUrlConnection.instrument(doneUrl.openConnection());
                else
                    doneCon = (HttpURLConnection) FirebasePerfUrlConnection.instrument(doneUrl.openConnection());

                doneCon.setConnectTimeout(timeoutMillis);
                doneCon.setReadTimeout(timeoutMillis);
                doneCon.setDoInput(true);
                doneCon.setRequestMethod("GET");
                doneCon.setRequestProperty("Authorization", "Bearer " + CorePreferences.getAuthToken(context));
                doneCon.connect();

                int doneCode;
                // disconnect runs in finally, so the connection is released even when reading the
                // code throws.
                try {
                    doneCode = doneCon.getResponseCode();
                } finally {
                    doneCon.disconnect();
                }
                // A non-200 answer from done makes the whole upload Failed, so the caller keeps
                // the file and tries it again on the next run.
                if (doneCode != 200) {
                    result = RequestResult.Failed;
                }
            }else{
                result = RequestResult.Failed;
            }
        } catch (SocketTimeoutException ex) {
            return RequestResult.NetworkError;
        }catch (IOException exception) {
            return RequestResult.NetworkError;
        }


        return result;
    }
}
