/*
 * Reads one named cache file per request on the IntentService worker thread and registers the map
 * with the cache service. It answers with a local broadcast whose action ends in LOADED,
 * CANCELLED, FILE_NOT_FOUND or ERROR.
 */
package com.zenvifen.songs.PrincessShahrzad;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app file FILENAME into a map and registers it under that name. The answer carries
 * the MERGE_AND_DELETE it was given.
 */
public class AudioCacheLoader extends IntentService
{
    private volatile boolean cancelled; // set when the service is stopped before it is done

    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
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
        if (intent == null) return;
        String filename = intent.getStringExtra("com.zenvifen.songs.PrincessShahrzad.extra.FILENAME");
        String result;
        try
        {
            AudioCacheMap map = AudioCacheMap.read(this, filename);
            // A stop during the read discards the map instead of registering it.
            if (cancelled) result = "CANCELLED";
            else
            {
                AudioCacheService.registerCacheMap(filename, map);
                result = "LOADED";
            }
        }
        catch (FileNotFoundException e)
        {
            result = "FILE_NOT_FOUND";
        }
        catch (IOException e)
        {
            e.printStackTrace();
            result = "ERROR";
        }
        // The answer copies the request's extras, so the receiver gets FILENAME back.
        FileDownloader.broadcast(this, "com.zenvifen.songs.PrincessShahrzad.AudioCacheLoader.broadcast." + result, intent);
    }
}
