/*
 * Runs Audio521004 inside Robolectric with native graphics, so that drawing its window really
 * renders pixels for the screenshot. AudioCacheService is created through the host before the
 * activity starts, and `host.run()` then drains pending work before the list is read.
 */
package com.zenvifen.songs.PrincessShahrzad;

import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start command (see README), not part of the test run: launches Audio521004 under
 * Robolectric, prints the song list and writes target/screenshot.png. With -Dtrack=N it then taps
 * track N, whose url must be served, and prints what the app shows for it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp
{
  @Test
  public void start() throws Exception
  {
    AppHost localAppHost = new AppHost();
    localAppHost.service(AudioCacheService.class);
    Audio521004 localAudio521004 = Robolectric.buildActivity(Audio521004.class).setup().visible().get();
    localAppHost.run();
    ListView localListView = (ListView)localAudio521004.findViewById(R.id.track_list);
    System.out.println("The song list:");
    for (int i = 0; i < localListView.getCount(); i++)
      System.out.println("  " + i + ": " + localListView.getItemAtPosition(i));

    View localView = localAudio521004.getWindow().getDecorView();
    // The bitmap matches the laid-out decor view; without `visible()` the size could be zero, and
    // `createBitmap` rejects zero dimensions.
    Bitmap localBitmap = Bitmap.createBitmap(localView.getWidth(), localView.getHeight(), Bitmap.Config.ARGB_8888);
    localView.draw(new Canvas(localBitmap));
    FileOutputStream localFileOutputStream = new FileOutputStream("target/screenshot.png");
    localBitmap.compress(Bitmap.CompressFormat.PNG, 100, localFileOutputStream);
    localFileOutputStream.close();
    System.out.println("Screenshot: target/screenshot.png");

    String str = System.getProperty("track");
    // Without -Dtrack the run ends after the screenshot; a non-numeric value makes `parseInt`
    // throw.
    if (str == null)
      return;
    // A true result from `tap` is read as a dialog having been shown, and its message is printed
    // instead of waiting.
    if (localAppHost.tap(localAudio521004, Integer.parseInt(str)))
    {
      System.out.println(Shadows.shadowOf((AlertDialog)ShadowDialog.getLatestDialog()).getMessage());
      return;
    }
    // Advancing the main looper by 60 simulated seconds runs delayed tasks, giving playback time
    // to succeed or fail before the toast and `lastError` are read.
    shadowMainLooper().idleFor(Duration.ofSeconds(60L));
    System.out.println(ShadowToast.getTextOfLatestToast() + ": " + localAudio521004.lastError);
  }
}
