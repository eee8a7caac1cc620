/*
 * Streams one HTTP response into a file on the IntentService worker thread and reports each stage
 * by local broadcast. DOWNLOADING comes first, then PROGRESS at most about every 500 ms and at the
 * end, then DOWNLOADED, ERROR or CANCELLED. A non-2xx code or a refused content type ends the
 * request with ERROR before the file is opened. The static broadcast helper is shared with the
 * cache services, so every answer repeats its request's extras.
 */
package com.zenvifen.songs.PrincessShahrzad;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI into TO_PATH, one request at a time. Every broadcast carries the request's
 * extras, so receivers know which download and which cache file it is about.
 */
public class FileDownloader extends IntentService
{
    private volatile boolean stopped; // set when the service is stopped, which ends the download

    public FileDownloader()
    {
        super("FileDownloader");
    }

    @Override
    public void onDestroy()
    {
        stopped = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null) return;
        String fromUri = intent.getStringExtra("com.zenvifen.songs.PrincessShahrzad.extra.FROM_URI");
        File file = new File(intent.getStringExtra("com.zenvifen.songs.PrincessShahrzad.extra.TO_PATH"));
        String accept = intent.getStringExtra("com.zenvifen.songs.PrincessShahrzad.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.zenvifen.songs.PrincessShahrzad.extra.UNACCEPTABLE_MIME_TYPES");

        // Sent before connecting, so listeners learn of the start even if the connection fails.
        broadcast("DOWNLOADING", intent);
        HttpURLConnection connection = null;
        try
        {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            if (accept != null) connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            // Only 2xx codes count as success. A 404, for example, answers ERROR with "HTTP 404"
            // as the reason.
            if (code < 200 || code > 299)
            {
                broadcastError(intent, "HTTP " + code);
                return;
            }
            String type = connection.getContentType();
            // Compares the bare type, so "text/html; charset=utf-8" is matched as "text/html".
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim()))
            {
                broadcastError(intent, type);
                return;
            }

            // This is -1 when the server sends no length. Progress then never equals total, and
            // updates come only by time.
            long total = connection.getContentLengthLong();
            long progress = 0;
            long lastProgressTime = 0;
            byte[] buffer = new byte[8192];
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try
            {
                for (int n = in.read(buffer); n >= 0; n = in.read(buffer))
                {
                    // Checked once per 8 KB chunk. On a stop the output is closed here so the
                    // partial file can be deleted, and the finally block closes the streams again.
                    if (stopped)
                    {
                        out.close();
                        file.delete();
                        broadcast("CANCELLED", intent);
                        return;
                    }
                    out.write(buffer, 0, n);
                    progress += n;
                    long now = System.currentTimeMillis();
                    // Sends at most one PROGRESS per 500 ms. The first chunk always sends one
                    // because lastProgressTime starts at 0, and a known total forces one at the
                    // end.
                    if (now - lastProgressTime >= 500 || progress == total)
                    {
                        lastProgressTime = now;
                        // The byte counts go on a copy of the request, so later broadcasts carry
                        // the request unchanged.
                        broadcast("PROGRESS", new Intent(intent)
                                .putExtra("com.zenvifen.songs.PrincessShahrzad.extra.PROGRESS_BYTES", progress)
                                .putExtra("com.zenvifen.songs.PrincessShahrzad.extra.TOTAL_BYTES", total));
                    }
                }
            }
            finally
            {
                out.close();
                in.close();
            }
            broadcast("DOWNLOADED", intent);
        }
        catch (IOException e)
        {
            // Any I/O failure removes the partial file before it is reported.
            file.delete();
            broadcastError(intent, e.toString());
        }
        finally
        {
            if (connection != null) connection.disconnect();
        }
    }

    private void broadcastError(Intent request, String reason)
    {
        // The reason is wrapped in the download_failed string and added as ERROR_MESSAGE on a copy
        // of the request.
        broadcast("ERROR", new Intent(request).putExtra("com.zenvifen.songs.PrincessShahrzad.extra.ERROR_MESSAGE",
                getString(R.string.download_failed, reason)));
    }

    private void broadcast(String name, Intent request)
    {
        broadcast(this, "com.zenvifen.songs.PrincessShahrzad.FileDownloader.broadcast." + name, request);
    }

    /**
     * Sends a local broadcast with all the extras of the request it answers. The cache's other
     * services answer this way too.
     */
    static void broadcast(Context context, String action, Intent request)
    {
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // putExtras copies every extra of the request, so a PROGRESS answer also carries FROM_URI
        // and TO_PATH.
        broadcast.putExtras(request);
        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcast);
    }
}
