/*
 * Holder of public string fields, including timestamps kept as unparsed strings; not Serializable.
 */
package com.melletor.karttaselaincore.backend.json;

public class TrackerResponse {
    public String id;
    public String type;
    public String name;
    public String device_id;
    public String created_timestamp;
    public String timestamp;
}
