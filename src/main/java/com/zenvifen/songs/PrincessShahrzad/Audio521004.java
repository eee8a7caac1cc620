/*
 * Shows the playlist's track titles in a list and, when one is tapped, finds its audio file
 * through the bound cache service and shows its tags in a dialog. On create it starts and binds
 * the cache service, listens for the playlist manager's local broadcasts and asks it to load the
 * saved playlist. A not-loaded answer, or a loading error, makes it expand the bundled playlist
 * instead; a loaded or expanded answer refills the list. A tap shows progress dialog 3, arms a
 * timeout on the handler and starts a TrackLookup. The found file's tags are read on a worker
 * thread and passed back to the UI thread, which fills the shared info fields and shows dialog 2.
 */
package com.zenvifen.songs.PrincessShahrzad;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

/**
 * The song list. It shows the saved playlist, or the bundled one when none is saved, and the info
 * of a track that is tapped.
 */
public class Audio521004 extends Activity
{
  private static final String PLAYLIST_FILE = "playlist";
  private static final String CACHE_FILE = "audio_cache";
  /**
   * Empty until a lookup reports error code -3 or -1. It is shown in the status line at creation
   * and whenever a lookup times out.
   */
  String lastError = "";
  /**
   * These six fields are filled together by InfoListener or UnreadableTrack, just before
   * composeInfoText turns them into infoText for dialog 2.
   */
  String infoTitle;
  String infoArtist;
  String infoAlbum;
  String infoGenre;
  String infoExtra;
  String infoPath;
  /**
   * Gates onCreateDialog for id 2. Until the first lookup finishes, id 2 falls through to the
   * default.
   */
  boolean trackInfoReady;
  private String infoText;
  /**
   * Null until the binding connects and again after it drops. lookUpTrack checks it before it
   * starts a lookup.
   */
  private AudioCacheService cacheService;
  private final Handler handler = new Handler();
  /**
   * Only the latest tap's timeout is kept here, so cancelLookupTimeout can remove it from the
   * handler. Each tap replaces it.
   */
  private Runnable lookupTimeout;
  private ArrayAdapter<String> trackAdapter;
  private TextView statusView;

  private final ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    @SuppressWarnings("unchecked")
    public void onServiceConnected(ComponentName paramComponentName, IBinder paramIBinder)
    {
      // The unchecked cast relies on the cache service's binder being a ServiceBinder that wraps
      // the service.
      Audio521004.this.cacheService = ((ServiceBinder<AudioCacheService>)paramIBinder).getService();
      // Makes audio_cache the service's current cache file as soon as the binding connects.
      Audio521004.this.cacheService.setCurrentFile(CACHE_FILE, false);
    }

