/*
 * Drives the app the way the Android system and a user would, all inside one Robolectric test. The
 * start method shows MainActivity, then loops: it idles the main looper, prints dialogs that
 * appeared, creates any service the app started, shows the next explicitly named activity, taps
 * the permission button once and grants whatever permissions are then requested. The loop ends
 * when a step brings nothing new, or after 30 steps. The screens counter and the dialogsPrinted
 * index are shared by show, dialogs and print, so each picture gets the next number and each
 * dialog is printed once.
 */
package ajk.http.downloader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: Robolectric is the Android host here, and this class does only the system's part. It
 * starts MainActivity through its real onCreate, then each activity or service the app asks for,
 * answers a runtime permission request as a user who grants it, runs the main looper, prints each
 * screen's visible text and writes a PNG of it under target/screens/. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
    /**
     * screens numbers the PNG files in the order they are written; dialogsPrinted is how many
     * entries of ShadowDialog's shown list have already been handled.
     */
    int screens = 0, dialogsPrinted = 0;

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The device's shared Android/data folder, which RemoteController keeps its fingerprint in.
        new File(Environment.getExternalStorageDirectory(), "Android/data").mkdirs();
        Activity current = show(new Intent(app, MainActivity.class));
        boolean asked = false;
        ShadowActivity.PermissionsRequest answered = null;
        // The cap of 30 steps keeps an app that keeps starting screens or services from looping
        // forever.
        for (int step = 0; step < 30; step++) {
            idle();
            dialogs(current.getClass().getSimpleName());
            Intent service = shadowOf(app).getNextStartedService();
            if (service != null && service.getComponent() != null) {
                // Each started service is built and sent one start command with flags 0 and start
                // id 1; nothing here stops it afterwards.
                Class<? extends Service> cls = Class.forName(service.getComponent().getClassName()).asSubclass(Service.class);
                System.out.println("== service " + cls.getSimpleName());
                Robolectric.buildService(cls, service).create().startCommand(0, 1);
            }
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                // An intent with no component, such as one aimed at another app, is only logged,
                // and the current activity stays.
                if (next.getComponent() == null) System.out.println("== intent " + next);
                else current = show(next);
                // Going back to the top lets the new screen's looper work and dialogs be handled
                // before any permission step.
                continue;
            }
            ShadowActivity.PermissionsRequest request = shadowOf(current).getLastRequestedPermission();
            // asked makes the simulated tap on the permission button happen at most once, and only
            // while no request is pending.
            if (request == null && current instanceof WritePermission && !asked) {
                asked = true;
                System.out.println("== the user taps the permission button");
                ((WritePermission) current).request(null);
                continue;
            }
            // getLastRequestedPermission keeps returning the same object, so the identity check
            // against answered grants each request once instead of on every step.
            if (request != null && request != answered) {
                answered = request;
                System.out.println("== the user grants " + String.join(", ", request.requestedPermissions));
                // Granting in the shadow application first keeps later permission checks in line
                // with the granted results passed to the callback.
                shadowOf(app).grantPermissions(request.requestedPermissions);
                int[] results = new int[request.requestedPermissions.length];
                java.util.Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
                current.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
                continue;
            }
            // Reached only when no activity was started and no permission step was taken; a
            // started service may still lead to more, so the loop goes on in that case.
            if (service == null) break;
        }
        // The last current screen is printed again unless it is finishing.
        if (!current.isFinishing()) print(current.getClass().getSimpleName() + " (final)", current.getWindow().getDecorView());
    }

    Activity show(Intent intent) throws Exception {
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup drives the activity through create, start and resume until its window is visible,
        // so the decor view has been laid out.
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        idle();
        if (!activity.isFinishing()) print(cls.getSimpleName(), activity.getWindow().getDecorView());
        else System.out.println("== " + cls.getSimpleName() + " finished at once");
        dialogs(cls.getSimpleName());
        return activity;
    }

    // Prints the dialogs shown since the last call, also those a late network answer opened.
    void dialogs(String name) throws Exception {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Starting at dialogsPrinted skips dialogs handled before; dismissed ones are counted but
        // not printed.
        for (Dialog dialog : shown.subList(dialogsPrinted, shown.size()))
            if (dialog.isShowing()) print(name + " dialog", dialog.getWindow().getDecorView());
        dialogsPrinted = shown.size();
    }

    void print(String name, View root) throws Exception {
        System.out.println("== screen " + name);
        texts(root);
        // A view that was never laid out has zero size and createBitmap would reject it, so only
        // its texts are printed.
        if (root.getWidth() > 0 && root.getHeight() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File dir = new File(System.getProperty("user.dir"), "target/screens");
            dir.mkdirs();
            // For example, the third picture, of a screen named "Main dialog", becomes
            // 03-Main-dialog.png.
            File png = new File(dir, String.format("%02d-%s.png", ++screens, name.replace(' ', '-')));
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("   (picture: " + png + ")");
        }
    }

    void texts(View view) {
        // isShown is false when this view or any ancestor is not visible, so a whole hidden
        // subtree is skipped.
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // An empty field falls back to its hint, which may be null.
            if (text.length() == 0) text = ((TextView) view).getHint();
            if (text != null && text.length() > 0) System.out.println("   " + text);
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i));
    }

    // Volley's answers come from its network threads to the main looper: give them a moment.
    void idle() throws InterruptedException {
        // Ten rounds of idling with 20 ms sleeps give other threads roughly 200 ms to post their
        // results.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
