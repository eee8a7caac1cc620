/*
 * Handles only the SET_DOWNLOADED action, on the IntentService worker thread. It takes the
 * registered map for AUDIO_CACHE_FILENAME or, when none is registered, reads that map from disk.
 * It then records the url's file as downloaded, writes the whole map back and broadcasts SAVED,
 * CANCELLED or ERROR. It runs in the foreground through the saver's helper.
 */
package com.zenvifen.songs.PrincessShahrzad;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Marks a download as done in the map of a cache file that is not the current one, and writes
 * that file. The answer carries all the extras it was given.
 */
public class AudioCacheUpdater extends IntentService
{
    private volatile boolean cancelled; // set when the service is stopped before it is done

    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        AudioCacheSaver.startForeground(this);
    }

    @Override
    public void onDestroy()
    {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null || !"com.zenvifen.songs.PrincessShahrzad.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) return;
        String filename = intent.getStringExtra("com.zenvifen.songs.PrincessShahrzad.extra.AUDIO_CACHE_FILENAME");
        String url = intent.getStringExtra("com.zenvifen.songs.PrincessShahrzad.extra.KEY");
        String path = intent.getStringExtra("com.zenvifen.songs.PrincessShahrzad.extra.PATH");
        // Starts as CANCELLED, so a stop before the update is made answers that without writing.
        String result = "CANCELLED";
        try
        {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            // a cache file that was never written starts with an empty map
            if (map == null) try
            {
                map = AudioCacheMap.read(this, filename);
            }
            catch (FileNotFoundException e)
            {
                map = new AudioCacheMap(null);
            }
            if (!cancelled)
            {
                // Only the file's name is stored, because getPath rebuilds the full path from the
                // Music folder. For example, "/x/song.mp3" is saved as "song.mp3".
                map.setFilename(url, new File(path).getName());
                map.setFlag(url, true);
                map.setStatus(url, CacheItem.Status.DOWNLOADED);
                // The whole map is written, not just this item.
                map.write(this, filename);
                result = "SAVED";
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
            result = "ERROR";
        }
        FileDownloader.broadcast(this, "com.zenvifen.songs.PrincessShahrzad.AudioCacheUpdater.broadcast." + result, intent);
    }
}
