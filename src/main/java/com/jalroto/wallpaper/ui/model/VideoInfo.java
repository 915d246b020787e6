package com.jalroto.wallpaper.ui.model;

/**
 * One row of the video list. The type is the row's layout id, which is also its view type.
 */
public class VideoInfo {
    private int type;
    private String displayName;
    private long date;
    private String path;
    private long size;

    public void setType(int type) {
        this.type = type;
    }

    public int getViewType() {
        return type;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }
}
