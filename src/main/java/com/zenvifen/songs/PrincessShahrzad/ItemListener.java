/*
 * AudioCacheMap.setStatus calls it with the url and that url's new status.
 */
package com.zenvifen.songs.PrincessShahrzad;

public interface ItemListener
{
    void onStatusChanged(String url, CacheItem.Status status);
}
