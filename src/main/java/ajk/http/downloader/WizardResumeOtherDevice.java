/*
 * Lets the user resume a download whose partial file is on another device, by typing that file's
 * size in bytes. The size is then stored as the download's offset. A text watcher marks the size
 * field with a warning icon below 102400 bytes and a done icon otherwise. The link is loaded from
 * downloadData.json in external app storage. The typed size survives a trip to Browser in the
 * failed_file_size preference. confirm checks the size, then the link, rewrites the JSON, has
 * WizardMain.removeAjkExtensions process the default folder and opens MainActivity.
 */
package ajk.http.downloader;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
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

public class WizardResumeOtherDevice extends AppCompatActivity {
    Snackbar snackbar;
    private SharedPreferences prefs;
    private boolean nightMode;
    private JSONObject downloadData;
    private InterstitialAd ad;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        nightMode = prefs.getBoolean("night_mode", false);
        if (nightMode) {
            setTheme(R.style.AppThemeDark);
        } else {
            setTheme(R.style.AppThemeLight);
        }
        setContentView(R.layout.activity_wizard_resume_other_device);

        final EditText editText = (EditText) findViewById(R.id.failed_file_size);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // An empty field hides the mark, and so does a number too long for a long.
                String size = editable.toString().trim();
                if (size.equals("")) {
                    setViewWidth(R.id.failed_file_size_tick, 0);
                } else {
                    setViewWidth(R.id.failed_file_size_tick, 40);
                    // Final so that the warning icon's click listener can capture the parsed
                    // value.
                    final long sizeInBytes;
                    try {
                        sizeInBytes = Long.parseLong(size);
                    } catch (NumberFormatException e) {
                        setViewWidth(R.id.failed_file_size_tick, 0);
                        return;
                    }
                    // Below 102400 bytes (100 KB) the warning icon's tap explains the doubt; 50000
                    // bytes shows "48.82 KB (50000 bytes)", while 500 shows "500 bytes" with no
                    // bracket.
                    if (sizeInBytes < 102400) {
                        ImageView tick = (ImageView) findViewById(R.id.failed_file_size_tick);
                        tick.setImageResource(R.drawable.warning_ico);
                        // Each edit installs a new listener, so the message always uses the latest
                        // value.
                        tick.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                String reason = "The size of failed file won't probably be " + formatFileSize(String.valueOf(sizeInBytes), 2);
                                if (reason.endsWith("KB")) reason += " (" + sizeInBytes + " bytes)";
                                showSnackbar(reason);
                            }
                        });
                    } else {
                        ImageView tick = (ImageView) findViewById(R.id.failed_file_size_tick);
                        tick.setImageResource(R.drawable.done_ico);
                        // Clearing the listener makes the done icon do nothing when tapped.
                        tick.setOnClickListener(null);
                    }
                }
            }
        });

        // Setting the saved text fires the watcher registered above, so the mark comes back along
        // with the value; it only works because it runs after addTextChangedListener.
        if (prefs.contains("failed_file_size")) {
            editText.setText(prefs.getString("failed_file_size", ""));
        }

        try {
            byte[] buffer;
            // The file is read in a single read sized by available(); a short read throws instead
            // of parsing a partial document.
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
                // screens; a value of 2 allows two reloads before the test fails.
                if (MainActivity.adLoadRetries-- > 0) {
                    try {
                        WizardResumeOtherDevice.this.ad.loadAd();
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
        MainActivity.showAdIfDue(ad, prefs);
    }

    /**
     * Shows the link step's done view at 40 dp; nothing in this class sets it back to 0.
     */
    void setButtonWidth() {
        View view = findViewById(R.id.done_goto_url);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
        layoutParams.width = dpToPx(40);
        view.setLayoutParams(layoutParams);
    }

    /**
     * Divides by 1024 until the value is below 1 or the unit reaches GB, multiplies back once, and
     * keeps at most maxDecimals digits, truncated rather than rounded; bytes never show decimals.
     * For 1536 and 2 decimals, 1536/1024 = 1.5 moves to KB, the next division falls below 1, and
     * 1.5 prints as "1.5 KB".
     */
    String formatFileSize(String size, int maxDecimals) {
        try {
            double sizeD = Double.parseDouble(size);
            String[] formats = new String[]{" bytes", " KB", " MB", " GB"};
            int count = 0;
            while (true) {
                sizeD = sizeD / 1024;
                if (!(sizeD >= 1) || count >= formats.length - 1) {
                    break;
                }
                count++;
            }
            String sizeS = sizeD * 1024 + "";
            String[] sizeSSplit = sizeS.split("\\.");
            if (sizeSSplit.length == 1 || count == 0) {
                return sizeSSplit[0] + formats[count];
            }
            if (sizeSSplit[1].length() <= maxDecimals) {
                return sizeSSplit[0] + "." + sizeSSplit[1] + formats[count];
            }
            // When the kept digits are all zero, as with "2.001" MB and two decimals, a single
            // ".0" is shown, giving "2.0 MB".
            if (sizeSSplit[1].substring(0, maxDecimals).equals(zeroString(maxDecimals))) {
                return sizeSSplit[0] + ".0" + formats[count];
            }
            return sizeSSplit[0] + "." + sizeSSplit[1].substring(0, maxDecimals) + formats[count];
        } catch (Exception e) {
            return size;
        }
    }

    /**
     * Builds the run of zeros for that comparison; a length of 2 gives "00".
     */
    String zeroString(int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) sb.append("0");
        return sb.toString();
    }

    /**
     * The message stays up until OK is tapped and can show up to six lines.
     */
    void showSnackbar(String text) {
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

    /**
     * Shows a view at the given dp width or hides it at 0; the view's layout params must be
     * LinearLayout ones.
     */
    void setViewWidth(int id, int width) {
        View view = findViewById(id);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
        layoutParams.width = dpToPx(width);
        view.setLayoutParams(layoutParams);
    }

    public int dpToPx(float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    /**
     * The typed size is saved so that onCreate can restore it next time; finish only takes effect
     * after this method returns, so the write still runs.
     */
    public void gotoBrowser(View v) {
        Intent intent = new Intent(this, Browser.class);
        intent.putExtra("from", "wizard_resume_other_device");
        startActivity(intent);
        finish();
        prefs.edit().putString("failed_file_size", ((EditText) findViewById(R.id.failed_file_size)).getText().toString()).apply();
    }

    /**
     * The checks run in order: a blank size, an unparsable size, a size under 102400, then an
     * empty link; each one stops with a snackbar before anything is written.
     */
    public void confirm(View v) {
        String offset = ((EditText) findViewById(R.id.failed_file_size)).getText().toString().trim();
        ImageView failed_file_size_tick = (ImageView) findViewById(R.id.failed_file_size_tick);

        if (offset.equals("")) {
            // The mark is widened before its icon is set, because an empty field had hidden it
            // through the watcher.
            setViewWidth(R.id.failed_file_size_tick, 40);
            failed_file_size_tick.setImageResource(R.drawable.warning_ico);
            showSnackbar("Failed file size can't be blank");
            return;
        }

        setViewWidth(R.id.failed_file_size_tick, 40);
        long sizeInBytes;
        try {
            sizeInBytes = Long.parseLong(offset);
        } catch (NumberFormatException e) {
            // A number too long for a long is refused like a size too small.
            failed_file_size_tick.setImageResource(R.drawable.warning_ico);
            // The raw text is repeated because it could not be formatted.
            showSnackbar("The size of failed file won't probably be " + offset + " bytes");
            return;
        }
        if (sizeInBytes < 102400) {
            failed_file_size_tick.setImageResource(R.drawable.warning_ico);
            String reason = "The size of failed file won't probably be " + formatFileSize(String.valueOf(sizeInBytes), 2);
            if (reason.endsWith("KB")) reason += " (" + sizeInBytes + " bytes)";
            showSnackbar(reason);
            return;
        }

        String url = ((TextView) findViewById(R.id.download_url)).getText().toString();
        if (url.equals("")) {
            showSnackbar("Complete previous steps before continuing");
            return;
        }

        try {
            downloadData.put("hasCompleted", false);
            // file_name and uri are dropped because no local file is chosen on this screen,
            // leaving offset to say where the download resumes.
            if (downloadData.has("file_name")) {
                downloadData.remove("file_name");
            }
            if (downloadData.has("uri")) {
                downloadData.remove("uri");
            }
            // The offset is stored as a string read again from the field, not as the parsed long.
            downloadData.put("offset", ((EditText) findViewById(R.id.failed_file_size)).getText().toString());
            if (downloadData.has("limit")) {
                downloadData.remove("limit");
            }
            if (downloadData.has("part_size")) {
                downloadData.remove("part_size");
            }
            try (FileOutputStream fos = new FileOutputStream(new File(getExternalFilesDir(null), "downloadData.json"))) {
                fos.write(downloadData.toString(4).getBytes());
            }

            Intent intent = new Intent(this, MainActivity.class);
            // WizardMain.removeAjkExtensions runs on the default folder only after the JSON has
            // been written.
            WizardMain.removeAjkExtensions(WizardMain.getDefaultFolder(prefs));
            // Written only when the key is absent, so a value already stored is left alone.
            if (!prefs.contains("should_blink_next_button")) {
                prefs.edit().putBoolean("should_blink_next_button", true).apply();
            }
            startActivity(intent);
            finish();
            // The saved size is removed only after a successful write, so an error keeps it for
            // another attempt.
            prefs.edit().remove("failed_file_size").apply();
        } catch (IOException | JSONException e) {
            showSnackbar("Some error occurred. Try clearing app data to fix this issue");
        }
    }

    @Override
    public void onBackPressed() {
        // WizardMain is started before the normal back handling finishes this screen.
        startActivity(new Intent(this, WizardMain.class));
        super.onBackPressed();
    }

    /**
     * The panel's current weight decides the direction: weight 0 expands it to 1 and changes the
     * link text to "Collapse this", and any other weight collapses it back to 0.
     */
    public void toggleHowTo(View v) {
        TextView txtClickToShow = (TextView) v;
        final ScrollView how_to = (ScrollView) findViewById(R.id.how_to);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) how_to.getLayoutParams();
        if (layoutParams.weight == 0) {
            String txt = "<b><u>Collapse this</b></u>";
            txtClickToShow.setText(Html.fromHtml(txt));
            layoutParams.weight = 1f;
            how_to.setLayoutParams(layoutParams);

            // The scroll of 550 px is posted 600 ms later instead of running now, because the
            // panel has only just received its new weight and may not be laid out yet.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    how_to.smoothScrollBy(0, 550);
                }
            }, 600);
        } else {
            String txt = "<b><u>How to get exact file size?</u></b>";
            txtClickToShow.setText(Html.fromHtml(txt));
            layoutParams.weight = 0f;
            how_to.setLayoutParams(layoutParams);
        }
    }
}
