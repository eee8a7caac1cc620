/*
 * Stands in for the Android runtime in Robolectric tests. A test makes one AppHost per case, which
 * resets the app's static state. service() builds each service once and wires its binder for
 * bindService. run() pumps the main looper, delivers started intents and drains IntentService
 * loopers until everything is quiet. listen, actions and last record and query local broadcasts,
 * while serve and url supply a loopback HTTP server for download tests.
 */
package com.zenvifen.songs.PrincessShahrzad;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ListView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/**
 * Does Android's part for the app under Robolectric, which runs no service by itself: it runs
 * each service that the app starts, hands bindService the service's real binder, and records
 * the local broadcasts it is asked to listen for.
 */
final class AppHost
{
  final Application app = RuntimeEnvironment.getApplication();
  /**
   * Every recorded intent in arrival order, across all listen calls.
   */
  final List<Intent> broadcasts = new ArrayList<>();
  /**
   * Keyed by service class, so each class has at most one live instance; stop removes the entry so
   * the next service() call creates a new one.
   */
  private final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
  /**
   * Grows by one for each delivered start, so successive onStartCommand calls get ids 1, 2, 3 and
   * so on.
   */
  private int startId;

  AppHost()
  {
    // each test is a new process: the app's static state starts empty
    ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
    // LocalBroadcastManager keeps a static singleton with its receivers; clearing it drops
    // receivers registered by an earlier test.
    ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    Audio521004_PlaylistManager.setCurrentPlaylist(null);
    // AsyncTask work runs inline on the thread that executes the task, so its background part is
    // finished when execute returns.
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
  }

  /**
   * The running instance of a service, created when there is none; bindService gets its binder.
   */
  <T extends Service> T service(Class<T> paramClass)
  {
    ServiceController<? extends Service> localController = this.running.get(paramClass);
    if (localController == null)
    {
      // create() runs onCreate but not onStartCommand; run() delivers the starts.
      localController = Robolectric.buildService(paramClass).create();
      this.running.put(paramClass, localController);
      Intent localIntent = new Intent(this.app, paramClass);
      // Registers the binder from onBind for this component, so a later bindService for the class
      // connects to this instance.
      shadowOf(this.app).setComponentNameAndServiceForBindServiceForIntent(localIntent, localIntent.getComponent(), localController.get().onBind(localIntent));
    }
    return paramClass.cast(localController.get());
  }

  void stop(Class<? extends Service> paramClass)
  {
    ServiceController<? extends Service> localController = this.running.remove(paramClass);
    // destroy() runs onDestroy; a class with no running instance is ignored.
    if (localController != null)
      localController.destroy();
  }

  /**
   * Delivers what was started and waits for the services' workers and the main thread, until
   * nothing is left to do. A service that stopped itself is destroyed.
   */
  void run()
  {
    // Each pass can start new work, so the loop repeats until the main looper is idle and no
    // started intent is waiting.
    do
    {
      shadowMainLooper().idle();
      // Robolectric lists bindService's intents with the started ones: a bare one only binds
      for (Intent localIntent; (localIntent = shadowOf(this.app).getNextStartedService()) != null; )
        if ((localIntent.getAction() != null) || (localIntent.getExtras() != null))
          service(serviceClass(localIntent)).onStartCommand(localIntent, 0, ++this.startId);
      // an IntentService works on its own looper
      for (ServiceController<? extends Service> localController : this.running.values())
        if (localController.get() instanceof IntentService)
          shadowOf((Looper)ReflectionHelpers.getField(localController.get(), "mServiceLooper")).idle();
      // Walks a copy of the keys because stop removes entries from the map.
      for (Class<?> localClass : new ArrayList<>(this.running.keySet()))
        if (shadowOf(this.running.get(localClass).get()).isStoppedBySelf())
          stop(localClass.asSubclass(Service.class));
    }
    while ((!shadowMainLooper().isIdle()) || (shadowOf(this.app).peekNextStartedService() != null));
  }

  private static Class<? extends Service> serviceClass(Intent paramIntent)
  {
    try
    {
      // Resolves the class from the explicit component that startService callers set; a class that
      // can't be found fails the test.
      return Class.forName(paramIntent.getComponent().getClassName()).asSubclass(Service.class);
    }
    catch (ClassNotFoundException localClassNotFoundException)
    {
      throw new AssertionError(localClassNotFoundException);
    }
  }

  /**
   * Taps a track of the song list, then waits up to ten seconds for its info.
   */
  boolean tap(Audio521004 paramAudio521004, int paramInt) throws InterruptedException
  {
    // Cleared first so that a flag left true by an earlier tap can't end the wait at once.
    paramAudio521004.trackInfoReady = false;
    ((ListView)paramAudio521004.findViewById(R.id.track_list)).performItemClick(null, paramInt, paramInt);
    // 1000 rounds of about 10 ms give the ten-second limit, and each round pumps the app so the
    // lookup can move on.
    for (int i = 0; (i < 1000) && (!paramAudio521004.trackInfoReady); i++)
    {
      run();
      Thread.sleep(10L);
    }
    // One more pump delivers work posted after the flag was set.
    run();
    return paramAudio521004.trackInfoReady;
  }

  /**
   * A loopback HTTP server that answers the path with the type and the body; other paths get 404.
   */
  static HttpServer serve(String paramString1, final String paramString2, final byte[] paramArrayOfByte) throws IOException
  {
    // Port 0 asks the system for a free port and backlog 0 takes the default; url() reads the
    // chosen port back.
    HttpServer localHttpServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    localHttpServer.createContext(paramString1, new HttpHandler()
    {
      @Override
      public void handle(HttpExchange paramHttpExchange) throws IOException
      {
        paramHttpExchange.getResponseHeaders().set("Content-Type", paramString2);
        // Declares the exact body length, so the client gets a Content-Length and a complete body.
        paramHttpExchange.sendResponseHeaders(200, paramArrayOfByte.length);
        paramHttpExchange.getResponseBody().write(paramArrayOfByte);
        paramHttpExchange.close();
      }
    });
    localHttpServer.start();
    return localHttpServer;
  }

  static String url(HttpServer paramHttpServer, String paramString)
  {
    return "http://localhost:" + paramHttpServer.getAddress().getPort() + paramString;
  }

  void listen(String... paramVarArgs)
  {
    IntentFilter localIntentFilter = new IntentFilter();
    for (String str : paramVarArgs)
      localIntentFilter.addAction(str);
    // An intent carrying CATEGORY_DEFAULT matches only a filter that also lists that category.
    localIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(this.app).registerReceiver(new BroadcastReceiver()
    {
      @Override
      public void onReceive(Context paramContext, Intent paramIntent)
      {
        AppHost.this.broadcasts.add(paramIntent);
      }
    }, localIntentFilter);
  }

  /**
   * The recorded broadcast actions in order, each without its prefix up to "broadcast.".
   */
  List<String> actions()
  {
    List<String> localList = new ArrayList<>();
    for (Intent localIntent : this.broadcasts)
      localList.add(localIntent.getAction().replaceAll(".*\\.broadcast\\.", ""));
    return localList;
  }

  Intent last(String paramString)
  {
    // Searches from the newest intent, so a repeated action yields its latest one.
    for (int i = this.broadcasts.size() - 1; i >= 0; i--)
      if (this.broadcasts.get(i).getAction().endsWith("broadcast." + paramString))
        return this.broadcasts.get(i);
    // The message lists every recorded action, to show what did arrive.
    throw new AssertionError("no broadcast " + paramString + " in " + actions());
  }
}
