/*
 * Plain holder for a username, password and token in public mutable fields.
 */
package com.melletor.karttaselaincore.sync;

public class SyncCredentials {
    public String username;
    public String password;
    public String token;
}
