/*
 * Robolectric tests drive DownloadService against a local HttpServer that serves the random bytes
 * in `data` and records the Range header of each request. The `reply` field decides whether the
 * server honours Range, ignores it or fails. Tests either start the service directly through
 * intent() and run(), or go through MainActivity and the Download screen as a user would. The
 * service keeps its results in static fields (completed, restartRequired, downloadedBytes,
 * downloading, logEntries), so setUp and tearDown reset that shared state around each test. Each
 * test must set `data` before the service sends its request.
 */
package ajk.http.downloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Random;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {
    Application app;
    HttpServer server;
    String url;
    byte[] data;
    /** 0: honours Range; 200: ignores it; any other: the error code replied. */
    volatile int reply;
    /**
     * Written on the server thread for each request and read by the test, hence volatile; null
     * means the request carried no Range header.
     */
    volatile String lastRange;
    /**
     * The HTTPDownloader folder in external storage, where downloaded files and their .ajkN parts
     * are checked.
     */
    File folder;
    /**
     * The snackbar text MainActivity showed between the two taps, or null if no snackbar view
     * existed.
     */
    String snackbar;
    /**
     * Kept so that tearDown can reset the service through the screen that started it.
     */
    Download screen;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String range = ex.getRequestHeaders().getFirst("Range");
            lastRange = range;
            ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
            // By default the whole body is sent, from index 0 to the last byte.
            int from = 0, to = data.length - 1;
            // An error code is sent with length -1, which in HttpServer means no response body.
            if (reply > 200) {
                ex.sendResponseHeaders(reply, -1);
            } else {
                if (range != null && reply == 0) {
                    // substring(6) drops "bytes=". For "bytes=120000-299999" from is 120000, to is
                    // 299999 and 180000 bytes are sent with a 206 status. An open range such as
                    // "bytes=120000-" splits into a single element, so `to` stays at the last
                    // index.
                    String[] r = range.substring(6).split("-");
                    from = Integer.parseInt(r[0]);
                    if (r.length > 1) to = Integer.parseInt(r[1]);
                    ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
                    ex.sendResponseHeaders(206, to - from + 1);
                } else ex.sendResponseHeaders(200, data.length);
                try (OutputStream os = ex.getResponseBody()) {
                    os.write(data, from, to - from + 1);
                } catch (Exception ignored) {
                }
            }
            ex.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/file.bin";
        folder = new File(Environment.getExternalStorageDirectory(), "HTTPDownloader");
        folder.mkdirs();
        // logEntries is static, so each test starts with an empty list instead of the previous
        // test's log.
        DownloadService.logEntries = new LinkedList<>();
    }

    @After
    public void tearDown() {
        server.stop(0);
        // Static state outlives the test in Robolectric's shared sandbox; a download left set, finished or not, would send later MainActivity starts to Download
        // and keep its screen polling. The screen's Exit resets it.
        if (screen != null) screen.resetService();
        DownloadService.downloading = false;
    }

    static byte[] bytes(int n) {
        byte[] b = new byte[n];
        // Seeding Random with n makes the content depend only on the size, so arrays of the same
        // length are identical.
        new Random(n).nextBytes(b);
        return b;
    }

    /** Runs the service the way the system would start it, and waits for its transfer. */
    static DownloadService run(Intent intent) throws Exception {
        // startCommand(0, 1) passes flags 0 and start id 1, as the system does on a first start.
        // The join is bounded at 30 seconds, and the assertion fails the test instead of letting
        // it hang.
        DownloadService service = Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1).get();
        service.thread.join(30000);
        assertFalse("transfer still running", service.thread.isAlive());
        return service;
    }

    /**
     * Extras come in name/value pairs. "uri" is stored as a string and "part_size" as an int.
     * "isContentLengthMode" is set to true whatever its value. Any other name, such as "offset"
     * with "1000", is stored as a long.
     */
    Intent intent(long fileSize, String... extras) {
        Bundle b = new Bundle();
        b.putString("link", url);
        b.putString("cookies", "");
        b.putString("headers", "");
        b.putString("file_name", "f.bin");
        b.putLong("fileSize", fileSize);
        for (int i = 0; i < extras.length; i += 2)
            if (extras[i].equals("uri")) b.putString("uri", extras[i + 1]);
            else if (extras[i].equals("part_size")) b.putInt("part_size", Integer.parseInt(extras[i + 1]));
            else if (extras[i].equals("isContentLengthMode")) b.putBoolean("isContentLengthMode", true);
            else b.putLong(extras[i], Long.parseLong(extras[i + 1]));
        // The service reads its arguments from this bundle under the "data" key.
        return new Intent(app, DownloadService.class).putExtra("data", b);
    }

    /** MainActivity's first tap on the download button fetches the details, the second opens Download, which starts the service. */
    Download downloadThroughMainActivity(String expectedName) throws Exception {
        // These preferences are stored before the activity is built, so its setup sees a non-first
        // launch with simple_start turned off.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putLong("update_time", System.currentTimeMillis())
                .putBoolean("isFirstLaunch", false).putBoolean("simple_start", false).apply();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The link is typed in only when the activity left the field empty, so a link it filled in
        // itself is kept.
        if (main.getTextOf(R.id.link).isEmpty()) ((TextView) main.findViewById(R.id.link)).setText(url);
        main.findViewById(R.id.download_button).performClick();
        // The first tap fetches the file's details asynchronously; the size label changes once
        // they arrive.
        Ui.waitUntil(() -> main.getTextOf(R.id.download_size).startsWith("Download: "));
        assertEquals(expectedName, main.getTextOf(R.id.file_name));
        TextView bar = main.findViewById(R.id.snackbar_text);
        // The snackbar is read here because the second tap leaves MainActivity.
        snackbar = bar == null ? null : bar.getText().toString();
        main.findViewById(R.id.download_button).performClick();

        Intent next;
        // Other activities started by MainActivity are skipped until the Download screen's intent
        // is found.
        do next = shadowOf(app).getNextStartedActivity();
        while (next != null && !next.getComponent().getClassName().equals(Download.class.getName()));
        screen = Robolectric.buildActivity(Download.class, next).setup().get();
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(DownloadService.class.getName(), service.getComponent().getClassName());
        // The service intent that the Download screen started is run and awaited like a direct
        // start.
        run(service);
        return screen;
    }

    @Test
    public void downloadsThroughMainActivityAndDownloadScreen() throws Exception {
        data = bytes(150_000);
        Download screen = downloadThroughMainActivity("file.bin");

        assertTrue(DownloadService.completed);
        assertArrayEquals(data, Files.readAllBytes(new File(folder, "file.bin").toPath()));
        // After a finished download, the temporary first part is gone and only the renamed file
        // remains.
        assertFalse(new File(folder, "file.bin.ajk1").exists());
        TextView percent = screen.findViewById(R.id.this_percentage);
        Ui.waitUntil(() -> percent.getText().toString().equals("100%"));
        Ui.waitUntil(() -> FileJoinerTest.text(screen, R.id.title).equals("Download completed"));
        assertTrue(((TextView) screen.findViewById(R.id.snackbar_text)).getText().toString().startsWith("Download completed"));
        // The record of the download is also saved as downloadData.json in the app's external
        // files folder.
        JSONObject saved = new JSONObject(new String(Files.readAllBytes(new File(app.getExternalFilesDir(null), "downloadData.json").toPath())));
        assertTrue(saved.getBoolean("hasCompleted"));
        assertEquals(url, new JSONObject(PreferenceManager.getDefaultSharedPreferences(app).getString("data", "")).getString("link"));
    }

    @Test
    public void resumesThePreviousDownloadThroughMainActivity() throws Exception {
        // A download of this file broke off; a new link to it came from the browser, which moved the old record aside.
        data = bytes(300_000);
        // downloadData_old.json holds the interrupted download and points at `url`;
        // downloadData.json holds the new link, which differs by its query.
        File dir = app.getExternalFilesDir(null);
        Files.write(new File(dir, "downloadData_old.json").toPath(),
                new JSONObject().put("link", url).put("file_name", "old.bin").put("hasCompleted", false).toString().getBytes());
        Files.write(new File(dir, "downloadData.json").toPath(),
                new JSONObject().put("link", url + "?fresh").put("hasCompleted", false).toString().getBytes());
        Files.write(new File(dir, "100KB.data").toPath(), Arrays.copyOf(data, 100 * 1024));
        // The old part holds the first 120000 bytes, so the service must ask for bytes 120000 to
        // 299999, the last index of 300000 bytes.
        try (FileOutputStream out = new FileOutputStream(new File(folder, "old.bin.ajk1"))) {
            out.write(data, 0, 120_000);
        }
        downloadThroughMainActivity("old.bin");
        assertEquals("HTTP Downloader will continue your previous download", snackbar);
        // Once the old record is taken over, its file is removed.
        assertFalse(new File(dir, "downloadData_old.json").exists());
        assertEquals("bytes=120000-299999", lastRange);
        assertArrayEquals(data, Files.readAllBytes(new File(folder, "old.bin").toPath()));
    }

    @Test
    public void splitsIntoPartsAndResumesFromAjk1() throws Exception {
        // Parts: a new part begins once the current one passes 1 MB; each part is kept.
        data = bytes(2_600_000);
        // A part_size of "1" makes the parts about 1 MB each, so 2,600,000 bytes give three parts.
        run(intent(data.length, "part_size", "1"));
        assertTrue(DownloadService.completed);
        File p1 = new File(folder, "f.bin.ajk1"), p2 = new File(folder, "f.bin.ajk2"), p3 = new File(folder, "f.bin.ajk3");
        // The first part passes 1 MiB (1048576 bytes) by at most 64 KiB, an upper bound of 1114112
        // bytes.
        assertTrue(p1.length() > 1 << 20 && p1.length() <= (1 << 20) + 64 * 1024);
        assertEquals(data.length, p1.length() + p2.length() + p3.length());
        byte[] joined = new byte[data.length];
        // Joining the three parts in order must rebuild the data exactly, with no byte lost or
        // repeated at the boundaries.
        System.arraycopy(Files.readAllBytes(p1.toPath()), 0, joined, 0, (int) p1.length());
        System.arraycopy(Files.readAllBytes(p2.toPath()), 0, joined, (int) p1.length(), (int) p2.length());
        System.arraycopy(Files.readAllBytes(p3.toPath()), 0, joined, (int) (p1.length() + p2.length()), (int) p3.length());
        assertArrayEquals(data, joined);
        assertFalse(new File(folder, "f.bin").exists());
        // The parts are deleted so that the resume step below sees only the .ajk1 file it writes.
        for (File p : new File[]{p1, p2, p3}) p.delete();

        // Resume: an existing .ajk1 is continued with a range from its end, then renamed.
        data = bytes(300_000);
        try (FileOutputStream out = new FileOutputStream(p1)) {
            out.write(data, 0, 120_000);
        }
        run(intent(data.length));
        assertEquals("bytes=120000-299999", lastRange);
        // downloadedBytes counts the resumed 120000 bytes as well, so it equals the full 300000.
        assertEquals(data.length, DownloadService.downloadedBytes);
        assertArrayEquals(data, Files.readAllBytes(new File(folder, "f.bin").toPath()));
        assertFalse(p1.exists());
    }

    @Test
    public void documentContentLengthModeAndErrorReply() throws Exception {
        // Document: the rest of the range [offset, limit) is appended after what it holds.
        data = bytes(200_000);
        FileJoinerTest.Docs.dir = app.getFilesDir();
        File doc = new File(app.getFilesDir(), "doc.bin");
        // The document already holds data[1000, 51000), which is 50000 bytes.
        try (FileOutputStream out = new FileOutputStream(doc)) {
            out.write(data, 1000, 50_000);
        }
        // A document provider that reports the document's size and serves its file descriptor.
        Robolectric.setupContentProvider(FileJoinerTest.Docs.class, "docs");
        Uri uri = Uri.parse("content://docs/doc.bin");
        run(intent(data.length, "uri", uri.toString(), "offset", "1000", "limit", "150000"));
        assertTrue(DownloadService.completed);
        // The start is offset 1000 plus the 50000 bytes held, which is 51000. The end is limit
        // 150000 minus one, because the limit is exclusive.
        assertEquals("bytes=51000-149999", lastRange);
        assertArrayEquals(Arrays.copyOfRange(data, 1000, 150_000), Files.readAllBytes(doc.toPath()));

        // Content-Length mode: no Range, and the output starts over from 0.
        reply = 200;
        // A stale part of 5000 zero bytes, together with an offset of 500, must not survive into
        // the result.
        try (FileOutputStream out = new FileOutputStream(new File(folder, "f.bin.ajk1"))) {
            out.write(new byte[5000]);
        }
        run(intent(data.length, "offset", "500", "isContentLengthMode", ""));
        // The handler overwrites lastRange on every request, so null here shows that this request
        // sent no Range header.
        assertNull(lastRange);
        assertArrayEquals(data, Files.readAllBytes(new File(folder, "f.bin").toPath()));

        // Error reply: the transfer ends and asks for a restart.
        reply = 404;
        run(intent(data.length));
        assertTrue(DownloadService.restartRequired);
        assertFalse(DownloadService.completed);
    }
}
