/*
 * Holder of two public string fields with no behaviour; not Serializable.
 */
package com.melletor.karttaselaincore.backend.json;

public class SyncUploadInfoResponse {
    public String sync_upload_id;
    public String result;
}
