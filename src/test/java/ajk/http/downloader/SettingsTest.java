/*
 * Exercises the Settings activity under Robolectric: saving the homepage, choosing the default
 * start page, backing up and restoring the download data file, and the entries that open other
 * screens or apps. settings builds and sets up the activity. list finds the first ListView in a
 * view tree, depth first, so a chooser dialog's items can be clicked.
 */
package ajk.http.downloader;

import static ajk.http.downloader.Ui.*;
import static org.junit.Assert.*;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    Settings settings() {
        Settings s = Robolectric.buildActivity(Settings.class).setup().get();
        idle();
        return s;
    }

    static ListView list(View v) {
        if (v instanceof ListView) return (ListView) v;
        // The loop condition ends at once for a view that is not a ViewGroup, and null comes back
        // when no ListView is found.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            ListView l = list(((ViewGroup) v).getChildAt(i));
            if (l != null) return l;
        }
        return null;
    }

    @Test
    public void homepageAndStartPage() {
        Settings s = settings();
        EditText homepage = s.findViewById(R.id.homepage);
        homepage.setText("https://start.example");
        // The Done action is what saves the homepage and shows the confirmation.
        homepage.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("https://start.example", prefs().getString("homepage", ""));
        assertEquals("Homepage set", snack(s));

        String[] pages = {"Advanced interface", "Simplified interface"};
        Class<?>[] back = {MainActivity.class, WizardMain.class};
        // Picks Simplified (1) first, then Advanced (0). simple_start follows the pick, and the
        // back press starts WizardMain without from_settings for Simplified, or MainActivity with
        // it for Advanced.
        for (int i = 1; i >= 0; i--) {
            tap(s, "Default start page");
            ListView l = list(dialog().getWindow().getDecorView());
            l.performItemClick(l.getChildAt(i), i, i);
            idle();
            assertEquals(i == 1, prefs().getBoolean("simple_start", i == 0));
            assertEquals("Default start page set to " + pages[i], snack(s));
            s.onBackPressed();
            assertEquals(i == 0, started(back[i]).hasExtra("from_settings"));
        }
    }

    @Test
    public void backupAndRestore() throws Exception {
        Settings s = settings();
        File dir = s.getExternalFilesDir(null), data = new File(dir, "downloadData.json");
        tap(s, "Backup download data");
        // No downloadData.json exists yet, so backup fails.
        assertEquals("Data file could not be read.", snack(s));

        tap(s, "Restore download data");
        restore("not json");
        assertEquals("This data seems to be invalid.", snack(s));
        // Empty leftover files are created. A valid restore must delete both and save only the
        // link, dropping hasCompleted, with slashes escaped as JSONObject writes them.
        new FileOutputStream(new File(dir, "downloadData_old.json")).close();
        new FileOutputStream(new File(dir, "100KB.data")).close();
        tap(s, "Restore download data");
        restore("{\"link\":\"http://a.example/f\",\"hasCompleted\":true}");
        assertEquals("Download data restored", snack(s));
        assertEquals("{\"link\":\"http:\\/\\/a.example\\/f\"}", new String(Files.readAllBytes(data.toPath())));
        assertFalse(new File(dir, "downloadData_old.json").exists() || new File(dir, "100KB.data").exists());

        tap(s, "Backup download data");
        // With data present, backup opens a chooser whose inner intent carries the data as
        // JSONObject text.
        Intent chooser = started(null);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(new JSONObject(new String(Files.readAllBytes(data.toPath()))).toString(),
                chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));

        tap(s, "Restore download data");
        // Restoring over existing unfinished data asks first; confirming opens the restore dialog
        // with its text field.
        assertEquals("Download not finished", title());
        press(DialogInterface.BUTTON_POSITIVE);
        assertNotNull(dialog().findViewById(R.id.restore_text));
    }

    void restore(String text) {
        ((EditText) dialog().findViewById(R.id.restore_text)).setText(text);
        press(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void linksOut() {
        Settings s = settings();
        tap(s, "Feedback");
        // Feedback opens a chooser wrapping a mailto SENDTO intent, and Share opens one whose text
        // is the app's store page.
        Intent mail = started(null).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        tap(s, "Share");
        Intent share = started(null).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://play.google.com/store/apps/details?id=ajk.http.downloader", share.getStringExtra(Intent.EXTRA_TEXT));
        tap(s, "About");
        started(About.class);
        tap(s, "Download folder");
        // Download folder opens FileExplorer in folder mode.
        assertTrue(started(FileExplorer.class).getBooleanExtra("folder mode", false));
    }
}
