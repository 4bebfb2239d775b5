/*
 * Lets the user resume a failed download from a partial file that is still on this device. The
 * link comes from the shared downloadData.json in external app storage, and the file comes from
 * the system document picker. onCreate restores the link and any earlier pick, which is kept in
 * preferences under temp_uri, temp_file_name and temp_file_size. choose_failed_file shows a tip
 * once before it opens the picker, and onActivityResult stores the result. confirm needs both a
 * link and a pick; it renames the file or records its URI, rewrites the JSON, clears the saved
 * pick and moves on to MainActivity.
 */
package ajk.http.downloader;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.OpenableColumns;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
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

public class WizardResumeFailed extends AppCompatActivity {
    SharedPreferences prefs;
    boolean nightMode;
    Snackbar snackbar;
    JSONObject downloadData;
    /**
     * Null until a file is picked or restored from preferences; confirm refuses to continue while
     * it is null, and a non-null value keeps an earlier pick marked when a later pick is
     * cancelled.
     */
    Uri tempUri = null;
    /**
     * Display name and byte size of the picked file, read from the provider or from preferences;
     * confirm uses fileName both to look the file up in the default folder and to build the
     * renamed name.
     */
    String fileName;
    long fileSize;
    private InterstitialAd ad;

    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        nightMode = prefs.getBoolean("night_mode", false);
        // The theme has to be applied before setContentView so the inflated views use it.
        if (nightMode) {
            setTheme(R.style.AppThemeDark);
        } else {
            setTheme(R.style.AppThemeLight);
        }
        setContentView(R.layout.activity_wizard_resume_failed);

        try {
            byte[] buffer;
            // The whole file is read in one read sized by available(); a short read throws instead
            // of parsing a partial document.
            try (FileInputStream in = new FileInputStream(new File(getExternalFilesDir(null), "downloadData.json"))) {
                int length = in.available();
                buffer = new byte[length];
                int bytesRead = in.read(buffer);

                if (buffer.length != bytesRead)
                    throw new RuntimeException("Could not read download data in single read command");
            }
            downloadData = new JSONObject(new String(buffer));

            MainActivity.logDebug(downloadData);
            // A missing hasCompleted key counts as not completed; for a completed download the
            // link field and its done view stay as the layout has them.
            if (!downloadData.has("hasCompleted") || !downloadData.getBoolean("hasCompleted")) {
                ((TextView) findViewById(R.id.download_url)).setText(downloadData.getString("link"));
                setButtonWidth(R.id.done_goto_url, 40);
            }
        } catch (IOException | JSONException e) {
            // Missing or unreadable download data is ignored
        }

        // An empty object stands in when the file was missing or unparsable, so confirm can still
        // put keys into it.
        if (downloadData == null) downloadData = new JSONObject();
        // A pick saved by an earlier visit is restored, so going to the browser and coming back
        // does not lose it; the label reads like "clip.ajk1 (5242880 bytes)".
        if (prefs.contains("temp_uri")) {
            tempUri = Uri.parse(prefs.getString("temp_uri", null));
            if (tempUri != null) {
                fileName = prefs.getString("temp_file_name", null);
                fileSize = prefs.getLong("temp_file_size", 0);
                ((TextView) findViewById(R.id.selected_file)).setText(fileName + " (" + fileSize + " bytes)");
                setButtonWidth(R.id.done_file_choose, 40);
            }
        }

