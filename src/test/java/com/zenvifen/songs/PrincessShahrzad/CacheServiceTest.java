/*
 * Tests the audio cache service through AppHost. Each case creates the service, records seven of
 * its result broadcasts and serves a 20000-byte song of 7s from a loopback server. Most cases send
 * intents as a client would, pump the host, then check the broadcast order, the files on disk and
 * what isCached, getPath and getItem report for a url. Others call the service or the downloader
 * directly where a case needs timing that pumping can't give: a download stopped mid-transfer, a
 * delete finishing after the service stops, and a download made while the current cache file
 * changes.
 */
package com.zenvifen.songs.PrincessShahrzad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CacheServiceTest
{
  private static final String EXTRA = "com.zenvifen.songs.PrincessShahrzad.extra.";
  private static final String BROADCAST = "com.zenvifen.songs.PrincessShahrzad.AudioCache.broadcast.";
  /**
   * Filled with 7s in setUp so a compared copy can't match a zero-filled file by chance.
   */
  private static final byte[] SONG = new byte[20000];
  private AppHost host;
  private AudioCacheService service;
  private HttpServer server;
  private String url;

  @Before
  public void setUp() throws Exception
  {
    Arrays.fill(SONG, (byte)7);
    this.host = new AppHost();
    this.service = this.host.service(AudioCacheService.class);
    // Listening starts before any request, so even the first broadcast of a case is recorded.
    this.host.listen(BROADCAST + "DOWNLOADING", BROADCAST + "DOWNLOADED", BROADCAST + "ALREADY_IN_CACHE", BROADCAST + "ERROR", BROADCAST + "DELETED", BROADCAST + "SAVED", BROADCAST + "LOADED");
    this.server = AppHost.serve("/song.mp3", "audio/mpeg", SONG);
    this.url = AppHost.url(this.server, "/song.mp3");
  }

  @After
  public void tearDown()
  {
    this.server.stop(0);
  }

  private void send(String paramString, String paramString1, String paramString2)
  {
    // The action is the given name after the cache action prefix, and one string extra carries the
    // argument, as in send("DELETE", "FROM_URI", url).
    this.host.app.startService(new Intent("com.zenvifen.songs.PrincessShahrzad.AudioCache.action." + paramString, null, this.host.app, AudioCacheService.class).putExtra(EXTRA + paramString1, paramString2));
    // Pumps until the request and all the work it set off are done, so the caller can assert at
    // once.
    this.host.run();
  }

  @Test
  public void downloadCachesTheFileWithProgressAndAutoplay() throws Exception
  {
    final NotificationManager localNotificationManager = (NotificationManager)this.host.app.getSystemService(Context.NOTIFICATION_SERVICE);
    // Holds the notification's progress and maximum as read at the latest progress broadcast.
    final int[] arrayOfInt = new int[2];
    IntentFilter localIntentFilter = new IntentFilter("com.zenvifen.songs.PrincessShahrzad.FileDownloader.broadcast.PROGRESS");
    localIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(this.host.app).registerReceiver(new BroadcastReceiver()
    {
      @Override
      public void onReceive(Context paramContext, Intent paramIntent)
      {
        // Reads the notification at each broadcast, so the final values show where the bar ended.
        Notification localNotification = shadowOf(localNotificationManager).getNotification(R.id.audio_download_notification);
        arrayOfInt[0] = localNotification.extras.getInt(Notification.EXTRA_PROGRESS);
        arrayOfInt[1] = localNotification.extras.getInt(Notification.EXTRA_PROGRESS_MAX);
      }
    }, localIntentFilter);
    // The test finds this pending intent by its action; after the download it is expected as the
    // app's first plain broadcast.
    PendingIntent localPendingIntent = PendingIntent.getBroadcast(this.host.app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
    this.host.app.startService(new Intent("com.zenvifen.songs.PrincessShahrzad.AudioCache.action.DOWNLOAD", null, this.host.app, AudioCacheService.class)
        .putExtra(EXTRA + "FROM_URI", this.url).putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", localPendingIntent));
    this.host.run();

    assertEquals(Arrays.asList("DOWNLOADING", "DOWNLOADED"), this.host.actions());
    String str = this.host.last("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
    // The cached file keeps the url's last path segment inside the cache map's directory.
    assertEquals(new File(this.service.cacheMap.getDirectory(), "song.mp3").getPath(), str);
    assertEquals(str, this.service.getPath(this.url));
    assertArrayEquals(SONG, Files.readAllBytes(new File(str).toPath()));
    assertTrue(this.service.isCached(this.url));
    assertEquals(CacheItem.Status.DOWNLOADED, this.service.getItem(this.url).status);
    // Progress and maximum both end at 20000, the full body length.
    assertArrayEquals(new int[] { SONG.length, SONG.length }, arrayOfInt);
    assertEquals("test.AUTOPLAY", shadowOf(this.host.app).getBroadcastIntents().get(0).getAction());

    // A second request for the same url skips the network and answers ALREADY_IN_CACHE as the
    // third action, with the same path.
    send("DOWNLOAD", "FROM_URI", this.url);
    assertEquals("ALREADY_IN_CACHE", this.host.actions().get(2));
    assertEquals(str, this.host.last("ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
    assertTrue(shadowOf(this.service).isForegroundStopped());
  }

  @Test
  public void htmlAnswersAndHttpErrorsFailAndNoNetworkStartsNothing() throws Exception
  {
    // Length -1 sends headers with no body, so the html content type alone must make the download
    // fail.
    this.server.createContext("/page.mp3", paramHttpExchange -> {
      paramHttpExchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
      paramHttpExchange.sendResponseHeaders(200, -1);
      paramHttpExchange.close();
    });
    // The second url has no context, so HttpServer answers 404.
    for (String str : new String[] { AppHost.url(this.server, "/page.mp3"), AppHost.url(this.server, "/missing.mp3") })
    {
      send("DOWNLOAD", "FROM_URI", str);
      // last() fails the test if no ERROR broadcast was recorded.
      Intent localIntent = this.host.last("ERROR");
      assertEquals(str, localIntent.getStringExtra(EXTRA + "FILE"));
      assertTrue(localIntent.getStringExtra(EXTRA + "ERROR_MESSAGE").length() > 0);
      assertEquals(CacheItem.Status.ERROR, this.service.getItem(str).status);
      assertFalse(this.service.isCached(str));
    }

    // Clears the active network the connectivity checks read, so download must refuse without
    // queuing any start.
    shadowOf((ConnectivityManager)this.host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    assertFalse(this.service.download(this.url));
    assertNull(shadowOf(this.host.app).peekNextStartedService());
    assertTrue(shadowOf(this.service).isForegroundStopped());
  }

  @Test
  public void stoppingTheDownloaderCancelsTheDownload() throws Exception
  {
    final CountDownLatch localCountDownLatch1 = new CountDownLatch(1);
    final CountDownLatch localCountDownLatch2 = new CountDownLatch(1);
    // Declares twice the song's length but sends only the first copy, then holds the connection
    // until the test releases the second latch, so the download is caught mid-transfer.
    this.server.createContext("/slow.mp3", paramHttpExchange -> {
      paramHttpExchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
      paramHttpExchange.sendResponseHeaders(200, 2 * SONG.length);
      OutputStream localOutputStream = paramHttpExchange.getResponseBody();
      localOutputStream.write(SONG);
      localOutputStream.flush();
      // Tells the test that the first copy has been flushed.
      localCountDownLatch1.countDown();
      try
      {
        localCountDownLatch2.await(10, TimeUnit.SECONDS);
        // Once the downloader has stopped, this write can fail, and the catch absorbs that.
        localOutputStream.write(SONG);
      }
      catch (Exception localException)
      {
        // the downloader has gone
      }
      paramHttpExchange.close();
    });
    String str = AppHost.url(this.server, "/slow.mp3");
    assertTrue(this.service.download(str));
    // The start is delivered by hand so that this thread gets control back while the transfer is
    // under way, which the wait on the first latch needs.
    this.host.service(FileDownloader.class).onStartCommand(shadowOf(this.host.app).getNextStartedService(), 0, 1);
    assertTrue(localCountDownLatch1.await(10, TimeUnit.SECONDS));
    // Destroying the downloader while the server still holds the second copy is what the test
    // expects to cancel the download.
    this.host.stop(FileDownloader.class);
    // Releasing the server lets the blocked exchange end either way.
    localCountDownLatch2.countDown();
    // Polls for about ten seconds at most, idling the main looper each round so work posted to the
    // main thread runs.
    for (int i = 0; (i < 1000) && (this.service.getItem(str).status != CacheItem.Status.CANCELLED); i++)
    {
      Thread.sleep(10L);
      shadowMainLooper().idle();
    }
    assertEquals(CacheItem.Status.CANCELLED, this.service.getItem(str).status);
    // The partly written file is removed once the download is cancelled.
    assertFalse(new File(this.service.getPath(str)).exists());
  }

  @Test
  public void deleteRemovesTheFileAndTheUrlCanBeDownloadedAgain()
  {
    send("DOWNLOAD", "FROM_URI", this.url);
    String str = this.service.getPath(this.url);
    // DELETE reports the removed file's path under TO_PATH.
    send("DELETE", "FROM_URI", this.url);
    assertEquals(str, this.host.last("DELETED").getStringExtra(EXTRA + "TO_PATH"));
    assertFalse(new File(str).exists());
    assertFalse(this.service.isCached(this.url));
    send("DOWNLOAD", "FROM_URI", this.url);
    // The full sequence shows the second download went to the network again rather than answering
    // from the cache.
    assertEquals(Arrays.asList("DOWNLOADING", "DOWNLOADED", "DELETED", "DOWNLOADING", "DOWNLOADED"), this.host.actions());

    // the delete's result comes after the service has stopped
    assertTrue(this.service.delete(this.url));
    this.host.stop(AudioCacheService.class);
    shadowMainLooper().idle();
    assertEquals("DELETED", this.host.actions().get(5));
    assertFalse(new File(str).exists());
  }

  @Test
  public void savedCacheLoadsBackAndAMissingFileIsAnError()
  {
    send("DOWNLOAD", "FROM_URI", this.url);
    // SAVE_CACHE writes the current map, including the downloaded url, to the app file cache1.
    send("SAVE_CACHE", "FILENAME", "cache1");
    assertEquals("cache1", this.host.last("SAVED").getStringExtra(EXTRA + "FILENAME"));
    // as in a new process, no map is registered yet
    AudioCacheService.registerCacheMap("cache1", null);
    // Switching files only starts a load, so until run() pumps it the service has no entry for the
    // url.
    this.service.setCurrentFile("cache1", false);
    assertFalse(this.service.isCached(this.url));
    this.host.run();
    assertEquals("cache1", this.host.last("LOADED").getStringExtra(EXTRA + "FILENAME"));
    assertTrue(this.service.isCached(this.url));
    // The loaded map gives the same path the download used.
    assertEquals(new File(this.service.cacheMap.getDirectory(), "song.mp3").getPath(), this.service.getPath(this.url));

    // A file that was never saved makes the load end with ERROR as the last action.
    this.service.setCurrentFile("nothing", false);
    this.host.run();
    assertEquals("ERROR", this.host.actions().get(this.host.actions().size() - 1));
  }

  @Test
  public void mergeAndDeleteTakesTheLoadedMapAndDeletesTheOtherFile() throws Exception
  {
    // a.mp3 exists on disk so the merge has a real file to delete.
    File localFile1 = new File(this.service.cacheMap.getDirectory(), "a.mp3");
    localFile1.getParentFile().mkdirs();
    localFile1.createNewFile();
    AudioCacheMap localAudioCacheMap = new AudioCacheMap(null);
    // Each entry is "url filename", and a leading dash puts it in the old map instead of the
    // service's current one: both maps know url 1 under different names, url 2 is only in the
    // current map and url 3 only in the old one.
    for (String str : new String[] { "http://h/1.mp3 a.mp3", "http://h/2.mp3 x.mp3", "-http://h/1.mp3 b.mp3", "-http://h/3.mp3 c.mp3" })
    {
      AudioCacheMap localMap = str.startsWith("-") ? localAudioCacheMap : this.service.cacheMap;
      // Dropping the dash and splitting on the space gives the url and the filename.
      String[] arrayOfString = str.replace("-", "").split(" ");
      localMap.setFilename(arrayOfString[0], arrayOfString[1]);
      localMap.setFlag(arrayOfString[0], true);
    }
    // Saved as the app file old, which the loader reads.
    localAudioCacheMap.write(this.host.app, "old");
    // With MERGE_AND_DELETE the loader merges the old map into the service and then removes the
    // old file.
    this.host.app.startService(new Intent(this.host.app, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "old").putExtra(EXTRA + "MERGE_AND_DELETE", true));
    this.host.run();

    // One LOADED and one DELETED: only url 1, known to both maps, loses a file.
    assertEquals(Arrays.asList("LOADED", "DELETED"), this.host.actions());
    assertEquals("http://h/1.mp3", this.host.last("DELETED").getStringExtra(EXTRA + "FROM_URI"));
    assertEquals(localFile1.getPath(), this.host.last("DELETED").getStringExtra(EXTRA + "TO_PATH"));
    assertFalse(localFile1.exists());
    // For url 1 the old map's name, b.mp3, replaces a.mp3, whose file has been deleted.
    assertTrue(this.service.getPath("http://h/1.mp3").endsWith("/b.mp3"));
    assertTrue(this.service.isCached("http://h/2.mp3"));
    assertTrue(this.service.isCached("http://h/3.mp3"));
    assertFalse(this.host.app.getFileStreamPath("old").exists());
    // The old file is gone from storage, and the service reports it as not found.
    assertTrue(AudioCacheService.isNotFound(this.host.app, "old"));
  }

  @Test
  public void downloadOfAnotherCacheFileIsWrittenToThatFile() throws Exception
  {
    this.service.setCurrentFile("one", false);
    this.host.run();
    // The download is only queued here; it runs during the next run().
    assertTrue(this.service.download(this.url));
    // The current file changes to two before the queued download runs.
    this.service.setCurrentFile("two", false);
    this.host.run();
    String str = this.host.last("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
    assertArrayEquals(SONG, Files.readAllBytes(new File(str).toPath()));
    // The url is missing from the current map, two, but recorded in one, the map that was current
    // when the download was asked for, and saved to that file.
    assertFalse(this.service.isCached(this.url));
    AudioCacheMap localAudioCacheMap = AudioCacheMap.read(this.host.app, "one");
    assertTrue(localAudioCacheMap.isCached(this.url));
    assertEquals(str, localAudioCacheMap.getPath(this.url));
  }

  @Test
  public void boundServiceAnswersFromItsMapAndBroadcastsStatusChanges()
  {
    final AudioCacheService[] arrayOfAudioCacheService = new AudioCacheService[1];
    // AppHost registered this service's binder, so the connection receives this test's instance.
    this.host.app.bindService(new Intent(this.host.app, AudioCacheService.class), new ServiceConnection()
    {
      @Override
      @SuppressWarnings("unchecked")
      public void onServiceConnected(ComponentName paramComponentName, IBinder paramIBinder)
      {
        // The cast holds because AppHost registered the binder that onBind returned.
        arrayOfAudioCacheService[0] = ((ServiceBinder<AudioCacheService>)paramIBinder).getService();
      }

      @Override
      public void onServiceDisconnected(ComponentName paramComponentName)
      {
      }
    }, Context.BIND_AUTO_CREATE);
    this.host.listen(BROADCAST + "STATUS_CHANGE");
    // run() completes the binding; the bare intent binds only and starts nothing.
    this.host.run();
    assertSame(this.service, arrayOfAudioCacheService[0]);

    // setStatus alone, with no download behind it, is enough to broadcast STATUS_CHANGE.
    arrayOfAudioCacheService[0].setStatus(this.url, CacheItem.Status.QUEUED);
    this.host.run();
    Intent localIntent = this.host.last("STATUS_CHANGE");
    // The status travels as its enum name, and the url as FILE.
    assertEquals("QUEUED", localIntent.getStringExtra(EXTRA + "STATUS"));
    assertEquals(this.url, localIntent.getStringExtra(EXTRA + "FILE"));
    assertEquals(CacheItem.Status.QUEUED, arrayOfAudioCacheService[0].getItem(this.url).status);
    assertTrue(arrayOfAudioCacheService[0].isDownloaded(this.url));
    assertFalse(arrayOfAudioCacheService[0].isCached(this.url));
    // For the queued item isDownloaded is true while isCached is false, and getPath gives an empty
    // string.
    assertEquals("", arrayOfAudioCacheService[0].getPath(this.url));
  }
}
