/*
 * Runs a fresh install through the app's start gates under Robolectric. MainActivity first
 * finishes and hands off to Update, which stores the update time. A second MainActivity then
 * finishes and hands off to WritePermission, and only after storage permission is granted does a
 * third MainActivity stay open with its layout. The start helper drains the queue of started
 * intents, so a screen launched in between cannot hide the one the test wants.
 */
package ajk.http.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /** Starts the screen the app asked for last of the given class; the deprecation notice's may come between. */
    Activity start(Class<?> expected) throws Exception {
        Intent intent, found = null;
        // Drains every queued intent and keeps the last match, so the queue is empty afterwards
        // and the next call sees only later starts.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null)
            if (intent.getComponent() != null && expected.getName().equals(intent.getComponent().getClassName())) found = intent;
        // Fails here when the expected screen was never started.
        assertNotNull(found);
        intent = found;
        // Class.forName plus asSubclass gives buildActivity an Activity type from the plain
        // Class<?>. setup runs create, start and resume with the found intent, so its extras reach
        // the screen.
        return Robolectric.buildActivity(Class.forName(expected.getName()).asSubclass(Activity.class), intent).setup().get();
    }

    @Test
    public void freshInstallGoesThroughUpdateAndPermissionToTheMainScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // With no update_time stored yet, MainActivity is expected to finish at once.
        assertTrue(Robolectric.buildActivity(MainActivity.class).setup().get().isFinishing());
        Activity update = start(Update.class);
        assertTrue(update.isFinishing());
        // The stored time must be less than a minute old, so it was written by this run of Update
        // and not left over.
        assertTrue(System.currentTimeMillis() - PreferenceManager.getDefaultSharedPreferences(app).getLong("update_time", 0) < 60000);

        assertTrue(start(MainActivity.class).isFinishing());
        WritePermission permission = (WritePermission) start(WritePermission.class);
        permission.request(null);
        String[] asked = shadowOf(permission).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked[0]);
        // Granting in the shadow application first makes later permission checks agree with the
        // results passed to the callback.
        shadowOf(app).grantPermissions(asked);
        permission.onRequestPermissionsResult(250, asked, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});

        // With both gates passed, MainActivity must stay open and inflate its real layout.
        MainActivity main = (MainActivity) start(MainActivity.class);
        assertFalse(main.isFinishing());
        assertNotNull(main.findViewById(R.id.download_button));
    }
}
