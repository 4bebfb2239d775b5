/*
 * Collects a byte range for one device's share of a download, as an offset and a limit. Each is
 * typed as a number with a GB, MB, KB or bytes spinner. onCreate loads the saved record from
 * downloadData.json, shows its link when it is unfinished, and restores the offset and limit that
 * gotoBrowser stashes in preferences before leaving for Browser. confirm shows the range as text
 * built by describeOffset and describeLimit. On Continue it stores both sizes in bytes through
 * WizardMain.inBytes, rewrites the record and starts MainActivity. Text watchers keep each
 * spinner's unit in step with the number typed beside it.
 */
package ajk.http.downloader;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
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

public class WizardMultiDevice extends AppCompatActivity {
    private JSONObject downloadData;
    Snackbar snackbar;
    private InterstitialAd ad;
    private SharedPreferences prefs;
    private boolean nightMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        nightMode = prefs.getBoolean("night_mode", false);
        if (nightMode) setTheme(R.style.AppThemeDark);
        else setTheme(R.style.AppThemeLight);
        setContentView(R.layout.activity_wizard_multi_device);

        EditText limit_text = (EditText) findViewById(R.id.limit_text);
        // Each edit to the limit reselects its unit, replacing any unit picked by hand.
        limit_text.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                selectSizeUnit(R.id.limit_text, R.id.limit_spinner);
            }
        });

        EditText offset_text = (EditText) findViewById(R.id.offset_text);
        // Same watcher for the offset field and its spinner.
        offset_text.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                selectSizeUnit(R.id.offset_text, R.id.offset_spinner);
            }
        });

        // One adapter backs both spinners, and its positions 0 to 3 are the unit indexes inBytes
        // expects, GB first. It is attached before the stashed sizes are put back, so the watchers
        // fired by those setText calls have units to select.
        ArrayAdapter<String> unitAdapter = new ArrayAdapter<String>(WizardMultiDevice.this,
                R.layout.spinner_item,
                new String[]{"GB", "MB", "KB", "bytes"}) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                // Drop-down rows reuse the closed spinner's item view from getView, padded 5 dp
                // across and 6 dp down.
                View v = super.getView(position, convertView, parent);
                v.setPadding(dpToPx(5f), dpToPx(6f), dpToPx(5f), dpToPx(6f));
                return v;
            }
        };

        try {
            byte[] bytes;
            try (FileInputStream fis = new FileInputStream(new File(getExternalFilesDir(null),
                    "downloadData.json"))) {

                // Same single-read load as the other wizard screens; a failed read or parse leaves
                // downloadData null and the URL field as the layout has it.
                bytes = new byte[fis.available()];
                if (bytes.length != fis.read(bytes))
                    throw new RuntimeException("Could not read old download data in single read command");
            }
            downloadData = new JSONObject(new String(bytes));
            // A record without hasCompleted counts as unfinished.
            if (!downloadData.has("hasCompleted") || !downloadData.getBoolean("hasCompleted")) {
                ((TextView) findViewById(R.id.download_url)).setText(downloadData.getString("link"));
                setDoneButtonWidth();
            }
        } catch (IOException | JSONException ignored) {
        }

        ((Spinner) findViewById(R.id.offset_spinner)).setAdapter(unitAdapter);
        ((Spinner) findViewById(R.id.limit_spinner)).setAdapter(unitAdapter);
        ((EditText) findViewById(R.id.limit_text)).setText(prefs.getString("temp_limit", ""));
        ((EditText) findViewById(R.id.offset_text)).setText(prefs.getString("temp_offset", ""));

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

    @Override
    protected void onResume() {
        super.onResume();
        MainActivity.showAdIfDue(ad, prefs);
    }

    void setDoneButtonWidth() {
        View done = findViewById(R.id.done_goto_url);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) done.getLayoutParams();
        // Narrows the done button to 40 dp once a saved link is shown.
        params.width = dpToPx(40);
        done.setLayoutParams(params);
    }

    public int dpToPx(float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    // Picks GB for small numbers, MB for medium ones and bytes for large ones
    private void selectSizeUnit(int editTextID, int spinnerID) {
        Spinner s = (Spinner) findViewById(spinnerID);
        // Any parse failure, including an empty field, leaves 0.
        double size = 0;
        try {
            size = Double.valueOf(((EditText) findViewById(editTextID)).getText().toString().trim());
        } catch (Exception ignored) {
        }
        // Cut-offs on the bare number: 0 or 5 gives GB, 500 gives MB, 2048 gives bytes, and KB is
        // never chosen.
        if (size < 10) {
            s.setSelection(0);
        } else if (size < 1024) {
            s.setSelection(1);
        } else {
            s.setSelection(3);
        }
    }

    @Override
    public void onBackPressed() {
        // Opens WizardMain before the default back action finishes this screen.
        startActivity(new Intent(this, WizardMain.class));
        super.onBackPressed();
    }

    public void gotoBrowser(View v) {
        // Stashes the raw text of both fields so onCreate can put it back after Browser. Units
        // aren't stored; the watchers pick them again from the restored numbers.
        prefs.edit().putString("temp_offset", ((EditText) findViewById(R.id.offset_text)).getText().toString())
                .putString("temp_limit", ((EditText) findViewById(R.id.limit_text)).getText().toString()).apply();
        // Tags the Browser intent with this screen's name under from, and finishes this screen.
        startActivity(new Intent(this, Browser.class).putExtra("from", "wizard_multi"));
        finish();
    }

    public void confirm(View v) {
        // The URL field is filled only from an unfinished saved record, so an empty field means
        // there is no link yet and nothing below runs.
        if (((TextView) findViewById(R.id.download_url)).getText().toString().trim().equals("")) {
            showSnackbar("Complete the above steps before continuing");
            return;
        }
        // The message reads, for example, from 5 GB up to the end when only an offset of 5 GB is
        // typed.
        MainActivity.styleDialog(new AlertDialog.Builder(this).setTitle("Confirmation")
                .setMessage("You are going to download the file from " + describeOffset() + " up to " + describeLimit())
                .setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The stash is cleared as soon as Continue is pressed, before the save is
                        // tried, so the next visit starts with empty fields.
                        prefs.edit().remove("temp_offset").remove("temp_limit").apply();
                        try {
                            // Marks the record unfinished and drops keys an earlier download may
                            // have left; offset and limit are not removed because they are
                            // overwritten just below.
                            downloadData.put("hasCompleted", false);
                            if (downloadData.has("file_name")) downloadData.remove("file_name");
                            if (downloadData.has("uri")) downloadData.remove("uri");
                            if (downloadData.has("part_size")) downloadData.remove("part_size");

                            // Offset and limit are stored trimmed and in bytes by their unit, as
                            // MainActivity stores them. An empty field is described to the user
                            // as the beginning or the end.
                            downloadData.put("offset", WizardMain.inBytes(
                                    ((EditText) findViewById(R.id.offset_text)).getText().toString().trim(), (Spinner) findViewById(R.id.offset_spinner)));

                            // An empty limit is stored as an empty string, since inBytes returns
                            // text it can't parse unchanged.
                            downloadData.put("limit", WizardMain.inBytes(
                                    ((EditText) findViewById(R.id.limit_text)).getText().toString().trim(), (Spinner) findViewById(R.id.limit_spinner)));

                            try (FileOutputStream fos = new FileOutputStream(new File(getExternalFilesDir(null),
                                    "downloadData.json"))) {
                                // Rewrites the file onCreate reads, indented by 4 spaces.
                                fos.write(downloadData.toString(4).getBytes());
                            }
                            // Strips ajk extensions from files in the default folder before the
                            // download starts.
                            WizardMain.removeAjkExtensions(WizardMain.getDefaultFolder(prefs));
                            // Set to true only when the key is absent; an existing value, even
                            // false, is kept.
                            if (!prefs.contains("should_blink_next_button")) {
                                prefs.edit().putBoolean("should_blink_next_button", true).apply();
                            }
                            startActivity(new Intent(WizardMultiDevice.this, MainActivity.class));
                            finish();
                        } catch (JSONException | IOException ignored) {
                            // On failure this screen stays open, and the dialog is still dismissed
                            // below.
                            showSnackbar("Some error occurred. Try clearing app data to fix this");
                        }
                        dialog.dismiss();
                    }
                }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).show(), nightMode, this);
    }

    void showSnackbar(String msg) {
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

    /**
     * Returns the trimmed text with the spinner's current label, as 5 GB, or the beginning when
     * the field is empty. The unit shown is whatever the watcher last chose.
     */
    String describeOffset() {
        String offset = ((EditText) findViewById(R.id.offset_text)).getText().toString().trim();
        String offset_unit = (String) ((Spinner) findViewById(R.id.offset_spinner)).getSelectedItem();
        if (offset.equals("")) return "the beginning";
        else return offset + " " + offset_unit;
    }

    /**
     * Same as describeOffset for the limit, with the end standing for an empty field.
     */
    String describeLimit() {
        String limit = ((EditText) findViewById(R.id.limit_text)).getText().toString().trim();
        String limit_unit = (String) ((Spinner) findViewById(R.id.limit_spinner)).getSelectedItem();
        if (limit.equals("")) return "the end";
        else return limit + " " + limit_unit;
    }
}
