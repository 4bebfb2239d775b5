/*
 * Exercises MainActivity under Robolectric by setting its fields, tapping its views and checking
 * texts, dialogs, snackbars and the intents it starts. Network behaviour comes from serve, which
 * starts a JDK HttpServer on a free loopback port with a fixed reply for each path; stop shuts it
 * down after every test. main commits the prepared preferences before building the activity, so
 * each test starts from the same settings. fetch types a link, taps download and waits until the
 * details request has finished.
 */
package ajk.http.downloader;

import static ajk.http.downloader.Ui.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Set only by serve; it stays null in tests that need no server, which stop allows for.
     */
    HttpServer server;

    @After
    public void stop() {
        if (server != null) server.stop(0);
    }

    MainActivity main() {
        ready().commit();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // Fails early if MainActivity finished itself during setup.
        assertFalse(a.isFinishing());
        return a;
    }

    /** Serves /dir/*: a 1000-byte file by range; /cd: named by Content-Disposition; /page: html; /plain: no range; else 404. */
    String serve() throws Exception {
        // Port 0 lets the system pick a free port; the returned base URL reads the real one back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String p = ex.getRequestURI().getPath();
            // A 206 with Content-Range is a ranged reply: /dir/ reports bytes 0-999 of 1000,
            // matching its 1000-byte body, and /cd reports the same range out of 2048 in total,
            // which the app shows as 2.0 KB.
            int code = 206;
            if (p.startsWith("/dir/")) ex.getResponseHeaders().add("Content-Range", "bytes 0-999/1000");
            else if (p.equals("/cd")) {
                ex.getResponseHeaders().add("Content-Range", "bytes 0-999/2048");
                ex.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"report.pdf\"");
            } else if (p.equals("/page")) {
                ex.getResponseHeaders().add("Content-Type", "text/html");
                code = 200;
            } else code = p.equals("/plain") ? 200 : 404;
            // Only /plain gets a 5-byte body. The first byte holds the path's length and the rest
            // stay zero.
            byte[] body = new byte[p.equals("/plain") ? 5 : 1000];
            body[0] = (byte) p.length();
            // Passing the body length makes the server send a fixed Content-Length.
            ex.sendResponseHeaders(code, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    void fetch(MainActivity a, String link) throws Exception {
        ((EditText) a.findViewById(R.id.link)).setText(link);
        tap(a.findViewById(R.id.download_button));
        // The details request counts as done once the download button is visible again.
        waitUntil(() -> a.findViewById(R.id.download_button).getVisibility() == View.VISIBLE);
    }

    @Test
    public void fetchDetails() throws Exception {
        String base = serve();
        MainActivity a = main();
        // The query string is not part of the expected name file.bin.
        fetch(a, base + "/dir/file.bin?x=1");
        assertEquals("Download: 1000 bytes", a.getTextOf(R.id.download_size));
        assertEquals("file.bin", a.getTextOf(R.id.file_name));
        tap(a.findViewById(R.id.show_headers));
        assertEquals("Response header", title());
        assertTrue(message().contains("Content-range: bytes 0-999/1000"));
        press(DialogInterface.BUTTON_NEUTRAL);
        // The neutral button of the header dialog copies its text, as the clipboard content shows.
        assertTrue(clip(a).contains("Content-range: bytes 0-999/1000"));
        assertEquals("Copied to clipboard", snack(a));
        // The name field is emptied, so the /cd fetch is expected to fill it from the
        // Content-Disposition header.
        a.setTextOf(R.id.file_name, "");
        fetch(a, base + "/cd");
        assertEquals("Download: from 0 bytes to 1000 bytes out of 2.0 KB", a.getTextOf(R.id.download_size));
        assertEquals("report.pdf", a.getTextOf(R.id.file_name));

        fetch(a, base + "/plain");
        // A 200 reply without a range opens a dialog with this title, and the size comes from the
        // 5-byte body.
        assertEquals("Content-Length type download", title());
        assertEquals("Download: 5 bytes", a.getTextOf(R.id.download_size));

        fetch(a, base + "/gone");
        assertTrue(snack(a).startsWith("Server returned invalid reply (Error code:404)"));

        // Binding to port 0 and closing at once yields a port with nothing listening, so the fetch
        // cannot connect.
        ServerSocket closed = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
        closed.close();
        fetch(a, "http://127.0.0.1:" + closed.getLocalPort() + "/x");
        assertTrue(snack(a), snack(a).startsWith("can't reach url: http://127.0.0.1:"));

        a.setTextOf(R.id.cookies, "k=v");
        fetch(a, base + "/page");
        // For an HTML reply the download button takes the browser button's drawable, and tapping
        // it starts Browser with the link and the cookies.
        assertSame(((ImageView) a.findViewById(R.id.start_browser_button)).getDrawable(),
                ((ImageView) a.findViewById(R.id.download_button)).getDrawable());
        tap(a.findViewById(R.id.download_button));
        Intent browser = started(Browser.class);
        assertEquals(base + "/page", browser.getStringExtra("link"));
        assertEquals("k=v", browser.getStringExtra("cookies"));
    }

    @Test
    public void rangedLinkAfterContentLengthLinkKeepsOffsetAndLimit() throws Exception {
        // Offset 100 and limit 500, with both spinners at position 3 (the bytes unit, as
        // unitsAndSizeText shows), are set after a Content-Length reply and must still reach
        // Download once a ranged link is fetched.
        String base = serve();
        MainActivity a = main();
        fetch(a, base + "/plain");
        a.setTextOf(R.id.offset_text, "100");
        a.setTextOf(R.id.limit_text, "500");
        ((Spinner) a.findViewById(R.id.offset_spinner)).setSelection(3);
        ((Spinner) a.findViewById(R.id.limit_spinner)).setSelection(3);
        fetch(a, base + "/dir/r.bin");
        tap(a.findViewById(R.id.download_button));
        Intent d = started(Download.class);
        // The extra defaults to true here, so the assertion needs the activity to put false
        // explicitly.
        assertFalse(d.getBooleanExtra("isContentLengthMode", true));
        assertEquals(500, d.getBundleExtra("data").getLong("limit"));
    }

    @Test
    public void failedFetchLeavesUnfinishedDownloadData() throws Exception {
        String base = serve();
        MainActivity a = main();
        fetch(a, base + "/dir/f.bin");
        // An earlier data file with offset 7 is written; the 404 fetch must leave the offset field
        // empty and the file in place.
        File old = FileJoinerTest.part(a.getExternalFilesDir(null), "downloadData_old.json", "{\"offset\":\"7\"}");
        fetch(a, base + "/gone");
        assertEquals("", a.getTextOf(R.id.offset_text));
        assertTrue(old.exists());
    }

    static String clip(android.content.Context c) {
        // Reads the first item of the primary clip, so it throws if nothing was copied.
        return ((ClipboardManager) c.getSystemService(android.content.Context.CLIPBOARD_SERVICE))
                .getPrimaryClip().getItemAt(0).getText().toString();
    }

    @Test
    public void useSdCardAfterDetails() throws Exception {
        String base = serve();
        MainActivity a = main();
        CheckBox box = a.findViewById(R.id.useSdCard);
        a.setTextOf(R.id.link, base + "/dir/f.bin");
        // Before any details fetch, the box refuses to check and explains why.
        tap(box);
        assertTrue(snack(a).startsWith("This option will become available after fetching details"));
        assertFalse(box.isChecked());
        fetch(a, base + "/dir/f.bin");
        assertEquals("You can now select use SD Card option", snack(a));
        tap(a, "Use SD card (choose output file)");
        // Choosing the SD card asks for a new document titled with the fetched file name, checks
        // the box and disables the part size field.
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, pick.getAction());
        assertEquals("f.bin", pick.getStringExtra(Intent.EXTRA_TITLE));
        assertTrue(box.isChecked());
        assertFalse(a.findViewById(R.id.part_size).isEnabled());
    }

    @Test
    public void sizeChecks() {
        MainActivity a = main();
        // fileSize is set directly to 1000 bytes, so no server is needed.
        a.fileSize = 1000;
        // Each row fails for its own reason: a limit of 2000 exceeds 1000, an offset of 1000
        // leaves nothing, 1500 is past the end, a 1 MB part (1048576 bytes) is larger than the
        // file, and equal limit and offset are refused.
        String[][] cases = { // limit, offset, part size (MB), message
                {"2000", "", "", "Actual download size is less than the 'limit' value you have entered"},
                {"", "1000", "", "Actual download size is set as offset, nothing more to download"},
                {"", "1500", "", "Actual download size is less than the 'offset' value you have entered"},
                {"", "", "1", "Actual download size is less than the 'part size' value you have entered"},
                {"100", "100", "", "The value of 'limit' should always be greater than 'offset'"}};
        for (String[] c : cases) {
            a.setTextOf(R.id.limit_text, c[0]);
            a.setTextOf(R.id.offset_text, c[1]);
            a.setTextOf(R.id.part_size, c[2]);
            assertFalse(c[3], a.validateSizes());
            assertEquals(c[3], snack(a));
        }
        a.setTextOf(R.id.offset_text, "");
        // A limit of 900 with no offset fits within 1000 and passes.
        a.setTextOf(R.id.limit_text, "900");
        assertTrue(a.validateSizes());
        a.setTextOf(R.id.limit_text, "");
        a.setTextOf(R.id.file_name, "a:b.zip");
        a.startDownloadCheck();
        assertEquals("File name cannot contain any of */\\\":?|<>", snack(a));
        // Each of the nine listed characters is rejected on its own, while a space is allowed.
        for (char c : "*/\\\":?|<>".toCharArray()) assertFalse(a.isValidFileName("a" + c + "b"));
        assertTrue(a.isValidFileName("a b.zip"));

        // 5L << 30 is 5368709120 bytes (5 GB). The first call stops with a warning dialog, and
        // after its negative button the same call passes.
        a.fileSize = 5L << 30;
        assertFalse(a.validateSizes());
        assertEquals("4GB file size warning", title());
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(a.validateSizes());
    }

    @Test
    public void unitsAndSizeText() {
        MainActivity a = main();
        EditText offset = a.findViewById(R.id.offset_text);
        Spinner unit = a.findViewById(R.id.offset_spinner);
        // 1.5 in each unit, from GB down to bytes: 1.5 × 2^30, 1.5 × 2^20, 1.5 × 1024, and 1 for
        // bytes, where the fraction is dropped. The spinner always ends on bytes (position 3).
        String[] bytes = {"1610612736", "1572864", "1536", "1"};
        for (int u = 0; u < 4; u++) {
            offset.setText("1.5");
            unit.setSelection(u);
            a.convertToBytes(R.id.offset_text, R.id.offset_spinner);
            assertEquals(bytes[u], offset.getText().toString());
            assertEquals(3, unit.getSelectedItemPosition());
        }
        // Typing into the limit field moves its unit spinner: 5 to position 0, 100 to 1, 2048 to
        // 3, and a non-number to 0.
        String[] typed = {"5", "100", "2048", "x"};
        int[] picked = {0, 1, 3, 0};
        for (int i = 0; i < typed.length; i++) {
            ((EditText) a.findViewById(R.id.limit_text)).setText(typed[i]);
            assertEquals(typed[i], picked[i], ((Spinner) a.findViewById(R.id.limit_spinner)).getSelectedItemPosition());
        }
        // Worked case: 1234567 / 1048576 = 1.1773..., shown with 3 decimals as 1.177 MB. 1025
        // gives 1.0 KB, and a non-number comes back unchanged.
        String[][] sizes = {{"500", "500 bytes"}, {"2048", "2.0 KB"}, {"1025", "1.0 KB"}, {"1234567", "1.177 MB"},
                {"5368709120", "5.0 GB"}, {"abc", "abc"}};
        for (String[] s : sizes) assertEquals(s[1], a.formatSize(s[0], 3));
    }

    @Test
    public void infoDialogsClearAndAdvancedOptions() {
        MainActivity a = main();
        String[] titles = {"Cookies", "Headers", "Offset", "Limit", "Split size"};
        // Views whose text is Info, in layout order, line up with the titles of the dialogs they
        // open.
        List<TextView> info = views(a.getWindow().getDecorView(), "Info", new ArrayList<>());
        for (int i = 0; i < titles.length; i++) {
            tap(info.get(i));
            assertEquals(titles[i], title());
            press(DialogInterface.BUTTON_POSITIVE);
            assertFalse(dialog().isShowing());
        }

        // The tap target is the toggle text's parent; the options layout's height switches between
        // WRAP_CONTENT and 0.
        View toggle = (View) a.findViewById(R.id.advanced_options_toggle_text).getParent();
        View advanced = a.findViewById(R.id.advanced_options_layout);
        tap(toggle);
        assertEquals("Hide advanced options", a.getTextOf(R.id.advanced_options_toggle_text));
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, advanced.getLayoutParams().height);
        tap(toggle);
        assertEquals("Show advanced options", a.getTextOf(R.id.advanced_options_toggle_text));
        assertEquals(0, advanced.getLayoutParams().height);

        int[] fields = {R.id.link, R.id.file_name, R.id.cookies, R.id.headers, R.id.offset_text, R.id.limit_text, R.id.part_size};
        for (int f : fields) a.setTextOf(f, "12");
        // Clear asks first, and all seven fields are empty only after the positive button.
        tap(a, "Clear");
        assertEquals("Clear contents?", title());
        press(DialogInterface.BUTTON_POSITIVE);
        for (int f : fields) assertEquals("", a.getTextOf(f));
    }

    @Test
    public void themeToggleRestartsWithOtherTheme() {
        MainActivity a = main();
        // The default theme has the dark background. Theme finishes the activity, and the intent
        // it starts builds one with the light background.
        assertEquals(R.color.background_dark, windowBackground(a));
        tap(a, "Theme");
        assertTrue(a.isFinishing());
        MainActivity b = Robolectric.buildActivity(MainActivity.class, started(MainActivity.class)).setup().get();
        assertEquals(R.color.background_light, windowBackground(b));
    }

    static int windowBackground(android.app.Activity a) {
        TypedValue v = new TypedValue();
        a.getTheme().resolveAttribute(android.R.attr.windowBackground, v, true);
        // resourceId is the resource the attribute points at, so it can be compared with colour
        // ids.
        return v.resourceId;
    }

    @Test
    public void startDialogs() {
        // First launch, no simple_start, a rating counter of 5 and a stored crash reason make
        // three dialogs appear: the guide at index 0, the rating prompt at index 1 and the crash
        // report on top.
        ready().putBoolean("isFirstLaunch", true).remove("simple_start").putInt("ratingCounter", 5)
                .putString("crash_reason", "OutOfMemoryError").commit();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        assertEquals("Previous crash", title());
        assertTrue(message().contains("OutOfMemoryError"));
        // Confirming the crash dialog removes the stored reason.
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(prefs().contains("crash_reason"));
        tap(((AlertDialog) shown.get(1)).getButton(DialogInterface.BUTTON_POSITIVE));
        // The market intent has no component, so it is found with a null class and checked by its
        // data.
        assertEquals("market://details?id=ajk.http.downloader", started(null).getDataString());
        assertFalse(prefs().getBoolean("can ask for rating", true));
        assertEquals("View Guide", String.valueOf(shadowOf((AlertDialog) shown.get(0)).getTitle()));
        tap(((AlertDialog) shown.get(0)).getButton(DialogInterface.BUTTON_NEGATIVE));
        assertFalse(prefs().getBoolean("simple_start", true));
        assertFalse(a.isFinishing());

        // A second first launch, this time accepting the guide, opens WizardMain with first_try,
        // stores simple_start as true and finishes MainActivity.
        prefs().edit().putBoolean("isFirstLaunch", true).commit();
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(started(WizardMain.class).getBooleanExtra("first_try", false));
        assertTrue(prefs().getBoolean("simple_start", false));
        assertTrue(a.isFinishing());
    }
}
