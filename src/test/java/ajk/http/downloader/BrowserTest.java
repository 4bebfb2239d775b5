/*
 * Drives Browser from two starts: the wizard's start-download step, where a page download writes
 * downloadData.json and returns to that step, and a "wizard_multi" start, where loads, a bookmark
 * and history pass through the Bookmarks screen and back. next() builds whichever activity was
 * started last from the intent Ui.started returns for that class, so each screen runs with the
 * extras the app actually passed. Back with no page history must land on the screen named by
 * "from".
 */
package ajk.http.downloader;

import static ajk.http.downloader.FileJoinerTest.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class BrowserTest {
    Application app = RuntimeEnvironment.getApplication();

    <T extends Activity> T next(Class<T> cls) {
        return Robolectric.buildActivity(cls, Ui.started(cls)).setup().get();
    }

    @Test
    public void wizardStepGetsLinkFromPageDownload() throws Exception {
        // An earlier, finished record; onDownloadStart must move it to downloadData_old.json
        // rather than overwrite it.
        File dir = app.getExternalFilesDir(null);
        FileOutputStream fos = new FileOutputStream(new File(dir, "downloadData.json"));
        fos.write("{\"link\":\"http://old.example/a.bin\",\"hasCompleted\":true}".getBytes());
        fos.close();

        WizardStartDownload step = Robolectric.buildActivity(WizardStartDownload.class).setup().get();
        Ui.tap(step, "Browser");
        Browser browser = next(Browser.class);
        String link = "http://files.example/big.zip";
        // The listener reads cookies for the download url from CookieManager, so this one must end
        // up in the saved record.
        CookieManager.getInstance().setCookie(link, "sid=42");
        WebView webView = (WebView) browser.findViewById(R.id.webview);
        // Calls the listener with the values a page download would pass.
        shadowOf(webView).getDownloadListener().onDownloadStart(link, "TestAgent/1.0", "", "application/zip", 100);
        assertTrue(browser.isFinishing());

        // The browser hands the download back to the start-download step, which must show the new
        // link.
        WizardStartDownload back = next(WizardStartDownload.class);
        assertEquals(link, ((TextView) back.findViewById(R.id.download_url)).getText().toString());
        JSONObject data = new JSONObject(read(new File(dir, "downloadData.json")));
        assertEquals(link, data.getString("link"));
        assertTrue(data.getString("cookies").contains("sid=42"));
        assertEquals("TestAgent/1.0", data.getString("userAgent"));
        assertTrue(read(new File(dir, "downloadData_old.json")).contains("old.example"));
    }

    @Test
    public void historyBookmarksAndBack() {
        // For "wizard_multi", screenFor(true) gives WizardMultiDevice, the screen expected after
        // the final Back.
        Intent intent = new Intent(app, Browser.class).putExtra("link", "http://a.example/").putExtra("from", "wizard_multi");
        Browser browser = Robolectric.buildActivity(Browser.class, intent).setup().get();
        shadowOf((WebView) browser.findViewById(R.id.webview)).performSuccessfulPageLoadClientCallbacks();
        String page = "http://b.example/page";
        ((EditText) browser.findViewById(R.id.address)).setText(page);
        Ui.tap(browser, "Go");
        // Saves the current page as a type 1 row.
        Ui.tap(browser, "Bookmark");

        // History lists the loaded page; Bookmarks' back reopens the browser on it.
        Ui.tap(browser, "History");
        Bookmarks history = next(Bookmarks.class);
        ListView list = (ListView) history.findViewById(R.id.list);
        assertEquals(1, list.getCount());
        assertEquals(page, ((BookmarkItem) list.getItemAtPosition(0)).url);
        // Back from the list reopens the browser on the "link" it was given, the page loaded
        // before.
        history.onBackPressed();

        Browser again = next(Browser.class);
        assertEquals(page, ((WebView) again.findViewById(R.id.webview)).getUrl());
        Ui.tap(again, "Bookmarks");
        Bookmarks bookmarks = next(Bookmarks.class);
        list = (ListView) bookmarks.findViewById(R.id.list);
        assertEquals(1, list.getCount());
        assertEquals(page, ((BookmarkItem) list.getItemAtPosition(0)).url);

        // Back with no page history goes to the screen that opened the browser.
        Browser last = Robolectric.buildActivity(Browser.class, intent).setup().get();
        Ui.tap(last, "Back");
        assertTrue(last.isFinishing());
        assertEquals(WizardMultiDevice.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
