/*
 * Runs the wizard step that sets up a download of a byte range: an offset and a limit, each a
 * number paired with a unit spinner. Typing a number re-picks its unit through updateUnitSpinner.
 * Both values survive a trip to the browser in the "temp_offset" and "temp_limit" preferences, and
 * onCreate shows the stored link only for an unfinished download. On Continue, confirm() rewrites
 * downloadData.json for range mode with both values converted to bytes and opens MainActivity. Ads
 * are set up, and passed to MainActivity.showAdIfDue on resume, as on the split-size step.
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

public class WizardDownloadPart extends AppCompatActivity {

    /**
     * Parsed state file. It stays null when the file is missing or invalid, but confirm() uses it
     * only after finding a non-empty URL, which is set only when parsing succeeded.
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

        setContentView(R.layout.activity_wizard_download_part);


        EditText limitText = (EditText) findViewById(R.id.limit_text);
        // Both watchers run on every change, including when onCreate restores the saved text, and
        // each run overwrites any unit the user picked by hand.
        limitText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateUnitSpinner(R.id.limit_text, R.id.limit_spinner);
            }
        });


        EditText offsetText = (EditText) findViewById(R.id.offset_text);
        offsetText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateUnitSpinner(R.id.offset_text, R.id.offset_spinner);
            }
        });


        // One adapter serves both spinners. The order GB, MB, KB, bytes fixes the positions that
        // updateUnitSpinner selects.
        final ArrayAdapter<String> unitAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item, new String[]{"GB", "MB", "KB", "bytes"}) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                // Drop-down rows reuse the closed spinner's item view, with 5 dp of padding at the
                // sides and 6 dp at the top and bottom.
                final View v = super.getView(position, convertView, parent);
                v.setPadding(dpToPx(5), dpToPx(6), dpToPx(5), dpToPx(6));


                return v;
            }
        };


        try {
            byte[] contents;
            // Read in one call into a buffer sized by available(). A short read throws an
            // unchecked exception, which the catch below does not handle.
            try (FileInputStream fis = new FileInputStream(new File(getExternalFilesDir(null), "downloadData.json"))) {
                contents = new byte[fis.available()];
                if (contents.length != fis.read(contents)) {
                    throw new RuntimeException("Could not read old download data in single read command");
                }
            }

            downloadData = new JSONObject(new String(contents));
            // Only an unfinished download (flag false or missing) fills the URL field and widens
            // the button beside it. Otherwise the field stays empty and confirm() stops early.
            if (!downloadData.has("hasCompleted") || !downloadData.getBoolean("hasCompleted")) {
                TextView urlField = (TextView) findViewById(R.id.download_url);
                urlField.setText(downloadData.getString("link"));
                setDoneButtonWidth();
            }
        } catch (IOException | JSONException e) {
        }

        // The adapters are attached before the saved texts are restored below, because restoring
        // fires the watchers, and those select spinner positions.
        Spinner offsetSpinner = (Spinner) findViewById(R.id.offset_spinner);
        offsetSpinner.setAdapter(unitAdapter);


        Spinner limitSpinner = (Spinner) findViewById(R.id.limit_spinner);
        limitSpinner.setAdapter(unitAdapter);


        ((EditText) findViewById(R.id.limit_text)).setText(preferences.getString("temp_limit", ""));
        ((EditText) findViewById(R.id.offset_text)).setText(preferences.getString("temp_offset", ""));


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
     * Widens the button beside the URL field to 40 dp. The cast requires a LinearLayout parent.
     */
    void setDoneButtonWidth() {
        View view = findViewById(R.id.done_goto_url);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
        params.width = dpToPx(40);
        view.setLayoutParams(params);
    }

    public int dpToPx(float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }


    /**
     * Guesses a unit from the typed number. Below 10 selects GB, below 1024 selects MB, and
     * anything larger selects bytes; KB is never chosen here. For example, 5 gives GB, 500 gives
     * MB and 2048 gives bytes.
     */
    private void updateUnitSpinner(int editTextID, int spinnerID) {

        Spinner spinner = (Spinner) findViewById(spinnerID);

        double size = 0;
        try {
            // Empty or non-numeric text leaves size at 0, which selects GB.
            size = Double.valueOf(((EditText) findViewById(editTextID)).getText().toString().trim());
        } catch (Exception e) {
        }

        if (size < 10) {
            spinner.setSelection(0);
        } else if (size < 1024) {
            spinner.setSelection(1);
        } else {
            spinner.setSelection(3);
        }
    }

    @Override
    public void onBackPressed() {
        startActivity(new Intent(this, WizardMain.class));
        super.onBackPressed();
    }

    //OnClick
    public void gotoBrowser(View view) {
        // Saves both raw texts but not the units. onCreate re-derives the units from the numbers
        // when it restores the text.
        preferences.edit()
                .putString("temp_offset", ((EditText) findViewById(R.id.offset_text)).getText().toString())
                .putString("temp_limit", ((EditText) findViewById(R.id.limit_text)).getText().toString())
                .apply();

        Intent intent = new Intent(this, Browser.class);
        intent.putExtra("from", "wizard_download_part");
        startActivity(intent);

        finish();
    }

    //OnClick
    public void confirm(View view) {

        TextView urlView = (TextView) findViewById(R.id.download_url);
        String url = urlView.getText().toString().trim();


        // An empty URL means no unfinished download was loaded. Stopping here also keeps the
        // Continue handler from using a null downloadData.
        if (url.equals("")) {
            showSnackbar("Complete the above steps before continuing");
            return;
        }


        // For an offset of 100 MB and an empty limit, the message ends "from 100 MB up to the
        // end".
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Confirmation")
                .setMessage("You are going to download the file from " + getOffsetDescription() + " up to " + getLimitDescription())
                .setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // The temporary values are cleared before the write is tried, so they are
                        // gone even if saving fails.
                        preferences.edit()
                                .remove("temp_offset")
                                .remove("temp_limit")
                                .apply();

                        try {
                            // Switches to range mode. The file name, uri and any part_size from
                            // split mode are removed before offset and limit are stored.
                            downloadData.put("hasCompleted", false);
                            if (downloadData.has("file_name")) {
                                downloadData.remove("file_name");
                            }
                            if (downloadData.has("uri")) {
                                downloadData.remove("uri");
                            }
                            if (downloadData.has("part_size")) {
                                downloadData.remove("part_size");
                            }

                            // Stored in bytes by the spinner's unit, as MainActivity stores them.
                            // An empty string stands for the beginning or the end.
                            String offset = ((EditText) findViewById(R.id.offset_text)).getText().toString().trim();
                            downloadData.put("offset", WizardMain.inBytes(offset, (Spinner) findViewById(R.id.offset_spinner)));
                            String limit = ((EditText) findViewById(R.id.limit_text)).getText().toString().trim();
                            downloadData.put("limit", WizardMain.inBytes(limit, (Spinner) findViewById(R.id.limit_spinner)));

                            // Written with a 4-space indent, replacing the whole file.
                            try (FileOutputStream fos = new FileOutputStream(new File(getExternalFilesDir(null), "downloadData.json"))) {
                                fos.write(downloadData.toString(4).getBytes());
                            }

                            // Runs on WizardMain's default folder after the new state is saved and
                            // before MainActivity starts.
                            WizardMain.removeAjkExtensions(WizardMain.getDefaultFolder(preferences));

                            // Set only when absent, so an existing value, even false, is kept.
                            if (!preferences.contains("should_blink_next_button")) {
                                preferences.edit().putBoolean("should_blink_next_button", true).apply();
                            }


                            Intent intent = new Intent(WizardDownloadPart.this, MainActivity.class);
                            startActivity(intent);
                            finish();

                        } catch (JSONException | IOException e) {
                            showSnackbar("Some error occurred. Try clearing app data to fix this");
                        }

                        // Dismissed after success and failure alike. On failure this screen stays
                        // open with the error snackbar.
                        dialog.dismiss();
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();


        MainActivity.styleDialog(dialog, nightMode, this);
    }


    /**
     * Indefinite snackbar that stays until OK is tapped, with up to 6 lines of text.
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

    /**
     * Describes the offset for the confirmation dialog as the trimmed text plus the selected unit,
     * for example "1.5 GB", or "the beginning" when the field is empty.
     */
    String getOffsetDescription() {
        String start = ((EditText) findViewById(R.id.offset_text)).getText().toString().trim();
        String startUnit = (String) ((Spinner) findViewById(R.id.offset_spinner)).getSelectedItem();
        if (start.equals("")) {
            return "the beginning";
        } else {
            return start + " " + startUnit;
        }
    }

    /**
     * Describes the limit the same way, for example "700 MB", or "the end" when the field is
     * empty.
     */
    String getLimitDescription() {
        String end = ((EditText) findViewById(R.id.limit_text)).getText().toString().trim();
        String endUnit = (String) ((Spinner) findViewById(R.id.limit_spinner)).getSelectedItem();
        if (end.equals("")) {
            return "the end";
        } else {
            return end + " " + endUnit;
        }
    }
}
