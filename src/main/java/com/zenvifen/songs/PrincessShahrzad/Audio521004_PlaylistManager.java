/*
 * Runs playlist work on the IntentService worker thread, one intent at a time. LOAD reads a saved
 * playlist from a private file. EXPAND builds a larger playlist from string-array resources on top
 * of the current one. SAVE writes the current playlist to a file. Each step records its status in
 * a volatile field and in shared preferences, so other components can query progress through
 * readStatus and the is-helpers, and results go out as local broadcasts. The static
 * currentPlaylist is filled by LOAD, EXPAND or setCurrentPlaylist, and EXPAND and SAVE need it to
 * be set first.
 */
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

public class Audio521004_PlaylistManager extends IntentService
{
  /**
   * Set in onCreate, so broadcasts work only after the service has been created.
   */
  private LocalBroadcastManager broadcaster;
  /**
   * Written on the main thread by CANCEL and read on the worker thread, hence volatile. It is only
   * ever set to true, so later EXPAND intents handled by the same instance end as
   * CANCELLED_EXPANDING.
   */
  private volatile boolean cancelled;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Holds the serializer of the current read or of a save. This is why onDestroy checks for SAVING
   * before marking it cancelled.
   */
  private volatile Playlist.Serializer playlistLoader;
  private volatile Playlist.Expander playlistExpander;
  /**
   * Static, so the playlist outlives any single service instance and is visible through
   * getCurrentPlaylist.
   */
  private static Playlist currentPlaylist;

  public Audio521004_PlaylistManager()
  {
    super("Audio521004_PlaylistManager");
  }

