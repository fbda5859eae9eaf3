/*
 * Each request runs on the IntentService worker thread. Bytes go first into a sibling file named
 * toPath plus ".part", and that file is renamed onto toPath only when the copy ended without the
 * stopped flag being raised; CacheHelperService.onDestroy raises that flag. Every refusal and
 * every failure is an IOException, so a single catch deletes the part file and reports ERROR with
 * the exception's message.
 */
package com.velnovex.LaguBCLTerbaruOffline;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

/**
 * Downloads EXTRA_FROM_URI into EXTRA_TO_PATH with the request's Accept header. An answer that is
 * not 2xx, or whose content type is one of UNACCEPTABLE_MIME_TYPES, is refused, and a file that
 * exists is replaced only with EXTRA_OVERWRITE. It broadcasts DOWNLOADING, PROGRESS, then
 * DOWNLOADED, ERROR (with EXTRA_ERROR_MESSAGE) or, when it is stopped first, CANCELLED; each
 * broadcast carries the request's extras. No partial file is left behind.
 */
public class FileDownloader extends CacheHelperService {
    private static final String BROADCAST = "com.velnovex.LaguBCLTerbaruOffline.FileDownloader.broadcast.";

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        File file = new File(toPath);
        File partFile = new File(toPath + ".part");
        // This is sent before any check, so a listener sees DOWNLOADING even for a request that
        // fails at once.
        broadcast(BROADCAST + "DOWNLOADING", intent);

        try {
            // The refusal comes before connecting, so an existing file stays untouched; the catch
            // deletes only the part file.
            if (file.exists() && !intent.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false)) {
                throw new IOException("File exists: " + toPath);
            }

            URLConnection connection = new URL(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI)).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra("com.velnovex.LaguBCLTerbaruOffline.extra.ACCEPT_HEADER"));
            if (connection instanceof HttpURLConnection) {
                HttpURLConnection http = (HttpURLConnection) connection;
                // Integer division keeps the class of the code: 200 to 299 pass, while 404 gives 4
                // and throws.
                if (http.getResponseCode() / 100 != 2) {
                    throw new IOException("HTTP " + http.getResponseCode() + " " + http.getResponseMessage());
                }
            }
            String contentType = connection.getContentType();
            ArrayList<String> unacceptableTypes = intent.getStringArrayListExtra("com.velnovex.LaguBCLTerbaruOffline.extra.UNACCEPTABLE_MIME_TYPES");
            // Only the media type is compared: "text/html; charset=utf-8" becomes "text/html", so
            // list entries must be lowercase and carry no parameters. A missing content type or a
            // missing list lets the download go on.
            if (contentType != null && unacceptableTypes != null
                    && unacceptableTypes.contains(contentType.split(";")[0].trim().toLowerCase())) {
                throw new IOException("Unacceptable content type: " + contentType);
            }

            // This is -1 when the answer gives no length, and it is passed on as TOTAL_BYTES
            // unchanged.
            long total = connection.getContentLengthLong();
            long progress = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partFile)) {
                byte[] buffer = new byte[16384];
                // The flag is checked before each read, so a stop ends the copy once the chunk
                // being written is done.
                for (int count; !stopped && (count = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, count);
                    progress += count;
                    // A copy of the request carries the counts, so the later DOWNLOADED or
                    // CANCELLED broadcasts get no progress extras.
                    broadcast(BROADCAST + "PROGRESS", new Intent(intent)
                            .putExtra("com.velnovex.LaguBCLTerbaruOffline.extra.PROGRESS_BYTES", progress)
                            .putExtra("com.velnovex.LaguBCLTerbaruOffline.extra.TOTAL_BYTES", total));
                }
            }

            if (stopped) {
                partFile.delete();
                broadcast(BROADCAST + "CANCELLED", intent);
            } else if (partFile.renameTo(file)) {
                broadcast(BROADCAST + "DOWNLOADED", intent);
            } else {
                throw new IOException("Unable to write " + toPath);
            }
        } catch (IOException e) {
            partFile.delete();
            broadcast(BROADCAST + "ERROR", new Intent(intent).putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, e.getMessage()));
        }
    }
}
