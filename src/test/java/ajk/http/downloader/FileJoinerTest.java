/*
 * Robolectric tests of FileJoiner, which concatenates listed parts (local files or content URIs)
 * into a file or a chosen document. The file also holds helpers shared with the other test
 * classes: the Docs provider, part, open, text, byText, click and row. Docs serves files from its
 * static `dir`, and its static `gate` latch holds every read so tests can remove rows or cancel
 * while a join is in progress. A test knows a join has finished when the join button reads
 * "Close". The static fields of Docs live on across tests, so each test sets `dir` and `gate`
 * before using the provider.
 */
package ajk.http.downloader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class FileJoinerTest {
    /** A document provider serving files of one folder; openFile for reading waits at the gate. */
    public static class Docs extends ContentProvider {
        /**
         * Each test using the provider sets this first; DownloadServiceTest also points it at its
         * own folder.
         */
        static File dir;
        /**
         * A count of 0 makes await return at once. A test installs a count-1 latch to hold reads
         * and calls countDown to release them.
         */
        static CountDownLatch gate = new CountDownLatch(0);

        public boolean onCreate() { return true; }

        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            // The URI's last segment names a file in `dir`. The projection is ignored, and one row
            // with the display name and size columns is always returned.
            File f = new File(dir, uri.getLastPathSegment());
            MatrixCursor c = new MatrixCursor(new String[]{"_display_name", "_size"});
            c.addRow(new Object[]{f.getName(), f.length()});
            return c;
        }

        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Only opens for reading wait at the gate, so output documents opened for writing are
            // never held. An interrupt simply ends the wait.
            if (mode.equals("r")) try { gate.await(); } catch (InterruptedException ignored) { }
            return ParcelFileDescriptor.open(new File(dir, uri.getLastPathSegment()), ParcelFileDescriptor.parseMode(mode));
        }

        /**
         * The remaining provider methods do nothing, since the joiner only queries and opens
         * documents.
         */
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues v) { return null; }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    File dir = new File(Environment.getExternalStorageDirectory(), "HTTPDownloader");
    /**
     * The name the joiner suggests for the movie.mp4.ajkN parts.
     */
    File out = new File(dir, "movie.mp4");

    static File part(File folder, String name, String text) throws Exception {
        folder.mkdirs();
        return Files.write(new File(folder, name).toPath(), text.getBytes()).toFile();
    }

    File[] parts() throws Exception {
        // The distinct contents make the joined text "A1bbbCCCC" show both the order and that each
        // part was copied whole.
        return new File[]{part(dir, "movie.mp4.ajk1", "A1"), part(dir, "movie.mp4.ajk2", "bbb"), part(dir, "movie.mp4.ajk3", "CCCC")};
    }

    /**
     * The File arguments travel as paths under "output", and the input as a single string under
     * "input", for example a record like "{type:uri,...}". Either extra is left out when empty or
     * null.
     */
    static FileJoiner open(Object input, File... output) {
        Intent intent = new Intent();
        ArrayList<String> paths = new ArrayList<>();
        for (File f : output) paths.add(f.getPath());
        if (output.length > 0) intent.putExtra("output", paths);
        if (input != null) intent.putExtra("input", new ArrayList<>(Arrays.asList(input.toString())));
        return Robolectric.buildActivity(FileJoiner.class, intent).setup().get();
    }

    static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** The shown view carrying the given text, as a user finds a button. */
    static View byText(View v, String text) {
        // Depth-first search that returns the first shown TextView with exactly this text, or null
        // when there is none.
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text) && v.isShown()) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = byText(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        // Idling runs the tasks the click posted to the main thread before the test checks the
        // result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A row of the list, after a second of idling lets the up/down row animations end. */
    static View row(FileJoiner a, int position) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ListView list = a.findViewById(R.id.list);
        // Adapter positions are converted to child indexes by subtracting the first visible
        // position.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    static String names(FileJoiner a) {
        StringBuilder s = new StringBuilder();
        // The last adapter item is the trailing row holding the add buttons, so it is skipped.
        for (int i = 0; i < a.adapter.getCount() - 1; i++) s.append(new File(a.adapter.getItem(i).name).getName()).append(' ');
        return s.toString().trim();
    }

    static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()));
    }

    @Test
    public void joinsPartsInPartOrderIntoSuggestedName() throws Exception {
        File[] p = parts();
        // The parts are given as 3, 1, 2 but listed as 1, 2, 3, because the joiner sorts them by
        // part number.
        FileJoiner a = open(null, p[2], p[0], p[1]);
        assertEquals("movie.mp4.ajk1 movie.mp4.ajk2 movie.mp4.ajk3", names(a));
        assertEquals(out.getPath(), text(a, R.id.file_name));
        click(a, R.id.join_button);
        Ui.waitUntil(() -> text(a, R.id.join_button).equals("Close"));
        assertEquals("A1bbbCCCC", read(out));
        // Without the delete option the parts stay in place after the join.
        assertTrue(p[0].exists() && p[2].exists());
        assertEquals("Completed. Joined 3 files to " + out, Ui.snack(a));
        // After the join the last part's row has the #dddddd background.
        assertEquals(Color.parseColor("#dddddd"), ((ColorDrawable) row(a, 2).getBackground()).getColor());
        // Once the join is done, the same button closes the activity.
        click(a, R.id.join_button);
        assertTrue(a.isFinishing());
    }

    @Test
    public void appendExtendsFirstPartAndDeleteRemovesParts() throws Exception {
        File[] p = parts();
        FileJoiner a = open(null, p);
        // With append and delete both ticked, the output still holds all three parts in order and
        // every part is removed.
        click(a, R.id.append);
        click(a, R.id.delete_files);
        click(a, R.id.join_button);
        Ui.waitUntil(() -> text(a, R.id.join_button).equals("Close"));
        assertEquals("A1bbbCCCC", read(out));
        assertFalse(p[0].exists() || p[1].exists() || p[2].exists());
    }

    @Test
    public void refusesWhatCannotBeJoined() throws Exception {
        FileJoiner a = open(null);
        click(a, R.id.join_button);
        assertEquals("No files added. Click on 'add files' to add some", Ui.snack(a));
        File[] p = parts();
        a = open(null, p[0]);
        click(a, R.id.join_button);
        assertEquals("Only 1 file selected. No need to join", Ui.snack(a));
        // An existing output file stops the join before anything is written, so its content stays
        // "old".
        part(dir, "movie.mp4", "old");
        a = open(null, p);
        click(a, R.id.join_button);
        assertEquals("The file " + out + " already exists. Please try a different name", Ui.snack(a));
        assertEquals("Join", text(a, R.id.join_button));
        assertEquals("old", read(out));
    }

    @Test
    public void joinsWithDocumentInputIntoDocumentOutput() throws Exception {
        Docs.dir = new File(Environment.getExternalStorageDirectory(), "docs");
        Robolectric.setupContentProvider(Docs.class, "docs");
        File[] p = parts();
        // The document "dddd" is picked in place of the local third part.
        part(Docs.dir, "movie.mp4.ajk3", "dddd");
        FileJoiner a = open(null, p[0], p[1]);

        byText(row(a, 2), "Add documents").performClick();
        IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
        assertEquals(200, pick.requestCode);
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://docs/movie.mp4.ajk3")));
        assertEquals("movie.mp4.ajk1 movie.mp4.ajk2 movie.mp4.ajk3", names(a));
        click(a, R.id.delete_files);
        assertEquals("Cannot use delete option when you are joining files from External storage", Ui.snack(a));
        // With document input the delete option is refused and its box stays unticked.
        assertFalse(a.<android.widget.CheckBox>findViewById(R.id.delete_files).isChecked());

        // The box is unticked, so a tap opens the document picker for the output.
        click(a, R.id.useSdCard);
        pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, pick.intent.getAction());
        assertEquals(100, pick.requestCode);
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://docs/joined.mp4")));
        assertEquals("joined.mp4", text(a, R.id.file_name));
        // With a document as output, the name field shows the document's name and can no longer be
        // edited.
        assertFalse(a.findViewById(R.id.file_name).isEnabled());
        click(a, R.id.append);
        assertEquals("Cannot use append option when you are using External storage as output folder", Ui.snack(a));

        click(a, R.id.join_button);
        Ui.waitUntil(() -> text(a, R.id.join_button).equals("Close"));
        assertEquals("A1bbbdddd", read(new File(Docs.dir, "joined.mp4")));
    }

    @Test
    public void reordersRemovesAndCancels() throws Exception {
        File[] p = parts();
        FileJoiner a = open(null, p);
        // Rows start as ajk1, ajk2, ajk3. Down on row 0 gives ajk2, ajk1, ajk3; up on row 2 gives
        // ajk2, ajk3, ajk1; removing row 0 leaves ajk3, ajk1.
        row(a, 0).findViewById(R.id.down).performClick();
        row(a, 2).findViewById(R.id.up).performClick();
        row(a, 0).findViewById(R.id.remove).performClick();
        // Called only to let the removal animation end before the names are read.
        row(a, 0);
        assertEquals("movie.mp4.ajk3 movie.mp4.ajk1", names(a));

        // Cancel while the first part (a document held at the gate) is being copied.
        Docs.dir = new File(Environment.getExternalStorageDirectory(), "docs");
        Robolectric.setupContentProvider(Docs.class, "docs");
        part(Docs.dir, "movie.mp4.ajk1", "dd");
        Docs.gate = new CountDownLatch(1);
        // The list holds the gated two-byte document followed by movie.mp4.ajk2.
        FileJoiner b = open("{type:uri,data:'content://docs/movie.mp4.ajk1',size:2,name:'movie.mp4.ajk1'}", p[1]);
        // The join worker blocks in openFile at the gate while the button already reads "Cancel".
        click(b, R.id.join_button);
        assertEquals("Cancel", text(b, R.id.join_button));
        click(b, R.id.join_button);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The button returns to "Join" at once, while the worker is still held at the gate.
        assertEquals("Join", text(b, R.id.join_button));
        // Releasing the gate lets the worker notice the cancel, report it, and leave no output
        // file.
        Docs.gate.countDown();
        Ui.waitUntil(() -> "Operation cancelled".equals(Ui.snack(b)));
        assertFalse(out.exists());

        // The same cancel while joining into a chosen document.
        Docs.gate = new CountDownLatch(1);
        FileJoiner c = open("{type:uri,data:'content://docs/movie.mp4.ajk1',size:2,name:'movie.mp4.ajk1'}", p[1]);
        click(c, R.id.useSdCard);
        shadowOf(c).receiveResult(shadowOf(c).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://docs/joined.mp4")));
        click(c, R.id.join_button);
        click(c, R.id.join_button);
        Ui.press(AlertDialog.BUTTON_POSITIVE);
        Docs.gate.countDown();
        Ui.waitUntil(() -> "Operation cancelled".equals(Ui.snack(c)));
        assertEquals("Join", text(c, R.id.join_button));
    }

    @Test
    public void joinsEveryPartListedAtTheStartWhole() throws Exception {
        Docs.dir = new File(Environment.getExternalStorageDirectory(), "docs");
        Robolectric.setupContentProvider(Docs.class, "docs");
        File[] p = parts();
        part(Docs.dir, "movie.mp4.ajk1", "dd");
        Docs.gate = new CountDownLatch(1);
        // The gated document comes first, then ajk2 and ajk3.
        FileJoiner a = open("{type:uri,data:'content://docs/movie.mp4.ajk1',size:2,name:'movie.mp4.ajk1'}", p[1], p[2]);
        click(a, R.id.join_button);
        // The user removes a row while the first part is read.
        row(a, 1).findViewById(R.id.remove).performClick();
        Docs.gate.countDown();
        Ui.waitUntil(() -> text(a, R.id.join_button).equals("Close"));
        assertEquals("ddbbbCCCC", read(out));

        // A provider that reports no size gives its documents the size 0.
        part(Docs.dir, "x.ajk1", "x".repeat(3 << 20));
        part(Docs.dir, "x.ajk2", "yy");
        String doc = "{type:uri,data:'content://docs/%s',size:0,name:'%<s'}";
        FileJoiner b = Robolectric.buildActivity(FileJoiner.class, new Intent().putExtra("input",
                new ArrayList<>(Arrays.asList(String.format(doc, "x.ajk1"), String.format(doc, "x.ajk2"))))).setup().get();
        File x = new File(dir, "x");
        ((TextView) b.findViewById(R.id.file_name)).setText(x.getPath());
        click(b, R.id.join_button);
        Ui.waitUntil(() -> text(b, R.id.join_button).equals("Close"));
        assertEquals((3 << 20) + 2, x.length());
    }

    @Test
    public void suggestsNamesAndSortsPartsByNumber() {
        FileJoiner a = open(null);
        // Pairs of input and expected suggestion. Only the last .ajkN suffix is stripped. Other
        // names get "_joined" before the last extension, or at the end when there is none, and an
        // empty name gives an empty suggestion.
        String[] cases = {"video.mp4.ajk1", "video.mp4", "a.ajk2.ajk10", "a.ajk2", "a.b.zip", "a.b_joined.zip", "notes", "notes_joined", "", ""};
        for (int i = 0; i < cases.length; i += 2) {
            a.suggestFileName(cases[i]);
            assertEquals(cases[i + 1], text(a, R.id.file_name));
        }
        // The list is rebuilt by hand. The trailing "" row is added after sorting, because names()
        // skips the last item.
        a.adapter.clear();
        a.items = new ArrayList<>();
        for (String name : new String[]{"x.ajk10", "x.ajk2", "x.ajk1"}) a.items.add(a.new FileItem(new File(name)));
        a.sortInputFiles();
        a.adapter.add(a.new FileItem(""));
        // Parts are ordered by number, putting 10 after 2 rather than in text order, and the first
        // part gives the suggestion "x".
        assertEquals("x.ajk1 x.ajk2 x.ajk10", names(a));
        assertEquals("x", text(a, R.id.file_name));
    }
}
