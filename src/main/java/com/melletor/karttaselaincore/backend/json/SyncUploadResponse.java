/*
 * Serializable holder of two public string fields, with no behaviour.
 */
package com.melletor.karttaselaincore.backend.json;

import java.io.Serializable;

public class SyncUploadResponse implements Serializable {
    public String sync_upload_id;
    public String sync_upload_url;
}
