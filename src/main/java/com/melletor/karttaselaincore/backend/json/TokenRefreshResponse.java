/*
 * Serializable holder of public fields; issued_date and expires_date stay unparsed strings, while
 * expires_in is a primitive long reading 0 when unset.
 */
package com.melletor.karttaselaincore.backend.json;

import java.io.Serializable;

public class TokenRefreshResponse implements Serializable {
    public String access_token;
    public String refresh_token;
    public String pid;
    public String issued_date;
    public String expires_date;
    public long expires_in;
    public String token_type;
}
