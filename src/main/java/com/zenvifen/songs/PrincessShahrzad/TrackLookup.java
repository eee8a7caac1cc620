/*
 * Registers itself as a local receiver for the cache's three result actions, then asks the cache
 * to download the url. The first broadcast that names that url unregisters the receiver and
 * becomes a single listener call: onResult with the url and the cached path, or onError with a
 * message and a code. When the cache refuses at once, start unregisters and reports the error
 * itself.
 */
package com.zenvifen.songs.PrincessShahrzad;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Finds a track's audio file through the cache: the cached file, or a download of its url. The
 * listener gets one answer, then the lookup stops listening.
 */
final class TrackLookup extends BroadcastReceiver
{
  interface Listener
  {
    void onResult(LookupResult paramLookupResult);

    /**
     * The int is -3 when no download could start and -1 for the cache's error broadcast.
     */
    void onError(String paramString, int paramInt);
  }

  private final Context context;
  private final CacheCallbacks cache;
  private final Listener listener;
  /**
   * Set by start; onReceive compares each broadcast's url extra with it, so start must run before
   * any broadcast can arrive.
   */
  private String url;

  TrackLookup(Context paramContext, CacheCallbacks paramCacheCallbacks, Listener paramListener)
  {
    this.context = paramContext;
    this.cache = paramCacheCallbacks;
    this.listener = paramListener;
  }

  void start(String paramUrl)
  {
    this.url = paramUrl;
    IntentFilter localIntentFilter = new IntentFilter("com.zenvifen.songs.PrincessShahrzad.AudioCache.broadcast.ALREADY_IN_CACHE");
    localIntentFilter.addAction("com.zenvifen.songs.PrincessShahrzad.AudioCache.broadcast.DOWNLOADED");
    localIntentFilter.addAction("com.zenvifen.songs.PrincessShahrzad.AudioCache.broadcast.ERROR");
    localIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
    // Registering before the download request lets a broadcast sent during that call reach this
    // receiver, because LocalBroadcastManager picks its receivers at send time.
    LocalBroadcastManager.getInstance(this.context).registerReceiver(this, localIntentFilter);
    // false means that no download could start, which is for want of a network
    if (!this.cache.download(paramUrl))
    {
      LocalBroadcastManager.getInstance(this.context).unregisterReceiver(this);
      this.listener.onError(this.context.getString(R.string.no_network), -3);
    }
  }

  @Override
  public void onReceive(Context paramContext, Intent paramIntent)
  {
    // Error broadcasts name the url in the FILE extra, the other two actions in FROM_URI; a
    // broadcast for a different url is ignored and the receiver keeps listening.
    if ("com.zenvifen.songs.PrincessShahrzad.AudioCache.broadcast.ERROR".equals(paramIntent.getAction()))
    {
      if (this.url.equals(paramIntent.getStringExtra("com.zenvifen.songs.PrincessShahrzad.extra.FILE")))
      {
        LocalBroadcastManager.getInstance(this.context).unregisterReceiver(this);
        this.listener.onError(paramIntent.getStringExtra("com.zenvifen.songs.PrincessShahrzad.extra.ERROR_MESSAGE"), -1);
      }
    }
    else if (this.url.equals(paramIntent.getStringExtra("com.zenvifen.songs.PrincessShahrzad.extra.FROM_URI")))
    {
      LocalBroadcastManager.getInstance(this.context).unregisterReceiver(this);
      // Both ALREADY_IN_CACHE and DOWNLOADED end here, each giving the path from TO_PATH.
      this.listener.onResult(new LookupResult(this.url, paramIntent.getStringExtra("com.zenvifen.songs.PrincessShahrzad.extra.TO_PATH")));
    }
  }
}
