/*
 * Holds one CacheItem per url in a concurrent map. The private item() creates entries when a url
 * is first written, while getItem never adds one. The setters update a single field of the url's
 * item, and setStatus also notifies statusListener. Files live in the public Music folder and are
 * named from the url, with a numbered suffix when another url already uses the name. write and
 * read share a record layout, and merge folds a read map into this one.
 */
package com.zenvifen.songs.PrincessShahrzad;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache's items by url. The saver, loader and updater write and read it as an app file.
 */
public class AudioCacheMap
{
    public interface MapListener
    {
        void onDeleteResult(String url, String path, boolean deleted);
    }

    /**
     * A shared map with no delete listener.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    ItemListener statusListener; // told of every status change
    MapListener listener; // told of the files that a merge deletes
    /**
     * Concurrent, so iteration in write, merge and isTakenByOther does not throw when the map
     * changes at the same time.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    AudioCacheMap(MapListener listener)
    {
        this.listener = listener;
    }

    /**
     * Creates and stores an empty item for an unknown url, so every setter also works on a new
     * url.
     */
    private CacheItem item(String url)
    {
        CacheItem item = items.get(url);
        if (item == null)
        {
            item = CacheItem.empty();
            items.put(url, item);
        }
        return item;
    }

    void setFlag(String url, boolean flag)
    {
        item(url).flag = flag;
    }

    void setProgress(String url, int progress)
    {
        item(url).progress = progress;
    }

    void setStatus(String url, CacheItem.Status status)
    {
        item(url).status = status;
        if (statusListener != null) statusListener.onStatusChanged(url, status);
    }

    void setFilename(String url, String filename)
    {
        item(url).filename = filename;
    }

    /**
     * An unknown url gives an empty item, which is not added to the map.
     */
    CacheItem getItem(String url)
    {
        CacheItem item = url != null ? items.get(url) : null;
        return item != null ? item : CacheItem.empty();
    }

    boolean isCached(String url)
    {
        return getItem(url).flag;
    }

    // whether the map knows the url
    boolean isDownloaded(String url)
    {
        return url != null && items.containsKey(url);
    }

    String getPath(String url)
    {
        String filename = getItem(url).filename;
        // An empty or null filename means there is no file, returned as "" rather than the
        // folder's path.
        if (filename == null || filename.length() == 0) return "";
        return new File(getDirectory(), filename).getPath();
    }

    String getDirectory()
    {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getPath();
    }

    /**
     * The url's last path segment, numbered before its extension when another url has that name,
     * e.g. "song-1.mp3".
     */
    String generateFilename(String url)
    {
        String name = Uri.parse(url).getLastPathSegment();
        // A url with no path segment is named "audio".
        if (name == null || name.length() == 0) name = "audio";
        int dot = name.lastIndexOf('.');
        // Because dot > 0 is required, a name that starts with its only dot, such as ".mp3", stays
        // whole with no extension.
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        String filename = name;
        // Tries "song.mp3", then "song-1.mp3", "song-2.mp3" and so on until no other url holds the
        // name. The url's own current name does not count as taken.
        for (int n = 1; isTakenByOther(url, filename); n++) filename = base + "-" + n + extension;
        return filename;
    }

    private boolean isTakenByOther(String url, String filename)
    {
        for (Map.Entry<String, CacheItem> entry : items.entrySet())
        {
            if (!entry.getKey().equals(url) && filename.equals(entry.getValue().filename)) return true;
        }
        return false;
    }

    /**
     * Takes the other map's items for the urls this one lacks or has not cached. Where both hold
     * a different file for a url, the other's file is deleted and reported to the listener.
     */
    void merge(AudioCacheMap other)
    {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet())
        {
            final String url = entry.getKey();
            CacheItem theirs = entry.getValue();
            CacheItem mine = items.get(url);
            // A cached entry replaces an uncached or absent one. An uncached entry from the other
            // map never overrides, and two cached entries with the same path leave this map as it
            // is.
            if (mine == null || (theirs.flag && !mine.flag)) items.put(url, theirs);
            else if (theirs.flag && !other.getPath(url).equals(getPath(url)))
            {
                final String path = other.getPath(url);
                // The delete runs as an AsyncTask, so the listener hears the result later on the
                // main thread. url and path are final so the callback can use them.
                new FileDeleter(new FileDeleter.DeleteCallback()
                {
                    @Override
                    public void onDeleteResult(boolean success)
                    {
                        if (listener != null) listener.onDeleteResult(url, path, success);
                    }
                }).execute(path);
            }
        }
    }

    void write(Context context, String filename) throws IOException
    {
        // Copies the map first, so the count written matches the records that follow even if items
        // change meanwhile.
        Map<String, CacheItem> snapshot = new HashMap<>(items);
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)));
        try
        {
            // Layout: item count, then for each item its url, status name, flag, progress and
            // filename. read() expects exactly this order.
            out.writeInt(snapshot.size());
            for (Map.Entry<String, CacheItem> entry : snapshot.entrySet())
            {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.status.name());
                out.writeBoolean(item.flag);
                out.writeInt(item.progress);
                out.writeUTF(item.filename);
            }
        }
        finally
        {
            out.close();
        }
    }

    /**
     * A missing file throws FileNotFoundException.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException
    {
        AudioCacheMap map = new AudioCacheMap(null);
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
        try
        {
            for (int i = in.readInt(); i > 0; i--)
            {
                // item() creates the entry, so a url that appears twice in the file keeps its last
                // record.
                CacheItem item = map.item(in.readUTF());
                // valueOf throws IllegalArgumentException for an unknown status name, which is
                // rethrown below as an IOException.
                item.status = CacheItem.Status.valueOf(in.readUTF());
                item.flag = in.readBoolean();
                item.progress = in.readInt();
                item.filename = in.readUTF();
            }
        }
        catch (IllegalArgumentException e)
        {
            throw new IOException(e);
        }
        finally
        {
            in.close();
        }
        return map;
    }
}