        ad = new InterstitialAd(this, MainActivity.adPlacementId);
        ad.setAdListener(new InterstitialAdListener() {
            @Override
            public void onAdLoaded(Ad ad) {

            }

            @Override
            public void onError(Ad ad, com.facebook.ads.AdError adError) {
                // adLoadRetries is a static counter on MainActivity, also used by the other wizard
                // screens, so failures here use up their retries too; the post-decrement means a
                // value of 2 allows two reloads (2 to 1, 1 to 0), and the next failure takes it to
                // -1 without loading.
                if (MainActivity.adLoadRetries-- > 0) {
                    try {
                        WizardResumeFailed.this.ad.loadAd();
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
        // Every return to the front passes the ad and the preferences to MainActivity.showAdIfDue.
        MainActivity.showAdIfDue(ad, prefs);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any result other than OK with data, such as backing out of the picker, ends in the else
        // below.
        if (resultCode == Activity.RESULT_OK && data != null) {
            Uri resultUri = data.getData();
            if (resultUri != null) {
                // Taking a persistable write grant keeps access to the URI after this activity
                // ends, which the saved temp_uri depends on; the picker intent asks for
                // FLAG_GRANT_PERSISTABLE_URI_PERMISSION so that this grant can be taken.
                getContentResolver().takePersistableUriPermission(resultUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                Cursor cursor = getContentResolver().query(resultUri, null, null, null, null);
                if (cursor != null) {
                    // Only the first row is read; an empty cursor leaves the earlier pick, label
                    // and saved preferences as they were.
                    if (cursor.moveToNext()) {
                        fileName = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                        fileSize = cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE));
                        ((TextView) findViewById(R.id.selected_file)).setText(fileName + " (" + fileSize + " bytes)");
                        setButtonWidth(R.id.done_file_choose, 40);
                        tempUri = resultUri;
                        cursor.close();

                        // Saved so that onCreate can restore the pick on a later visit; confirm
                        // removes these keys once the JSON is written.
                        prefs.edit()
                                .putString("temp_uri", resultUri.toString())
                                .putString("temp_file_name", fileName)
                                .putLong("temp_file_size", fileSize)
                                .apply();
                    }
                }
            } else {
                // The mark is hidden only when nothing was picked before, so an earlier valid pick
                // stays marked.
                if (tempUri == null) {
                    setButtonWidth(R.id.done_file_choose, 0);
                }
                showSnackbar("Could not determine output file. Please try again");
            }
        } else {
            if (tempUri == null) {
                setButtonWidth(R.id.done_file_choose, 0);
            }
        }
    }

    void showSnackbar(String text) {
        // The message stays until OK is tapped.
        snackbar = Snackbar.make(findViewById(R.id.parent), text, Snackbar.LENGTH_INDEFINITE);
        // Up to six lines are allowed, so longer messages show in full.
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
     * Shows a step's done view at 40 dp or hides it at 0; the view must sit in a LinearLayout,
     * because its layout params are cast to that type.
     */
    void setButtonWidth(int id, int width) {
        View view = findViewById(id);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
        layoutParams.width = dpToPx(width);
        view.setLayoutParams(layoutParams);
    }

    /**
     * Converts dp to pixels for this display and truncates; at a density of 2.0, 40 dp gives 80
     * px.
     */
    public int dpToPx(float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    /**
     * OK records that the tip was seen and goes straight on to the picker; cancelling leaves the
     * flag unset, so the tip shows again on the next tap.
     */
    void showTip(final View view) {
        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setTitle("Tip")
                .setMessage(Html.fromHtml("Some times you would need to turn on <i><b>Show external storage</b></i> from top left to find your file"))
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putBoolean("shown_tip_wizard_resume_failed", true).apply();
                        choose_failed_file(view);
                        dialog.dismiss();
                    }
                })
                .setCancelable(true)
                .show();
        MainActivity.styleDialog(alertDialog, nightMode, this);
    }

    public void choose_failed_file(final View view) {
        // The first call is routed through showTip, whose OK calls back here with the flag set.
        if (prefs.getBoolean("shown_tip_wizard_resume_failed", false)) {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
            intent.setType("*/*");
            intent.putExtra(Intent.EXTRA_TITLE, "");
            // onActivityResult does not check request code 100, so any result that comes back is
            // handled as this pick.
            startActivityForResult(intent, 100);
        } else {
            showTip(view);
        }
    }

    /**
     * The from extra names this screen to Browser; this activity finishes, so coming back creates
     * a new one that restores from the JSON and preferences.
     */
    public void gotoBrowser(View v) {
        Intent intent = new Intent(this, Browser.class);
        intent.putExtra("from", "wizard_resume_failed");
        startActivity(intent);
        finish();
    }

    public void confirm(View v) {
        String fileUrl = ((TextView) findViewById(R.id.download_url)).getText().toString();
        // Both steps must be done: a non-blank link and a picked file.
        if (fileUrl.trim().length() == 0 || tempUri == null) {
            showSnackbar("Complete previous steps to continue");
            return;
        }

        File directory = WizardMain.getDefaultFolder(prefs);
        AlertDialog alertDialog = new AlertDialog.Builder(WizardResumeFailed.this)
                .setTitle("Confirmation")
                .setMessage("This will download the remaining to the top of the selected file")
                .setPositiveButton("Proceed", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // A file in the default folder that has the picked name and an
                            // extension starting with ajk is renamed and recorded by its name
                            // prefix only; otherwise, or if the rename fails, the full name and
                            // the picked URI are both recorded.
                            if (isFailedFileValid(directory)) {
                                // split takes a regex, and here the extension is removed from the
                                // name: for "movie.ajk3" the extension is "ajk3", the pattern
                                // ".ajk3" cuts the string there, and the prefix is "movie", giving
                                // "movie.ajk1".
                                String targetFileNamePrefix = fileName.split("." + getFileExtension(fileName))[0];
                                File targetFile = new File(directory, targetFileNamePrefix + ".ajk1");
                                File srcFile = new File(directory, fileName);
                                if (srcFile.renameTo(targetFile)) {
                                    // The uri key is dropped so that a uri left from an earlier
                                    // run is not kept next to the renamed file's name.
                                    downloadData.put("file_name", targetFileNamePrefix);
                                    if (downloadData.has("uri")) {
                                        downloadData.remove("uri");
                                    }
                                } else {
                                    downloadData.put("file_name", fileName);
                                    downloadData.put("uri", tempUri.toString());
                                }
                            } else {
                                downloadData.put("file_name", fileName);
                                downloadData.put("uri", tempUri.toString());
                            }
                            // Marking the download not completed and removing offset, limit and
                            // part_size leaves only the link, the name and possibly a uri for the
                            // next download.
                            downloadData.put("hasCompleted", false);
                            if (downloadData.has("offset")) {
                                downloadData.remove("offset");
                            }
                            if (downloadData.has("limit")) {
                                downloadData.remove("limit");
                            }
                            if (downloadData.has("part_size")) {
                                downloadData.remove("part_size");
                            }
                            // The file is overwritten with 4-space indentation, using the platform
                            // default charset from getBytes.
                            try (FileOutputStream fos = new FileOutputStream(new File(getExternalFilesDir(null), "downloadData.json"))) {
                                fos.write(downloadData.toString(4).getBytes());
                            }
                            dialog.dismiss();

                            // Written only when the key is absent, so a value already stored, true
                            // or false, is left alone.
                            if (!prefs.contains("should_blink_next_button")) {
                                prefs.edit().putBoolean("should_blink_next_button", true).apply();
                            }
                            startActivity(new Intent(WizardResumeFailed.this, MainActivity.class));
                            // finish only ends the activity after this handler returns, so the
                            // preference cleanup below still runs.
                            finish();

                            // remove from prefs
                            prefs.edit()
                                    .remove("temp_uri")
                                    .remove("temp_file_name")
                                    .remove("temp_file_size")
                                    .apply();
                        } catch (JSONException | IOException e) {
                            // On failure the saved pick stays in preferences, and keys already put
                            // into downloadData stay in memory for a retry.
                            showSnackbar("Some error occurred. Try clearing app data to fix this");
                        }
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
        MainActivity.styleDialog(alertDialog, nightMode, this);
    }

    @Override
    public void onBackPressed() {
        // WizardMain is started before the normal back handling finishes this screen, so back
        // leads to WizardMain.
        startActivity(new Intent(this, WizardMain.class));
        super.onBackPressed();
    }

    /**
     * True only when fileName's last extension starts with ajk and a file with that name exists in
     * the given folder.
     */
    boolean isFailedFileValid(File directory) {
        return getFileExtension(fileName).startsWith("ajk") &&
                new File(directory, fileName).exists();
    }

    /**
     * Returns the text after the last dot, or "--" when there is no dot; "a.b.c" gives "c", and
     * "name." gives "name", because split drops trailing empty strings.
     */
    String getFileExtension(String fileName) {
        String ext = "--";
        if (fileName.contains(".")) {
            String[] names = fileName.split("\\.");
            ext = names[names.length - 1];
        }
        return ext;
    }
}
