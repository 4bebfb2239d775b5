/*
 * Runs the wizard step that sets up a download split into parts of a chosen size. onCreate
 * restores any split size saved before a trip to the browser, reads downloadData.json, and shows
 * its link when the stored download is unfinished. confirm() then rewrites that file for split
 * mode and hands over to MainActivity. The size is kept in the "temp_split_size" preference across
 * gotoBrowser and cleared after a successful confirm. The same ad setup as on the settings screen
 * runs in onCreate and onResume.
 */
package ajk.http.downloader;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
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

public class WizardAutoSplit extends AppCompatActivity {

    /**
     * Parsed state file. It stays null when the file is missing or invalid, but confirm() reads it
     * only after finding a non-empty URL, and that URL is set only once parsing has succeeded.
     */
    private JSONObject downloadData;
    Snackbar snackbar;
    private SharedPreferences preferences;
    private boolean nightMode;
    private InterstitialAd interstitialAd;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        nightMode = preferences.getBoolean("night_mode", false);


        if (nightMode) {
            setTheme(R.style.AppThemeDark);
        } else {
            setTheme(R.style.AppThemeLight);
        }


        setContentView(R.layout.activity_wizard_auto_split);

        EditText partSizeField = (EditText) findViewById(R.id.split_size);
        partSizeField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {

                // An empty field hides the status icon by collapsing it to zero width. Otherwise
                // the icon is shown at 40 dp and its image is picked from the number.
                String size = s.toString().trim();
                if (size.equals("")) {
                    setViewWidth(R.id.split_size_tick, 0);
                } else {
                    setViewWidth(R.id.split_size_tick, 40);
                    // The field takes digits only; a number beyond int range hides the tick, as
                    // an empty field does.
                    int splitSize;
                    try {
                        splitSize = Integer.parseInt(size);
                    } catch (NumberFormatException e) {
                        setViewWidth(R.id.split_size_tick, 0);
                        return;
                    }
                    // A value of 4096 or more, such as 5000, shows a warning icon that explains
                    // itself when tapped. A value such as 2000 shows the done icon and removes any
                    // earlier tap handler. The warning is advisory only, since confirm() accepts
                    // any value.
                    if (splitSize >= 4096) {
                        ImageView tick = (ImageView) findViewById(R.id.split_size_tick);
                        tick.setImageResource(R.drawable.warning_ico);
                        tick.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                showSnackbar("The split size should probably less than 4095 MB");
                            }
                        });
                    } else {
                        ImageView tick = (ImageView) findViewById(R.id.split_size_tick);
                        tick.setImageResource(R.drawable.done_ico);
                        tick.setOnClickListener(null);
                    }
                }
            }
        });

        // setText fires the watcher attached above, so the restored size gets its icon straight
        // away; the watcher has to be attached first.
        if (preferences.contains("temp_split_size")) {
            String tempSize = preferences.getString("temp_split_size", "");
            partSizeField.setText(tempSize);
        }

        try {
            byte[] contents;
            // The file is read in one call into a buffer sized by available(). A short read throws
            // an unchecked exception, which the catch below does not handle.
            try (FileInputStream fis = new FileInputStream(new File(getExternalFilesDir(null), "downloadData.json"))) {
                contents = new byte[fis.available()];
                if (contents.length != fis.read(contents)) {
                    throw new RuntimeException("Could not read old download data in single read command");
                }
            }

            downloadData = new JSONObject(new String(contents));
            // Only an unfinished download (flag false or missing) fills the URL field and widens
            // the button beside it to 40 dp. A finished download leaves the field empty, so
            // confirm() refuses to continue.
            if (!downloadData.has("hasCompleted") || !downloadData.getBoolean("hasCompleted")) {
                TextView urlField = (TextView) findViewById(R.id.download_url);
                urlField.setText(downloadData.getString("link"));
                setViewWidth(R.id.done_goto_url, 40);
            }
        } catch (IOException | JSONException e) {
        }

        /*
		 * Initiate intersitial ad
		 */

        interstitialAd = new InterstitialAd(this, MainActivity.adPlacementId);
        interstitialAd.setAdListener(new InterstitialAdListener() {
            @Override
            public void onAdLoaded(Ad ad) {


            }

            @Override
            public void onError(Ad ad, AdError adError) {
                if (MainActivity.adLoadRetries-- > 0) {
                    try {
                        interstitialAd.loadAd();
                    } catch (Exception e) {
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

        MainActivity.showAdIfDue(interstitialAd, preferences);

    }

    /**
     * The width is given in dp and converted to pixels. The view's parent must be a LinearLayout
     * or the cast fails. A width of 0 hides the view by collapsing it.
     */
    void setViewWidth(int id, int width) {
        View view = findViewById(id);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
        params.width = dpToPx(width);
        view.setLayoutParams(params);
    }

    /**
     * Converts density-independent pixels to pixels for this display and truncates; for example,
     * 40 dp at density 2.0 gives 80.
     */
    public int dpToPx(float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    /**
     * Same indefinite, OK-dismissed snackbar as on the settings screen, with up to 6 lines of
     * text.
     */
    void showSnackbar(String text) {
        snackbar = Snackbar.make(findViewById(R.id.parent), text, Snackbar.LENGTH_INDEFINITE);

        TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
        textView.setMaxLines(6);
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

    //OnClick
    public void gotoBrowser(View view) {
        // Saves the untrimmed split text so that onCreate can restore it when this screen opens
        // again, then leaves for the browser with a "from" tag naming this step.
        String split = ((EditText) findViewById(R.id.split_size)).getText().toString();

        preferences.edit().putString("temp_split_size", split).apply();


        Intent intent = new Intent(this, Browser.class);
        intent.putExtra("from", "wizard_auto_split");
        startActivity(intent);
        finish();
    }

    //OnClick
    public void confirm(View view) {
        String split = ((EditText) findViewById(R.id.split_size)).getText().toString().trim();

        TextView urlView = (TextView) findViewById(R.id.download_url);
        String url = urlView.getText().toString();

        // An empty URL means no unfinished download was loaded. This check also ensures that
        // downloadData is set before the code below uses it.
        if (url.equals("")) {
            showSnackbar("Complete previous steps before continuing");
            return;
        }


        // An empty size is filled with 2000 and the method returns, so the user must tap confirm
        // again to save it.
        if (split.equals("")) {
            showSnackbar("You forgot to add split size; We have set it to default 2000 MB");
            ((EditText) findViewById(R.id.split_size)).setText("2000");
            return;
        }


        try {
            // Switches the stored download to split mode. The file name, uri and any offset or
            // limit from the part-range step are dropped, and part_size is stored as the typed
            // string, not as a number.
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
            downloadData.put("part_size", split);

            // Written with a 4-space indent, replacing the whole file.
            try (FileOutputStream fos = new FileOutputStream(new File(getExternalFilesDir(null), "downloadData.json"))) {
                fos.write(downloadData.toString(4).getBytes());
            }
            Intent intent = new Intent(this, MainActivity.class);

            // Runs on WizardMain's default folder after the new state is saved and before
            // MainActivity starts.
            WizardMain.removeAjkExtensions(WizardMain.getDefaultFolder(preferences));

            // Set only when absent, so an existing value, even false, is kept.
            if (!preferences.contains("should_blink_next_button")) {
                preferences.edit().putBoolean("should_blink_next_button", true).apply();
            }

            startActivity(intent);
            finish();

            // Cleared only after a successful write. On an error the temporary size stays in
            // preferences for the next visit.
            preferences.edit().remove("temp_split_size").apply();

        } catch (IOException | JSONException e) {
            showSnackbar("Some error occurred. Try clearing app data to fix this issue");
        }
    }

    @Override
    public void onBackPressed() {
        // Starts WizardMain before the default back handling finishes this screen.
        startActivity(new Intent(this, WizardMain.class));
        super.onBackPressed();
    }

    //OnClick
    public void goToFilePart(View view) {
        // Switches to the part-range step and finishes this one without saving the split size to
        // preferences.
        Intent intent = new Intent(this, WizardDownloadPart.class);
        startActivity(intent);
        finish();
    }
}
