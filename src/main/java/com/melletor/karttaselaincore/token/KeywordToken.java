/*
 * A mutable keyword holder whose toString returns its text, so it serializes as plain text.
 */
package com.melletor.karttaselaincore.token;

import java.io.Serializable;

public class KeywordToken implements Serializable {
    public String text;
    public KeywordToken(String text) {
        this.text = text;
    }
    public String toString() {
        return text;
    }
}
