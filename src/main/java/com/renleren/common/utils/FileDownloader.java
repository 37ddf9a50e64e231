/*
 * Runs HTTP downloads on a pool of three daemon threads and reports their progress to one static
 * notifier. downloadFiles queues the new entries into the shared pending set under lock, and each
 * worker calls download, which calls fetch and then reports. A generation counter ties each task
 * to the cancelAll calls made before it was queued. A raised generation makes older tasks stop and
 * stay silent, and setNotifier must be called before any download or cancel, because the notifier
 * is used without a null check.
 */
package com.renleren.common.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Downloads files over HTTP in the background and reports through one global notifier: start
 * (files in the queue), queueUpdate (files left) after each file, fileFailed, then finished, or
 * canceled after cancelAll.
 */
public class FileDownloader {

    private static final String TAG = CodeUtils.getTag(FileDownloader.class);
    /**
     * Core and maximum pool size are equal, and the queue is unbounded, so no more than three
     * files download at once and the rest wait in the queue.
     */
    private static final int THREADS = 3;
    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 30000;

    /** One file to fetch: url into file. */
    public static class Download {
        public final String url;
        public final File file;

        public Download(String url, File file) {
            this.url = url;
            this.file = file;
        }

        @Override
        public boolean equals(Object o) {
            // Two entries are equal when both url and target file match, so the pending set
            // accepts one copy of each pair.
            if (!(o instanceof Download)) return false;
            Download d = (Download) o;
            return Objects.equals(url, d.url) && Objects.equals(file, d.file);
        }

        @Override
        public int hashCode() {
            return Objects.hash(url, file);
        }
    }

    public interface FileDownloaderNotifier {
        void start(int fileNumber);

        void finished();

        void canceled();

        void queueUpdate(int count);

        void fileFailed(String url);
    }

    /**
     * Guards pending and generation; the notifier is also called while this is held, so its
     * callbacks run one at a time.
     */
    private static final Object lock = new Object();
    /** Queued or running downloads of the current generation. */
    private static final Set<Download> pending = new HashSet<>();
    /** Raised by cancelAll: work of an older generation stops and reports nothing. */
    private static int generation;
    /**
     * Volatile so a notifier set on one thread is seen by the worker threads.
     */
    private static volatile FileDownloaderNotifier notifier;
    private static final ThreadPoolExecutor executor = new ThreadPoolExecutor(THREADS, THREADS,
            30, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "FileDownloader");
            t.setDaemon(true);
            return t;
        }
    });

    static {
        // Lets even the core threads end after 30 idle seconds, so an idle downloader holds no
        // threads.
        executor.allowCoreThreadTimeOut(true);
    }

    public static void setNotifier(FileDownloaderNotifier n) {
        notifier = n;
    }

    /** Queues the downloads not queued yet. */
    public static void downloadFiles(Collection<Download> downloads) {
        synchronized (lock) {
            List<Download> added = new ArrayList<>();
            for (Download d : downloads) {
                // Skips entries already pending; for example, 2 pending plus 3 given with 1
                // duplicate adds 2.
                if (pending.add(d)) added.add(d);
            }
            if (added.isEmpty()) return;
            // Reports the whole pending count, not only the new entries, so the example above
            // reports 4.
            notifier.start(pending.size());
            // Each task captures the generation current when it is queued, so a later cancelAll
            // outdates it.
            final int gen = generation;
            for (final Download d : added) {
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        download(d, gen);
                    }
                });
            }
        }
    }

    /** Drops the queue and stops the running downloads. */
    public static void cancelAll() {
        synchronized (lock) {
            // Outdates every queued and running task; queued ones return at once and running ones
            // abort at their next buffer.
            generation++;
            pending.clear();
            notifier.canceled();
        }
    }

    private static boolean isCanceled(int gen) {
        synchronized (lock) {
            return gen != generation;
        }
    }

    private static void download(Download d, int gen) {
        // A task that was still queued during a cancel does no network work.
        if (isCanceled(gen)) return;
        boolean ok = fetch(d, gen);
        synchronized (lock) {
            // Rechecked under lock, because a cancel may land while fetch runs; a canceled task
            // must not touch the new generation's pending set or report.
            if (gen != generation) return;
            pending.remove(d);
            if (!ok) notifier.fileFailed(d.url);
            notifier.queueUpdate(pending.size());
            // finished fires only when this report empties the set, after the last queueUpdate(0).
            if (pending.isEmpty()) notifier.finished();
        }
    }

    /** GETs d.url into a temporary file beside d.file, then renames it. */
    private static boolean fetch(Download d, int gen) {
        // Writing to a .part file keeps a half-downloaded body from ever sitting at the target
        // path.
        File tmp = new File(d.file.getPath() + ".part");
        HttpURLConnection conn = null;
        try {
            File dir = d.file.getParentFile();
            if (dir != null) dir.mkdirs();
            conn = (HttpURLConnection) new URL(d.url).openConnection();
            conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
            conn.setReadTimeout(READ_TIMEOUT_MS);
            int code = conn.getResponseCode();
            // Any status outside 200..299 counts as a failed file.
            if (code < 200 || code >= 300) throw new IOException("HTTP " + code);
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(tmp)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    // Cancel is checked once per 8 KB buffer, so a large file stops soon after
                    // cancelAll.
                    if (isCanceled(gen)) throw new IOException("canceled");
                    out.write(buffer, 0, n);
                }
            }
            // renameTo does not replace an existing file on every platform, so the old target is
            // deleted first.
            if (d.file.exists() && !d.file.delete()) throw new IOException("Could not replace " + d.file);
            if (!tmp.renameTo(d.file)) throw new IOException("Could not rename " + tmp);
            return true;
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "Download failed: " + d.url + ": " + e);
            // Removes any partial .part file; download then reports the failure unless the task
            // was canceled.
            tmp.delete();
            return false;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }
}
