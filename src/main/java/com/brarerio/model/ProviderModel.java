/*
 * A read-only JSON shape with no setters. Gson fills the three fields by name, as UtilsTest shows,
 * and a key missing from the JSON leaves its field null.
 */
package com.brarerio.model;

/**
 * The settings the app keeps for one host, read from JSON with Gson: its domain, the referer to
 * send, and an extra header in the form "Name: value".
 */
public class ProviderModel {
    private String domain;
    private String referer;
    private String header;

    public String getDomain() {
        return domain;
    }

    public String getReferer() {
        return referer;
    }

    public String getHeader() {
        return header;
    }
}
