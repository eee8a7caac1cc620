/*
 * Keeps an in-memory AudioCacheMap for the current cache file and drives worker services by
 * intent: FileDownloader fetches audio, AudioCacheSaver and AudioCacheLoader write and read cache
 * files, and AudioCacheUpdater records finished downloads tagged with another cache file. Their
 * results return as local broadcasts to four inner receivers, which update the map, the
 * pending-url set and the active-download count, then re-announce events as AudioCache broadcasts.
 * A change time newer than the save time marks the map for saving, and savingFilename and
 * loadingFilename keep one file from being saved or loaded twice at once. onCreate must run first,
 * since it creates the broadcast manager and registers the receivers.
 */
package com.zenvifen.songs.PrincessShahrzad;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheCallbacks
{
    /**
     * Name of the cache file that cacheMap belongs to; empty until setCurrentFile runs. SAVE_CACHE
     * and LOAD_CACHE fall back to it when no filename extra is given, and each download carries it
     * so FileDownloaderReceiver can tell whether a result still belongs to the current file.
     */
    String currentFileName = "";

    /**
     * Given to every map this service makes current, so a delete reported by the map becomes a
     * DELETED broadcast or an ERROR broadcast whose message names the path. It is declared before
     * cacheMap because field initializers run in order, so it is already set when the map below is
     * constructed.
     */
    private AudioCacheMap.MapListener mapListener = new AudioCacheMap.MapListener()
    {
        @Override
        public void onDeleteResult(String filename, String path, boolean deleted)
        {
            if (deleted) broadcastDeleted(filename, path);
            else broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, path));
        }
    };

    AudioCacheMap cacheMap = new AudioCacheMap(mapListener); // set to null when the service is destroyed
    /**
     * Stamped by mapStatusListener on each status change and by the loader receiver after a load
     * or merge; only its order against lastSaveTime matters.
     */
    private long lastChangeTime; // at what time (in milliseconds) did the map last change
    /**
     * Stamped only when AudioCacheSaverReceiver sees SAVED for the file being saved; a cancelled
     * or failed save leaves it alone, so the map stays marked as changed and the next
     * saveIfChanged tries again.
     */
    private long lastSaveTime; // at what time (in milliseconds) was the map last saved
    /**
     * Raised once for each download startDownload actually launches and lowered when a current or
     * pending download finishes, is cancelled or fails; it is clamped at zero, and reaching zero
     * saves a changed map and drops the foreground notification.
     */
    private int activeDownloads; // how many downloads are currently in progress
    LocalBroadcastManager localBroadcastManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Created on first use and set back to null whenever it empties, so every reader checks for
     * null; isPending treats null as no pending urls.
     */
    private Set<String> pendingUrls; // urls that are being downloaded
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder; // progress notification shown while downloading
    /**
     * Empty while no save is running. startSaver refuses a filename equal to it, and
     * AudioCacheSaverReceiver drops any result whose filename differs, so only the latest save's
     * outcome clears it.
     */
    private String savingFilename; // filename that is being saved
    /**
     * Same rule for loads: startLoader refuses a filename equal to it, and the loader receiver
     * clears it only on a result for that same filename.
     */
    private String loadingFilename;
    /**
     * After each save outcome a non-empty value is handed to startLoader, so a load can wait until
     * the running save has ended; startLoader clears it once that file is loading.
     */
    private String pendingLoadFileName = ""; // filename that needs to be loaded next
    /**
     * Static, so the registry outlives any one service instance; it is created lazily as a
     * ConcurrentHashMap, which rejects null keys and values, hence the guards in registerCacheMap.
     */
    private static Map<String,AudioCacheMap> cacheMaps; // keep track of all maps that exist in the memory. filename as key
    /**
     * mapStatusListener forwards each status change to it when it is not null.
     */
    private ItemListener listener;

    /**
     * A null or empty filename is ignored; a null map removes the entry, so the same call both
     * registers and unregisters.
     */
    public static void registerCacheMap(String filename, AudioCacheMap map)
    {
        if (filename != null && filename.length() > 0)
        {
            // Created on the first registration only; getCacheMap returns null until then.
            if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<>();
            if (cacheMaps != null)
            {
                if (map != null) cacheMaps.put(filename, map);
                else cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Returns null for a null or empty filename, before any map has been registered, or when the
     * name is not in the registry.
     */
    public static AudioCacheMap getCacheMap(String filename)
    {
        if (filename != null && filename.length() > 0 && cacheMaps != null)
        {
            return cacheMaps.get(filename);
        }

        return null;
    }

    // file names that were merged or not found are remembered in shared preferences
    static boolean isNotFound(Context context, String filename)
    {
        // Reads a per-file flag from the private preferences file, keyed as the prefix plus the
        // filename and defaulting to false. An empty filename returns false without touching
        // preferences; the filename must not be null, since length() is called on it.
        boolean notFound = false;
        if (filename.length() > 0)
        {
            SharedPreferences sp = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sp != null) notFound = sp.getBoolean("notfound_" + filename, false);
        }

        return notFound;
    }

    private static void markNotFound(Context context, String filename)
    {
        // Writes the same key that isNotFound reads; apply() updates the in-memory preferences at
        // once and writes to disk in the background.
        if (filename != null && filename.length() > 0)
        {
            SharedPreferences sp = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sp != null)
            {
                SharedPreferences.Editor se = sp.edit();
                if (se != null)
                {
                    se.putBoolean("notfound_" + filename, true);
                    se.apply();
                }
            }
        }
    }

    /**
     * Strictly greater, so a change and a save stamped in the same millisecond count as saved:
     * change 1000 and save 1000 give false, change 1001 and save 1000 give true.
     */
    private boolean hasChanges()
    {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Saves the current map under currentFileName; with an empty currentFileName startSaver does
     * nothing.
     */
    private void saveIfChanged()
    {
        if (hasChanges())
        {
            startSaver(currentFileName, cacheMap);
        }
    }

    /**
     * The map is registered under the filename before the saver starts, because the saver intent
     * carries only the filename. Example: while 'a' is saving, a second save of 'a' is dropped,
     * but a save of 'b' replaces savingFilename, so the later SAVED result for 'a' no longer
     * matches and the receiver ignores it.
     */
    private void startSaver(final String filename, final AudioCacheMap map)
    {
        if (filename != null && filename.length() > 0 && map != null && !filename.equals(savingFilename)) // !equals means it doesn't allow saving the same file to the queue multiple times
        {
            Intent cacheSaver = new Intent(this, AudioCacheSaver.class);
            registerCacheMap(filename, map);
            cacheSaver.putExtra("com.zenvifen.songs.PrincessShahrzad.extra.FILENAME", filename);
            savingFilename = filename;
            // startForegroundService lets the saver be started while the app is in the background
            // on Android 8 and later; the started service is then expected to call startForeground
            // promptly.
            ContextCompat.startForegroundService(this, cacheSaver);
        }
    }

    /**
     * Always saves the current cacheMap, even when filename differs from currentFileName; the map
     * is then also registered under that other name.
     */
    final void saveCache(String filename)
    {
        startSaver(filename, cacheMap);
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind returns a new ServiceBinder wrapping this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true makes the system call onRebind when clients bind again after all of them
        // have unbound.
        return true;
    }

    @Override
    public void onCreate()
    {
        // Sets up the broadcast manager, the network checker and the notification channel, makes
        // sure a usable map exists, and registers the four receivers; every later method relies on
        // localBroadcastManager being set here.
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        NetworkChecker.init(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from Android 8; the id audio_cache must match the one
        // used by getNotificationBuilder. Low importance, hidden on the lock screen, with no
        // badge, lights or vibration, so download progress stays quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel chan = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);

            chan.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            chan.setShowBadge(false);
            chan.enableLights(false);
            chan.enableVibration(false);

            notificationManager.createNotificationChannel(chan);
        }

        // A null map or the shared EMPTY placeholder is replaced with a fresh one, so the status
        // listener below is never attached to the shared EMPTY instance.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
            cacheMap = new AudioCacheMap(mapListener);

        // mapStatusListener is declared after cacheMap, so it was still null when the field
        // initializer built the map; it is attached here instead.
        cacheMap.statusListener = mapStatusListener;

        // Each receiver is registered only if not yet set, so a second onCreate does not register
        // it twice.
        if (downloaderReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.zenvifen.songs.PrincessShahrzad.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.zenvifen.songs.PrincessShahrzad.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.zenvifen.songs.PrincessShahrzad.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.zenvifen.songs.PrincessShahrzad.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.zenvifen.songs.PrincessShahrzad.FileDownloader.broadcast.ERROR");
            // Intents carrying CATEGORY_DEFAULT match a filter only if the filter lists that
            // category too.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
        }

        if (saverReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.zenvifen.songs.PrincessShahrzad.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.zenvifen.songs.PrincessShahrzad.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.zenvifen.songs.PrincessShahrzad.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Starting empty lets the first save of any filename through startSaver.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.zenvifen.songs.PrincessShahrzad.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.zenvifen.songs.PrincessShahrzad.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.zenvifen.songs.PrincessShahrzad.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.zenvifen.songs.PrincessShahrzad.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                // Starting empty lets the first load of any filename through startLoader.
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.zenvifen.songs.PrincessShahrzad.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.zenvifen.songs.PrincessShahrzad.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.zenvifen.songs.PrincessShahrzad.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
        }
    }

    @Override
    public void onDestroy()
    {
        // Receivers are unregistered first so no late broadcast reaches a handler after cacheMap
        // is set to null below.
        if (downloaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingFilename before saveIfChanged keeps a still-running save of the same
            // file from blocking the final save.
            savingFilename = "";
        }

        if (loaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Must run while cacheMap is still set, because startSaver ignores a null map.
        saveIfChanged();

        // The map may live on in the static registry, so its listeners are detached to stop it
        // calling back into this destroyed service.
        if (cacheMap != null)
        {
            cacheMap.statusListener = null;
            cacheMap.listener = null;
        }

        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Dispatches on the action string; START and SET_ITEM fall through doing nothing.
        String action = intent.getAction();
        if (action.equals("com.zenvifen.songs.PrincessShahrzad.AudioCache.action.START")); // currently nothing is done here
        else if (action.equals("com.zenvifen.songs.PrincessShahrzad.AudioCache.action.SAVE_CACHE"))
        {
            String filename = intent.getStringExtra("com.zenvifen.songs.PrincessShahrzad.extra.FILENAME");
            // A missing or empty filename extra falls back to currentFileName when one is set.
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0)
                filename = currentFileName;

            // Without ONLY_IF_CHANGED the save always starts; with it, only when hasChanges is
            // true.
            if (!intent.getBooleanExtra("com.zenvifen.songs.PrincessShahrzad.extra.ONLY_IF_CHANGED", false) || hasChanges())
                saveCache(filename);
        }
        else if (action.equals("com.zenvifen.songs.PrincessShahrzad.AudioCache.action.LOAD_CACHE"))
        {
            String filename =  intent.getStringExtra("com.zenvifen.songs.PrincessShahrzad.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0)
                filename = currentFileName;

            startLoader(filename);
        }
        else if (action.equals("com.zenvifen.songs.PrincessShahrzad.AudioCache.action.SET_ITEM")) ;
        else if (action.equals("com.zenvifen.songs.PrincessShahrzad.AudioCache.action.DOWNLOAD"))
        {
            // AUTOPLAY_INTENT is a PendingIntent sent once the file is downloaded; missing boolean
            // extras default to false.
            startDownload(intent.getStringExtra("com.zenvifen.songs.PrincessShahrzad.extra.FROM_URI"),
                    intent.getBooleanExtra("com.zenvifen.songs.PrincessShahrzad.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.zenvifen.songs.PrincessShahrzad.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.zenvifen.songs.PrincessShahrzad.extra.AUTOPLAY_INTENT"));
        }
        else if (action.equals("com.zenvifen.songs.PrincessShahrzad.AudioCache.action.DELETE")) delete(intent.getStringExtra("com.zenvifen.songs.PrincessShahrzad.extra.FROM_URI"));

        // START_NOT_STICKY: if the process is killed, the system does not recreate the service to
        // redeliver work.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    /**
     * One builder is created lazily and reused for every update: startDownload blanks its text
     * before startForeground, and the PROGRESS handler sets the file name and progress.
     * setOnlyAlertOnce keeps updates from alerting again, and setOngoing keeps the notification
     * from being swiped away.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null)
        {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;

    }

    /**
     * This and the accessors below guard against cacheMap being null after onDestroy and then fall
     * back to a neutral value: no change, an empty item, false or an empty path.
     */
    public final void setFlag(String url, boolean flag)
    {
        if (cacheMap != null) cacheMap.setFlag(url, flag);
    }

    public final void setProgress(String url, int progress)
    {
        if (cacheMap != null) cacheMap.setProgress(url, progress);
    }

    public final void setStatus(String url, CacheItem.Status status)
    {
        if (cacheMap != null) cacheMap.setStatus(url, status);
    }

    public final CacheItem getItem(String url)
    {
        if (cacheMap != null) return cacheMap.getItem(url);
        return CacheItem.empty();
    }

    public final boolean isDownloaded(String url)
    {
        if (cacheMap != null) return cacheMap.isDownloaded(url);
        return false;
    }

    public final boolean isCached(String url)
    {
        if (cacheMap != null) return cacheMap.isCached(url);
        return false;
    }

    public final String getPath(String url)
    {
        if (cacheMap != null) return cacheMap.getPath(url);
        return "";
    }

    /**
     * Plain download with no overwrite and no autoplay; see startDownload for the return value.
     */
    public final boolean download(String url) { return startDownload(url, false, false, null); }

    public final boolean delete(final String url)
    {
        // Deletion only proceeds for a non-empty url that the map holds as cached while
        // NetworkChecker reports a network; otherwise it returns false and nothing changes.
        if (cacheMap != null && url != null && url.length() > 0 && NetworkChecker.isAvailable() && cacheMap.isCached(url))
        {
            final String filePath = cacheMap.getPath(url);
            if (filePath != null && filePath.length() > 0)
            {
                final File f = new File(filePath);
                // When the file exists it is deleted in the background and the method returns true
                // before that finishes; the outcome reaches listeners later as a DELETED or ERROR
                // broadcast.
                if (f.exists())
                {
                    new FileDeleter(new FileDeleter.DeleteCallback()
                    {
                        @Override
                        public void onDeleteResult(boolean success)
                        {
                            if (success)
                            {
                                // Clearing the flag and setting READY lets the url be downloaded
                                // again. The accessors skip the map once onDestroy has cleared it.
                                setFlag(url, false);
                                setStatus(url, CacheItem.Status.READY);
                                broadcastDeleted(url, filePath);
                            }
                            else broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, filePath));
                        }
                    }).execute(filePath);

                    return true;
                }
                else
                {
                    // the file is already gone, only the map entry is reset
                    cacheMap.setFlag(url, false);
                    cacheMap.setStatus(url, CacheItem.Status.READY);
                }

                // true is returned whether the file is being deleted or was already gone; a cached
                // url with an empty path also returns true with nothing changed.
                return true;
            }

            return true;
        }

        return false;
    }

    /**
     * Returns true when the url is already pending, when its file is already cached and exists, or
     * when a download was started. Otherwise it returns false. Each download started counts one
     * active download and shows the foreground notification.
     */
    public final boolean startDownload(String url, boolean overwrite, boolean autoPlay, PendingIntent autoPlayPending)
    {
        // A pending url returns true at once, with no second download and no change to
        // activeDownloads.
        if (isPending(url)) return true; // already being downloaded

        if (cacheMap != null && url != null && url.length() > 0)
        {
            // overwrite skips this check, so a cached file is downloaded again.
            if (!overwrite && cacheMap.isCached(url))
            {
                String path = cacheMap.getPath(url);
                File f = new File(path);
                if (f.exists())
                {
                    // Cached and present on disk: the item is set READY and ALREADY_IN_CACHE is
                    // broadcast, with no download started and no notification shown. A cached url
                    // whose file is missing falls through to a fresh download.
                    cacheMap.setStatus(url, CacheItem.Status.READY);

                    Intent dbItem = new Intent();
                    dbItem.setAction("com.zenvifen.songs.PrincessShahrzad.AudioCache.broadcast.ALREADY_IN_CACHE");
                    dbItem.addCategory(Intent.CATEGORY_DEFAULT);
                    dbItem.putExtra("com.zenvifen.songs.PrincessShahrzad.extra.FROM_URI", url);
                    dbItem.putExtra("com.zenvifen.songs.PrincessShahrzad.extra.TO_PATH", path);
                    localBroadcastManager.sendBroadcast(dbItem);
                    return true;
                }
            }

            // With no network nothing is queued and the method falls through to return false.
            if(NetworkChecker.isAvailable())
            {
                cacheMap.setStatus(url, CacheItem.Status.QUEUED);

                // The map's directory is created before the target path is built; the result of
                // mkdirs is not checked.
                new File(cacheMap.getDirectory()).mkdirs();
                // The generated name is stored in the map first, so getPath below yields the full
                // TO_PATH the downloader writes to.
                String filename = cacheMap.generateFilename(url);
                cacheMap.setFilename(url, filename);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.zenvifen.songs.PrincessShahrzad.extra.FROM_URI", url);
                intent.putExtra("com.zenvifen.songs.PrincessShahrzad.extra.TO_PATH", cacheMap.getPath(url));
                intent.putExtra("com.zenvifen.songs.PrincessShahrzad.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.zenvifen.songs.PrincessShahrzad.extra.AUTOPLAY", autoPlay);
                // Tags the download with the cache file that is current now; if the current file
                // changes before it finishes, FileDownloaderReceiver sees a mismatch and passes
                // the result to AudioCacheUpdater.
                intent.putExtra("com.zenvifen.songs.PrincessShahrzad.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.zenvifen.songs.PrincessShahrzad.extra.TIMESTAMP", System.currentTimeMillis());

                if (autoPlayPending != null) intent.putExtra("com.zenvifen.songs.PrincessShahrzad.extra.AUTOPLAY_INTENT", autoPlayPending);

                intent.putExtra("com.zenvifen.songs.PrincessShahrzad.extra.OVERWRITE", false);

                ArrayList<String> exclusions = new ArrayList<>();
                exclusions.add("text/html");
                intent.putStringArrayListExtra("com.zenvifen.songs.PrincessShahrzad.extra.UNACCEPTABLE_MIME_TYPES", exclusions);

                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();

                // The count is raised before startForeground, and every download reuses the same
                // notification id, so the one notification is replaced rather than duplicated.
                activeDownloads++;
                startForeground(R.id.audio_download_notification, notification);

                startService(intent);
                // Marking the url pending makes a repeated request return early at the first check
                // of this method.
                addPendingUrl(url);

                return true;
            }
        }

        return false;
    }

    private void addPendingUrl(String url)
    {
        // ArraySet keeps one copy of each url and is created on first use.
        if (pendingUrls == null) pendingUrls = new ArraySet<>();
        pendingUrls.add(url); // if it already exist, it won't add it again
    }

    final boolean isPending(String url)
    {
        // False when the set is null, so callers need no null check before asking.
        return pendingUrls != null && url != null && pendingUrls.contains(url);
    }

    /**
     * If the registry has no map for filename, a fresh empty map becomes current, is registered,
     * and a load starts. If one exists, it gets this service's listeners and becomes current; with
     * update set and a different map, merge is first called on it with the previous cacheMap.
     * Example: current 'a', setCurrentFile('b', false) finds nothing, registers an empty map and
     * loads 'b'; the later LOADED for 'b' calls setCurrentFile('b', true), which takes the map
     * then registered for 'b'.
     */
    final void setCurrentFile(String filename, boolean update)
    {
        AudioCacheMap map = getCacheMap(filename);
        if (map == null)
        {
            cacheMap = new AudioCacheMap(mapListener);
            cacheMap.statusListener = mapStatusListener;
            registerCacheMap(filename, cacheMap);
            startLoader(filename);
        }
        else
        {
            map.listener = mapListener;
            map.statusListener = mapStatusListener;
            if (update && cacheMap != null && map != cacheMap) map.merge(cacheMap);
            cacheMap = map;
        }

        currentFileName = filename;
    }

    final void startLoader(String filename)
    {
        // Loads start with startService, while saves use startForegroundService; a second request
        // for the file already loading is dropped.
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename))
        {
            Intent cacheLoader = new Intent(this, AudioCacheLoader.class);
            cacheLoader.putExtra("com.zenvifen.songs.PrincessShahrzad.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(cacheLoader);
            if (filename.equals(pendingLoadFileName)) pendingLoadFileName = ""; // the pending request for this file is no longer needed
        }
    }

    /**
     * DOWNLOADED carries the url and the local path of its file.
     */
    final void broadcastDownloaded(String url, String filename)
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.zenvifen.songs.PrincessShahrzad.AudioCache.broadcast.DOWNLOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        broadcast.putExtra("com.zenvifen.songs.PrincessShahrzad.extra.FROM_URI", url);
        broadcast.putExtra("com.zenvifen.songs.PrincessShahrzad.extra.TO_PATH", filename);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Also used by mapListener, which passes the map's filename argument as FROM_URI.
     */
    final void broadcastDeleted(String url, String filename)
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.zenvifen.songs.PrincessShahrzad.AudioCache.broadcast.DELETED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        broadcast.putExtra("com.zenvifen.songs.PrincessShahrzad.extra.FROM_URI", url);
        broadcast.putExtra("com.zenvifen.songs.PrincessShahrzad.extra.TO_PATH", filename);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastLoaded(String filename)
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.zenvifen.songs.PrincessShahrzad.AudioCache.broadcast.LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        broadcast.putExtra("com.zenvifen.songs.PrincessShahrzad.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastCancelled(String filename)
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.zenvifen.songs.PrincessShahrzad.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        broadcast.putExtra("com.zenvifen.songs.PrincessShahrzad.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Error without details: FILE is set to an empty string so receivers always find the extra.
     */
    final void broadcastError()
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.zenvifen.songs.PrincessShahrzad.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        broadcast.putExtra("com.zenvifen.songs.PrincessShahrzad.extra.FILE", "");
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * FILE carries the url or filename the error is about, next to the message text.
     */
    final void broadcastErrorMessage(String url, String errorMessage)
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.zenvifen.songs.PrincessShahrzad.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        broadcast.putExtra("com.zenvifen.songs.PrincessShahrzad.extra.ERROR_MESSAGE", errorMessage);
        broadcast.putExtra("com.zenvifen.songs.PrincessShahrzad.extra.FILE", url);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    // updates the map for downloads of the current cache file or of urls the map knows,
    // and hands finished downloads of other cache files to the updater
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String audioCacheFilename = intent.getStringExtra("com.zenvifen.songs.PrincessShahrzad.extra.AUDIO_CACHE_FILENAME"); // the audio cache file the download belongs to
            boolean isCurrent = audioCacheFilename != null && audioCacheFilename.equals(currentFileName); // whether the download belongs to the current audio cache file

            // DOWNLOADING is handled only for the current file or for urls the map already reports
            // as downloaded; it marks the url DOWNLOADING and pending without raising
            // activeDownloads, so a later result lowers a count that is clamped at zero.
            if ("com.zenvifen.songs.PrincessShahrzad.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String fromUri = intent.getStringExtra("com.zenvifen.songs.PrincessShahrzad.extra.FROM_URI");
                // Each early return leaves onReceive entirely; the action branches are exclusive,
                // so no other branch is skipped.
                if (fromUri == null || fromUri.length() == 0) return;
                if (!(isCurrent || cacheMap.isDownloaded(fromUri))) return;

                String filePath = intent.getStringExtra("com.zenvifen.songs.PrincessShahrzad.extra.TO_PATH");
                cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                addPendingUrl(fromUri);

                Intent dbItem = new Intent();
                dbItem.setAction("com.zenvifen.songs.PrincessShahrzad.AudioCache.broadcast.DOWNLOADING");
                dbItem.addCategory(Intent.CATEGORY_DEFAULT);
                dbItem.putExtra("com.zenvifen.songs.PrincessShahrzad.extra.FROM_URI", fromUri);
                dbItem.putExtra("com.zenvifen.songs.PrincessShahrzad.extra.TO_PATH", filePath);
                localBroadcastManager.sendBroadcast(dbItem);
            }

            // Starts a new if, not else if; since the action differs from DOWNLOADING, at most one
            // branch runs.
            if ("com.zenvifen.songs.PrincessShahrzad.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.zenvifen.songs.PrincessShahrzad.extra.FROM_URI");
                if (fromUri == null || fromUri.length() == 0) return;
                // Both this block and the updater hand-off below can run for one broadcast: a
                // download tagged with another cache file whose url the current map also reports
                // as downloaded updates both.
                if (isCurrent || cacheMap.isDownloaded(fromUri))
                {
                    String filePath = intent.getStringExtra("com.zenvifen.songs.PrincessShahrzad.extra.TO_PATH");
                    cacheMap.setFlag(fromUri, true);
                    cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

                    boolean autoPlay = intent.getBooleanExtra("com.zenvifen.songs.PrincessShahrzad.extra.AUTOPLAY", false);
                    if (autoPlay)
                    {
                        PendingIntent autoPlayPending = intent.getParcelableExtra("com.zenvifen.songs.PrincessShahrzad.extra.AUTOPLAY_INTENT");
                        // The autoplay PendingIntent is sent only when AUTOPLAY is true and the
                        // intent is present; a cancelled PendingIntent is ignored.
                        if (autoPlayPending != null) try
                        {
                            autoPlayPending.send();
                        }
                        catch (PendingIntent.CanceledException e)
                        {
                            ;
                        }
                    }

                    // Read before the url is removed from pendingUrls below, since isPending would
                    // be false afterwards.
                    boolean updateActiveCount = isCurrent || isPending(fromUri);
                    if (pendingUrls != null)
                    {
                        pendingUrls.remove(fromUri);
                        if (pendingUrls.isEmpty()) pendingUrls = null;
                    }
                    broadcastDownloaded(fromUri, filePath);
                    if (updateActiveCount)
                    {
                        activeDownloads--;
                        // Clamped because DOWNLOADING can mark urls pending without counting them.
                        // When the last download ends, a changed map is saved and
                        // stopForeground(true) removes the notification.
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

                if (!isCurrent) // the download belongs to another cache file, the updater writes it there
                {
                    String filePath = intent.getStringExtra("com.zenvifen.songs.PrincessShahrzad.extra.TO_PATH");
                    // All three values must be non-empty, as the updater intent needs the cache
                    // file, the key and the path.
                    if (audioCacheFilename != null && !audioCacheFilename.isEmpty() && fromUri != null && !fromUri.isEmpty() && filePath != null && !filePath.isEmpty())
                    {
                        Intent updaterIntent = new Intent("com.zenvifen.songs.PrincessShahrzad.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                        // The original downloader extras, autoplay ones included, are copied over,
                        // then the cache file, key and path are set under the updater's own extra
                        // names.
                        updaterIntent.putExtras(intent.getExtras());
                        updaterIntent.putExtra("com.zenvifen.songs.PrincessShahrzad.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                        updaterIntent.putExtra("com.zenvifen.songs.PrincessShahrzad.extra.KEY", fromUri);
                        updaterIntent.putExtra("com.zenvifen.songs.PrincessShahrzad.extra.PATH", filePath);
                        ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                    }
                }
            }
            else if ("com.zenvifen.songs.PrincessShahrzad.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String fromUri = intent.getStringExtra("com.zenvifen.songs.PrincessShahrzad.extra.FROM_URI");
                if (fromUri == null || fromUri.length() == 0) return;
                if (isCurrent || cacheMap.isDownloaded(fromUri))
                {
                    long progress = intent.getLongExtra("com.zenvifen.songs.PrincessShahrzad.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.zenvifen.songs.PrincessShahrzad.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.zenvifen.songs.PrincessShahrzad.extra.TO_PATH");
                    String filename = "";
                    if (toPath != null)
                    {
                        // show only the file name part of the path
                        filename = toPath;
                        // Keeps only the part after the last '/' or, failing that, the last
                        // backslash: '/sdcard/cache/song.mp3' shows as 'song.mp3'; a name with no
                        // separator is shown whole.
                        int idx = filename.lastIndexOf('/');
                        if (idx < 0) idx = filename.lastIndexOf('\\');
                        if (idx >= 0) filename = filename.substring(idx + 1);
                    }
                    Notification notification = getNotificationBuilder().setContentText(filename)
                            .setProgress((int) total, (int) progress, false)
                            .build();

                    // Same id as startForeground, so the foreground notification is updated in
                    // place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            else if ("com.zenvifen.songs.PrincessShahrzad.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.zenvifen.songs.PrincessShahrzad.extra.FROM_URI");
                if (fromUri == null || fromUri.length() == 0) return;
                if (isCurrent || cacheMap.isDownloaded(fromUri))
                {
                    cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
                    if (isCurrent || isPending(fromUri))
                    {
                        if (pendingUrls != null)
                        {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) pendingUrls = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.zenvifen.songs.PrincessShahrzad.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("com.zenvifen.songs.PrincessShahrzad.extra.FROM_URI");
                if (fromUri == null || fromUri.length() == 0) return;
                if (isCurrent || cacheMap.isDownloaded(fromUri))
                {
                    cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);

                    // A non-empty message is passed on with the url as FILE; otherwise the generic
                    // error broadcast goes out with an empty FILE.
                    String errorMessage = intent.getStringExtra("com.zenvifen.songs.PrincessShahrzad.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0)
                    {
                        Intent dbItem = new Intent();
                        dbItem.setAction("com.zenvifen.songs.PrincessShahrzad.AudioCache.broadcast.ERROR");
                        dbItem.addCategory(Intent.CATEGORY_DEFAULT);
                        dbItem.putExtra("com.zenvifen.songs.PrincessShahrzad.extra.ERROR_MESSAGE", errorMessage);
                        dbItem.putExtra("com.zenvifen.songs.PrincessShahrzad.extra.FILE", fromUri);
                        localBroadcastManager.sendBroadcast(dbItem);
                    }
                    else broadcastError();

                    // Same release as for a cancel: the url leaves pendingUrls and the count
                    // drops, saving and leaving the foreground at zero.
                    if (isCurrent || isPending(fromUri))
                    {
                        if (pendingUrls != null)
                        {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) pendingUrls = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles saver results only for the filename in savingFilename, so results of a save that was
     * since replaced are dropped. Each outcome clears savingFilename and starts any waiting load;
     * only SAVED stamps lastSaveTime, so after a cancel or error the map stays changed.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.zenvifen.songs.PrincessShahrzad.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String filename = intent.getStringExtra("com.zenvifen.songs.PrincessShahrzad.extra.FILENAME");
                if (filename == null || !filename.equals(savingFilename)) return;
                lastSaveTime = System.currentTimeMillis(); // cache map is saved, so it has no unsaved changes

                // The saver's result is re-announced as the service's own SAVED broadcast for the
                // same filename.
                Intent dbItem = new Intent();
                dbItem.setAction("com.zenvifen.songs.PrincessShahrzad.AudioCache.broadcast.SAVED");
                dbItem.addCategory(Intent.CATEGORY_DEFAULT);
                dbItem.putExtra("com.zenvifen.songs.PrincessShahrzad.extra.FILENAME", filename);
                localBroadcastManager.sendBroadcast(dbItem);
                savingFilename = "";
                if (pendingLoadFileName != null && pendingLoadFileName.length() > 0)
                {
                    startLoader(pendingLoadFileName);
                    pendingLoadFileName = "";
                }
            }
            else if ("com.zenvifen.songs.PrincessShahrzad.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.zenvifen.songs.PrincessShahrzad.extra.FILENAME");
                if (filename == null || !filename.equals(savingFilename)) return;
                // Cancel and error send the service's own broadcasts and then release the same
                // state as SAVED.
                broadcastCancelled(filename);
                savingFilename = "";
                if (pendingLoadFileName != null && pendingLoadFileName.length() > 0)
                {
                    startLoader(pendingLoadFileName);
                    pendingLoadFileName = "";
                }
            }
            else if ("com.zenvifen.songs.PrincessShahrzad.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.zenvifen.songs.PrincessShahrzad.extra.FILENAME");
                if (filename == null || !filename.equals(savingFilename)) return;
                broadcastError();
                savingFilename = "";
                if (pendingLoadFileName != null && pendingLoadFileName.length() > 0 )
                {
                    startLoader(pendingLoadFileName);
                    pendingLoadFileName = "";
                }
            }
        }
    }

    /**
     * Handles loader results. A normal LOADED applies only to the current file; a MERGE_AND_DELETE
     * load folds another cache file into the current map. Cancel, not-found and error are reported
     * only for the load held in loadingFilename.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.zenvifen.songs.PrincessShahrzad.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("com.zenvifen.songs.PrincessShahrzad.extra.FILENAME");
                if (filename != null && filename.length() > 0)
                {
                    if (intent.getBooleanExtra("com.zenvifen.songs.PrincessShahrzad.extra.MERGE_AND_DELETE", false))
                    {
                        // merge the loaded map into the current one, then delete its file
                        boolean updated = false;
                        // A merge of the current file into itself is skipped, and then nothing is
                        // broadcast.
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFileName))
                        {
                            // The loaded map is taken from the registry under its own name; once
                            // current, it is registered under currentFileName, so that name now
                            // refers to the merged map.
                            AudioCacheMap map = getCacheMap(filename);
                            if (map != null)
                            {
                                map.listener = mapListener;
                                map.statusListener = mapStatusListener;
                                if (map != cacheMap && cacheMap != null) map.merge(cacheMap);
                                cacheMap = map;
                                registerCacheMap(currentFileName, cacheMap);

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory; the deletion result is ignored.
                                File f = getFileStreamPath(filename);
                                String filePath = f.getAbsolutePath();
                                if (f.exists())
                                {
                                    new FileDeleter(new FileDeleter.DeleteCallback()
                                    {
                                        @Override
                                        public void onDeleteResult(boolean success)
                                        {
                                            // the result is ignored
                                        }
                                    }).execute(filePath);
                                }

                                // Once merged, the file is flagged as not found and dropped from
                                // the registry, so isNotFound reports it and getCacheMap no longer
                                // returns it.
                                markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0 && cacheMaps != null) cacheMaps.remove(filename);
                                updated = true;
                            }
                        }

                        if (updated)
                        {
                            // The merged map counts as changed, so the next saveIfChanged writes
                            // it under currentFileName; the LOADED broadcast names the merged
                            // file, not the current one.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                    else
                    {
                        // A plain LOADED for any other filename is ignored here. For the current
                        // file, setCurrentFile with update true picks up the registered map and,
                        // if it differs from cacheMap, calls merge on it with cacheMap first.
                        if (filename.equals(currentFileName))
                        {
                            setCurrentFile(filename, true);

                            if (filename.equals(pendingLoadFileName)) pendingLoadFileName = "";
                            // The loaded map counts as unsaved, so a later saveIfChanged writes it
                            // back.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            // Cleared last, so a new load of this file is accepted again.
                            loadingFilename = "";
                        }
                    }
                }
            }
            else if ("com.zenvifen.songs.PrincessShahrzad.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.zenvifen.songs.PrincessShahrzad.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename))
                {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            else if ("com.zenvifen.songs.PrincessShahrzad.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String filename = intent.getStringExtra("com.zenvifen.songs.PrincessShahrzad.extra.FILENAME");
                // For a merge request, a missing file is only flagged in preferences and nothing
                // is broadcast.
                if (intent.getBooleanExtra("com.zenvifen.songs.PrincessShahrzad.extra.MERGE_AND_DELETE", false))
                {
                    markNotFound(AudioCacheService.this, filename);
                    return;
                }
                if (filename != null && filename.equals(loadingFilename))
                {
                    broadcastError();
                    loadingFilename = "";
                }
            }
            else if ("com.zenvifen.songs.PrincessShahrzad.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.zenvifen.songs.PrincessShahrzad.extra.FILENAME");
                // Errors of merge requests are dropped without a broadcast.
                if (intent.getBooleanExtra("com.zenvifen.songs.PrincessShahrzad.extra.MERGE_AND_DELETE", false)) return;
                if (filename != null && filename.equals(loadingFilename))
                {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Results from AudioCacheUpdater for downloads handed off by FileDownloaderReceiver. Only urls
     * still pending lower activeDownloads; SAVED also broadcasts DOWNLOADED whether or not the url
     * was pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.zenvifen.songs.PrincessShahrzad.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String url = intent.getStringExtra("com.zenvifen.songs.PrincessShahrzad.extra.KEY");
                if (url != null && url.length() > 0)
                {
                    String path = intent.getStringExtra("com.zenvifen.songs.PrincessShahrzad.extra.PATH");

                    // Sends the autoplay PendingIntent when this broadcast carries AUTOPLAY true
                    // and the intent; a cancelled one is ignored.
                    boolean autoPlay = intent.getBooleanExtra("com.zenvifen.songs.PrincessShahrzad.extra.AUTOPLAY", false);
                    if (autoPlay)
                    {
                        PendingIntent autoPlayPending = intent.getParcelableExtra("com.zenvifen.songs.PrincessShahrzad.extra.AUTOPLAY_INTENT");
                        if (autoPlayPending != null) try
                        {
                            autoPlayPending.send();
                        } catch (PendingIntent.CanceledException ex)
                        {
                            ;
                        }
                    }

                    if (isPending(url))
                    {
                        // isPending returned true, so pendingUrls is not null at this point.
                        pendingUrls.remove(url);
                        if (pendingUrls != null && pendingUrls.isEmpty()) pendingUrls = null;
                        broadcastDownloaded(url, path);
                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }

                    }
                    else broadcastDownloaded(url, path);
                }
            }
            else if ("com.zenvifen.songs.PrincessShahrzad.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String url = intent.getStringExtra("com.zenvifen.songs.PrincessShahrzad.extra.KEY");
                // Cancel and error from the updater only release a pending url and its count; no
                // broadcast is sent.
                if (url != null && url.length() > 0 && isPending(url))
                {
                    pendingUrls.remove(url);
                    if (pendingUrls != null && pendingUrls.isEmpty()) pendingUrls = null;
                    activeDownloads--;
                    if (activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            else if ("com.zenvifen.songs.PrincessShahrzad.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String url = intent.getStringExtra("com.zenvifen.songs.PrincessShahrzad.extra.KEY");
                if (url != null && url.length() > 0 && isPending(url))
                {
                    pendingUrls.remove(url);
                    if (pendingUrls != null && pendingUrls.isEmpty()) pendingUrls = null;
                    activeDownloads--;
                    if (activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Attached to each map this service makes current. Every status change stamps lastChangeTime,
     * so hasChanges becomes true, then goes out as STATUS_CHANGE with the status name and url
     * before reaching the optional listener; status must not be null, since name() is called on
     * it.
     */
    private ItemListener mapStatusListener = new ItemListener()
    {
        @Override
        public void onStatusChanged(String url, CacheItem.Status status)
        {
            lastChangeTime = System.currentTimeMillis();
            Intent statusChanged = new Intent();
            statusChanged.setAction("com.zenvifen.songs.PrincessShahrzad.AudioCache.broadcast.STATUS_CHANGE");
            statusChanged.addCategory(Intent.CATEGORY_DEFAULT);
            statusChanged.putExtra("com.zenvifen.songs.PrincessShahrzad.extra.STATUS", status.name());
            statusChanged.putExtra("com.zenvifen.songs.PrincessShahrzad.extra.FILE", url);
            localBroadcastManager.sendBroadcast(statusChanged);

            if (listener != null) listener.onStatusChanged(url, status);
        }
    };
}
