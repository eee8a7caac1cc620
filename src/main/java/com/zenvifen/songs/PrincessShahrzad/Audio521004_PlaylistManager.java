package com.zenvifen.songs.PrincessShahrzad;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService handles one intent at a time on a worker thread. Status goes both to a field and
 * to shared preferences, so other components can query it through readStatus.
 */
public class Audio521004_PlaylistManager extends IntentService
{
  private LocalBroadcastManager broadcaster;
  /**
   * Volatile because onStartCommand runs on the main thread while onHandleIntent runs on the
   * worker thread.
   */
  private volatile boolean cancelled;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile Playlist.Serializer playlistLoader;
  private volatile Playlist.Expander playlistExpander;
  /**
   * Static and shared across the process. A successful LOAD or EXPAND replaces it.
   */
  private static Playlist currentPlaylist;

  public Audio521004_PlaylistManager()
  {
    super("Audio521004_PlaylistManager");
  }

  static PlaylistStatus readStatus(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences("com.zenvifen.songs.PrincessShahrzad.Audio521004.PlaylistManager", 0);
    if ((localSharedPreferences != null) && (localSharedPreferences.contains("STATUS")))
      localStatus = PlaylistStatus.valueOf(localSharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return localStatus;
  }

  public static String getActionPrefix()
  {
    return "com.zenvifen.songs.PrincessShahrzad.Audio521004.PlaylistManager.";
  }

  static Intent newLoadIntent(Context paramContext, String paramString)
  {
    Intent localIntent = new Intent("com.zenvifen.songs.PrincessShahrzad.Audio521004.PlaylistManager.action.LOAD", null, paramContext, Audio521004_PlaylistManager.class);
    localIntent.putExtra("com.zenvifen.songs.PrincessShahrzad.PlaylistManager.extra.FILENAME", paramString);
    // A max age of 0 disables the staleness check. A LOAD intent without this extra defaults to
    // one day (86400000 ms).
    localIntent.putExtra("com.zenvifen.songs.PrincessShahrzad.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return localIntent;
  }

  static void setCurrentPlaylist(Playlist paramPlaylist)
  {
    currentPlaylist = paramPlaylist;
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper paramContextWrapper)
  {
    return readStatus(paramContextWrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localStatus = readStatus(paramContextWrapper);
    return (localStatus == PlaylistStatus.LOADING) || (localStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localStatus = readStatus(paramContextWrapper);
    return (localStatus == PlaylistStatus.SAVING) || (localStatus == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    this.broadcaster = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // The serializer field also holds the writer during a save, so it is left running while status
    // is SAVING.
    if ((this.status != PlaylistStatus.SAVING) && (this.playlistLoader != null) && ((this.playlistLoader.state == Playlist.Serializer.State.PENDING) || (this.playlistLoader.state == Playlist.Serializer.State.RUNNING)))
      this.playlistLoader.state = Playlist.Serializer.State.CANCELLED;
    if ((this.playlistExpander != null) && ((this.playlistExpander.state == Playlist.Expander.State.PENDING) || (this.playlistExpander.state == Playlist.Expander.State.RUNNING)))
      this.playlistExpander.cancel();
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2)
  {
    // CANCEL is handled here because queued intents reach onHandleIntent only after the current
    // one finishes.
    if ((paramIntent != null) && ("com.zenvifen.songs.PrincessShahrzad.Audio521004.PlaylistManager.action.CANCEL".equals(paramIntent.getAction())))
    {
      this.cancelled = true;
      if (this.playlistLoader != null)
        this.playlistLoader.state = Playlist.Serializer.State.CANCELLED;
      if (this.playlistExpander != null)
        this.playlistExpander.cancel();
      stopSelf();
    }
    // The CANCEL intent is still queued, but onHandleIntent matches no branch for it.
    return super.onStartCommand(paramIntent, paramInt1, paramInt2);
  }

  @Override
  protected void onHandleIntent(Intent paramIntent)
  {
    if (paramIntent == null)
      return;
    String str = paramIntent.getAction();
    if ("com.zenvifen.songs.PrincessShahrzad.Audio521004.PlaylistManager.action.LOAD".equals(str))
    {
      writeStatus(PlaylistStatus.LOADING);
      String str1 = paramIntent.getStringExtra("com.zenvifen.songs.PrincessShahrzad.PlaylistManager.extra.FILENAME");
      long l = paramIntent.getLongExtra("com.zenvifen.songs.PrincessShahrzad.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
      if ((str1 == null) || ("".equals(str1)))
      {
        writeStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(str1, null);
        return;
      }
      Playlist localPlaylist = loadPlaylist(str1, l);
      // Checked after loading, so a cancel wins over a loaded playlist.
      if ((this.cancelled) || ((this.playlistLoader != null) && (this.playlistLoader.isCancelled())) || ((this.playlistExpander != null) && (this.playlistExpander.isCancelled())))
      {
        writeStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(str1, null);
        return;
      }
      // Status is already STALE, NOT_FOUND or ERROR_LOADING here.
      if (localPlaylist == null)
      {
        Intent localIntent3 = new Intent();
        localIntent3.setAction("com.zenvifen.songs.PrincessShahrzad.Audio521004.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        localIntent3.addCategory("android.intent.category.DEFAULT");
        localIntent3.putExtra("com.zenvifen.songs.PrincessShahrzad.PlaylistManager.extra.STATUS", this.status.name());
        localIntent3.putExtra("com.zenvifen.songs.PrincessShahrzad.PlaylistManager.extra.FILENAME", str1);
        this.broadcaster.sendBroadcast(localIntent3);
        return;
      }
      Intent localIntent11 = new Intent();
      localIntent11.setAction("com.zenvifen.songs.PrincessShahrzad.Audio521004.PlaylistManager.broadcast.PLAYLIST_LOADED");
      localIntent11.addCategory("android.intent.category.DEFAULT");
      // Assigned before broadcasting so receivers can read it through getCurrentPlaylist.
      currentPlaylist = localPlaylist;
      localIntent11.putExtra("com.zenvifen.songs.PrincessShahrzad.PlaylistManager.extra.FILENAME", str1);
      localIntent11.putExtra("com.zenvifen.songs.PrincessShahrzad.PlaylistManager.extra.PLAYLIST_ID", localPlaylist.id);
      this.broadcaster.sendBroadcast(localIntent11);
      return;
    }
    if ("com.zenvifen.songs.PrincessShahrzad.Audio521004.PlaylistManager.action.EXPAND".equals(str))
    {
      writeStatus(PlaylistStatus.EXPANDING);
      Playlist localPlaylist1 = currentPlaylist;
      if (localPlaylist1 == null)
      {
        writeStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      String str4 = localPlaylist1.id;
      int n = 0;
      // Resource ids default to 0, and getStringArray(0) throws Resources.NotFoundException.
      int i = paramIntent.getIntExtra("com.zenvifen.songs.PrincessShahrzad.PlaylistManager.extra.FILES_RES_ID", 0);
      int j = paramIntent.getIntExtra("com.zenvifen.songs.PrincessShahrzad.PlaylistManager.extra.TITLES_RES_ID", 0);
      int k = paramIntent.getIntExtra("com.zenvifen.songs.PrincessShahrzad.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
      int m = paramIntent.getIntExtra("com.zenvifen.songs.PrincessShahrzad.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
      String str2 = paramIntent.getStringExtra("com.zenvifen.songs.PrincessShahrzad.PlaylistManager.extra.FILENAME");
      // A missing filename passes this check, and savePlaylist then reports ERROR_SAVING.
      if ((!"".equals(str2)) && (paramIntent.getBooleanExtra("com.zenvifen.songs.PrincessShahrzad.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
        n = 1;
      Playlist localPlaylist2 = null;
      if (this.cancelled)
      {
        writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, localPlaylist1.id);
        return;
      }
      else
      {
        Resources localResources = getResources();
        if (localResources != null)
        {
          this.playlistExpander = new Playlist.Expander(localPlaylist1.id, localPlaylist1.title);
          if (this.playlistExpander != null)
          {
            String[] arrayOfString1 = localResources.getStringArray(i);
            String[] arrayOfString2 = localResources.getStringArray(j);
            String[] arrayOfString3 = localResources.getStringArray(k);
            String[] arrayOfString4 = localResources.getStringArray(m);
            Playlist.Expander localExpander = this.playlistExpander;
            localExpander.author = localPlaylist1.author;
            localExpander.language = localPlaylist1.language;
            localExpander.category = localPlaylist1.category;
            localExpander.artwork = localPlaylist1.artwork;
            localPlaylist2 = localExpander.addTracks(arrayOfString1, arrayOfString2, arrayOfString3, arrayOfString4).build();
          }
        }
      }
      // Checked even after build returns, so a late cancel discards the result.
      if ((this.playlistExpander != null) && (this.playlistExpander.isCancelled()))
      {
        writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, str4);
        return;
      }
      if (localPlaylist2 == null)
      {
        writeStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, str4);
        return;
      }
      writeStatus(PlaylistStatus.EXPANDED);
      AudioService.onPlaylistExpanded(localPlaylist2);
      Intent localIntent6 = new Intent();
      localIntent6.setAction("com.zenvifen.songs.PrincessShahrzad.Audio521004.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      localIntent6.addCategory("android.intent.category.DEFAULT");
      // Replaced before the broadcast so receivers see the expanded playlist.
      currentPlaylist = localPlaylist2;
      localIntent6.putExtra("com.zenvifen.songs.PrincessShahrzad.PlaylistManager.extra.PLAYLIST_ID", localPlaylist2.id);
      this.broadcaster.sendBroadcast(localIntent6);
      if (n != 0)
        savePlaylist(localPlaylist2, str2);
      return;
    }
    if ("com.zenvifen.songs.PrincessShahrzad.Audio521004.PlaylistManager.action.SAVE".equals(str))
    {
      writeStatus(PlaylistStatus.SAVING);
      savePlaylist(currentPlaylist, paramIntent.getStringExtra("com.zenvifen.songs.PrincessShahrzad.PlaylistManager.extra.FILENAME"));
    }
    // the cancel action is handled in onStartCommand
  }

  private Playlist loadPlaylist(String paramString, long paramLong)
  {
    Playlist localPlaylist = null;
    this.playlistLoader = new Playlist.Serializer();
    if (this.playlistLoader == null)
      return localPlaylist;
    PlaylistStatus localStatus;
    try
    {
      long l1 = System.currentTimeMillis();
      this.playlistLoader.read(this, paramString);
      // A cancelled read returns null without writing a status; the caller reports the cancel.
      if (this.playlistLoader.isCancelled())
        return localPlaylist;
      if (this.playlistLoader.state == Playlist.Serializer.State.FAILED)
      {
        writeStatus(PlaylistStatus.ERROR_LOADING);
        return localPlaylist;
      }
      // Age is now minus the stored timestamp. A negative age (timestamp in the future) also
      // counts as stale. Example: max age 86400000 and a file written 25 hours ago gives STALE.
      long l2 = l1 - this.playlistLoader.timestamp;
      if ((paramLong > 0L) && ((l2 < 0L) || (l2 > paramLong)))
      {
        writeStatus(PlaylistStatus.STALE);
        return null;
      }
      Playlist.Serializer localSerializer = this.playlistLoader;
      localPlaylist = new Playlist(localSerializer, this, (byte)0);
      writeStatus(PlaylistStatus.FRESH);
      AudioService.onPlaylistLoaded(localPlaylist);
      return localPlaylist;
    }
    catch (FileNotFoundException localFileNotFoundException)
    {
      localStatus = PlaylistStatus.NOT_FOUND;
    }
    catch (IOException localIOException)
    {
      localIOException.printStackTrace();
      localStatus = PlaylistStatus.ERROR_LOADING;
    }
    writeStatus(localStatus);
    return localPlaylist;
  }

  private void savePlaylist(Playlist paramPlaylist, String paramString)
  {
    if ((paramPlaylist != null) && (paramString != null) && (!"".equals(paramString)))
    {
      writeStatus(PlaylistStatus.SAVING);
      this.playlistLoader = new Playlist.Serializer(paramPlaylist);
      if (this.playlistLoader == null)
        return;
      try
      {
        Playlist.Serializer localSerializer = this.playlistLoader;
        localSerializer.state = Playlist.Serializer.State.RUNNING;
        DataOutputStream localDataOutputStream = null;
        try
        {
          localDataOutputStream = new DataOutputStream(new BufferedOutputStream(openFileOutput(paramString, 0)));
          localSerializer.write(localDataOutputStream);
          localSerializer.state = Playlist.Serializer.State.FINISHED;
        }
        catch (IOException localIOException3)
        {
          localSerializer.state = Playlist.Serializer.State.FAILED;
          throw localIOException3;
        }
        finally
        {
          // Flush and close run even after a failed write. An IOException from them reaches the
          // outer catch and ends in ERROR_SAVING.
          if (localDataOutputStream != null)
          {
            try
            {
              localDataOutputStream.flush();
            }
            finally
            {
              localDataOutputStream.close();
            }
          }
        }
        writeStatus(PlaylistStatus.SAVED);
        Intent localIntent = new Intent();
        localIntent.setAction("com.zenvifen.songs.PrincessShahrzad.Audio521004.PlaylistManager.broadcast.PLAYLIST_SAVED");
        localIntent.addCategory("android.intent.category.DEFAULT");
        localIntent.putExtra("com.zenvifen.songs.PrincessShahrzad.PlaylistManager.extra.FILENAME", paramString);
        this.broadcaster.sendBroadcast(localIntent);
        return;
      }
      catch (IOException localIOException2)
      {
        localIOException2.printStackTrace();
      }
    }
    // Reached for a null playlist, a null or empty filename, or any IOException.
    writeStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(paramString, null);
  }

  private void writeStatus(PlaylistStatus paramStatus)
  {
    this.status = paramStatus;
    SharedPreferences localSharedPreferences = getSharedPreferences("com.zenvifen.songs.PrincessShahrzad.Audio521004.PlaylistManager", 0);
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString("STATUS", paramStatus.name());
        // commit writes synchronously, which is acceptable on the worker thread, so readStatus
        // sees the value once this returns.
        localEditor.commit();
      }
    }
  }

  private void broadcastError(String paramString1, String paramString2)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.zenvifen.songs.PrincessShahrzad.Audio521004.PlaylistManager.broadcast.ERROR");
    localIntent.addCategory("android.intent.category.DEFAULT");
    // Carries the most recently written status, so receivers learn which stage failed.
    localIntent.putExtra("com.zenvifen.songs.PrincessShahrzad.PlaylistManager.extra.STATUS", this.status.name());
    if (paramString1 != null)
      localIntent.putExtra("com.zenvifen.songs.PrincessShahrzad.PlaylistManager.extra.FILENAME", paramString1);
    if (paramString2 != null)
      localIntent.putExtra("com.zenvifen.songs.PrincessShahrzad.PlaylistManager.extra.PLAYLIST_ID", paramString2);
    this.broadcaster.sendBroadcast(localIntent);
  }
}
