package ajk.http.downloader;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * In-app browser. Opens the "link" extra (or the "homepage" preference), keeps each loaded page as
 * a history row (type 2) and added bookmarks as type 1 rows of `urls` in HTTPDownloader.db. A
 * download started by a page is written to downloadData.json and handed to the screen named by
 * the "from" extra.
 */
public class Browser extends AppCompatActivity {
    WebView webView;
    EditText address;
    SQLiteDatabase database;
    String from;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The theme has to be set before setContentView to reach the inflated views.
        if (prefs.getBoolean("night_mode", false))
            setTheme(R.style.AppThemeDark);
        else
            setTheme(R.style.AppThemeLight);
        setContentView(R.layout.activity_browser);
        from = getIntent().getStringExtra("from");
        // The urls table as Bookmarks creates it; Bookmarks' helper sets the version when it opens the file.
        database = openOrCreateDatabase("HTTPDownloader.db", MODE_PRIVATE, null);
        database.execSQL("CREATE TABLE IF NOT EXISTS `urls` ( `id` INTEGER PRIMARY KEY AUTOINCREMENT, `date` DATETIME , `title` TEXT, `url` TEXT , `favico` TEXT , `type` enum(1,2))");

        address = (EditText) findViewById(R.id.address);
        webView = (WebView) findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                address.setText(url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                address.setText(url);
                // Every finished load adds its own history row, so a page loaded twice is listed
                // twice.
                saveUrl(2);
            }
        });
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // The previous record is kept as downloadData_old.json, which MainActivity reads
                // to offer resuming it.
                File dataFile = new File(getExternalFilesDir(null), "downloadData.json");
                // Renamed before the new record is written, which would otherwise overwrite it.
                if (dataFile.exists())
                    dataFile.renameTo(new File(getExternalFilesDir(null), "downloadData_old.json"));
                try {
                    String cookies = CookieManager.getInstance().getCookie(url);
                    JSONObject data = new JSONObject();
                    data.put("link", url);
                    // A page with no cookies stores an empty string, so the field is always
                    // present.
                    data.put("cookies", cookies == null ? "" : cookies);
                    data.put("userAgent", userAgent);
                    data.put("hasCompleted", false);
                    FileOutputStream fos = new FileOutputStream(dataFile);
                    fos.write(data.toString(4).getBytes());
                    fos.close();
                } catch (IOException | JSONException e) {
                    MainActivity.logDebug(e);
                }
                // Finishing here means back from the next screen does not return to this browser.
                startActivity(new Intent(Browser.this, screenFor(false)));
                finish();
            }
        });

        String link = getIntent().getStringExtra("link");
        // Cookies are only applied with an explicit link; the homepage opens without them.
        if (link == null)
            link = prefs.getString("homepage", "https://www.google.com");
        else if (getIntent().hasExtra("cookies")) {
            // MainActivity passes the cookies field as "name=value; name2=value2".
            CookieManager cookieManager = CookieManager.getInstance();
            // Pieces are trimmed, and empty ones, such as after a trailing ";", are skipped.
            for (String cookie : getIntent().getStringExtra("cookies").split(";"))
                if (cookie.trim().length() > 0)
                    cookieManager.setCookie(link, cookie.trim());
        }
        address.setText(link);
        webView.loadUrl(link);
    }

    /**
     * The screen named by "from". "wizard" (WizardMain) gets its start-download step for a
     * download and WizardMain itself on back; "tutorial" and no "from" get MainActivity.
     */
    Class<?> screenFor(boolean back) {
        // A switch on a null String throws, so a missing "from" is mapped to "".
        switch (from == null ? "" : from) {
            case "wizard":
                return back ? WizardMain.class : WizardStartDownload.class;
            case "wizard_start_download":
                return WizardStartDownload.class;
            case "wizard_auto_split":
                return WizardAutoSplit.class;
            case "wizard_download_part":
                return WizardDownloadPart.class;
            case "wizard_multi":
                return WizardMultiDevice.class;
            case "wizard_resume_failed":
                return WizardResumeFailed.class;
            case "wizard_resume_other_device":
                return WizardResumeOtherDevice.class;
            case "wizard_download_gdrive":
                return WizardDownloadToGDrive.class;
            default:
                return MainActivity.class;
        }
    }

    /**
     * Stores the current page as a row of the given type (1 bookmark, 2 history). The favicon is
     * kept as Base64 of a PNG, as BookmarkItem.decode reads it.
     */
    void saveUrl(int type) {
        String url = webView.getUrl();
        // Nothing is saved before a page has loaded.
        if (url == null)
            return;
        String title = webView.getTitle();
        // An untitled page is listed under its address.
        if (title == null || title.length() == 0)
            title = url;
        String favico = null;
        Bitmap icon = webView.getFavicon();
        if (icon != null) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            icon.compress(Bitmap.CompressFormat.PNG, 100, out);
            favico = Base64.encodeToString(out.toByteArray(), Base64.DEFAULT);
        }
        // Locale.US keeps the digits and separators the same on every device locale.
        String date = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date());
        // Bound arguments, so quotes in a title or address cannot break the statement.
        database.execSQL("INSERT INTO `urls` (`date`,`title`,`url`,`favico`,`type`) VALUES (?,?,?,?,?)",
                new Object[]{date, title, url, favico, type});
    }

    //OnClick
    public void go(View v) {
        String link = address.getText().toString().trim();
        if (link.length() == 0)
            return;
        if (!link.contains("://"))
            link = "http://" + link;
        webView.loadUrl(link);
    }

    //OnClick
    public void back(View v) {
        onBackPressed();
    }

    //OnClick
    public void addBookmark(View v) {
        saveUrl(1);
        Toast.makeText(this, "Bookmark added", Toast.LENGTH_SHORT).show();
    }

    //OnClick
    public void bookmarks(View v) {
        openBookmarks(1);
    }

    //OnClick
    public void history(View v) {
        openBookmarks(2);
    }

    void openBookmarks(int type) {
        // Bookmarks reopens the browser itself, on a tapped row or on back.
        Intent intent = new Intent(this, Bookmarks.class);
        intent.putExtra("type", type);
        // The current page, so back from Bookmarks can reopen the browser on it.
        intent.putExtra("link", webView.getUrl());
        // Forwarded so the reopened browser still returns to the screen that opened this one.
        if (from != null)
            intent.putExtra("browser_from", from);
        startActivity(intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Page history is used up first; only then does back leave the browser.
        if (webView.canGoBack()) {
            webView.goBack();
            return;
        }
        // Tutorial pages are opened over the screen that shows them, so finishing returns there.
        if (!"tutorial".equals(from))
            startActivity(new Intent(this, screenFor(true)));
        finish();
    }
}
