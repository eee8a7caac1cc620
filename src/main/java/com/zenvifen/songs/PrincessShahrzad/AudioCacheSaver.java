/*
 * Handles save requests on the IntentService worker thread. For each one it takes the map the
 * cache service registered under FILENAME, writes it with AudioCacheMap.write and answers with a
 * local broadcast ending in SAVED, CANCELLED or ERROR. On creation it enters the foreground
 * through the startForeground helper, which the updater uses as well.
 */
package com.zenvifen.songs.PrincessShahrzad;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to the app file of that name.
 */
public class AudioCacheSaver extends IntentService
{
    private volatile boolean cancelled; // set when the service is stopped before it is done

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    /**
     * The services that are started with startForegroundService show this while they work.
     */
    static void startForeground(Service service)
    {
        // The notification id is a resource id and the channel is "audio_cache". The title reads
        // as saving for the updater too.
        service.startForeground(R.id.audio_cache_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setContentTitle(service.getString(R.string.status_saving))
                        .setSmallIcon(android.R.drawable.stat_sys_download_done)
                        .build());
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        startForeground(this);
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
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // ERROR is the default, so a missing map and a failed write both answer ERROR.
        String result = "ERROR";
        if (cancelled) result = "CANCELLED";
        else if (map != null) try
        {
            map.write(this, filename);
            result = "SAVED";
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        FileDownloader.broadcast(this, "com.zenvifen.songs.PrincessShahrzad.AudioCacheSaver.broadcast." + result, intent);
    }
}
