/*
 * Tests the playlist manager service by sending it intents and checking three outputs: the
 * broadcasts it sends, the status it persists in shared preferences, and the current playlist it
 * holds. Each test builds a fresh AppHost that records the manager's broadcasts in order. The
 * helpers `action`, `send` and `status` build an intent, deliver it and read the persisted status.
 * `send` always drains the host before returning, so assertions see the finished command.
 */
package com.zenvifen.songs.PrincessShahrzad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
  /**
   * Action and broadcast names are this prefix plus "action." or "broadcast." plus a verb, while
   * extras use the separate EXTRA namespace, which has no "Audio521004." segment; mixing the two
   * up makes an intent or extra go unmatched.
   */
  private static final String PREFIX = "com.zenvifen.songs.PrincessShahrzad.Audio521004.PlaylistManager.";
  private static final String EXTRA = "com.zenvifen.songs.PrincessShahrzad.PlaylistManager.extra.";
  private AppHost host;

  @Before
  public void setUp()
  {
    this.host = new AppHost();
    // All five outcome broadcasts are registered, so `actions()` lists every broadcast name in the
    // order it was sent since this point.
    this.host.listen(PREFIX + "broadcast.PLAYLIST_LOADED", PREFIX + "broadcast.PLAYLIST_NOT_LOADED", PREFIX + "broadcast.PLAYLIST_EXPANDED", PREFIX + "broadcast.PLAYLIST_SAVED", PREFIX + "broadcast.ERROR");
  }

  private static Playlist playlist(String[] paramArrayOfString)
  {
    Playlist.Expander localExpander = new Playlist.Expander("id1", "Nights");
    localExpander.author = "Author";
    localExpander.language = "en";
    localExpander.category = "Stories";
    localExpander.artwork = "art";
    return localExpander.addTracks(paramArrayOfString, new String[] { "One", "Two" }, new String[] { "d1", "d2" }, new String[] { "t1", "t2" }).build();
  }

  private Intent action(String paramString)
  {
    // The explicit component routes the intent to the manager, so `action("SAVE")` becomes PREFIX
    // + "action.SAVE" aimed at Audio521004_PlaylistManager.
    return new Intent(PREFIX + "action." + paramString, null, this.host.app, Audio521004_PlaylistManager.class);
  }

  private void send(Intent paramIntent)
  {
    // `startService` only hands the intent over; the assertions after `send` rely on `host.run()`
    // having processed it and delivered the resulting broadcasts.
    this.host.app.startService(paramIntent);
    this.host.run();
  }

  private PlaylistStatus status()
  {
    // The status comes from shared preferences, as the last test shows by writing the preference
    // directly, so it reflects the last command processed rather than any in-memory flag.
    return Audio521004_PlaylistManager.readStatus(this.host.app);
  }

  @Test
  public void savedPlaylistLoadsBackFresh()
  {
    Audio521004_PlaylistManager.setCurrentPlaylist(playlist(new String[] { "http://a/1.mp3", "http://a/2.mp3" }));
    send(action("SAVE").putExtra(EXTRA + "FILENAME", "list"));
    assertEquals(PlaylistStatus.SAVED, status());
    // Clearing the in-memory playlist makes the loaded fields below prove that they came back from
    // the saved file.
    Audio521004_PlaylistManager.setCurrentPlaylist(null);

    send(Audio521004_PlaylistManager.newLoadIntent(this.host.app, "list"));
    assertEquals(Arrays.asList("PLAYLIST_SAVED", "PLAYLIST_LOADED"), this.host.actions());
    assertEquals("id1", this.host.last("PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
    assertEquals(PlaylistStatus.FRESH, status());
    Playlist localPlaylist = Audio521004_PlaylistManager.getCurrentPlaylist();
    assertEquals(Arrays.asList("Nights", "Author", "en", "Stories", "art"), Arrays.asList(localPlaylist.title, localPlaylist.author, localPlaylist.language, localPlaylist.category, localPlaylist.artwork));
    assertEquals(2, localPlaylist.tracks.size());
    AudioItem localAudioItem = localPlaylist.tracks.get(1);
    assertEquals(Arrays.asList("Two", "http://a/2.mp3", "d2", "t2"), Arrays.asList(localAudioItem.title, localAudioItem.path, localAudioItem.description, localAudioItem.type));
  }

  @Test
  public void loadReportsMissingStaleUnreadableAndNamelessFiles() throws Exception
  {
    send(Audio521004_PlaylistManager.newLoadIntent(this.host.app, "none"));
    assertEquals(PlaylistStatus.NOT_FOUND, status());
    assertEquals("NOT_FOUND", this.host.last("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

    Audio521004_PlaylistManager.setCurrentPlaylist(playlist(new String[] { "http://a/1.mp3", "http://a/2.mp3" }));
    send(action("SAVE").putExtra(EXTRA + "FILENAME", "old"));
    // Sleeping 20 ms and then allowing a maximum age of 10 ms makes the file at least 20 ms old,
    // which exceeds 10, so the load must report STALE.
    Thread.sleep(20L);
    send(Audio521004_PlaylistManager.newLoadIntent(this.host.app, "old").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
    assertEquals(PlaylistStatus.STALE, status());
    assertEquals("STALE", this.host.last("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

    // Three arbitrary bytes written with mode 0 (private) under the name "broken" cannot be read
    // back as a playlist, which drives the ERROR_LOADING path.
    FileOutputStream localFileOutputStream = this.host.app.openFileOutput("broken", 0);
    localFileOutputStream.write(new byte[] { 1, 2, 3 });
    localFileOutputStream.close();
    send(Audio521004_PlaylistManager.newLoadIntent(this.host.app, "broken"));
    assertEquals(PlaylistStatus.ERROR_LOADING, status());

    // Clearing the recorded broadcasts isolates the LOAD below, which has no filename and is
    // expected to send ERROR rather than PLAYLIST_NOT_LOADED.
    this.host.broadcasts.clear();
    send(action("LOAD"));
    assertEquals(Arrays.asList("ERROR"), this.host.actions());
    assertEquals("ERROR_LOADING", this.host.last("ERROR").getStringExtra(EXTRA + "STATUS"));
  }

  @Test
  public void expandAddsTheBundledTracksAndSaves()
  {
    // A playlist with only an id and a title is the base that the expand adds to; the id "base"
    // must survive expanding.
    Audio521004_PlaylistManager.setCurrentPlaylist(new Playlist.Expander("base", "Base").build());
    send(action("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.track_files).putExtra(EXTRA + "TITLES_RES_ID", R.array.track_titles)
        .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions).putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types)
        .putExtra(EXTRA + "FILENAME", "list").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
    assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), this.host.actions());
    Playlist localPlaylist = Audio521004_PlaylistManager.getCurrentPlaylist();
    assertEquals("base", localPlaylist.id);
    // The expanded playlist must be the same object that AudioService holds in its static
    // "playlist" field, not just an equal one.
    assertSame(localPlaylist, ReflectionHelpers.getStaticField(AudioService.class, "playlist"));
    String[] arrayOfString = this.host.app.getResources().getStringArray(R.array.track_titles);
    assertEquals(arrayOfString.length, localPlaylist.tracks.size());
    // Indexing position 2 requires each bundled array to have at least three entries.
    assertEquals(arrayOfString[2], localPlaylist.tracks.get(2).title);
    assertEquals(this.host.app.getResources().getStringArray(R.array.track_files)[2], localPlaylist.tracks.get(2).path);
    assertTrue(this.host.app.getFileStreamPath("list").exists());
  }

  @Test
  public void expandAndSaveNeedACurrentPlaylistAndSaveAFilename()
  {
    send(action("EXPAND"));
    assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
    send(action("SAVE").putExtra(EXTRA + "FILENAME", "list"));
    assertEquals(PlaylistStatus.ERROR_SAVING, status());
    Audio521004_PlaylistManager.setCurrentPlaylist(playlist(new String[] { "http://a/1.mp3" , "http://a/2.mp3" }));
    send(action("SAVE"));
    assertEquals(PlaylistStatus.ERROR_SAVING, status());
    // Each of the three failed commands sends exactly one ERROR broadcast and no success
    // broadcast.
    assertEquals(Arrays.asList("ERROR", "ERROR", "ERROR"), this.host.actions());
  }

  // the worker is held, so the cancel comes while the action waits for it
  private void sendWithCancel(Intent paramIntent)
  {
    // `onStartCommand` is called directly so that both the action and the CANCEL, with start ids 1
    // and 2, reach the service before `host.run()` lets anything execute.
    Audio521004_PlaylistManager localManager = this.host.service(Audio521004_PlaylistManager.class);
    shadowOf((Looper)ReflectionHelpers.getField(localManager, "mServiceLooper")).pause();
    localManager.onStartCommand(paramIntent, 0, 1);
    localManager.onStartCommand(action("CANCEL"), 0, 2);
    this.host.run();
  }

  @Test
  public void cancelEndsALoadAndAnExpand()
  {
    Audio521004_PlaylistManager.setCurrentPlaylist(playlist(new String[] { "http://a/1.mp3", "http://a/2.mp3" }));
    send(action("SAVE").putExtra(EXTRA + "FILENAME", "list"));
    sendWithCancel(Audio521004_PlaylistManager.newLoadIntent(this.host.app, "list"));
    assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
    sendWithCancel(action("EXPAND"));
    assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
    // The only success broadcast is from the setup save; each cancelled action yields one ERROR
    // and no PLAYLIST_LOADED or PLAYLIST_EXPANDED.
    assertEquals(Arrays.asList("PLAYLIST_SAVED", "ERROR", "ERROR"), this.host.actions());
  }

  @Test
  public void statusHelpersAnswerFromTheStatusWrittenLast()
  {
    Audio521004_PlaylistManager.setCurrentPlaylist(playlist(new String[] { "http://a/1.mp3", "http://a/2.mp3" }));
    send(action("SAVE").putExtra(EXTRA + "FILENAME", "list"));
    // Once the save has completed, the status is SAVED, so the saving check must be false.
    assertFalse(Audio521004_PlaylistManager.isSavingOrExpanding(this.host.app));
    for (PlaylistStatus localStatus : PlaylistStatus.values())
    {
      // The status preference file is the prefix without its trailing dot, and the "STATUS" key
      // holds the enum name. `commit()` writes synchronously, so the read on the next line already
      // sees the value.
      this.host.app.getSharedPreferences("com.zenvifen.songs.PrincessShahrzad.Audio521004.PlaylistManager", 0).edit().putString("STATUS", localStatus.name()).commit();
      assertEquals(localStatus, status());
      // The three helpers derive from that single stored value: only EXPANDING counts as
      // expanding, LOADING or EXPANDING as loading, and SAVING or EXPANDING as saving.
      assertEquals(localStatus == PlaylistStatus.EXPANDING, Audio521004_PlaylistManager.isExpanding(this.host.app));
      assertEquals((localStatus == PlaylistStatus.LOADING) || (localStatus == PlaylistStatus.EXPANDING), Audio521004_PlaylistManager.isLoadingOrExpanding(this.host.app));
      assertEquals((localStatus == PlaylistStatus.SAVING) || (localStatus == PlaylistStatus.EXPANDING), Audio521004_PlaylistManager.isSavingOrExpanding(this.host.app));
    }
  }
}
