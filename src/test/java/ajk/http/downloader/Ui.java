/*
 * Shared helpers for the screen tests, all working on the Robolectric application and its main
 * looper. ready puts permissions and preferences into the state where MainActivity opens normally,
 * and idle and waitUntil let posted work run. tap and views find and click views by their text,
 * while snack, dialog, title, message, press and started read what the app showed or launched.
 * Nothing ready puts in the editor is stored until the caller commits or applies it.
 */
package ajk.http.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The system's and the user's part for the screen tests: preferences, looper, taps, what is shown. */
final class Ui {
    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Past the daily update and the permission screen, no download running, interface chosen; the servers' notices kept quiet. */
    static SharedPreferences.Editor ready() {
        // The flag is static, so a value left by an earlier test in the same JVM would carry over.
        DownloadService.downloading = false;
        long now = System.currentTimeMillis();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // timeInterval is 1 << 40 ms, about 34 years, so with lastAlertedTime set to now the next
        // notice lies far beyond any test run.
        return prefs().edit().putLong("update_time", now).putLong("lastNetworkingTime", now)
                .putLong("lastAlertedTime", now).putLong("timeInterval", 1L << 40)
                .putBoolean("isFirstLaunch", false).putBoolean("simple_start", false);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitUntil(BooleanSupplier done) throws InterruptedException {
        // Polls at most 400 times with a 20 ms sleep, about 8 seconds in all. The looper runs each
        // round so results posted back to the main thread get handled.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            idle();
            Thread.sleep(20);
        }
        idle();
        // After a last idle, the test fails if the condition never became true.
        assertTrue(done.getAsBoolean());
    }

    /**
     * Depth-first walk that matches the whole displayed text exactly. All matches go into the
     * caller's list, which the recursion shares.
     */
    static List<TextView> views(View v, String text, List<TextView> found) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) found.add((TextView) v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) views(((ViewGroup) v).getChildAt(i), text, found);
        return found;
    }

    static void tap(View v) {
        // performClick returns false when no listener handled the click, so a tap on an
        // unclickable view fails the test.
        assertTrue(v.performClick());
        idle();
    }

    static void tap(Activity a, String text) {
        // Takes the first match in tree order; with no match, get(0) throws.
        tap(views(a.getWindow().getDecorView(), text, new ArrayList<>()).get(0));
    }

    /** The text of the newest snackbar, or null when none is shown. */
    static String snack(Activity a) {
        ViewGroup content = a.findViewById(android.R.id.content);
        // Relies on the newest snackbar being the last child added to the content view.
        View last = content.getChildAt(content.getChildCount() - 1);
        TextView tv = last.findViewById(R.id.snackbar_text);
        return tv == null ? null : tv.getText().toString();
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String title() {
        // String.valueOf turns a null title into the text "null" instead of throwing.
        return String.valueOf(shadowOf(dialog()).getTitle());
    }

    static String message() {
        return String.valueOf(shadowOf(dialog()).getMessage());
    }

    static void press(int which) {
        tap(dialog().getButton(which));
    }

    static Intent started(Class<?> cls) {
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // With a null class, the intent is returned unchecked. Each call removes one intent from
        // the queue.
        if (cls != null) assertEquals(cls.getName(), i.getComponent().getClassName());
        return i;
    }
}
