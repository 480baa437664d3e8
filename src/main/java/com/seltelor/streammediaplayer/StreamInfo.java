package com.seltelor.streammediaplayer;

/**
 * The stream StreamService plays: its display name, url and logo url.
 */
public class StreamInfo {

    private final String name;
    private final String url;
    private final String icon;

    public StreamInfo(String name, String url, String icon) {
        this.name = name;
        this.url = url;
        this.icon = icon;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public String getIcon() {
        return icon;
    }
}
