/*
 * Checks the bookmarks and history list screen against rows written straight into the `urls` table
 * of HTTPDownloader.db, with the same columns Browser.saveUrl inserts. saved() first opens an
 * empty bookmarks screen, which creates the table and must show the empty indicator, then inserts
 * two bookmark rows and one history row. Each test then opens the screen by type (1 bookmarks, 2
 * history) and checks row text, the favicon, the browser intent a row or back starts, and
 * deletion. The Robolectric main looper is idled after each screen start and dialog button, so
 * queued work runs before the asserts.
 */
package ajk.http.downloader;

import static ajk.http.downloader.FileJoinerTest.*;
import static ajk.http.downloader.FileExplorerTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class BookmarksTest {
    static final String LONG_URL = "http://new.example/a-long-address/that-is-cut";

    /**
     * "browser_from" is handed on as "from" when a row reopens the browser (checked at the row
     * click), and "link" is where back returns to.
     */
    static Bookmarks open(int type) {
        Bookmarks a = FileExplorerTest.open(Bookmarks.class, new Intent()
                .putExtra("type", type).putExtra("link", "http://now.example/").putExtra("browser_from", "mainActivity"));
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    /** Saved rows as the browser stores them, in the table the first Bookmarks screen created. */
    static SQLiteDatabase saved() {
        // Runs before any insert, so the table exists and the empty state is checked with no rows.
        assertEquals(View.VISIBLE, open(1).findViewById(R.id.nothing_indicator).getVisibility());
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // Mode 0 is MODE_PRIVATE, the same file and mode Browser opens.
        SQLiteDatabase db = RuntimeEnvironment.getApplication().openOrCreateDatabase("HTTPDownloader.db", 0, null);
        String insert = "INSERT INTO urls (date,title,url,favico,type) VALUES (?,?,?,?,?)";
        db.execSQL(insert, new Object[]{"2024-01-01", "Old page", "http://old.example/", null, 1});
        db.execSQL(insert, new Object[]{"2024-01-02", "Visited", LONG_URL, null, 2});
        // Newest row, so it lists first; its favicon is a 2x2 PNG in Base64, as saveUrl stores
        // one.
        db.execSQL(insert, new Object[]{"2024-01-03", "A title that is longer than thirty-four characters", LONG_URL,
                Base64.encodeToString(png.toByteArray(), Base64.DEFAULT), 1});
        return db;
    }

    static View row(Bookmarks a, int position) {
        return a.<ListView>findViewById(R.id.list).getChildAt(position);
    }

    /**
     * Counts the rows of one type, used to show a delete touched only that type.
     */
    static long count(SQLiteDatabase db, int type) {
        return DatabaseUtils.queryNumEntries(db, "urls", "type=" + type);
    }

    /**
     * Of the three rows only the two of type 1 are listed, newest date first.
     */
    @Test
    public void listsSavedPagesNewestFirstAndOpensOneInTheBrowser() {
        saved();
        Bookmarks a = open(1);
        assertEquals(2, a.adapter.getCount());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.nothing_indicator).getVisibility());
        View first = row(a, 0);
        // The title is cut to its first 34 characters, "A title that is longer than thirty", plus
        // "...".
        assertEquals("A title that is longer than thirty...", text(first, R.id.title));
        assertEquals("http://new.example/a-long-address/...", text(first, R.id.url));
        assertEquals("2024-01-03", text(first, R.id.date));
        // The stored Base64 favicon comes back as a bitmap 2 pixels wide.
        assertEquals(2, ((BitmapDrawable) ((ImageView) first.findViewById(R.id.ico)).getDrawable()).getBitmap().getWidth());
        assertEquals("Old page", text(row(a, 1), R.id.title));

        // Tapping a row opens the browser on that row's url and finishes the list screen.
        a.<ListView>findViewById(R.id.list).performItemClick(first, 0, 0);
        Intent browser = next(a, Browser.class);
        assertEquals(LONG_URL, browser.getStringExtra("link"));
        assertEquals("mainActivity", browser.getStringExtra("from"));
        assertTrue(a.isFinishing());
    }

    @Test
    public void removesClearsAndGoesBack() {
        SQLiteDatabase db = saved();
        Bookmarks history = open(2);
        // A long press asks for confirmation; the positive button deletes the only history row.
        row(history, 0).performLongClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, count(db, 2));
        // Both bookmarks survive deleting from history.
        assertEquals(2, count(db, 1));
        assertEquals("You don't have any history to display", text(history, R.id.nothing_indicator));

        Bookmarks a = open(1);
        // "Clear all" also asks first; after it the adapter is empty and the indicator shows
        // again.
        byText(a.getWindow().getDecorView(), "Clear all").performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, count(db, 1));
        assertEquals(0, a.adapter.getCount());
        assertEquals(View.VISIBLE, a.findViewById(R.id.nothing_indicator).getVisibility());
        assertEquals("Nothing saved yet", text(a, R.id.nothing_indicator));

        // With no row chosen, back reopens the browser on the "link" the screen was opened with.
        a.onBackPressed();
        assertEquals("http://now.example/", next(a, Browser.class).getStringExtra("link"));
        assertTrue(a.isFinishing());
    }
}
