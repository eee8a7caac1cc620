/*
 * One call: download by url, answered with a boolean.
 */
package com.zenvifen.songs.PrincessShahrzad;

/**
 * What the cache service offers to the parts of the app that find tracks through it.
 */
public interface CacheCallbacks
{
    boolean download(String url);
}
