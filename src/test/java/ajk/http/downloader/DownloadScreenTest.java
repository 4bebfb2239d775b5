/*
 * Opens the Download screen with a data bundle and checks that it starts DownloadService, shows
 * entries added to the service's static log, toggles and copies the log, opens the joiner and
 * settings, and on a confirmed Exit finishes while leaving the download running. resetService
 * clears the static downloading flag and log after each test, because those fields outlive the
 * activity and would reach the next test.
 */
package ajk.http.downloader;

import static ajk.http.downloader.Ui.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownloadScreenTest {
    @After
    public void resetService() {
        DownloadService.downloading = false;
        DownloadService.logEntries = null;
    }

    @Test
    public void logsButtonsAndRunInBackground() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Bundle data = new Bundle();
        data.putString("link", "http://127.0.0.1:9/f.bin");
        data.putString("file_name", "f.bin");
        data.putLong("fileSize", 1000);
        Download d = Robolectric.buildActivity(Download.class, new Intent(app, Download.class).putExtra("data", data)).setup().get();
        // Robolectric only records the started service, so the test adds the log entries itself
        // below.
        assertEquals(DownloadService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // What the service logs.
        DownloadService.logEntries.add(new HtmlText("Connecting"));
        DownloadService.logEntries.add(new HtmlText("<b>Connected</b>"));
        // The screen picks up the service log on its polling, so the count is waited for rather
        // than read at once.
        waitUntil(() -> d.logAdapter.getCount() == 2);

        View toggle = (View) d.findViewById(R.id.show_logs).getParent();
        tap(toggle);
        assertEquals("Hide logs", d.<android.widget.TextView>findViewById(R.id.show_logs).getText().toString());
        assertEquals(View.VISIBLE, d.findViewById(R.id.copy_logs).getVisibility());
        tap(d.findViewById(R.id.copy_logs));
        // The copy holds the text of each entry without its HTML tags, one line each, ending in
        // "\n".
        assertEquals("Connecting\nConnected\n", MainActivityTest.clip(d));
        assertEquals("Copied to clipboard", snack(d));
        tap(toggle);
        assertEquals("Show logs", d.<android.widget.TextView>findViewById(R.id.show_logs).getText().toString());
        assertEquals(View.INVISIBLE, d.findViewById(R.id.copy_logs).getVisibility());

        tap(d, "Joiner");
        started(FileJoiner.class);
        tap(d, "Settings");
        // Settings is told it was opened from the download screen.
        assertTrue(started(Settings.class).getBooleanExtra("fromDownload", false));

        tap(d, "Exit");
        assertEquals("Run in background?", title());
        // Running in background finishes the screen but keeps the service state: downloading stays
        // true and both log entries remain.
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(d.isFinishing());
        assertTrue(DownloadService.downloading);
        assertEquals(2, DownloadService.logEntries.size());
    }
}
