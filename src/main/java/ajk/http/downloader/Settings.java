/*
 * Runs the settings screen: a homepage field, backup and restore of the download state file
 * downloadData.json in app-specific external storage, a choice of default start page, and links to
 * feedback, about, sharing and a folder picker. Preference changes go to the default
 * SharedPreferences. restore() checks whether the stored download is unfinished before it opens
 * showRestoreDialog(), which overwrites that file. An interstitial ad is built in onCreate,
 * retried on load errors against MainActivity's shared counter, and handed to
 * MainActivity.showAdIfDue on each resume. Back navigation picks the next screen from intent
 * extras and the simpleStartPage flag.
 */
package ajk.http.downloader;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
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

public class Settings extends AppCompatActivity {

    /**
     * Default shared preferences, loaded in onCreate and reused by onResume and defaultStartPage.
     */
    SharedPreferences preferences;
    /**
     * Read once in onCreate. It picks the theme and is passed to MainActivity.styleDialog for each
     * dialog this screen shows.
     */
    boolean nightMode;
    /**
     * The snackbar most recently created by showSnackbar, or null after its OK button has been
     * tapped.
     */
    Snackbar snackbar;
    private InterstitialAd interstitialAd;

    /**
     * Set only by defaultStartPage and never loaded from preferences, so it reflects only a choice
     * made in this instance of the screen. onBackPressed reads it to route back to WizardMain.
     */
    boolean simpleStartPage = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        nightMode = preferences.getBoolean("night_mode", false);

        // The theme must be set before setContentView so that the inflated layout takes its
        // colours from it.
        if (nightMode) {
            setTheme(R.style.AppThemeDark);
        } else {
            setTheme(R.style.AppThemeLight);
        }

        setContentView(R.layout.activity_settings);


