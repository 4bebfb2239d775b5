/*
 * Robolectric tests of FileExplorer in three uses: picking files for FileJoiner, browsing to a
 * typed path, and choosing the default folder from Settings. The listing is filled by a worker, so
 * `listed` polls the adapter before any row is touched. Helpers such as part, byText, click, text
 * and open come from FileJoinerTest through the static import. Rows are reached as list children
 * by index, which the tall h800dp screen keeps laid out.
 */
package ajk.http.downloader;

import static ajk.http.downloader.FileJoinerTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class FileExplorerTest {
    /**
     * `dir` is the download folder, inside the external storage root that is the parent of the
     * other folders used here.
     */
    File root = Environment.getExternalStorageDirectory(), dir = new File(root, "HTTPDownloader");

    static <T extends Activity> T open(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Waits for the listing worker until the list shows these names. */
    static FileExplorer listed(FileExplorer a, String names) throws Exception {
        // The main looper is idled after the wait so the list lays out rows for the new adapter
        // contents.
        Ui.waitUntil(() -> names(a).equals(names));
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    static String names(FileExplorer a) {
        StringBuilder s = new StringBuilder();
        // Names are joined in adapter order; the tests expect folders first, then files ignoring
        // case, as in "Dir a.txt b.txt C.txt".
        for (int i = 0; i < a.fileAdapter.getCount(); i++) s.append(a.fileAdapter.getItem(i).getName()).append(' ');
        return s.toString().trim();
    }

    static View item(FileExplorer a, int position) {
        // getChildAt counts laid-out children, so positions match adapter positions only while the
        // list is scrolled to the top.
        return a.<ListView>findViewById(R.id.lst).getChildAt(position);
    }

    void files(File folder, String... names) throws Exception {
        // Each file's content is its own name.
        for (String name : names) part(folder, name, name);
    }

    static Intent next(Activity a, Class<?> cls) {
        // Fails the test if the next started activity is of another class.
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void selectsFilesOfTheDownloadFolderForTheJoiner() throws Exception {
        files(dir, "b.txt", "a.txt", "C.txt");
        files(new File(dir, "Dir"), "inner.bin");
        // The joiner opens with C.txt already listed, and its row 1 holds the "Add files" button.
        FileJoiner joiner = FileJoinerTest.open(null, new File(dir, "C.txt"));
        byText(FileJoinerTest.row(joiner, 1), "Add files").performClick();
        FileExplorer a = listed(open(FileExplorer.class, next(joiner, FileExplorer.class)), "Dir a.txt b.txt C.txt");

        // A long click on a.txt starts selection with one file. Select all then picks the three
        // files but not the folder Dir.
        item(a, 1).performLongClick();
        assertEquals("Select: 1", text(a, R.id.select));
        click(a, R.id.select_all);
        assertEquals("Select: 3", text(a, R.id.select));
        assertEquals("Select None", text(a, R.id.select_all));
        // Clicking C.txt at position 3 during selection unselects it, leaving a.txt and b.txt.
        a.<ListView>findViewById(R.id.lst).performItemClick(item(a, 3), 3, 3);
        assertEquals("Select: 2", text(a, R.id.select));
        click(a, R.id.select);
        assertTrue(a.isFinishing());

        FileJoiner b = open(FileJoiner.class, next(a, FileJoiner.class));
        // The selected files are added after C.txt, which was already listed.
        assertEquals("C.txt a.txt b.txt", FileJoinerTest.names(b));
    }

    @Test
    public void goesToTypedPathsAndExitsToTheJoiner() throws Exception {
        files(new File(dir, "Dir"), "inner.bin");
        // An empty "input" list opens the explorer in the download folder, which holds only Dir.
        Intent intent = new Intent().putStringArrayListExtra("input", new java.util.ArrayList<>());
        FileExplorer a = listed(open(FileExplorer.class, intent), "Dir");
        a.<EditText>findViewById(R.id.address).setText(new File(dir, "Dir").getPath());
        byText(a.getWindow().getDecorView(), "Go").performClick();
        listed(a, "inner.bin");
        a.<EditText>findViewById(R.id.address).setText(new File(root, "nowhere").getPath());
        byText(a.getWindow().getDecorView(), "Go").performClick();
        // A path that does not exist keeps the listing and only shows a snackbar.
        assertEquals("No such file/folder exists", Ui.snack(a));

        byText(a.getWindow().getDecorView(), "Exit").performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // Confirming the exit returns to FileJoiner with an "input" list and closes the explorer.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(next(a, FileJoiner.class).getStringArrayListExtra("input"));
        assertTrue(a.isFinishing());
    }

    @Test
    public void folderModeFromSettingsStoresTheDefaultFolder() throws Exception {
        File movies = new File(root, "Movies");
        movies.mkdirs();
        dir.mkdirs();
        Settings settings = open(Settings.class, new Intent());
        byText(settings.getWindow().getDecorView(), "Download folder").performClick();
        // Opened from Settings, the explorer lists the storage root, whose entries include
        // HTTPDownloader and Movies.
        FileExplorer a = listed(open(FileExplorer.class, next(settings, FileExplorer.class)), "HTTPDownloader Movies");
        // Pressing select with no folder marked is refused with a snackbar.
        click(a, R.id.select);
        assertEquals("No folder selected", Ui.snack(a));
        // A long click marks Movies, and the button changes to confirm that folder.
        item(a, 1).performLongClick();
        assertEquals("Select this folder", text(a, R.id.select));
        click(a, R.id.select);
        assertTrue(a.isFinishing());
        assertEquals(movies.getPath(), PreferenceManager.getDefaultSharedPreferences(a).getString("default folder", ""));

        // The chosen folder is where the next file list opens.
        files(movies, "film.mkv");
        // An explorer opened with an empty intent now starts in Movies.
        listed(open(FileExplorer.class, new Intent()), "film.mkv");
    }
}
