package com.melletor.karttaselaincore.utils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Turns tile cache keys into names usable in the disk cache: lower-case hex MD5 digests, so any
 * key becomes 32 characters of [0-9a-f].
 */
public class CacheKeys {

    public static String hash(String key) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] bytes = digest.digest(key.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The name of a cached tile's file (without the entry suffix) for the key.
     */
    public static String toFileName(String key) {
        return hash(key);
    }

    /**
     * The cache subdirectory holding the tiles of one map key.
     */
    public static String toSubdirectory(String mapKey) {
        return hash(mapKey);
    }
}
