/*
 * Checks how MainActivity reacts at start to the remote deprecation notice and to remote requests.
 * Before each test, an HTTP server is started through the start method of the class named
 * ServerStandIn, with a fresh temporary folder, and the JVM's proxy properties send plain-http
 * traffic to it. Tests write JSON files such as deprecation.json and request.json into that folder
 * and then launch the activity. setUp also grants storage permissions, prepares the fingerprint
 * folder, resets the static banned flag and drops the shared Volley queue; tearDown stops the
 * server and removes the proxy.
 */
package ajk.http.downloader;

import static ajk.http.downloader.FileJoinerTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.android.volley.RequestQueue;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The deprecation notice and the remote requests, through the servers' stand-in (stubs/ServerStandIn.java) as HTTP proxy. */
@RunWith(RobolectricTestRunner.class)
public class RemoteTest {
    HttpServer server;
    /**
     * Path of the device fingerprint file on shared storage; the issuing test expects 8 characters
     * in it.
     */
    File data, fingerprint = new File(Environment.getExternalStorageDirectory(), "Android/data/fingerprint");
    Application app = RuntimeEnvironment.getApplication();
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @Before
    public void setUp() throws Exception {
        data = Files.createTempDirectory("standin").toFile();
        // start is found by reflection and given port 0 and the data folder; the real port is read
        // back from the server's address.
        server = (HttpServer) Class.forName("ServerStandIn").getMethod("start", int.class, File.class).invoke(null, 0, data);
        // java.net HTTP connections read these properties, so requests to any http host reach the
        // local server.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        fingerprint.getParentFile().mkdirs();
        // Marks the app as launched before, with simple start off, so MainActivity opens without
        // first-launch prompts.
        prefs.edit().putLong("update_time", System.currentTimeMillis()).putBoolean("isFirstLaunch", false)
                .putBoolean("simple_start", false).apply();
        // banned is static and is set by a matching block request, so it must be cleared before
        // each test.
        RemoteController.banned = false;
        // Volley finishes a request on the main looper, which each test's end empties: a request still on its way
        // there would hold back, in the app-wide queue, every later request for its URL. Each test starts a new queue.
        Field queue = RemoteController.class.getDeclaredField("queue");
        queue.setAccessible(true);
        if (queue.get(null) != null)
            ((RequestQueue) queue.get(null)).stop();
        queue.set(null, null);
    }

    @After
    public void tearDown() {
        server.stop(0);
        // Clearing the proxy keeps later tests in the same JVM from routing through a stopped
        // server.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    @Test
    public void newerNoticeOpensDeprecationScreenThatHoldsItsFirstButton() throws Exception {
        // The stored notice was alerted just now: a newer one still shows at once.
        prefs.edit().putString("deprecation", notice(1, "")).putLong("timeInterval", 86400000)
                .putLong("lastAlertedTime", System.currentTimeMillis()).apply();
        write("deprecation.json", notice(2, ""));
        // Waits until MainActivity has asked for another activity.
        launch(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(DeprecationActivity.class.getName(), next.getComponent().getClassName());
        DeprecationActivity screen = Robolectric.buildActivity(DeprecationActivity.class, next).setup().get();
        assertEquals("Notice 2", text(screen, R.id.title));
        assertEquals("Please update", text(screen, R.id.msg));
        assertEquals("Wait|Blog|Store", text(screen, R.id.btn1) + "|" + text(screen, R.id.btn2) + "|" + text(screen, R.id.btn3));
        // The first button, Wait, leaves the screen open and shows a toast starting with Please
        // wait.
        screen.findViewById(R.id.btn1).performClick();
        assertFalse(screen.isFinishing());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Please wait"));
    }

    @Test
    public void stopFlagClearsStoredNotice() throws Exception {
        prefs.edit().putString("deprecation", notice(1, "")).putLong("timeInterval", 86400000).apply();
        // The served notice carries stop set to true; the stored notice and its interval must be
        // removed, and no screen may start.
        write("deprecation.json", notice(2, "'stop':true,"));
        launch(() -> !prefs.contains("deprecation"));
        assertFalse(prefs.contains("deprecation") || prefs.contains("timeInterval"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void infoRequestShowsOnceFingerprintIssuedAndVerified() throws Exception {
        launch(() -> fingerprint.length() == 8); // no request.json yet: the app is issued a fingerprint
        // Kept so the test can check later that the fingerprint is not replaced.
        String issued = new String(Files.readAllBytes(fingerprint.toPath()));
        assertEquals(8, issued.length());
        write("request.json", "[{'requestCode':1},{'request':'info','title':'News','message':'Hello','cancellable':true,"
                + "'positive_button':'Open','link':'http://server.example/news'}]");
        prefs.edit().remove("lastNetworkingTime").apply(); // a later start, past the 5-minute pause
        launch(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("News", shadowOf(dialog).getTitle().toString());
        assertEquals("Hello", shadowOf(dialog).getMessage().toString());
        assertEquals(issued, new String(Files.readAllBytes(fingerprint.toPath()))); // verified, not re-issued
    }

    @Test
    public void incompatibleRequestSkippedAndBlockListNamingThisDeviceBans() throws Exception {
        String id;
        // The ID is taken straight from the server's getFP.php and stored as this device's
        // fingerprint, so a block list can name it.
        try (InputStream in = new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/getFP.php").openStream()) {
            id = new String(in.readAllBytes());
        }
        Files.write(fingerprint.toPath(), id.getBytes());
        // The info request targets versions below the current versionCode, so it does not apply.
        // The first block list names another device and the second names this one.
        write("request.json", "[{'requestCode':1},{'request':'info','version':'<" + MainActivity.versionCode + "','title':'Old',"
                + "'message':'m','cancellable':true,'positive_button':'Open','link':'l'},"
                + "{'request':'block','list':{'someone1':'x'}},{'request':'block','list':{'" + id + "':'spam'}}]");
        launch(() -> RemoteController.banned);
        // The latest dialog is the block notice, not the Old info.
        assertEquals("You were blocked", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    static String notice(int id, String extra) {
        // Written with single quotes and turned into JSON by replacing them with double quotes.
        // extra is inserted raw after the id, so it must end with a comma, as in notice(2,
        // "'stop':true,").
        String button = "{'text':'%s','color':'#FFFFFF','background':'#336699'}";
        return ("{'id':" + id + "," + extra + "'timeInterval':86400000,'holdDelay':60000,'title':{'text':'Notice " + id
                + "','color':'#AA0000'},'msg':'Please update','btn1':" + String.format(button, "Wait") + ",'btn2':"
                + String.format(button, "Blog") + ",'btn3':" + String.format(button, "Store")
                + ",'blogLink':'http://notices.example/blog','appId':'ajk.http.downloader'}").replace('\'', '"');
    }

    void write(String name, String json) throws Exception {
        // Quotes are converted the same way as in notice before the file is written.
        Files.write(new File(data, name).toPath(), json.replace('\'', '"').getBytes());
    }

    // Starts MainActivity and idles the main looper until the Volley answers have done what is awaited.
    void launch(java.util.function.BooleanSupplier done) throws Exception {
        // setup runs the activity up to resumed, which sends the remote requests; waitUntil then
        // waits for done to hold.
        Robolectric.buildActivity(MainActivity.class).setup();
        Ui.waitUntil(done);
    }
}
