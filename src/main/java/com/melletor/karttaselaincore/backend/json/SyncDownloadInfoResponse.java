/*
 * Holder of three public string fields; unlike its neighbours, it is not Serializable.
 */
package com.melletor.karttaselaincore.backend.json;

public class SyncDownloadInfoResponse {
    public String sync_download_url;
    public String sync_download_type;
    public String sync_download_id;
}
