/*
 * Serves as the wizard's home screen. It applies the light or dark theme and toggles it, routes
 * each button to a wizard step, settings, the browser or the file joiner, and prepares an
 * interstitial ad that onResume hands to MainActivity.showAdIfDue. It also holds three static
 * helpers that the other wizard screens call: removeAjkExtensions strips ajk extensions from
 * files, inBytes converts a typed size by its unit spinner, and getDefaultFolder finds or creates
 * the download folder. Most routes finish this screen, and the steps shown here start WizardMain
 * again on back.
 */
package ajk.http.downloader;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;

import java.io.File;

public class WizardMain extends AppCompatActivity {
    SharedPreferences prefs;
    Snackbar snackbar;
    /**
     * Filled in onCreate and passed to styleDialog so dialogs follow the current theme.
     */
    boolean nightMode = false;
    private InterstitialAd ad;

    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // With no stored choice, dark mode is written, so later screens that read the key with a
        // false default still get dark.
        if (!prefs.contains("night_mode")) {
            prefs.edit().putBoolean("night_mode", true).apply();
            nightMode = true;
        } else nightMode = prefs.getBoolean("night_mode", false);

        if (nightMode) setTheme(R.style.AppThemeDark);
        else setTheme(R.style.AppThemeLight);

        setContentView(R.layout.activity_wizard_main);

        if (nightMode) {
            ((ImageView) findViewById(R.id.theme_icon)).setImageResource(R.drawable.light_theme);
            ((TextView) findViewById(R.id.theme_text)).setText("Light theme");
        } else {
            ((ImageView) findViewById(R.id.theme_icon)).setImageResource(R.drawable.night_mode);
            ((TextView) findViewById(R.id.theme_text)).setText("Dark theme");
        }

        // Only the presence of first_try matters, not its value.
        if (getIntent().hasExtra("first_try")) {
            showSnackbar("You can change to advanced user interface at any time from settings");
        }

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

    public void startDownload(View v) {
        startActivity(new Intent(this, WizardStartDownload.class));
        finish();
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
     * Reads the stored value rather than the field and flips it. A new WizardMain is started
     * because the theme is only applied in onCreate, and this one is finished through the default
     * back action.
     */
    public void toggleNightMode(View v) {
        boolean nightMode = prefs.getBoolean("night_mode", false);
        prefs.edit().putBoolean("night_mode", !nightMode).apply();
        Intent i = new Intent(this, WizardMain.class);
        i.putExtra("nightModeSwitch", true);
        startActivity(i);
        onBackPressed();
    }

    public void settings(View v) {
        Intent i = new Intent(this, Settings.class);
        i.putExtra("from_wizard", true);
        startActivity(i);
        finish();
    }

    public void fileJoiner(View v) {
        // Unlike the other routes, this one leaves WizardMain open beneath FileJoiner.
        startActivity(new Intent(this, FileJoiner.class));
    }

    public void browser(View v) {
        Intent i = new Intent(this, Browser.class);
        i.putExtra("from", "wizard");
        startActivity(i);
        finish();
    }

    public void resumeFailed(View v) {
        MainActivity.styleDialog(new AlertDialog.Builder(this).setTitle("Resume file from: ")
                .setItems(new String[]{"This device", "Another device"}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Item 0 is This device; any other index goes to the other-device screen.
                        if (which == 0) {
                            startActivity(new Intent(WizardMain.this, WizardResumeFailed.class));
                            finish();
                        } else {
                            startActivity(new Intent(WizardMain.this, WizardResumeOtherDevice.class));
                            finish();
                        }
                    }
                }).setCancelable(true).show(), nightMode, this);
    }

    public void multiple(View v) {
        startActivity(new Intent(this, WizardMultiDevice.class));
        finish();
    }

    public void downloadPart(View v) {
        startActivity(new Intent(this, WizardDownloadPart.class));
        finish();
    }

    public void autoSplit(View v) {
        startActivity(new Intent(this, WizardAutoSplit.class));
        finish();
    }

    public void downloadToGdrive(View v) {
        startActivity(new Intent(this, WizardDownloadToGDrive.class));
        finish();
    }

    /**
     * Only regular files are considered, and the last dot-separated part is taken as the
     * extension, so movie.mp4.ajk2 becomes movie.mp4. A name without a dot gets the placeholder
     * --, which never matches. A null listing, as for a path that is not a folder, returns at
     * once, and a failed rename is ignored.
     */
    static void removeAjkExtensions(File dir) {
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File f : files) {
            if (f.isDirectory()) continue;
            String name = f.getName();
            String ext = "--";
            if (name.contains(".")) {
                String[] parts = name.split("\\.");
                ext = parts[parts.length - 1];
            }
            if (ext.startsWith("ajk"))
                f.renameTo(new File(dir, name.substring(0, name.length() - ext.length() - 1)));
        }
    }

    /**
     * The typed size in bytes by its spinner's unit (GB, MB, KB, bytes), as MainActivity converts
     * it: "5" with MB gives "5242880". Empty or non-numeric text comes back unchanged.
     */
    static String inBytes(String size, Spinner unit) {
        try {
            // Unit index 0 to 3 gives 1024 to the power 3 down to 0. The long cast drops
            // fractions, so 1.5 with KB gives 1536 and 0.5 with bytes gives 0.
            return String.valueOf((long) (Double.valueOf(size) * Math.pow(1024, 3 - unit.getSelectedItemPosition())));
        } catch (NumberFormatException e) {
            return size;
        }
    }

    /**
     * Make and return a folder from default folder location in preferences
     */
    static File getDefaultFolder(SharedPreferences prefs) {
        // The stored path is tried first; mkdir makes only the last folder, so a path whose
        // parents are missing falls through to HTTPDownloader in external storage.
        File dir = new File(prefs.getString("default folder", ""));
        if (!dir.isDirectory() && !dir.mkdir()) {
            dir = new File(Environment.getExternalStorageDirectory(), "HTTPDownloader");
        }

        // If the fallback can't be made, whatever holds that path, such as a plain file of that
        // name, is deleted and the folder made again; if that fails too, it throws.
        if (!dir.isDirectory() && !dir.mkdir()) {
            if (!(dir.delete() && dir.mkdir())) {
                throw new RuntimeException("Can't make folder: " + dir + " in getDefaultFolder");
            }
        }
        return dir;
    }
}
