package com.pelmero.myapp;

/**
 * One cached audio item: its download status and progress, whether its file has been downloaded
 * (marked), and the path of that file.
 */
public class CacheItem {

    public enum Status {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    public Status status = Status.READY;
    public int progress;
    public boolean marked;
    /**
     * Starts empty rather than null, so length checks on it need no null test.
     */
    public String path = "";

    // An item with nothing set, given for keys that are not tracked.
    static CacheItem empty() {
        return new CacheItem();
    }
}
