/*
 * A plain mutable holder that providers fill and callbacks read. Every field starts unset, so the
 * strings are null and the numbers are 0 until a setter runs.
 */
package com.brarerio.model;

/**
 * One playable stream that a provider found: its url, the label of the host it came from, its
 * quality and size, and the referer the player must send.
 */
public class Link {
    private String url;
    private String host;
    private String quality;
    /**
     * Fsapi2Test expects some links to carry an empty referer and others none at all (null), so
     * the two states mean different things to callers.
     */
    private String referer;
    private String infoTwo;
    private int colorCode;
    private int colorTwo;
    /**
     * Stored as a double. ProviderExample prints it, and the tests compare it exactly, with a
     * delta of 0.
     */
    private double realSize;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getQuality() {
        return quality;
    }

    public void setQuality(String quality) {
        this.quality = quality;
    }

    public String getReferer() {
        return referer;
    }

    public void setReferer(String referer) {
        this.referer = referer;
    }

    public String getInfoTwo() {
        return infoTwo;
    }

    public void setInfoTwo(String infoTwo) {
        this.infoTwo = infoTwo;
    }

    public int getColorCode() {
        return colorCode;
    }

    public void setColorCode(int colorCode) {
        this.colorCode = colorCode;
    }

    public int getColorTwo() {
        return colorTwo;
    }

    public void setColorTwo(int colorTwo) {
        this.colorTwo = colorTwo;
    }

    public double getRealSize() {
        return realSize;
    }

    public void setRealSize(double realSize) {
        this.realSize = realSize;
    }
}