        final EditText homepage = (EditText) findViewById(R.id.homepage);
        // Fires when the keyboard's action key is pressed in the field; typing alone saves
        // nothing.
        homepage.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {


                PreferenceManager.getDefaultSharedPreferences(Settings.this)
                        .edit()
                        .putString("homepage", homepage.getText().toString())
                        .apply();

                showSnackbar("Homepage set");

                // Returning false leaves the event unconsumed, so the keyboard's default handling
                // of the action still runs after the save.
                return false;
            }
        });

        {
            // Fills the field with the stored homepage or a built-in default URL. setText does not
            // fire the editor-action listener, so this does not write the preference back.
            String homePage = PreferenceManager.getDefaultSharedPreferences(this)
                    .getString("homepage", "https://www.google.com");
            homepage.setText(homePage);
        }


        /*
         * Initiate intersitial ad
         */

		interstitialAd = new InterstitialAd(this, MainActivity.adPlacementId);
		// Only onError does any work; the other callbacks are required by the interface and left
		// empty.
		interstitialAd.setAdListener(new InterstitialAdListener() {
			@Override
			public void onAdLoaded(Ad ad) {


			}

			@Override
			public void onError(Ad ad, AdError adError) {
				// Post-decrement: loadAd() is called again only while the shared counter is still above
				// zero, and every error uses up one count. This keeps repeated errors from looping
				// forever.
				if(MainActivity.adLoadRetries-- > 0) {
					// An exception thrown by loadAd is swallowed, and that failure gets no further
					// retry because no error callback follows it.
					try {
						interstitialAd.loadAd();
					} catch (Exception e) {}
				}
			}

			@Override
			public void onAdClicked(Ad ad) {}

			@Override
			public void onLoggingImpression(Ad ad) {

			}

			@Override
			public void onInterstitialDisplayed(Ad ad) {}

			@Override
			public void onInterstitialDismissed(Ad ad) {}

		});

    }

   	@Override
	protected void onResume() {
		super.onResume();

		// onResume runs after onCreate, so the ad object built there already exists on every call
		// here.
		MainActivity.showAdIfDue(interstitialAd, preferences);

	}

    /**
     * Click handler that opens FileExplorer with the "folder mode" extra set to true.
     */
    public void selectFolder(View view) {
        Intent i = new Intent(this, FileExplorer.class);
        i.putExtra("folder mode", true);
        startActivity(i);
    }

    /**
     * Sends the whole download state file as plain text through the system chooser, so the
     * recipient holds text that can later be pasted into the restore dialog. A missing or
     * unreadable file only shows a snackbar.
     */
    public void shareBackup() {
        String data;

        try (FileInputStream fis = new FileInputStream(new File(getExternalFilesDir(null), "downloadData.json"))) {
            // The buffer is sized from available(), which for a regular file reports its remaining
            // length. The bytes are decoded with the platform default charset.
            byte[] contents = new byte[fis.available()];
            fis.read(contents);
            data = new String(contents);

            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, data);
            startActivity(Intent.createChooser(sendIntent, "Share via"));

        } catch (IOException e) {
            showSnackbar("Data file could not be read.");
        }
    }

    /**
     * Shows a text box for pasted backup data. On OK the text must parse as a JSON object before
     * anything is written, so invalid input leaves the existing file untouched.
     */
    public void showRestoreDialog() {
        final View viewInflated = getLayoutInflater().inflate(R.layout.restore_layout, null);

        AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setView(viewInflated)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        EditText text = (EditText) viewInflated.findViewById(R.id.restore_text);
                        String data = text.getText().toString().trim();
                        try {
                            JSONObject object = new JSONObject(data);
                            // Dropping "hasCompleted" makes the restored download count as
                            // unfinished, because restore() and both wizard screens treat a
                            // missing key the same as false.
                            if (object.has("hasCompleted")) {
                                object.remove("hasCompleted");
                            }

                            // Replaces the state file with the re-serialized object rather than
                            // the raw pasted text.
                            FileOutputStream fos = new FileOutputStream(new File(getExternalFilesDir(null), "downloadData.json"));
                            fos.write(object.toString().getBytes());
                            fos.close();

                            // These two files are deleted only after the new file has been
                            // written; a failed write skips the deletions. The results of delete()
                            // are ignored.
                            new File(getExternalFilesDir(null), "downloadData_old.json").delete();
                            new File(getExternalFilesDir(null), "100KB.data").delete();
                            showSnackbar("Download data restored");
                        } catch (JSONException e) {
                            showSnackbar("This data seems to be invalid.");
                        } catch (IOException e) {
                            showSnackbar("Could not restore this download data.");
                        }

                        // Reached on success and on both failures, so the dialog closes either way
                        // and the snackbar reports the outcome.
                        dialog.dismiss();
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setCancelable(true)
                .show();

        // Called after show(), on the dialog instance that show() returned.
        MainActivity.styleDialog(dialog, nightMode, this);

    }

    /**
     * Indefinite length keeps the message on screen until OK is tapped. Raising the text view's
     * line limit to 6 lets long messages wrap instead of being cut off.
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
    public void feedback(View view) {
        // Opens a mail composer through the chooser with a fixed subject. The body starts with
        // RemoteController.fingerprint under a line asking the sender not to remove it.
        Intent Email = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                "mailto", "feedback@mail.example", null));
        Email.putExtra(Intent.EXTRA_SUBJECT, "Feedback: HTTP Downloader");
        Email.putExtra(Intent.EXTRA_TEXT, "Do not remove this: " + RemoteController.fingerprint + "\n\n");
        startActivity(Intent.createChooser(Email, "Send email..."));
    }

    //OnClick
    public void about(View view) {
        Intent intent = new Intent(this, About.class);
        startActivity(intent);
    }

    //OnClick
    public void backup(View view) {
        shareBackup();
    }

    //OnClick
    public void restore(View view) {

        // Asks for confirmation only when a readable state file shows an unfinished download. A
        // missing file, a finished download, or a file that cannot be read or parsed goes straight
        // to the restore dialog.
        File downloadData = new File(getExternalFilesDir(null), "downloadData.json");
        if (!downloadData.exists()) {
            showRestoreDialog();
        } else {
            try {
                FileInputStream fis = new FileInputStream(downloadData);
                byte[] contents = new byte[fis.available()];
                fis.read(contents);
                fis.close();


                JSONObject object = new JSONObject(new String(contents));
                // A missing "hasCompleted" counts as unfinished, as in a freshly restored file.
                if (!object.has("hasCompleted") || !object.getBoolean("hasCompleted")) {
                    AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
                            .setTitle("Download not finished")
                            .setMessage("Detected that your ongoing download haven't finished yet. Restoring backup will cause its data to be lost. Are you sure to continue")
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    dialog.dismiss();

                                    showRestoreDialog();
                                }
                            })
                            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .setCancelable(true)
                            .show();

                    MainActivity.styleDialog(dialog, nightMode, this);
                } else {
                    showRestoreDialog();
                }

            } catch (IOException | JSONException e) {

                showRestoreDialog();
            }
        }
    }

    @Override
    public void onBackPressed() {

        // When opened with "fromDownload", the default back behaviour returns to the previous
        // screen. Otherwise a start screen is launched and this one is finished, so Settings does
        // not stay beneath it.
        if (getIntent().hasExtra("fromDownload")) {
            super.onBackPressed();
        } else {
            Intent intent;
            // WizardMain is chosen when the screen came from the wizard or the simplified page was
            // picked here. Otherwise MainActivity is chosen and flagged with "from_settings".
            if (getIntent().hasExtra("from_wizard") || simpleStartPage) {
                intent = new Intent(this, WizardMain.class);
            } else {
                intent = new Intent(this, MainActivity.class);
                intent.putExtra("from_settings", true);
            }

            startActivity(intent);

            finish();
        }
    }


    //onClick
    public void share(View view) {
        // Builds a store page URL from this app's package name and shares it as plain text.
        String message = "https://play.google.com/store/apps/details?id=" + getPackageName();

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, message);
        startActivity(Intent.createChooser(sendIntent, "Share via"));
    }

    //onClick
    public void defaultStartPage(View view) {
        // The item index is the choice: 0 is the advanced page and 1 the simplified one, matching
        // the boolean stored under "simple_start".
        final String[] pageNames = new String[]{"Advanced interface", "Simplified interface"};
        AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setTitle("Change default page to")
                .setItems(pageNames, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        simpleStartPage = which == 1;
                        if (which == 0) {
                            // Choosing the advanced page removes "from_wizard" from this screen's
                            // intent, so onBackPressed then goes to MainActivity even when the
                            // screen was opened from the wizard.
                            getIntent().removeExtra("from_wizard");
                        }
                        preferences.edit()
                                .putBoolean("simple_start", which == 1)
                                .apply();


                        // Picking index 1, for example, shows "Default start page set to
                        // Simplified interface".
                        showSnackbar("Default start page set to " + pageNames[which]);
                        dialog.dismiss();

                    }
                })
                .show();


        MainActivity.styleDialog(dialog, nightMode, this);
    }
}
