/*
 * Asks the backend for an upload URL for one stored file with a GET to the configured base URL
 * plus "/" and the file id, carrying the bearer auth token. A 200 body is parsed by Gson into
 * UploadConfig and kept for getResponse. Any other code reads the first line of the error body:
 * "InvalidTicket" maps to its own result and everything else to Failed. An IOException returns
 * NetworkError, and the connection is disconnected on every exit.
 */
package com.melletor.karttaselaincore.harvesting_prd;

import android.content.Context;

import com.melletor.karttaselaincore.R;
import com.melletor.karttaselaincore.backend.BackendRequest;
import com.melletor.karttaselaincore.backend.RequestResult;
import com.melletor.karttaselaincore.harvesting_prd.config.UploadConfig;
import com.melletor.karttaselaincore.settings.CorePreferences;
import com.google.gson.Gson;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/**
 * Requests upload URL from backend api
 */
public class PrdDownloadRequest extends BackendRequest {

    /**
     * The relative storage path passed in by PendingHarvesterUploader, appended as the URL path.
     */
    private String fileId;
    private UploadConfig response;
    private Context context;

    public PrdDownloadRequest(Context context, String fileId) {
        this.fileId = fileId;
        this.context = context;
    }

    /**
     * Set only when execute has parsed a 200 reply, so callers read it after a Success result.
     */
    public UploadConfig getResponse(){
        return response;
    }


    @Override
    public RequestResult execute(Context context) {
        RequestResult result = RequestResult.Success;
        HttpURLConnection con = null;

        try {
            URL url = new URL(context.getString(R.string.flavor_sync_prd_get_upload_url) + "/" + fileId);

            // The cast is chosen by protocol, so both http and https base URLs work.
            if(url.getProtocol().equals("https"))
                con = (HttpsURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
            else
                con = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());

            con.setDoInput(true);
            con.setDoOutput(false);
            con.setConnectTimeout(timeoutMillis);
            con.setReadTimeout(timeoutMillis);

            con.setRequestMethod("GET");
            con.setRequestProperty("Authorization", "Bearer " + CorePreferences.getAuthToken(context));
            con.setRequestProperty("Connection", "Keep-Alive");
            con.setRequestProperty("Cache-Control", "no-cache");

            con.connect();
            int code = con.getResponseCode();
            if(code == HttpURLConnection.HTTP_OK){
                // Lines are joined with "\n" between them and no trailing newline before JSON
                // parsing.
                BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));

                StringBuilder reply = new StringBuilder();
                String inputLine;
                while ((inputLine = in.readLine()) != null ) {
                    if(reply.length() > 0)
                        reply.append("\n");
                    reply.append(inputLine);
                }
                in.close();

                String json = reply.toString();
                try {
                    response = new Gson().fromJson(json, UploadConfig.class);
                }catch (Exception e ){
                    result = RequestResult.Failed;
                    e.printStackTrace();
                }
            }
            else {

                InputStream stream = new BufferedInputStream(con.getErrorStream());
                BufferedReader in = new BufferedReader(new InputStreamReader(stream));
                String errorMessage = in.readLine();
                in.close();
                stream.close();

                // Only the first line of the error body is compared, and "InvalidTicket" gets its
                // own result so callers can tell it apart from other failures.
                if("InvalidTicket".equals(errorMessage)){
                    result = RequestResult.InvalidTicket;
                } else {
                    result = RequestResult.Failed;
                }
            }

            con.disconnect();
            return result;
        } catch (SocketTimeoutException ex) {
            return RequestResult.NetworkError;
        }catch (IOException exception) {
            return RequestResult.NetworkError;
        } finally {
            if (con != null)
                con.disconnect();
        }
    }
}
