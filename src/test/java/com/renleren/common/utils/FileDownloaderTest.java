/*
 * Runs FileDownloader.downloadFiles against a local HttpServer and checks both the notifier's
 * event sequence and the files left on disk. The handler answers every path under /files/ with
 * "content of <name>", except missing.jpg, which gets a 404. Notifier callbacks append to a
 * synchronized list because they may arrive on another thread. The latch counted down in finished
 * lets the test wait for the whole batch before it asserts.
 */
package com.renleren.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void downloadsReportCountsAndFailures() throws Exception {
        // Port 0 lets the system choose a free port, which the base URL then reads back from the
        // server address.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/files/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                String name = ex.getRequestURI().getPath().substring("/files/".length());
                byte[] body = ("content of " + name).getBytes(StandardCharsets.UTF_8);
                boolean found = !name.equals("missing.jpg");
                // A length of -1 tells HttpServer that no body follows, so the 404 ends with its
                // headers.
                ex.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
                if (found) try (OutputStream out = ex.getResponseBody()) {
                    out.write(body);
                }
                ex.close();
            }
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/files/";
        final List<String> events = Collections.synchronizedList(new ArrayList<String>());
        final CountDownLatch finished = new CountDownLatch(1);
        FileDownloader.setNotifier(new FileDownloader.FileDownloaderNotifier() {
            @Override public void start(int fileNumber) { events.add("start " + fileNumber); }
            @Override public void finished() { events.add("finished"); finished.countDown(); }
            @Override public void canceled() { events.add("canceled"); }
            @Override public void queueUpdate(int count) { events.add("queue " + count); }
            @Override public void fileFailed(String url) { events.add("failed " + url); }
        });
        // The test never creates this folder, yet lists it at the end, so the downloads must
        // create it.
        File dir = new File(tmp.getRoot(), "media");
        try {
            FileDownloader.downloadFiles(Arrays.asList(
                    new FileDownloader.Download(base + "a.mp3", new File(dir, "a.mp3")),
                    new FileDownloader.Download(base + "missing.jpg", new File(dir, "missing.jpg")),
                    new FileDownloader.Download(base + "b.png", new File(dir, "b.png"))));
            assertTrue(finished.await(20, TimeUnit.SECONDS));
        } finally {
            // Stopping in finally frees the port even when the wait fails.
            server.stop(0);
        }

        // With three files, six events are expected: start 3, queue 2, 1 and 0 as each file ends,
        // one failure, then finished last.
        assertEquals("start 3", events.get(0));
        assertEquals(Arrays.asList("queue 2", "queue 1", "queue 0"), filter(events, "queue"));
        assertEquals(Collections.singletonList("failed " + base + "missing.jpg"), filter(events, "failed"));
        assertEquals("finished", events.get(events.size() - 1));
        assertEquals(6, events.size());
        assertEquals("content of a.mp3", new String(Files.readAllBytes(new File(dir, "a.mp3").toPath()), StandardCharsets.UTF_8));
        assertEquals("content of b.png", new String(Files.readAllBytes(new File(dir, "b.png").toPath()), StandardCharsets.UTF_8));
        assertFalse(new File(dir, "missing.jpg").exists());
        // Exactly two entries means the failed download left no file behind, partial or otherwise.
        assertEquals(2, dir.list().length); // no partial files left
    }

    /**
     * Keeps the matching events in their original order, so the queue countdown is compared as a
     * sequence.
     */
    private static List<String> filter(List<String> events, String prefix) {
        List<String> out = new ArrayList<>();
        for (String e : events) if (e.startsWith(prefix)) out.add(e);
        return out;
    }
}