    @Override
    public void onServiceDisconnected(ComponentName paramComponentName)
    {
      Audio521004.this.cacheService = null;
    }
  };

  private final BroadcastReceiver playlistReceiver = new BroadcastReceiver()
  {
    @Override
    public void onReceive(Context paramContext, Intent paramIntent)
    {
      // Strips the manager's action prefix, so prefix + "broadcast.ERROR" becomes
      // "broadcast.ERROR". The filter built in onCreate only admits actions that start with that
      // prefix.
      String localAction = paramIntent.getAction().substring(Audio521004_PlaylistManager.getActionPrefix().length());
      // An ERROR broadcast only triggers the fallback when its STATUS extra is ERROR_LOADING. An
      // ERROR with any other status is ignored.
      if (("broadcast.PLAYLIST_NOT_LOADED".equals(localAction)) || (("broadcast.ERROR".equals(localAction)) && (PlaylistStatus.ERROR_LOADING.name().equals(paramIntent.getStringExtra("com.zenvifen.songs.PrincessShahrzad.PlaylistManager.extra.STATUS")))))
        expandPlaylist();
      else if (("broadcast.PLAYLIST_LOADED".equals(localAction)) || ("broadcast.PLAYLIST_EXPANDED".equals(localAction)))
        showPlaylist();
    }
  };

  @Override
  protected void onCreate(Bundle paramBundle)
  {
    super.onCreate(paramBundle);
    setContentView(R.layout.main);
    this.statusView = (TextView)findViewById(R.id.status);
    // Shows the last lookup error, which is empty on a fresh activity.
    this.statusView.setText(this.lastError);
    this.trackAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
    ListView localListView = (ListView)findViewById(R.id.track_list);
    localListView.setAdapter(this.trackAdapter);
    localListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
    {
      @Override
      public void onItemClick(AdapterView<?> paramAdapterView, View paramView, int paramInt, long paramLong)
      {
        // The list position indexes the current playlist's tracks directly, because showPlaylist
        // adds one title per track in the same order.
        lookUpTrack(Audio521004_PlaylistManager.getCurrentPlaylist().tracks.get(paramInt));
      }
    });
    // Starting the service with its START action and also binding keeps it running apart from this
    // binding. BIND_AUTO_CREATE creates it if the start has not done so yet.
    startService(new Intent("com.zenvifen.songs.PrincessShahrzad.AudioCache.action.START", null, this, AudioCacheService.class));
    bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, BIND_AUTO_CREATE);
    String localPrefix = Audio521004_PlaylistManager.getActionPrefix();
    IntentFilter localIntentFilter = new IntentFilter(localPrefix + "broadcast.PLAYLIST_LOADED");
    localIntentFilter.addAction(localPrefix + "broadcast.PLAYLIST_NOT_LOADED");
    localIntentFilter.addAction(localPrefix + "broadcast.PLAYLIST_EXPANDED");
    localIntentFilter.addAction(localPrefix + "broadcast.ERROR");
    // Lets broadcasts that carry CATEGORY_DEFAULT match, since every category of an intent must be
    // in the filter.
    localIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(this).registerReceiver(this.playlistReceiver, localIntentFilter);
    // The receiver is registered before the load starts, so the loaded or not-loaded answer cannot
    // arrive unheard.
    startService(Audio521004_PlaylistManager.newLoadIntent(this, PLAYLIST_FILE));
  }

  @Override
  protected void onDestroy()
  {
    LocalBroadcastManager.getInstance(this).unregisterReceiver(this.playlistReceiver);
    // Drops a pending lookup timeout, so it cannot run against a destroyed activity.
    this.handler.removeCallbacksAndMessages(null);
    unbindService(this.cacheConnection);
    super.onDestroy();
  }

  /**
   * The bundled playlist: its header from the strings becomes the current playlist, and the
   * playlist manager adds the tracks from the arrays and saves it.
   */
  private void expandPlaylist()
  {
    // Builds only the header. The tracks come later from the resource arrays named in the request
    // below.
    Playlist.Expander localExpander = new Playlist.Expander(getString(R.string.playlist_id), getString(R.string.playlist_title));
    localExpander.author = getString(R.string.playlist_author);
    localExpander.language = getString(R.string.playlist_language);
    localExpander.category = getString(R.string.playlist_category);
    localExpander.artwork = getString(R.string.playlist_artwork);
    Audio521004_PlaylistManager.setCurrentPlaylist(localExpander.build());
    Intent localIntent = new Intent(Audio521004_PlaylistManager.getActionPrefix() + "action.EXPAND", null, this, Audio521004_PlaylistManager.class);
    // Passes the arrays' resource ids, not their contents.
    localIntent.putExtra("com.zenvifen.songs.PrincessShahrzad.PlaylistManager.extra.FILES_RES_ID", R.array.track_files);
    localIntent.putExtra("com.zenvifen.songs.PrincessShahrzad.PlaylistManager.extra.TITLES_RES_ID", R.array.track_titles);
    localIntent.putExtra("com.zenvifen.songs.PrincessShahrzad.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.track_descriptions);
    localIntent.putExtra("com.zenvifen.songs.PrincessShahrzad.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.track_types);
    localIntent.putExtra("com.zenvifen.songs.PrincessShahrzad.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
    localIntent.putExtra("com.zenvifen.songs.PrincessShahrzad.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(localIntent);
  }

  private void showPlaylist()
  {
    // Clears the list first, so a second LOADED or EXPANDED broadcast replaces it instead of
    // appending to it.
    this.trackAdapter.clear();
    for (AudioItem localAudioItem : Audio521004_PlaylistManager.getCurrentPlaylist().tracks)
      this.trackAdapter.add(localAudioItem.title);
  }

  /**
   * The timeout ends the wait with a toast, and the status line shows the last lookup error; it
   * fires at once while the cache is not bound yet.
   */
  private void lookUpTrack(AudioItem paramAudioItem)
  {
    // Shows the indeterminate progress dialog built in onCreateDialog. The timeout and both result
    // paths remove it.
    showDialog(3);
    // Creates a new timeout for each tap. The wrapping runnable also refreshes the status line
    // with lastError, which onError may have set during the lookup.
    final LookupTimeout localTimeout = new LookupTimeout(this);
    this.lookupTimeout = new Runnable()
    {
      @Override
      public void run()
      {
        localTimeout.run();
        Audio521004.this.statusView.setText(Audio521004.this.lastError);
      }
    };
    if (this.cacheService == null)
    {
      this.handler.post(this.lookupTimeout);
      return;
    }
    // Otherwise the timeout fires after 60000 ms, one minute, unless a result path cancels it
    // first.
    this.handler.postDelayed(this.lookupTimeout, 60000L);
    // Looks up the item's path, its audio url, through the cache. The answer arrives on
    // LookupListener.
    new TrackLookup(this, this.cacheService, new LookupListener(this, paramAudioItem)).start(paramAudioItem.path);
  }

  @Override
  protected Dialog onCreateDialog(int paramInt)
  {
    // Id 2 is the track info alert. It is built only after info has been composed.
    if ((paramInt == 2) && (this.trackInfoReady))
      return new AlertDialog.Builder(this).setTitle(this.infoTitle).setMessage(this.infoText).setPositiveButton(android.R.string.ok, null).create();
    if (paramInt == 3)
    {
      ProgressDialog localProgressDialog = new ProgressDialog(this);
      localProgressDialog.setIndeterminate(true);
      localProgressDialog.setMessage(getString(R.string.loading_track_info));
      return localProgressDialog;
    }
    // Any other id, or id 2 before info is ready, goes to the default, which returns null.
    return super.onCreateDialog(paramInt);
  }

  /**
   * Reads the tags of the file that the lookup found off the main thread, then shows them.
   */
  static void readTrackInfo(final Audio521004 paramAudio521004, final AudioItem paramAudioItem, final LookupResult paramLookupResult)
  {
    // Tags are read on a new thread. Both the result and a failure go back through runOnUiThread,
    // because they touch dialogs and activity fields.
    new Thread()
    {
      @Override
      public void run()
      {
        try
        {
          final TrackInfo localTrackInfo = TrackInfo.read(paramLookupResult.path);
          paramAudio521004.runOnUiThread(new Runnable()
          {
            @Override
            public void run()
            {
              new InfoListener(paramAudio521004, paramAudioItem).onTrackInfo(localTrackInfo);
            }
          });
        }
        catch (RuntimeException localRuntimeException)
        {
          // Any runtime failure while reading tags shows the item with empty tags instead.
          paramAudio521004.runOnUiThread(new UnreadableTrack(paramAudio521004, paramAudioItem));
        }
      }
    }.start();
  }

  static void composeInfoText(Audio521004 paramAudio521004)
  {
    // The track_info format takes six arguments in this order: title, artist, album, genre, path,
    // extra.
    paramAudio521004.infoText = paramAudio521004.getString(R.string.track_info, paramAudio521004.infoTitle, paramAudio521004.infoArtist, paramAudio521004.infoAlbum, paramAudio521004.infoGenre, paramAudio521004.infoPath, paramAudio521004.infoExtra);
  }

  static void cancelLookupTimeout(Audio521004 paramAudio521004)
  {
    // Removes only the latest tap's timeout, because lookupTimeout is overwritten on every tap.
    paramAudio521004.handler.removeCallbacks(paramAudio521004.lookupTimeout);
  }

  static void removeInfoDialog(Audio521004 paramAudio521004)
  {
    // Removing dialog 2 makes the next showDialog(2) call onCreateDialog again. The alert then
    // shows the new info instead of a cached one.
    paramAudio521004.removeDialog(2);
  }

  static final class LookupListener
    implements TrackLookup.Listener
  {
    final Audio521004 activity;
    final AudioItem item;

    LookupListener(Audio521004 paramAudio521004, AudioItem paramAudioItem)
    {
      this.activity = paramAudio521004;
      this.item = paramAudioItem;
    }

    @Override
    public final void onResult(LookupResult paramLookupResult)
    {
      // The timeout stays armed while the tags are read. It is cancelled only once the info
      // reaches the UI thread.
      readTrackInfo(this.activity, this.item, paramLookupResult);
    }

    @Override
    public final void onError(String paramString, int paramInt)
    {
      // Only codes -3 and -1 update lastError. Other codes are ignored and leave the previous
      // message in place.
      if ((paramInt == -3) || (paramInt == -1))
        this.activity.lastError = paramString;
    }
  }

  static final class InfoListener
    implements TrackInfoListener
  {
    final Audio521004 activity;
    final AudioItem item;

    InfoListener(Audio521004 paramAudio521004, AudioItem paramAudioItem)
    {
      this.activity = paramAudio521004;
      this.item = paramAudioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo paramTrackInfo)
    {
      // Dismisses the progress dialog and disarms the timeout first, so the timeout toast cannot
      // follow a shown result.
      this.activity.removeDialog(3);
      cancelLookupTimeout(this.activity);
      this.activity.infoTitle = this.item.title;
      // A null result still fills the fields, with empty strings for artist, album and genre, so
      // they are never null afterwards.
      if (paramTrackInfo != null)
      {
        this.activity.infoArtist = paramTrackInfo.artist;
        this.activity.infoAlbum = paramTrackInfo.album;
        this.activity.infoGenre = paramTrackInfo.genre;
      }
      else
      {
        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoGenre = "";
      }
      this.activity.infoExtra = "";
      this.activity.infoPath = this.item.path;
      composeInfoText(this.activity);
      // The ready flag is set before dialog 2 is requested.
      this.activity.trackInfoReady = true;
      // Drops the previous alert, so showDialog builds a new one from the new infoText.
      removeInfoDialog(this.activity);
      this.activity.showDialog(2);
    }
  }

  static final class UnreadableTrack
    implements Runnable
  {
    final Audio521004 activity;
    final AudioItem item;

    UnreadableTrack(Audio521004 paramAudio521004, AudioItem paramAudioItem)
    {
      this.activity = paramAudio521004;
      this.item = paramAudioItem;
    }

    @Override
    public final void run()
    {
      // Same end state as the listener's null-info path: title and path come from the item, the
      // other fields are empty, and dialog 2 is shown.
      this.activity.removeDialog(3);
      // Cancels the timeout and clears the old alert before the fields are refilled.
      cancelLookupTimeout(this.activity);
      removeInfoDialog(this.activity);
      this.activity.infoTitle = this.item.title;
      this.activity.infoArtist = "";
      this.activity.infoAlbum = "";
      this.activity.infoGenre = "";
      this.activity.infoExtra = "";
      this.activity.infoPath = this.item.path;
      composeInfoText(this.activity);
      this.activity.trackInfoReady = true;
      this.activity.showDialog(2);
    }
  }

  static final class LookupTimeout
    implements Runnable
  {
    final Audio521004 activity;

    LookupTimeout(Audio521004 paramAudio521004)
    {
      this.activity = paramAudio521004;
    }

    @Override
    public final void run()
    {
      // Removing dialog 3 ends the wait. The lookup itself keeps running, and a late result still
      // shows dialog 2.
      this.activity.removeDialog(3);
      Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
  }
}
