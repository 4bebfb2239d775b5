/*
 * Starts a fresh download of the link saved in downloadData.json in external app storage. onCreate
 * loads that JSON and shows the link when the saved download has not completed. confirm marks the
 * download not completed and removes file_name, uri, offset, limit and part_size, so no resume
 * settings carry over. It then writes the file back, has WizardMain.removeAjkExtensions process
 * the default folder and opens MainActivity.
 */
package ajk.http.downloader;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.ads.Ad;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class WizardStartDownload extends AppCompatActivity {
    Snackbar snackbar;
    JSONObject downloadData;
    private SharedPreferences prefs;
    private boolean nightMode;
    private InterstitialAd ad;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        nightMode = prefs.getBoolean("night_mode", false);
        // The theme has to be set before setContentView so the inflated views use it.
        if (nightMode) {
            setTheme(R.style.AppThemeDark);
        } else {
            setTheme(R.style.AppThemeLight);
        }
        setContentView(R.layout.activity_wizard_start_download);

        try {
            byte[] buffer;
            // The file is read in one read sized by available(); a short read throws instead of
            // parsing a partial document.
            try (FileInputStream in = new FileInputStream(new File(getExternalFilesDir(null), "downloadData.json"))) {
                int length = in.available();
                buffer = new byte[length];
                int bytesRead = in.read(buffer);

                if (buffer.length != bytesRead) {
                    throw new RuntimeException("Could not read old download data in single read command");
                }
            }
            downloadData = new JSONObject(new String(buffer));

            // A missing hasCompleted key counts as not completed; only then are the link and its
            // done view filled in.
            if (!downloadData.has("hasCompleted") || !downloadData.getBoolean("hasCompleted")) {
                ((TextView) findViewById(R.id.download_url)).setText(downloadData.getString("link"));
                setButtonWidth();
            }
        } catch (IOException | JSONException e) {
            // Missing or unreadable download data is ignored
        }

        ad = new InterstitialAd(this, MainActivity.adPlacementId);
        ad.setAdListener(new InterstitialAdListener() {
            @Override
            public void onAdLoaded(Ad ad) {

            }

            @Override
            public void onError(Ad ad, com.facebook.ads.AdError adError) {
                // The static retry counter on MainActivity is shared with the other wizard
                // screens; a value of 2 allows two reloads, and later failures only push it below
                // 0.
                if (MainActivity.adLoadRetries-- > 0) {
                    try {
                        WizardStartDownload.this.ad.loadAd();
                    } catch (Exception ignored) {
                    }
                }
            }

            @Override
            public void onAdClicked(Ad ad) {

            }

            @Override
            public void onLoggingImpression(Ad ad) {

            }

            @Override
            public void onInterstitialDisplayed(Ad ad) {

            }

            @Override
            public void onInterstitialDismissed(Ad ad) {

            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Every return to the front passes the ad and preferences to MainActivity.showAdIfDue.
        MainActivity.showAdIfDue(ad, prefs);
    }

    /**
     * Shows the link step's done view at 40 dp; the view's layout params must be LinearLayout
     * ones.
     */
    void setButtonWidth() {
        View view = findViewById(R.id.done_goto_url);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
        layoutParams.width = dpToPx(40);
        view.setLayoutParams(layoutParams);
    }

    /**
     * Converts dp to pixels for this display and truncates; at a density of 2.0, 40 dp gives 80
     * px.
     */
    public int dpToPx(float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    public void gotoBrowser(View v) {
        Intent intent = new Intent(this, Browser.class);
        // The from extra names this screen to Browser; this activity finishes, so coming back
        // creates a new one that reloads the JSON.
        intent.putExtra("from", "wizard_start_download");
        startActivity(intent);
        finish();
    }

    void showSnackbar(String text) {
        // The message stays up until OK is tapped and can show up to six lines.
        snackbar = Snackbar.make(findViewById(R.id.parent), text, Snackbar.LENGTH_INDEFINITE);
        TextView tv = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
        tv.setMaxLines(6);
        snackbar.setAction("OK", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (snackbar != null) {
                    snackbar.dismiss();
                }
                snackbar = null;
            }
        });
        snackbar.show();
    }

    public void confirm(View v) {
        String fileUrl = ((TextView) findViewById(R.id.download_url)).getText().toString();
        // Only a non-blank link is needed here; no file or size is asked for.
        if (fileUrl.trim().length() == 0) {
            showSnackbar("Complete previous steps to continue");
            return;
        }

        try {
            downloadData.put("hasCompleted", false);
            if (downloadData.has("file_name")) {
                downloadData.remove("file_name");
            }
            if (downloadData.has("uri")) {
                downloadData.remove("uri");
            }
            if (downloadData.has("offset")) {
                downloadData.remove("offset");
            }
            if (downloadData.has("limit")) {
                downloadData.remove("limit");
            }
            if (downloadData.has("part_size")) {
                downloadData.remove("part_size");
            }

            // The file is overwritten with 4-space indentation, using the platform default charset
            // from getBytes.
            try (FileOutputStream fos = new FileOutputStream(new File(getExternalFilesDir(null), "downloadData.json"))) {
                fos.write(downloadData.toString(4).getBytes());
            }

            Intent intent = new Intent(this, MainActivity.class);
            // WizardMain.removeAjkExtensions runs on the default folder only after the JSON has
            // been written.
            WizardMain.removeAjkExtensions(WizardMain.getDefaultFolder(prefs));
            // Written only when the key is absent, so a value already stored, true or false, is
            // left alone.
            if (!prefs.contains("should_blink_next_button")) {
                prefs.edit().putBoolean("should_blink_next_button", true).apply();
            }
            startActivity(intent);
            finish();
        } catch (IOException | JSONException e) {
            // On failure the screen stays open, and keys already changed in downloadData stay
            // changed in memory.
            showSnackbar("Some error occurred. Try clearing app data to fix this issue");
        }
    }

    @Override
    public void onBackPressed() {
        // WizardMain is started before the normal back handling finishes this screen, so back
        // leads to WizardMain.
        startActivity(new Intent(this, WizardMain.class));
        super.onBackPressed();
    }
}
