/*
 * Serializable holder of public, unvalidated fields with no behaviour; resource_id and
 * machine_type are Integer, so they stay null when unset.
 */
package com.melletor.karttaselaincore.backend.json;

import java.io.Serializable;

public class LoginResponse implements Serializable {
    public String access_token;
    public String pid;
    public String refresh_token;
    public Integer resource_id;
    public String certification_number;
    public Integer machine_type;
    public String machine_registration_number;
    public String oid;
    public String kid;
    public String organisaatio_nimi;
    public String organization_user_id;
}
