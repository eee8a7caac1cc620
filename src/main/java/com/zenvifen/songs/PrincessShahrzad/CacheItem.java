/*
 * A mutable record that starts as READY, not cached, with zero progress and an empty filename.
 * AudioCacheMap's setters fill it in.
 */
package com.zenvifen.songs.PrincessShahrzad;

/**
 * The cache's entry for one url: its download status, whether its file is cached, the download
 * progress and the name of its file in the cache folder.
 */
public class CacheItem
{
    public enum Status
    {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    Status status = Status.READY;
    boolean flag; // the file is cached
    int progress;
    String filename = "";

    static CacheItem empty()
    {
        return new CacheItem();
    }
}