  /**
   * Reads the same preferences file and key that writeStatus writes and returns UNKNOWN when no
   * status is stored. A stored name that is not a PlaylistStatus constant makes valueOf throw
   * IllegalArgumentException.
   */
  static PlaylistStatus readStatus(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences("com.zenvifen.songs.PrincessShahrzad.Audio521004.PlaylistManager", Context.MODE_PRIVATE);
    if ((localSharedPreferences != null) && (localSharedPreferences.contains("STATUS")))
      localStatus = PlaylistStatus.valueOf(localSharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return localStatus;
  }

  public static String getActionPrefix()
  {
    return "com.zenvifen.songs.PrincessShahrzad.Audio521004.PlaylistManager.";
  }

  /**
   * Sets the max age to 0, which loadPlaylist treats as no age limit. A LOAD intent without this
   * extra gets the one-day default in onHandleIntent instead.
   */
  static Intent newLoadIntent(Context paramContext, String paramString)
  {
    Intent localIntent = new Intent("com.zenvifen.songs.PrincessShahrzad.Audio521004.PlaylistManager.action.LOAD", null, paramContext, Audio521004_PlaylistManager.class);
    localIntent.putExtra("com.zenvifen.songs.PrincessShahrzad.PlaylistManager.extra.FILENAME", paramString);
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
    // A running save is not marked cancelled on destroy, and only pending or running work is
    // stopped.
    if ((this.status != PlaylistStatus.SAVING) && (this.playlistLoader != null) && ((this.playlistLoader.state == Playlist.Serializer.State.PENDING) || (this.playlistLoader.state == Playlist.Serializer.State.RUNNING)))
      this.playlistLoader.state = Playlist.Serializer.State.CANCELLED;
    if ((this.playlistExpander != null) && ((this.playlistExpander.state == Playlist.Expander.State.PENDING) || (this.playlistExpander.state == Playlist.Expander.State.RUNNING)))
      this.playlistExpander.cancel();
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent paramIntent, int paramFlags, int paramStartId)
  {
    // CANCEL is handled here on the main thread because onHandleIntent runs only after earlier
    // queued intents finish. The intent is still passed to super and queued, but no branch in
    // onHandleIntent matches it, so that call does nothing.
    if ((paramIntent != null) && ("com.zenvifen.songs.PrincessShahrzad.Audio521004.PlaylistManager.action.CANCEL".equals(paramIntent.getAction())))
    {
      this.cancelled = true;
      if (this.playlistLoader != null)
        this.playlistLoader.state = Playlist.Serializer.State.CANCELLED;
      if (this.playlistExpander != null)
        this.playlistExpander.cancel();
      stopSelf();
    }
    return super.onStartCommand(paramIntent, paramFlags, paramStartId);
  }

  @Override
  protected void onHandleIntent(Intent paramIntent)
  {
    if (paramIntent == null)
      return;
    String localAction = paramIntent.getAction();
    if ("com.zenvifen.songs.PrincessShahrzad.Audio521004.PlaylistManager.action.LOAD".equals(localAction))
    {
      writeStatus(PlaylistStatus.LOADING);
      String localFilename = paramIntent.getStringExtra("com.zenvifen.songs.PrincessShahrzad.PlaylistManager.extra.FILENAME");
      // The 86400000 ms (24 h) default applies only when the extra is absent.
      long localMaxAge = paramIntent.getLongExtra("com.zenvifen.songs.PrincessShahrzad.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
      if ((localFilename == null) || ("".equals(localFilename)))
      {
        writeStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(localFilename, null);
        return;
      }
      Playlist localPlaylist = loadPlaylist(localFilename, localMaxAge);
      // The checks run after the read returns, so a cancel that arrives during the read is
      // reported as CANCELLED_LOADING and not as a failure.
      if ((this.cancelled) || ((this.playlistLoader != null) && (this.playlistLoader.isCancelled())) || ((this.playlistExpander != null) && (this.playlistExpander.isCancelled())))
      {
        writeStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(localFilename, null);
        return;
      }
      // Status is already STALE, NOT_FOUND or ERROR_LOADING here.
      if (localPlaylist == null)
      {
        Intent localIntent = new Intent();
        localIntent.setAction("com.zenvifen.songs.PrincessShahrzad.Audio521004.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        localIntent.addCategory("android.intent.category.DEFAULT");
        // Carries the status that loadPlaylist wrote, so receivers can tell STALE from NOT_FOUND
        // from ERROR_LOADING.
        localIntent.putExtra("com.zenvifen.songs.PrincessShahrzad.PlaylistManager.extra.STATUS", this.status.name());
        localIntent.putExtra("com.zenvifen.songs.PrincessShahrzad.PlaylistManager.extra.FILENAME", localFilename);
        this.broadcaster.sendBroadcast(localIntent);
        return;
      }
      Intent localIntent = new Intent();
      localIntent.setAction("com.zenvifen.songs.PrincessShahrzad.Audio521004.PlaylistManager.broadcast.PLAYLIST_LOADED");
      localIntent.addCategory("android.intent.category.DEFAULT");
      // Assigned before the broadcast so receivers that call getCurrentPlaylist see the new
      // playlist.
      currentPlaylist = localPlaylist;
      localIntent.putExtra("com.zenvifen.songs.PrincessShahrzad.PlaylistManager.extra.FILENAME", localFilename);
      localIntent.putExtra("com.zenvifen.songs.PrincessShahrzad.PlaylistManager.extra.PLAYLIST_ID", localPlaylist.id);
      this.broadcaster.sendBroadcast(localIntent);
      return;
    }
    if ("com.zenvifen.songs.PrincessShahrzad.Audio521004.PlaylistManager.action.EXPAND".equals(localAction))
    {
      writeStatus(PlaylistStatus.EXPANDING);
      Playlist localBasePlaylist = currentPlaylist;
      if (localBasePlaylist == null)
      {
        writeStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      String localPlaylistId = localBasePlaylist.id;
      boolean localSaveAfterExpanding = false;
      // A missing extra gives id 0, which is not a valid resource id, so getStringArray throws
      // Resources.NotFoundException instead of returning an empty array.
      int localFilesResId = paramIntent.getIntExtra("com.zenvifen.songs.PrincessShahrzad.PlaylistManager.extra.FILES_RES_ID", 0);
      int localTitlesResId = paramIntent.getIntExtra("com.zenvifen.songs.PrincessShahrzad.PlaylistManager.extra.TITLES_RES_ID", 0);
      int localDescriptionsResId = paramIntent.getIntExtra("com.zenvifen.songs.PrincessShahrzad.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
      int localTypesResId = paramIntent.getIntExtra("com.zenvifen.songs.PrincessShahrzad.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
      String localFilename = paramIntent.getStringExtra("com.zenvifen.songs.PrincessShahrzad.PlaylistManager.extra.FILENAME");
      // A null filename passes this test. savePlaylist then rejects it and reports ERROR_SAVING.
      if ((!"".equals(localFilename)) && (paramIntent.getBooleanExtra("com.zenvifen.songs.PrincessShahrzad.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
        localSaveAfterExpanding = true;
      Playlist localExpandedPlaylist = null;
      if (this.cancelled)
      {
        writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, localBasePlaylist.id);
        return;
      }
      else
      {
        Resources localResources = getResources();
        if (localResources != null)
        {
          // Stored in the field before the arrays are read and the tracks built, so CANCEL or
          // onDestroy can cancel it while addTracks and build run.
          this.playlistExpander = new Playlist.Expander(localBasePlaylist.id, localBasePlaylist.title);
          String[] localFiles = localResources.getStringArray(localFilesResId);
          String[] localTitles = localResources.getStringArray(localTitlesResId);
          String[] localDescriptions = localResources.getStringArray(localDescriptionsResId);
          String[] localTypes = localResources.getStringArray(localTypesResId);
          Playlist.Expander localExpander = this.playlistExpander;
          localExpander.author = localBasePlaylist.author;
          localExpander.language = localBasePlaylist.language;
          localExpander.category = localBasePlaylist.category;
          localExpander.artwork = localBasePlaylist.artwork;
          localExpandedPlaylist = localExpander.addTracks(localFiles, localTitles, localDescriptions, localTypes).build();
        }
      }
      // Catches a cancel that arrived while the expander was building.
      if ((this.playlistExpander != null) && (this.playlistExpander.isCancelled()))
      {
        writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, localPlaylistId);
        return;
      }
      if (localExpandedPlaylist == null)
      {
        writeStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, localPlaylistId);
        return;
      }
      writeStatus(PlaylistStatus.EXPANDED);
      // AudioService is told about the expanded playlist before the broadcast and before any save.
      AudioService.onPlaylistExpanded(localExpandedPlaylist);
      Intent localIntent = new Intent();
      localIntent.setAction("com.zenvifen.songs.PrincessShahrzad.Audio521004.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      localIntent.addCategory("android.intent.category.DEFAULT");
      currentPlaylist = localExpandedPlaylist;
      localIntent.putExtra("com.zenvifen.songs.PrincessShahrzad.PlaylistManager.extra.PLAYLIST_ID", localExpandedPlaylist.id);
      this.broadcaster.sendBroadcast(localIntent);
      if (localSaveAfterExpanding)
        savePlaylist(localExpandedPlaylist, localFilename);
      return;
    }
    if ("com.zenvifen.songs.PrincessShahrzad.Audio521004.PlaylistManager.action.SAVE".equals(localAction))
    {
      writeStatus(PlaylistStatus.SAVING);
      // A null current playlist or a missing filename makes savePlaylist write ERROR_SAVING and
      // broadcast an error.
      savePlaylist(currentPlaylist, paramIntent.getStringExtra("com.zenvifen.songs.PrincessShahrzad.PlaylistManager.extra.FILENAME"));
    }
    // the cancel action is handled in onStartCommand
  }

  private Playlist loadPlaylist(String paramString, long paramMaxAge)
  {
    Playlist localPlaylist = null;
    // Each load uses a new serializer in the field, so a cancel always targets the read in
    // progress.
    this.playlistLoader = new Playlist.Serializer();
    PlaylistStatus localStatus;
    try
    {
      long localNow = System.currentTimeMillis();
      this.playlistLoader.read(this, paramString);
      // A cancelled read returns null without writing a status; the caller reports the cancel.
      if (this.playlistLoader.isCancelled())
        return localPlaylist;
      if (this.playlistLoader.state == Playlist.Serializer.State.FAILED)
      {
        writeStatus(PlaylistStatus.ERROR_LOADING);
        return localPlaylist;
      }
      // For example, a stored timestamp of 400, a now of 1000 and a max age of 500 give an age of
      // 600, which is STALE. A timestamp later than now gives a negative age, which is also STALE.
      // A max age of 0 or less skips this check.
      long localAge = localNow - this.playlistLoader.timestamp;
      if ((paramMaxAge > 0L) && ((localAge < 0L) || (localAge > paramMaxAge)))
      {
        writeStatus(PlaylistStatus.STALE);
        return null;
      }
      localPlaylist = new Playlist(this.playlistLoader, this);
      writeStatus(PlaylistStatus.FRESH);
      AudioService.onPlaylistLoaded(localPlaylist);
      return localPlaylist;
    }
    catch (FileNotFoundException localFileNotFoundException)
    {
      // A missing file is reported as NOT_FOUND, apart from other read errors.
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
      // Replacing playlistLoader while the status is SAVING keeps onDestroy from marking this
      // write cancelled.
      this.playlistLoader = new Playlist.Serializer(paramPlaylist);
      try
      {
        Playlist.Serializer localSerializer = this.playlistLoader;
        localSerializer.state = Playlist.Serializer.State.RUNNING;
        DataOutputStream localDataOutputStream = null;
        try
        {
          // Writes into the app's private file storage; MODE_PRIVATE replaces any existing file
          // with this name.
          localDataOutputStream = new DataOutputStream(new BufferedOutputStream(openFileOutput(paramString, MODE_PRIVATE)));
          localSerializer.write(localDataOutputStream);
          localSerializer.state = Playlist.Serializer.State.FINISHED;
        }
        catch (IOException localIOException)
        {
          localSerializer.state = Playlist.Serializer.State.FAILED;
          // Rethrown after the finally block closes the stream, so the outer catch ends at the
          // ERROR_SAVING broadcast.
          throw localIOException;
        }
        finally
        {
          // Flushing inside try and closing in finally means close still runs when flush throws.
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
        // Reached only when write, flush and close all succeeded.
        writeStatus(PlaylistStatus.SAVED);
        Intent localIntent = new Intent();
        localIntent.setAction("com.zenvifen.songs.PrincessShahrzad.Audio521004.PlaylistManager.broadcast.PLAYLIST_SAVED");
        localIntent.addCategory("android.intent.category.DEFAULT");
        localIntent.putExtra("com.zenvifen.songs.PrincessShahrzad.PlaylistManager.extra.FILENAME", paramString);
        this.broadcaster.sendBroadcast(localIntent);
        return;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
      }
    }
    // Reached for a null playlist, a null or empty filename, or any IOException while writing.
    writeStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(paramString, null);
  }

  private void writeStatus(PlaylistStatus paramStatus)
  {
    this.status = paramStatus;
    // Uses the same file name as readStatus. commit writes synchronously, so the new status is
    // stored by the time this method returns.
    SharedPreferences localSharedPreferences = getSharedPreferences("com.zenvifen.songs.PrincessShahrzad.Audio521004.PlaylistManager", MODE_PRIVATE);
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString("STATUS", paramStatus.name());
        localEditor.commit();
      }
    }
  }

  private void broadcastError(String paramFilename, String paramPlaylistId)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.zenvifen.songs.PrincessShahrzad.Audio521004.PlaylistManager.broadcast.ERROR");
    localIntent.addCategory("android.intent.category.DEFAULT");
    // Sends the status field, so callers write the error status before calling this method.
    localIntent.putExtra("com.zenvifen.songs.PrincessShahrzad.PlaylistManager.extra.STATUS", this.status.name());
    if (paramFilename != null)
      localIntent.putExtra("com.zenvifen.songs.PrincessShahrzad.PlaylistManager.extra.FILENAME", paramFilename);
    if (paramPlaylistId != null)
      localIntent.putExtra("com.zenvifen.songs.PrincessShahrzad.PlaylistManager.extra.PLAYLIST_ID", paramPlaylistId);
    this.broadcaster.sendBroadcast(localIntent);
  }
}
