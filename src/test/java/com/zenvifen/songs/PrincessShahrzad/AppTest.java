/*
 * Drives the main activity end to end against a loopback server. Each case gets a fresh AppHost
 * with the cache service already created, and a server answering /song.mp3 with 5000 zero bytes as
 * audio/mpeg. start() sets up the activity and pumps the host until the startup work settles.
 * setTracks swaps in a two-track playlist whose urls point at the server, and the tests then click
 * list rows and check dialogs, toasts and the status line.
 */
package com.zenvifen.songs.PrincessShahrzad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.AlertDialog;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AppTest
{
  private AppHost host;
  private HttpServer server;

  @Before
  public void setUp() throws Exception
  {
    this.host = new AppHost();
    this.host.service(AudioCacheService.class);
    // Any other path gets 404 unless a test adds a context for it.
    this.server = AppHost.serve("/song.mp3", "audio/mpeg", new byte[5000]);
  }

  @After
  public void tearDown()
  {
    // Stops without delay, freeing the port before the next case.
    this.server.stop(0);
  }

  private Audio521004 start()
  {
    Audio521004 localAudio521004 = Robolectric.buildActivity(Audio521004.class).setup().get();
    // setup() takes the activity to the resumed state; run() then delivers the services it started
    // and their results.
    this.host.run();
    return localAudio521004;
  }

  private static List<String> titles(Audio521004 paramAudio521004)
  {
    ListView localListView = (ListView)paramAudio521004.findViewById(R.id.track_list);
    List<String> localList = new ArrayList<>();
    for (int i = 0; i < localListView.getCount(); i++)
      localList.add((String)localListView.getItemAtPosition(i));
    return localList;
  }

  // the tracks that the list then shows: the song, and the others missing from the server
  private void setTracks(String... paramVarArgs)
  {
    String[] arrayOfString = new String[paramVarArgs.length];
    // The same array of empty strings serves as every track's description and type.
    Arrays.fill(arrayOfString, "");
    for (int i = 0; i < paramVarArgs.length; i++)
      paramVarArgs[i] = AppHost.url(this.server, "/" + paramVarArgs[i] + ".mp3");
    // Titles are fixed as Song and Noise, so at most two names may be passed; the built playlist
    // becomes the current one.
    Audio521004_PlaylistManager.setCurrentPlaylist(new Playlist.Expander("test", "Test").addTracks(paramVarArgs, new String[] { "Song", "Noise" }, arrayOfString, arrayOfString).build());
  }

  @Test
  public void startShowsTheBundledPlaylistThenTheSavedOne()
  {
    Audio521004 localAudio521004 = start();
    List<String> localList = Arrays.asList(localAudio521004.getResources().getStringArray(R.array.track_titles));
    // The first start shows the titles from the bundled resource array and saves the playlist
    // file.
    assertEquals(localList, titles(localAudio521004));
    assertNotNull(((AspectRatioImageView)localAudio521004.findViewById(R.id.artwork)).getDrawable());
    assertEquals("audio_cache", this.host.service(AudioCacheService.class).currentFileName);
    assertTrue(localAudio521004.getFileStreamPath("playlist").exists());

    // Clearing the in-memory playlist makes the second start read the saved file, which must give
    // the same titles and a FRESH status.
    Audio521004_PlaylistManager.setCurrentPlaylist(null);
    assertEquals(localList, titles(start()));
    assertEquals(PlaylistStatus.FRESH, Audio521004_PlaylistManager.readStatus(localAudio521004));
  }

  @Test
  public void tapShowsTheTrackInfoOrTitleAndPathOfAnUnreadableFile() throws Exception
  {
    // The declared length of 3 matches the three bytes sent, far too few for audio.
    this.server.createContext("/noise.mp3", paramHttpExchange -> {
      paramHttpExchange.sendResponseHeaders(200, 3);
      paramHttpExchange.getResponseBody().write(new byte[] { 1, 2, 3 });
      paramHttpExchange.close();
    });
    Audio521004 localAudio521004 = start();
    setTracks("song", "noise");
    // Tags are attached to the path under the public Music directory, where the test expects the
    // app to read a downloaded track.
    File localFile = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
    String str = new File(localFile, "song.mp3").getPath();
    ShadowMediaMetadataRetriever.addMetadata(str, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Shahrzad");
    ShadowMediaMetadataRetriever.addMetadata(str, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Nights");
    ShadowMediaMetadataRetriever.addMetadata(str, MediaMetadataRetriever.METADATA_KEY_GENRE, "Story");
    // Makes setDataSource throw for the noise file, so its tags can't be read and the dialog falls
    // back to title and url with empty tags.
    ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(new File(localFile, "noise.mp3").getPath()), new IllegalArgumentException());

    // tap returns true only if the activity reported track info within ten seconds.
    assertTrue(this.host.tap(localAudio521004, 0));
    AlertDialog localAlertDialog = (AlertDialog)ShadowDialog.getLatestDialog();
    assertTrue(localAlertDialog.isShowing());
    // The expected message is the track_info string filled with the title, three tags, the url and
    // an empty last argument.
    assertEquals(localAudio521004.getString(R.string.track_info, "Song", "Shahrzad", "Nights", "Story", AppHost.url(this.server, "/song.mp3"), ""), shadowOf(localAlertDialog).getMessage().toString());

    assertTrue(this.host.tap(localAudio521004, 1));
    localAlertDialog = (AlertDialog)ShadowDialog.getLatestDialog();
    assertEquals(localAudio521004.getString(R.string.track_info, "Noise", "", "", "", AppHost.url(this.server, "/noise.mp3"), ""), shadowOf(localAlertDialog).getMessage().toString());
  }

  @Test
  public void lookupErrorsGoToTheStatusLineAndTheTimeoutToasts()
  {
    Audio521004 localAudio521004 = start();
    setTracks("missing", "song");
    ListView localListView = (ListView)localAudio521004.findViewById(R.id.track_list);
    // Clicks directly rather than through tap because no track info is expected; /missing.mp3
    // answers 404, which the cache reports as an error.
    localListView.performItemClick(null, 0, 0);
    this.host.run();
    assertEquals(localAudio521004.getString(R.string.download_failed, "HTTP 404"), localAudio521004.lastError);
    // Moving the main looper's clock 60 seconds runs the timeout that shows the toast, while the
    // status line keeps the earlier error.
    shadowMainLooper().idleFor(Duration.ofSeconds(60L));
    assertEquals(localAudio521004.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    assertEquals(localAudio521004.lastError, ((TextView)localAudio521004.findViewById(R.id.status)).getText().toString());

    // With no active network the cache refuses to start a download, so the next click ends with
    // the no_network message.
    shadowOf((ConnectivityManager)localAudio521004.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    localListView.performItemClick(null, 1, 1);
    this.host.run();
    assertEquals(localAudio521004.getString(R.string.no_network), localAudio521004.lastError);
  }
}
