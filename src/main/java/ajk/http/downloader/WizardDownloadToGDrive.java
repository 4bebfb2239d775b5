/*
 * Takes the wizard user from a saved download link to a fresh download in MainActivity. onCreate
 * loads the saved download record from downloadData.json in the app's external files folder, shows
 * its link when that download is unfinished, and prepares an interstitial ad that onResume passes
 * to MainActivity.showAdIfDue. gotoBrowser leaves for Browser to pick a link. confirm resets the
 * record, rewrites the same file and starts MainActivity. Back returns to WizardMain.
 */
package ajk.http.downloader;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class WizardDownloadToGDrive extends AppCompatActivity {
    /**
     * Saved download record read in onCreate; it stays null when the file can't be read or parsed,
     * and confirm edits it and writes it back.
     */
    JSONObject downloadData;
    Snackbar snackbar;
    private InterstitialAd ad;
    private boolean nightMode;
    private SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The theme must be set before setContentView to apply; this screen falls back to light
        // when the key is missing.
        nightMode = prefs.getBoolean("night_mode", false);

        if (nightMode) setTheme(R.style.AppThemeDark);
        else setTheme(R.style.AppThemeLight);

        setContentView(R.layout.activity_wizard_download_gdrive);

        try {
            byte[] bytes;
            // Reads the whole file in one call, sized by available(); a short read throws a
            // RuntimeException, which the catch below does not cover.
            try (FileInputStream fis = new FileInputStream(new File(getExternalFilesDir(null),
                    "downloadData.json"))) {
                bytes = new byte[fis.available()];
                if (bytes.length != fis.read(bytes))
                    throw new RuntimeException("Could not read old download data in single read command");
            }
            downloadData = new JSONObject(new String(bytes));
            // A record without hasCompleted counts as unfinished, so its link is shown; a
            // completed record leaves the URL field as the layout has it.
            if (!downloadData.has("hasCompleted") || !downloadData.getBoolean("hasCompleted")) {
                ((TextView) findViewById(R.id.download_url)).setText(downloadData.getString("link"));
                setDoneButtonWidth();
            }
        } catch (IOException | JSONException ignored) {
        }

        final ScrollView howTo = (ScrollView) findViewById(R.id.how_to);

        // Scrolls the how-to panel 300 px down 800 ms after creation, once the layout has been
        // drawn and can scroll.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                howTo.smoothScrollBy(0, 300);
            }
        }, 800);

        ad = new InterstitialAd(this, MainActivity.adPlacementId);
        ad.setAdListener(new InterstitialAdListener() {
            @Override
            public void onAdLoaded(Ad source) {
            }

            @Override
            public void onAdClicked(Ad source) {
            }

            @Override
            public void onLoggingImpression(Ad source) {
            }

            @Override
            public void onInterstitialDisplayed(Ad source) {
            }

            @Override
            public void onInterstitialDismissed(Ad source) {
            }

            @Override
            public void onError(Ad source, AdError error) {
                // Retry while the shared retry budget lasts
                if (MainActivity.adLoadRetries-- > 0) try {
                    ad.loadAd();
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Narrows the done button to 40 dp; it runs only after a saved link has been put in the URL
     * field.
     */
    void setDoneButtonWidth() {
        View done = findViewById(R.id.done_goto_url);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) done.getLayoutParams();
        params.width = dpToPx(40);
        done.setLayoutParams(params);
    }

    public int dpToPx(float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    /**
     * Tags the Browser intent with this screen's name under from, and finishes so any later visit
     * builds this screen afresh from the saved file.
     */
    public void gotoBrowser(View view) {
        startActivity(new Intent(this, Browser.class).putExtra("from", "wizard_download_gdrive"));
        finish();
    }

    void showSnackbar(String msg) {
        // The indefinite snackbar is kept in a field so its OK action can dismiss it; six lines
        // let long messages show in full.
        snackbar = Snackbar.make(findViewById(R.id.parent), msg, Snackbar.LENGTH_INDEFINITE);
        TextView text = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
        text.setMaxLines(6);
        snackbar.setAction("OK", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (snackbar != null) snackbar.dismiss();
                snackbar = null;
            }
        });
        snackbar.show();
    }

    public void confirm(View v) {
        // The URL field is filled in onCreate only from an unfinished saved record, so an empty
        // field stops here before downloadData is touched.
        if (((TextView) findViewById(R.id.download_url)).getText().toString().trim().length() == 0) {
            showSnackbar("Complete previous steps to continue");
            return;
        }

        try {
            // Marks the record unfinished and drops the file name, uri, offset, limit and part
            // size that an earlier download may have left, keeping the link and any other keys.
            downloadData.put("hasCompleted", false);
            if (downloadData.has("file_name")) downloadData.remove("file_name");
            if (downloadData.has("uri")) downloadData.remove("uri");
            if (downloadData.has("offset")) downloadData.remove("offset");
            if (downloadData.has("limit")) downloadData.remove("limit");
            if (downloadData.has("part_size")) downloadData.remove("part_size");

            try (FileOutputStream fos = new FileOutputStream(new File(getExternalFilesDir(null),
                    "downloadData.json"))) {
                // Overwrites the same file onCreate reads, indented by 4 spaces.
                fos.write(downloadData.toString(4).getBytes());
            }

            Intent i = new Intent(this, MainActivity.class);
            // Renames files in the default folder that end in an ajk extension before MainActivity
            // starts.
            WizardMain.removeAjkExtensions(WizardMain.getDefaultFolder(prefs));
            startActivity(i);
            finish();

        } catch (IOException | JSONException ignored) {
            // Any write or JSON failure leaves this screen open with a hint.
            showSnackbar("Some error occurred. Try clearing app data to fix this issue");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The ad built in onCreate is offered to showAdIfDue on every resume, not only the first.
        MainActivity.showAdIfDue(ad, prefs);
    }

    @Override
    public void onBackPressed() {
        // Opens WizardMain before the default back action finishes this screen.
        startActivity(new Intent(this, WizardMain.class));
        super.onBackPressed();
    }
}
