/*
 * Gson-mapped holder whose one field is read from the JSON key prd_upload_url.
 */
package com.melletor.karttaselaincore.harvesting_prd.config;

import com.google.gson.annotations.SerializedName;

public class UploadConfig {
    @SerializedName("prd_upload_url")
    public String uploadUrl;
}
