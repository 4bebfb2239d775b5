/*
 * Runs each wizard step activity as a user would, against a downloadData.json in the app's
 * external files folder. setUp fills that file with an unfinished download plus stale range
 * fields. Each test starts a step, presses buttons by their android:onClick handler name, then
 * checks the JSON with read and the launched intent with next. It usually also opens MainActivity
 * through main or startMain to check the fields shown there. Started intents queue in the shadow
 * application, so next returns them in launch order and tests drain them as they go. Row answers
 * the document picker's query for name and size.
 */
package ajk.http.downloader;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static ajk.http.downloader.FileJoinerTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowAlertDialog;

/** The wizard (simple interface): each step run as a user would, then MainActivity it opens. */
@RunWith(RobolectricTestRunner.class)
public class WizardTest {
    /**
     * Its last path segment, movie.mp4, is the file name the steps and the rename checks expect.
     */
    static final String LINK = "http://files.example/movie.mp4";
    Application app = RuntimeEnvironment.getApplication();
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * Set in setUp to the downloadData.json the steps read and rewrite.
     */
    File data;

    @Before
    public void setUp() throws Exception {
        // A user past the start gates, who has just seen the deprecation notice (so none is
        // started between the steps when notices.example can't be reached).
        long now = System.currentTimeMillis();
        // commit writes synchronously, so the values are in place before the first activity reads
        // them. simple_start true is the wizard setting.
        prefs.edit().putLong("update_time", now).putBoolean("isFirstLaunch", false).putBoolean("simple_start", true)
                .putLong("lastAlertedTime", now).putLong("timeInterval", 86400000L).commit();
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE);
        new File(Environment.getExternalStorageDirectory(), "Android/data").mkdirs();
        data = new File(app.getExternalFilesDir(null), "downloadData.json");
        // offset, limit, part_size, file_name and uri are stale entries that each step must drop
        // or replace. hasCompleted false keeps the link live; the test that sets it to true
        // expects an empty URL field.
        write(new JSONObject().put("link", LINK).put("hasCompleted", false).put("offset", "7").put("limit", "9")
                .put("part_size", "100").put("file_name", "old.bin").put("uri", "content://old/1"));
    }

    // ---- WizardMain ----

    @Test
    public void mainOpensEachStep() throws Exception {
        // Each pair is an onClick handler name on WizardMain and the simple name of the activity
        // it must start.
        String[][] buttons = {{"startDownload", "WizardStartDownload"}, {"autoSplit", "WizardAutoSplit"},
                {"downloadPart", "WizardDownloadPart"}, {"multiple", "WizardMultiDevice"},
                {"downloadToGdrive", "WizardDownloadToGDrive"}, {"fileJoiner", "FileJoiner"},
                {"browser", "Browser"}, {"settings", "Settings"}};
        for (String[] b : buttons) {
            // A fresh WizardMain is started for each button, so each click acts on an unchanged
            // screen.
            click(start(WizardMain.class), b[0]);
            Intent next = next();
            // The handler name is the assertion message, so a failure names the button.
            assertEquals(b[0], "ajk.http.downloader." + b[1], next.getComponent().getClassName());
            if (b[1].equals("Browser")) assertEquals("wizard", next.getStringExtra("from"));
            if (b[1].equals("Settings")) {
                assertTrue(next.getBooleanExtra("from_wizard", false));
                // Back from Settings opened by the wizard is expected to start WizardMain again,
                // not only finish.
                start(next).onBackPressed();
                assertEquals(WizardMain.class.getName(), next().getComponent().getClassName());
            }
        }
        // The index here matches the item's position in the dialog's list: 0 is this device, 1
        // another device.
        String[] resume = {"WizardResumeFailed", "WizardResumeOtherDevice"};
        for (int which = 0; which < 2; which++) {
            click(start(WizardMain.class), "resumeFailed");
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            ListView items = find(dialog.getWindow().getDecorView(), ListView.class);
            assertEquals("This device", items.getAdapter().getItem(0));
            assertEquals("Another device", items.getAdapter().getItem(1));
            // Clicks the item at position which, with id equal to position; no row view is needed
            // for the listener.
            items.performItemClick(null, which, which);
            Ui.idle();
            assertEquals("ajk.http.downloader." + resume[which], next().getComponent().getClassName());
        }
    }

    @Test
    public void mainThemeToggle() throws Exception {
        // First start stores the dark theme and offers the light one; the toggle flips the pref
        // and restarts the screen, which then offers the dark one.
        Activity main = start(WizardMain.class);
        // The getter's default is false, so reading true proves the first start stored the dark
        // theme.
        assertTrue(prefs.getBoolean("night_mode", false));
        assertEquals("Light theme", text(main, R.id.theme_text));
        click(main, "toggleNightMode");
        assertFalse(prefs.getBoolean("night_mode", true));
        Intent again = next();
        // The restart intent carries nightModeSwitch, and starting it shows the other label.
        assertTrue(again.getBooleanExtra("nightModeSwitch", false));
        assertEquals("Dark theme", text(start(again), R.id.theme_text));
    }

    // ---- the steps, with an unfinished downloadData.json holding a link ----

    @Test
    public void startDownload() throws Exception {
        // A leftover .ajk1 part in the default folder; confirm is expected to strip the extension,
        // leaving movie.mp4 beside it.
        File partial = new File(WizardMain.getDefaultFolder(prefs), "movie.mp4.ajk1");
        partial.createNewFile();
        Activity step = start(WizardStartDownload.class);
        assertEquals(LINK, text(step, R.id.download_url));
        click(step, "confirm");
        assertTrue(new File(partial.getParent(), "movie.mp4").exists());
        JSONObject json = read();
        assertFalse(json.getBoolean("hasCompleted"));
        // The step keeps only link and hasCompleted; every range key is removed.
        for (String key : new String[]{"offset", "limit", "part_size", "file_name", "uri"})
            assertFalse(key, json.has(key));
        MainActivity main = main();
        assertEquals(LINK, text(main, R.id.link));
        // Concatenating the two fields gives "" only when both are empty.
        assertEquals("", text(main, R.id.offset_text) + text(main, R.id.part_size));
        // The blink is a first-time hint: a later run leaves the flag off and the hint away.
        click(start(WizardStartDownload.class), "confirm");
        assertFalse(prefs.getBoolean("should_blink_next_button", true));
        assertNull(startMain().findViewById(R.id.next_indicator));
    }

    @Test
    public void autoSplit() throws Exception {
        Activity step = start(WizardAutoSplit.class);
        assertEquals(LINK, text(step, R.id.download_url));
        click(step, "confirm");
        // An empty size on confirm is filled with 2000 and the screen stays: the snackbar
        // explains, and no activity starts.
        assertEquals("2000", text(step, R.id.split_size));
        assertEquals("You forgot to add split size; We have set it to default 2000 MB", Ui.snack(step));
        // next returns null when nothing was started since the last call.
        assertNull(next());
        type(step, R.id.split_size, "5000");
        ImageView tick = step.findViewById(R.id.split_size_tick);
        // 5000 is over the 4095 MB bound the warning names, so the tick shows the warning icon;
        // tapping it explains why.
        assertEquals(R.drawable.warning_ico, shadowOf(tick.getDrawable()).getCreatedFromResId());
        tick.performClick();
        assertEquals("The split size should probably less than 4095 MB", Ui.snack(step));
        type(step, R.id.split_size, "1500");
        // 1500 is within the bound, so the same tick switches to the done icon.
        assertEquals(R.drawable.done_ico, shadowOf(tick.getDrawable()).getCreatedFromResId());
        click(step, "confirm");
        JSONObject json = read();
        // The size is saved as the typed text, in MB, under part_size.
        assertEquals("1500", json.getString("part_size"));
        assertFalse(json.has("offset") || json.has("limit") || json.has("file_name") || json.has("uri"));
        MainActivity main = main();
        assertEquals(LINK, text(main, R.id.link));
        assertEquals("1500", text(main, R.id.part_size));
        // The step is still alive after launching MainActivity, so its goToFilePart button can be
        // clicked on the same instance.
        click(step, "goToFilePart");
        assertEquals(WizardDownloadPart.class.getName(), next().getComponent().getClassName());
    }

    @Test
    public void downloadPartAndMultiDevice() throws Exception {
        // Units follow the typed size (under 10 GB, under 1024 MB, else bytes); blank is the end.
        // The user picks the offset's unit; the range is saved in bytes.
        Object[][] cases = {{WizardDownloadPart.class, "5", "2048", 1, "from 5 MB up to 2048 bytes", "5242880"},
                {WizardMultiDevice.class, "500", "", 2, "from 500 KB up to the end", "512000"}};
        for (Object[] c : cases) {
            // Cleared so main() sees the flag set by this iteration's confirm, not the last one.
            prefs.edit().remove("should_blink_next_button").commit();
            Activity step = start((Class<? extends Activity>) c[0]);
            assertEquals(LINK, text(step, R.id.download_url));
            type(step, R.id.offset_text, (String) c[1]);
            type(step, R.id.limit_text, (String) c[2]);
            ((Spinner) step.findViewById(R.id.offset_spinner)).setSelection((int) c[3]);
            click(step, "confirm");
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("You are going to download the file " + c[4], shadowOf(dialog).getMessage().toString());
            // The positive button accepts the summary, and idle runs the save and the launch it
            // triggers.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            Ui.idle();
            JSONObject json = read();
            assertEquals(c[5], json.getString("offset"));
            assertEquals(c[2], json.getString("limit"));
            assertFalse(json.has("part_size") || json.has("file_name") || json.has("uri"));
            MainActivity main = main();
            assertEquals(LINK, text(main, R.id.link));
            // MainActivity shows the offset in bytes and the limit as typed, so the second case
            // reads "512000/".
            assertEquals(c[5] + "/" + c[2], text(main, R.id.offset_text) + "/" + text(main, R.id.limit_text));
        }
    }

    @Test
    public void resumeOtherDevice() throws Exception {
        Activity step = start(WizardResumeOtherDevice.class);
        assertEquals(LINK, text(step, R.id.download_url));
        type(step, R.id.failed_file_size, "50000");
        click(step, "confirm");
        // 50000 / 1024 = 48.828125, shown as 48.82, so the KB figure is cut to two decimals, not
        // rounded. This size is refused, while 204800 (200 KB) below is accepted.
        assertEquals("The size of failed file won't probably be 48.82 KB (50000 bytes)", Ui.snack(step));
        assertNull(next());
        type(step, R.id.failed_file_size, "204800");
        click(step, "confirm");
        JSONObject json = read();
        assertEquals("204800", json.getString("offset"));
        assertFalse(json.has("limit") || json.has("part_size") || json.has("file_name") || json.has("uri"));
        MainActivity main = main();
        assertEquals("204800", text(main, R.id.offset_text));
        // Found by handler and clicked directly, so the same view's label can be read after it
        // changes.
        View howTo = withHandler(step.getWindow().getDecorView(), "toggleHowTo");
        howTo.performClick();
        assertEquals("Collapse this", ((TextView) howTo).getText().toString());
    }

    @Test
    public void numberTooLong() throws Exception {
        // It hides the size's mark, as an empty field does; confirm refuses it.
        Activity split = start(WizardAutoSplit.class);
        type(split, R.id.split_size, "99999999999");
        // An 11-digit split size and a 20-digit failed size each set the mark's width to 0. The 20
        // digits exceed Long.MAX_VALUE, which has 19.
        assertEquals(0, split.findViewById(R.id.split_size_tick).getLayoutParams().width);
        Activity step = start(WizardResumeOtherDevice.class);
        type(step, R.id.failed_file_size, "99999999999999999999");
        assertEquals(0, step.findViewById(R.id.failed_file_size_tick).getLayoutParams().width);
        click(step, "confirm");
        // The refusal echoes the raw digits with no KB form.
        assertEquals("The size of failed file won't probably be 99999999999999999999 bytes", Ui.snack(step));
        assertNull(next());
    }

    @Test
    public void resumeFailed() throws Exception {
        // An .ajkN file in the download folder is renamed to .ajk1 and used by name; any other
        // file is used through its Uri.
        File folder = WizardMain.getDefaultFolder(prefs);
        // One name ends in .ajk2, which takes the rename path; the other is any file, which takes
        // the Uri path.
        for (String name : new String[]{"movie.mp4.ajk2", "movie.part"}) {
            prefs.edit().remove("should_blink_next_button").commit();
            // 300 zero bytes, matching the size Row reports, so the label shows "(300 bytes)".
            Files.write(new File(folder, name).toPath(), new byte[300]);
            Activity step = start(WizardResumeFailed.class);
            assertEquals(LINK, text(step, R.id.download_url));
            click(step, "choose_failed_file");
            // The tip dialog only appears until shown_tip_wizard_resume_failed is stored. The
            // first iteration must accept it before the picker intent is queued.
            if (!prefs.contains("shown_tip_wizard_resume_failed")) Ui.press(AlertDialog.BUTTON_POSITIVE);
            Intent picker = next();
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
            Uri uri = Uri.parse("content://docs/" + name);
            // The shadow resolver returns this Row for queries on the uri, giving the name and
            // size the step displays.
            shadowOf(app.getContentResolver()).setCursor(uri, new Row(name, 300));
            // Delivers the picker's result to the step as if the user had chosen the document.
            shadowOf(step).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
            assertEquals(name + " (300 bytes)", text(step, R.id.selected_file));
            // The choice is kept (temp_* prefs) for a return from the browser.
            assertEquals(name + " (300 bytes)", text(start(WizardResumeFailed.class), R.id.selected_file));
            click(step, "confirm");
            // Confirm asks first; accepting it writes the JSON and starts MainActivity.
            Ui.press(AlertDialog.BUTTON_POSITIVE);
            JSONObject json = read();
            assertFalse(json.has("offset") || json.has("limit") || json.has("part_size"));
            // The temporary choice is cleared once it is used.
            assertFalse(prefs.contains("temp_uri"));
            MainActivity main = main();
            // The .ajk2 file becomes movie.mp4.ajk1 and is named from the link, with no uri. A
            // plain file keeps its Uri and own name, with useSdCard checked.
            if (name.endsWith("ajk2")) {
                assertTrue(new File(folder, "movie.mp4.ajk1").exists());
                assertFalse(json.has("uri"));
                assertEquals("movie.mp4", text(main, R.id.file_name));
            } else {
                assertEquals(uri.toString(), json.getString("uri"));
                assertEquals(name, text(main, R.id.file_name));
                assertTrue(((CheckBox) main.findViewById(R.id.useSdCard)).isChecked());
            }
        }
    }

    @Test
    public void downloadToGDrive() throws Exception {
        Activity step = start(WizardDownloadToGDrive.class);
        assertEquals(LINK, text(step, R.id.download_url));
        click(step, "confirm");
        JSONObject json = read();
        for (String key : new String[]{"offset", "limit", "part_size", "file_name", "uri"})
            assertFalse(key, json.has(key));
        assertEquals(LINK, text(startMain(), R.id.link));
    }

    // ---- rules the steps rest on ----

    static final Class<?>[] STEPS = {WizardStartDownload.class, WizardAutoSplit.class, WizardDownloadPart.class,
            WizardMultiDevice.class, WizardResumeOtherDevice.class, WizardResumeFailed.class,
            WizardDownloadToGDrive.class};

    @Test
    public void withoutLinkConfirmStaysAndBackReturnsToMain() throws Exception {
        prefs.edit().putBoolean("night_mode", true).commit();
        // A completed download is expected to blank each step's URL field, and confirm must then
        // refuse.
        write(new JSONObject().put("link", LINK).put("hasCompleted", true));
        for (Class<?> cls : STEPS) {
            Activity step = start((Class<? extends Activity>) cls);
            assertEquals("", text(step, R.id.download_url));
            // A valid size, so this step reaches the missing-link check instead of stopping at the
            // size check.
            if (cls == WizardResumeOtherDevice.class) type(step, R.id.failed_file_size, "204800");
            click(step, "confirm");
            String message = Ui.snack(step);
            // Checked only by prefix and a word, since the wording differs per step; the class
            // appears in the failure message.
            assertTrue(cls + ": " + message, message.startsWith("Complete") && message.contains("steps"));
            assertNull(next());
            // Back from each step is expected to start WizardMain, not only finish.
            step.onBackPressed();
            assertEquals(WizardMain.class.getName(), next().getComponent().getClassName());
        }
    }

    @Test
    public void gotoBrowserKeepsTypedValues() throws Exception {
        // The from extra each step passes to Browser, in STEPS order.
        String[] from = {"wizard_start_download", "wizard_auto_split", "wizard_download_part", "wizard_multi",
                "wizard_resume_other_device", "wizard_resume_failed", "wizard_download_gdrive"};
        // Text field ids per step in STEPS order; steps with no typed fields get an empty array.
        int[][] fields = {{}, {R.id.split_size}, {R.id.offset_text, R.id.limit_text},
                {R.id.offset_text, R.id.limit_text}, {R.id.failed_file_size}, {}, {}};
        for (int i = 0; i < STEPS.length; i++) {
            Class<? extends Activity> cls = (Class<? extends Activity>) STEPS[i];
            Activity step = start(cls);
            // Types "12" plus the id's last decimal digit, a value derived from the id, so it can
            // be checked per field after reopening.
            for (int id : fields[i]) type(step, id, "12" + id % 10);
            click(step, "gotoBrowser");
            Intent browser = next();
            assertEquals(Browser.class.getName(), browser.getComponent().getClassName());
            assertEquals(from[i], browser.getStringExtra("from"));
            // A fresh instance must restore the typed values kept when leaving for the browser.
            Activity back = start(cls);
            for (int id : fields[i]) assertEquals(cls + "", "12" + id % 10, text(back, id));
        }
    }

    @Test
    public void removeAjkExtensions() throws Exception {
        File dir = new File(app.getCacheDir(), "ajk");
        new File(dir, "sub.ajk1").mkdirs();
        // a.mp4.ajk1 → a.mp4 and b.ajk → b are renamed. c.ajk.txt (.ajk not last), dajk1 (no dot),
        // e.AJK2 (upper case) and directory sub.ajk1 stay as they are.
        String[] names = {"a.mp4.ajk1", "b.ajk", "c.ajk.txt", "dajk1", "e.AJK2"};
        for (String n : names) new File(dir, n).createNewFile();
        WizardMain.removeAjkExtensions(dir);
        for (String n : new String[]{"a.mp4", "b", "c.ajk.txt", "dajk1", "e.AJK2", "sub.ajk1"})
            assertTrue(n, new File(dir, n).exists());
        // A folder that does not exist must not throw.
        WizardMain.removeAjkExtensions(new File(dir, "missing"));
    }

    @Test
    public void getDefaultFolder() throws Exception {
        // The chosen folder is made; without one (or when it can't be made) HTTPDownloader is.
        File chosen = new File(app.getCacheDir(), "chosen");
        // The key contains a space; the method must create the stored folder and return it.
        prefs.edit().putString("default folder", chosen.getPath()).commit();
        assertEquals(chosen, WizardMain.getDefaultFolder(prefs));
        assertTrue(chosen.isDirectory());
        File fallback = new File(Environment.getExternalStorageDirectory(), "HTTPDownloader");
        // A second stored path under the created folder is expected to give the HTTPDownloader
        // folder instead.
        prefs.edit().putString("default folder", new File(chosen, "no/such").getPath()).commit();
        assertEquals(fallback, WizardMain.getDefaultFolder(prefs));
        assertTrue(fallback.isDirectory());
    }

    // ---- helpers ----

    void write(JSONObject json) throws Exception {
        // Replaces the whole file, using the platform's default charset.
        Files.write(data.toPath(), json.toString().getBytes());
    }

    JSONObject read() throws Exception {
        // Parses the whole file on each call, so it reflects the last write by a step.
        return new JSONObject(new String(Files.readAllBytes(data.toPath())));
    }

    Activity start(Class<? extends Activity> cls) {
        // An explicit intent with no extras, as a launch from another screen would give.
        return start(new Intent(app, cls));
    }

    Activity start(Intent intent) {
        try {
            // The class comes from the intent's component, so intents taken from next can be
            // started as they were sent. setup runs the lifecycle to resume and idle then runs
            // posted work.
            Activity a = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class), intent).setup().get();
            Ui.idle();
            return a;
        } catch (ClassNotFoundException e) {
            // Wraps the checked exception so callers need no throws clause.
            throw new RuntimeException(e);
        }
    }

    Intent next() {
        // Returns null when the queue is empty; each call removes one intent.
        return shadowOf(app).getNextStartedActivity();
    }

    /** MainActivity started by the step: the flag makes its next button blink once. */
    MainActivity main() {
        // The step must set the flag before MainActivity opens. MainActivity then shows
        // next_indicator and clears the flag, so the blink happens once.
        assertTrue(prefs.getBoolean("should_blink_next_button", false));
        MainActivity main = startMain();
        assertNotNull(main.findViewById(R.id.next_indicator));
        assertFalse(prefs.getBoolean("should_blink_next_button", true));
        return main;
    }

    MainActivity startMain() {
        Intent intent = next();
        // The next queued intent must be for MainActivity, so earlier launches must already be
        // drained.
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        MainActivity main = (MainActivity) start(intent);
        // Not finishing shows that the start gates set in setUp let it stay open.
        assertFalse(main.isFinishing());
        return main;
    }

    /** Clicks the view whose android:onClick names the handler. */
    static void click(Activity activity, String handler) throws Exception {
        // Searches the whole window depth-first and takes the first view bound to the handler.
        View view = withHandler(activity.getWindow().getDecorView(), handler);
        assertNotNull(handler, view);
        view.performClick();
        Ui.idle();
    }

    static View withHandler(View view, String handler) throws Exception {
        View.OnClickListener l = shadowOf(view).getOnClickListener();
        // The listener that layout inflation sets for android:onClick is of a class with this
        // simple name. Reflection reads the handler name from its mMethodName field.
        if (l != null && l.getClass().getSimpleName().equals("DeclaredOnClickListener")) {
            Field f = l.getClass().getDeclaredField("mMethodName");
            f.setAccessible(true);
            // Views with another listener or handler fall through to the search of their children.
            if (handler.equals(f.get(l))) return view;
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withHandler(((ViewGroup) view).getChildAt(i), handler);
                if (found != null) return found;
            }
        // null when no view in this subtree is bound to the handler; click then fails on
        // assertNotNull.
        return null;
    }

    static <T extends View> T find(View view, Class<T> cls) {
        // Returns the first instance in depth-first order, the root included.
        if (cls.isInstance(view)) return cls.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), cls);
                if (found != null) return found;
            }
        return null;
    }

    /**
     * setText fires the field's text watchers at once, and idle runs anything they post.
     */
    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
        Ui.idle();
    }

    /** The picked document's row, as a document provider answers it. */
    static class Row extends BaseCursor {
        final String name;
        final long size;
        /**
         * Set after the first moveToNext, so the cursor yields exactly one row.
         */
        boolean read;

        Row(String name, long size) {
            this.name = name;
            this.size = size;
        }

        @Override
        public boolean moveToNext() {
            // true on the first call, since the assignment inside sets read and yields true; false
            // on every call after.
            return !read && (read = true);
        }

        @Override
        public int getColumnIndex(String column) {
            // Only the SIZE column maps to 1; any other name, DISPLAY_NAME included, maps to 0.
            // getString and getLong ignore the index anyway.
            return OpenableColumns.SIZE.equals(column) ? 1 : 0;
        }

        @Override
        public String getString(int column) {
            return name;
        }

        @Override
        public long getLong(int column) {
            return size;
        }

        @Override
        public void close() {
        }
    }
}
