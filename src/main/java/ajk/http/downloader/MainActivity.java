/*
 * Builds the advanced-mode download form and turns it into a request for the Download activity.
 * download() compares the current link, cookies and headers with downloadParams: a difference
 * starts startHeadRequest on a worker thread, which connects, parses size and file-name headers,
 * reads a sample of the body and posts the results to the UI through the handler. A second tap
 * with unchanged fields runs startDownloadCheck (local folder) or checkExistingOutput (chosen
 * document), then launchDownload writes downloadData.json and hands a bundle to Download. The
 * fields connection, downloadParams, fileSize, fileUri, isWebPage and isContentLengthMode carry
 * state between these steps. onCreate may instead redirect to the update, wizard, permission or
 * running-download screens before any of this starts.
 */
package ajk.http.downloader;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.OpenableColumns;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.facebook.ads.Ad;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("ConstantConditions")
public class MainActivity extends android.support.v7.app.AppCompatActivity{
    /**
     * Assigned by the worker thread in startHeadRequest; resolveFileName, buildStatusText and
     * showResponseHeaders read the response of the most recent fetch through it.
     */
    HttpURLConnection connection;
    /**
     * Created with the activity, so posted runnables run on the UI thread; onDestroy removes
     * everything still queued on it, including the blink loop.
     */
    Handler handler = new Handler();
    /**
     * isContentLengthMode turns true when the server reports only Content-Length, and
     * launchDownload then leaves offset and limit out of the bundle.
     */
    boolean isActive=true,isContentLengthMode = false;
    /**
     * Its parity decides whether the blinking hint shows text or is blank on each 700 ms tick.
     */
    int blinkCount=0;
    /**
     * textWatchEnabled is cleared by convertToBytes while it rewrites a field, so the unit watcher
     * does not reset state; warnOver4Gb is cleared by the "Continue anyway" button so the next
     * check skips the 4 GB dialog.
     */
    boolean textWatchEnabled=true,warnOver4Gb=true,nightMode,isWebPage = false;
    /**
     * Total size in bytes taken from Content-Range or Content-Length; it stays 0 until a fetch
     * parses one, and validateSizes compares against it.
     */
    long fileSize = 0;
    /**
     * Read from downloadData_old.json in restoreFields; a true value stops the resume logic in the
     * fetch result from treating the old data as unfinished.
     */
    boolean hasCompleted = false;
    InterstitialAd interstitialAd;
    String[] storagePermissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_EXTERNAL_STORAGE};
    /**
     * Placement id given to the InterstitialAd built in onCreate.
     */
    static String adPlacementId = "YOUR_PLACEMENT_ID";
    /**
     * Minimum minutes between shown interstitials; showAdIfDue multiplies it by 60000, so 5
     * becomes 300000 ms.
     */
    static double adIntervalMinutes = 5;
    static int versionCode = 37;
    static String versionName = "1.4.9";
    /**
     * Static so the static showAdIfDue and the ad error listener share one counter.
     */
    static int adLoadRetries = 1;
    SharedPreferences prefs;
    /**
     * Local output folder used when no document Uri is chosen.
     */
    File downloadFolder;
    /**
     * Last saved download details from downloadData.json, or null when the file is missing or not
     * valid JSON.
     */
    JSONObject downloadData;
    /**
     * Holds link, cookies and headers of the last fetched form; equality with buildParams() means
     * details are already fetched, and clearing it forces the next tap to fetch again.
     */
    HashMap<String,String> downloadParams = new HashMap<>();
    /**
     * Start of the response body from the last successful fetch, or null after an error reply;
     * compared with the saved sample to spot a resumed download.
     */
    byte[] firstChunk;
    /**
     * Set when the SD card option is tapped too early, so the fetch result can tell the user it is
     * now available.
     */
    boolean showSdCardHint =false;
    /**
     * Only the most recent snackbar is kept, so prepareDownloadUi can dismiss it before a new
     * fetch.
     */
    Snackbar snackbar;
    /**
     * The default text doubles as a sentinel: the fetch result treats this exact string as "size
     * unknown" and keeps the next icon.
     */
    String fileSizeText = "could not be determined";
    /**
     * Document chosen through the storage picker; non-null switches saving from downloadFolder to
     * this Uri and disables part size and file name editing.
     */
    Uri fileUri;

    /**
     * Decides first whether to stay on this screen at all, then builds the form, restores saved
     * fields and shows any pending dialogs.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // 86400000 ms is 24 hours; when update_time was never stored it reads as -1, so the
        // difference exceeds a day and the Update activity opens.
        if (System.currentTimeMillis() - prefs.getLong("update_time", -1) > 86400000) {
            startActivity(new Intent(this, Update.class));
            finish();
            return;
        }

        // Runs asynchronously through the request queue; its result may open a notice screen on
        // top of this one later.
        checkDeprecation(this, prefs);

        // A fresh install starts in night mode and records that choice, so later launches read the
        // stored value.
        if (!prefs.contains("night_mode")) {
            prefs.edit().putBoolean("night_mode", true).apply();
            nightMode = true;
        } else {
            nightMode = prefs.getBoolean("night_mode",false);
        }

        // Loaded before the simple_start check because that check reads hasCompleted from it.
        loadDownloadData();
        if (prefs.getBoolean("simple_start",false)) {
            Intent intent = getIntent();
            try {
                // In simple mode this screen is only kept when opened from settings or when a
                // saved download is unfinished; getBoolean throws when hasCompleted is absent,
                // which also leads to the wizard.
                if (!intent.hasExtra("from_settings") && (downloadData == null || downloadData.getBoolean("hasCompleted"))) {
                    startActivity(new Intent(this, WizardMain.class));
                    finish();
                    return;
                }
            } catch (JSONException e) {
                startActivity(new Intent(this, WizardMain.class));
                finish();
                return;
            }
        }

        // The theme has to be set before setContentView for the layout to pick it up.
        if (nightMode) {
            setTheme(R.style.AppThemeDark);
        } else {
            setTheme(R.style.AppThemeLight);
        }
        setContentView(R.layout.activity_main);

        // Both storage permissions are required; without them the permission screen replaces this
        // one.
        if (!hasStoragePermission()) {
            startActivity(new Intent(this, WritePermission.class));
            finish();
            return;
        }

        // A download already running in the service takes the user straight to its progress
        // screen.
        if (DownloadService.downloading) {
            startActivity(new Intent(this, Download.class));
            finish();
            return;
        }

        // The flag is cleared before the dialog shows, so the interface choice is offered only
        // once per install.
        if (prefs.getBoolean("isFirstLaunch", true)) {
            prefs.edit().putBoolean("isFirstLaunch", false).apply();
            styleDialog(new AlertDialog.Builder(this).setTitle("View Guide")
                            .setMessage("If you are a beginner to this app, try our simplified interface; Advanced mode is for pro users" +
                                    "\n\nChoose your interface")
                            .setPositiveButton("Simple", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Choosing Simple stores the preference and opens the wizard
                                    // with first_try set, closing this screen.
                                    prefs.edit().putBoolean("simple_start",true).apply();
                                    Intent intent = new Intent(MainActivity.this, WizardMain.class);
                                    intent.putExtra("first_try",true);
                                    startActivity(intent);
                                    finish();
                                    isActive =false;
                                }
                            })
                            .setNegativeButton("Advanced", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    prefs.edit().putBoolean("simple_start",false).apply();
                                    dialog.dismiss();
                                }
                            })
                            .setCancelable(false)
                            .show()
                    , nightMode,this);
        } else if (!prefs.contains("simple_start")) {
            // Shown to existing users who never stored a simple_start choice; it offers the same
            // two buttons as the first-launch dialog.
            styleDialog(new AlertDialog.Builder(this).setTitle("Simplified interface")
                            .setMessage("HTTP Downloader now features a simplified interface. Try it if you found our conventional style a bit hard to use" +
                                    "\n\nChoose your interface")
                            .setPositiveButton("Simple", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    prefs.edit().putBoolean("simple_start",true).apply();
                                    Intent intent = new Intent(MainActivity.this, WizardMain.class);
                                    intent.putExtra("first_try",true);
                                    startActivity(intent);
                                    finish();
                                    isActive =false;
                                }
                            })
                            .setNegativeButton("Advanced", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    prefs.edit().putBoolean("simple_start",false).apply();
                                    dialog.dismiss();
                                }
                            })
                            .setCancelable(false)
                            .show()
                    , nightMode,this);
        }

        // Counter cycles 1 to 5: starting from the default 1 it is stored as 2, 3, 4, 5 on the
        // first four launches, and the fifth launch reads 5, shows the dialog and resets it to 1.
        if (prefs.getBoolean("can ask for rating", true)) {
            int ratingCounter = prefs.getInt("ratingCounter", 1);
            if (ratingCounter == 5) {
                prefs.edit().putInt("ratingCounter", 1).apply();
                styleDialog(new AlertDialog.Builder(this).setView(R.layout.review)
                                .setPositiveButton("Rate", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        final String appPackageName = getPackageName(); // package name of the app
                                        try {
                                            // The store app link is tried first;
                                            // ActivityNotFoundException means no app handles it,
                                            // so the web listing is opened instead.
                                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                                        } catch (android.content.ActivityNotFoundException anfe) {
                                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                                        }
                                        // Either button stops future rating prompts; dismissing
                                        // the dialog by cancel keeps them coming.
                                        prefs.edit().putBoolean("can ask for rating", false).apply();
                                        dialog.dismiss();
                                    }
                                })
                                .setNegativeButton("Feedback", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent intent = new Intent(Intent.ACTION_SENDTO);
                                        intent.setData(Uri.fromParts("mailto", "feedback@app.example", null));
                                        intent.putExtra(Intent.EXTRA_SUBJECT, "Feedback: HTTP Downloader");
                                        // The fingerprint goes into the mail body so the message
                                        // can be matched to this install.
                                        intent.putExtra(Intent.EXTRA_TEXT, "Do not remove this: " + RemoteController.fingerprint + "\n\n");
                                        startActivity(Intent.createChooser(intent, "Send email..."));
                                        dialog.dismiss();
                                        prefs.edit().putBoolean("can ask for rating", false).apply();
                                        dialog.dismiss();
                                    }
                                })
                                .setCancelable(true)
                                .show()
                        , nightMode,this);
            } else {
                prefs.edit().putInt("ratingCounter", ratingCounter + 1).apply();
            }
        }

        // Built on every onCreate; onResume then asks showAdIfDue to load or show it.
        interstitialAd = new InterstitialAd(this,adPlacementId);
        interstitialAd.setAdListener(new InterstitialAdListener() {
            @Override
            public void onAdLoaded(Ad ad) {
            }

            @Override
            public void onError(Ad ad, com.facebook.ads.AdError adError) {
                // Loading is retried after a failure only while adLoadRetries stays positive;
                // showAdIfDue sets the count to 1, so each cycle allows one retry.
                if (adLoadRetries-->0) {
                    try {
                        interstitialAd.loadAd();
                    } catch (Exception e){logDebug(e);}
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

        // An unset preference yields an empty path that is not a directory and cannot be created,
        // so the fallback folder under external storage is used.
        downloadFolder = new File(prefs.getString("default folder", ""));
        if(!downloadFolder.isDirectory() && !downloadFolder.mkdir())
            downloadFolder = new File(Environment.getExternalStorageDirectory(),"HTTPDownloader");
        // If the fallback still is not a directory, a plain file of that name is deleted and the
        // folder created again; only when that also fails is the user told.
        if(!downloadFolder.isDirectory()&& !downloadFolder.mkdir())
            if(!downloadFolder.delete() || !downloadFolder.mkdir())
            showSnackbar("Can't make folder: "+downloadFolder);
        // Scanning the folder makes it visible to other apps browsing shared storage.
        MediaScannerConnection.scanFile(this,new String[]{downloadFolder.toString()},null,null);

        // Editing link, cookies or headers resets state, so the next tap fetches details again
        // instead of starting the download.
        TextWatcher resetStateWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                resetState();
            }
        };
        ((EditText)findViewById(R.id.link)).addTextChangedListener(resetStateWatcher);
        ((EditText)findViewById(R.id.cookies)).addTextChangedListener(resetStateWatcher);
        ((EditText)findViewById(R.id.headers)).addTextChangedListener(resetStateWatcher);

        ((EditText)findViewById(R.id.limit_text)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit of the limit picks a unit from the typed number through
                // autoSelectUnit.
                autoSelectUnit(R.id.limit_text,R.id.limit_spinner);
            }
        });
        ((EditText)findViewById(R.id.offset_text)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Same automatic unit choice for the offset field.
                autoSelectUnit(R.id.offset_text,R.id.offset_spinner);
            }
        });
        // Item order GB, MB, KB, bytes gives positions 0 to 3, which autoSelectUnit and
        // convertToBytes rely on.
        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(this,R.layout.spinner_item,new String[]{"GB","MB","KB","bytes"}){
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                // Drop-down rows reuse the normal item view, with extra padding for touch.
                View view = super.getView(position, convertView, parent);
                view.setPadding(dpToPx(5),dpToPx(6),dpToPx(5),dpToPx(6));
                return view;
            }
        };
        ((Spinner)findViewById(R.id.offset_spinner)).setAdapter(spinnerAdapter);
        ((Spinner)findViewById(R.id.limit_spinner)).setAdapter(spinnerAdapter);

        // Runs after the watchers and adapters are attached, so restored offset and limit text
        // also triggers unit selection and a state reset.
        restoreFields();

        // The hint blinks only once, the launch after the preference was set, and is then cleared.
        if (prefs.contains("should_blink_next_button") && prefs.getBoolean("should_blink_next_button",false)) {
            prefs.edit().putBoolean("should_blink_next_button",false).apply();
            startBlinkNextButton();
        } else {
            ((LinearLayout)findViewById(R.id.download_button_parent)).removeView(findViewById(R.id.next_indicator));
        }

        new RemoteController(prefs,this,nightMode);
        // A crash reason stored earlier is shown once; both keys are removed only when OK is
        // pressed, and the dialog cannot be cancelled.
        if (prefs.contains("crash_reason")) {
            styleDialog(new AlertDialog.Builder(this).setTitle("Previous crash")
                            .setMessage(Html.fromHtml("The program was crashed due to following exception:<br>"+prefs.getString("crash_reason","Unknown reason")+"<br><br>To fix this issue: "+prefs.getString("how_to_fix_crash","Contact developer (from settings page)")))
                            .setCancelable(false)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    prefs.edit().remove("crash_reason").remove("how_to_fix_crash").apply();
                                }
                            })
                            .show()
                    , nightMode,this);
        }
    }


    /**
     * Fetches the notice JSON; a stored notice is replaced only by one with a higher id, a stop
     * flag wipes it, and DeprecationActivity opens when the notice is new or its interval has
     * elapsed.
     */
    void checkDeprecation(final Activity activity, final SharedPreferences prefs) {
        logDebug("Sending deprecation notice request");
        RemoteController.queue(activity).add(new JsonObjectRequest("http://notices.example/deprecation.json",
                null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                logDebug("deprecation", response);
                // With a stored notice, the reply is compared by id; a stored copy that fails to
                // parse or lacks id is wiped in the catch.
                if (prefs.contains("deprecation")) {
                    try {
                        JSONObject json = new JSONObject(prefs.getString("deprecation", "{}"));
                        // Example: stored id 3 and reply id 4 make newer true and the reply is
                        // saved; reply id 3 makes the stored copy the one used below.
                        boolean newer = json.getInt("id") < response.getInt("id");
                        if (newer) {
                            saveDeprecation(response);
                        } else {
                            response = json;
                        }

                        // A stop flag, in either the reply or the kept stored notice, removes all
                        // notice data and shows nothing.
                        if (response.optBoolean("stop", false)) {
                            clearDeprecation();
                            logDebug("contains stop flag");
                            return;
                        }
                        // Example: lastAlertedTime 1000 and timeInterval 500 allow the notice
                        // again once the clock passes 1500 ms; missing values read as 0.
                        if (newer || prefs.getLong("lastAlertedTime", 0) + prefs.getLong("timeInterval", 0) < (new Date()).getTime()) {
                            Intent intent = new Intent(activity, DeprecationActivity.class);
                            intent.putExtra("data", response.toString());
                            logDebug("deprecation", "start1");
                            activity.startActivity(intent);
                        } else {
                            logDebug("Not starting activity, LAST_ALERT_TIME + TIME_INTERVAL > now");
                        }
                    } catch (JSONException e) {
                        clearDeprecation();
                        logDebug(e);
                    }


                } else {
                    try {
                        // First notice ever received: saved and shown at once unless it carries
                        // the stop flag.
                        if (response.optBoolean("stop", false)) {
                            clearDeprecation();
                            logDebug("contains stop flag");
                            return;
                        }
                        saveDeprecation(response);
                        Intent intent = new Intent(activity, DeprecationActivity.class);
                        intent.putExtra("data", response.toString());
                        logDebug("deprecation", "start2");
                        activity.startActivity(intent);
                    } catch (JSONException e) {
                        clearDeprecation();
                        logDebug(e);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // When the request fails the stored notice is reused under the same interval rule;
                // with nothing stored both values read 0, so the screen opens with "{}" as its
                // data.
                if (prefs.getLong("lastAlertedTime", 0) + prefs.getLong("timeInterval", 0) < (new Date()).getTime()) {
                    Intent intent = new Intent(activity, DeprecationActivity.class);
                    intent.putExtra("data", prefs.getString("deprecation", "{}"));
                    logDebug("deprecation", "start3");
                    activity.startActivity(intent);
                } else {
                    logDebug("Not starting activity, LAST_ALERT_TIME + TIME_INTERVAL > now");
                }
                logDebug("deprecation", error);
            }
        }));
    }

    /**
     * Removes every notice key together so the next reply counts as a first notice.
     */
    private void clearDeprecation () {
        prefs.edit().remove("deprecation").remove("lastAlertedTime").remove("timeInterval").apply();
    }
    /**
     * getInt runs before apply, so a reply without timeInterval throws and nothing is written.
     */
    private void saveDeprecation (JSONObject json) throws JSONException {
        prefs.edit().putString("deprecation",json.toString()).putLong("timeInterval",json.getInt("timeInterval")).apply();
    }
    /**
     * Loops every 700 ms until onDestroy clears the handler, alternating the hint text with blank
     * while the button is visible.
     */
    private void startBlinkNextButton() {
        final TextView indicator = (TextView)findViewById(R.id.next_indicator);
        final ImageView button = (ImageView)findViewById(R.id.download_button);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (button.getVisibility() == View.VISIBLE) {
                    // The hint depends on whether the current fields already match the fetched
                    // ones: matching means the next tap downloads.
                    String s = buildParams().equals(downloadParams) ? "Tap again to start download" : "Tap here to continue";
                    indicator.setText(blinkCount++%2 == 0 ? s : "");
                } else {
                    indicator.setText("");
                }
                handler.postDelayed(this,700);
            }
        },700);
    }

    /**
     * Brings the form back to "fetch needed": web page mode off, next icon shown, fetched
     * parameters forgotten.
     */
    void resetState() {
        isWebPage = false;
        setDownloadButtonIcon(R.drawable.next);
        downloadParams.clear();
    }

    /**
     * Prints all arguments on one line to standard output, each followed by ", ", after a fixed
     * prefix.
     */
    static void logDebug(Object... log) {
        System.out.print("ajkajk: ");
        for (Object o : log) {System.out.print(o+", ");}
        System.out.println();
    }

    /**
     * Chooses a unit from the number typed: below 10 picks GB, 10 up to 1023 picks MB, 1024 and
     * above picks bytes; e.g. "5" gives GB, "500" MB, "4096" bytes, and text that does not parse
     * counts as 0 and picks GB.
     */
    private void autoSelectUnit(int editTextId,int spinnerId) {
        Spinner s = (Spinner)findViewById(spinnerId);
        double val;
        try{val=Double.valueOf(getTextOf(editTextId).trim());}catch(Exception e){val=0;}
        if(val<10)s.setSelection(0);
        else {
            if (val < 1024)
                s.setSelection(1);
            else s.setSelection(3);
        }
        // Skipped while convertToBytes rewrites the field, so the fetched state survives its own
        // conversion.
        if(textWatchEnabled) {resetState();}
    }
    /**
     * Shows a loaded interstitial once adIntervalMinutes have passed since the last one, otherwise
     * loads one; in the final 0.2 minutes (12 seconds) before that it preloads.
     */
    public static void showAdIfDue(InterstitialAd interstitialAd,SharedPreferences prefs) {
        if(interstitialAd==null||prefs==null)return;
        // Each call grants one fresh retry to the ad error listener.
        adLoadRetries = 1;
        // Example with 5 minutes: shown at 0 ms, calls before 288000 ms do nothing, calls from
        // 288000 to 300000 ms preload, and later calls show the ad.
        if ((prefs.getLong("adShownTime",0)+ (adIntervalMinutes*60000))<(new Date().getTime())) {
            if (interstitialAd.isAdLoaded() && !interstitialAd.isAdInvalidated()) {
                try { interstitialAd.show(); }catch(Exception ignore) {}
                // The timestamp moves only when show was attempted, so a missing ad does not delay
                // the next try.
                prefs.edit().putLong("adShownTime",new Date().getTime()).apply();
            } else {
                try { interstitialAd.loadAd(); }catch(Exception ignore) {}
            }
        } else if ((prefs.getLong("adShownTime",0)+((adIntervalMinutes-0.2)*60000))<(new Date().getTime())) {
            try { interstitialAd.loadAd(); }catch(Exception ignore) {}
        }
    }

    @Override
    protected void onResume() {
        // Called on every return to this screen, so interstitial timing is checked each time it
        // becomes visible.
        showAdIfDue(interstitialAd,prefs);
        super.onResume();
    }

    /**
     * Reads the whole file with one read sized by available(); any IO or JSON failure leaves
     * downloadData null.
     */
    void loadDownloadData(){
        try{FileInputStream fis = new FileInputStream(new File(getExternalFilesDir(null),"downloadData.json"));
            byte[] buff = new byte[fis.available()];
            if (buff.length!=fis.read(buff)) throw new RuntimeException("Could not read old download data in single read command");
            fis.close();
            downloadData =new JSONObject(new String(buff));}catch(IOException|JSONException ie){}
    }
    /**
     * Copies saved fields into the form; the order matters because later keys overwrite earlier
     * ones.
     */
    void restoreFields() {
        if (downloadData == null)
            return;
        try{
            if (downloadData.has("link"))setTextOf(R.id.link,downloadData.getString("link"));
            if (downloadData.has("cookies"))setTextOf(R.id.cookies,downloadData.getString("cookies"));
            // A saved User-Agent fills the headers field, but a saved headers value set next
            // replaces it entirely.
            if (downloadData.has("userAgent")) setTextOf(R.id.headers,"User-Agent: "+downloadData.getString("userAgent"));
            if (downloadData.has("headers"))setTextOf(R.id.headers,downloadData.getString("headers"));
            if (downloadData.has("offset"))setTextOf(R.id.offset_text,downloadData.getString("offset"));
            if (downloadData.has("limit"))setTextOf(R.id.limit_text,downloadData.getString("limit"));
            if (downloadData.has("part_size"))setTextOf(R.id.part_size,downloadData.getString("part_size"));
            if (downloadData.has("file_name"))setTextOf(R.id.file_name,truncateAtInvalidChar(downloadData.getString("file_name")));
            // A saved document Uri turns on SD card mode, which also clears the part size just
            // restored, since that mode has no parts.
            if (downloadData.has("uri")) {
                setSdCardMode(true);
                fileUri = Uri.parse(downloadData.getString("uri"));
            }
            // Any advanced value present opens the advanced section in portrait; toggleAdvanced
            // ignores its View argument, so a throwaway one is passed.
            if (!(getTextOf(R.id.offset_text)+getTextOf(R.id.limit_text)+getTextOf(R.id.part_size)).trim().equals("")) {
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
                    toggleAdvanced(new View(this));
            }

            // A missing downloadData_old.json throws FileNotFoundException, caught below, leaving
            // hasCompleted false.
            FileInputStream fis = new FileInputStream(new File(getExternalFilesDir(null),"downloadData_old.json"));
            byte[] buff = new byte[fis.available()];
            if (buff.length!=fis.read(buff)) throw new RuntimeException("Could not read old download data in single read command");
            fis.close();
            JSONObject jsonObject = new JSONObject(new String(buff));
            if (jsonObject.has("hasCompleted"))hasCompleted = jsonObject.getBoolean("hasCompleted");
        }catch(IOException|JSONException ie){}
    }
    @Override
    public void onBackPressed() {
        // In simple mode going back returns to the wizard instead of just closing.
        if (prefs.getBoolean("simple_start",false)) {
            startActivity(new Intent(this, WizardMain.class));
        }
        super.onBackPressed();
        isActive =false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (interstitialAd != null)
            interstitialAd.destroy();
        // Stops the blink loop and any fetch results still queued for the UI.
        handler.removeCallbacksAndMessages(null);
        isActive =false;
    }

    /**
     * Switches the form into "fetching" state and starts the fetch; offset and limit are converted
     * to bytes first so later checks and the bundle use plain byte counts.
     */
    void prepareDownloadUi() {
        findViewById(R.id.download_button_progress).setVisibility(View.VISIBLE);
        convertToBytes(R.id.offset_text,R.id.offset_spinner);
        convertToBytes(R.id.limit_text,R.id.limit_spinner);
        findViewById(R.id.download_button).setVisibility(View.INVISIBLE);
        findViewById(R.id.show_headers).setVisibility(View.INVISIBLE);
        TextView downloadSizeView = (TextView)findViewById(R.id.download_size);
        (downloadSizeView.getLayoutParams()).height = ViewGroup.LayoutParams.WRAP_CONTENT;
        downloadSizeView.setLayoutParams(downloadSizeView.getLayoutParams());
        downloadSizeView.setText("");
        findViewById(R.id.file_name).setEnabled(false);
        // Reset to the sentinel so a fetch that finds no size leaves the next icon showing.
        fileSizeText = "could not be determined";
        if (snackbar != null) {
            snackbar.dismiss();
        }
        isWebPage = false;
        isContentLengthMode = false;
        // Starts the network work on its own thread; results return through the handler.
        startHeadRequest();
    }

    /**
     * Rewrites the field as whole bytes using the spinner's unit and then selects bytes; e.g.
     * "1.5" with MB (position 1) becomes 1.5 × 1048576 = 1572864.
     */
    void convertToBytes(int editTextId, int spinnerId) {
        try {
            EditText et = (EditText)findViewById(editTextId);
            Spinner spinner=(Spinner)findViewById(spinnerId);
            // Empty or non-numeric text throws here and is caught below, leaving field and spinner
            // unchanged.
            double val = Double.valueOf(et.getText().toString());
            long ans;
            switch(spinner.getSelectedItemPosition()){
                case 0:
                    ans = (long) (val*1024*1024*1024); break;
                case 1:
                    ans = (long) (val*1024*1024); break;
                case 2:
                    ans = (long) (val*1024); break;
                case 3:
                    ans = (long) val; break;
                default:
                    ans = -1;
            }
            // setText fires the unit watcher; turning textWatchEnabled off keeps that watcher from
            // resetting the fetched state.
            textWatchEnabled=false;
            if(ans==-1) et.setText("");
            else et.setText(String.valueOf(ans));
            textWatchEnabled=true;
            spinner.setSelection(3);
        } catch(Exception ignore){}
    }

    /**
     * Path used when saving to a chosen document: compares its current size with the expected
     * download size before launching.
     */
    void checkExistingOutput() {
        if (!validateSizes())
            return;
        assert fileUri != null;
        try {
            // Querying the document can throw SecurityException when the stored Uri grant no
            // longer applies; that is handled below.
            Cursor query = getContentResolver().query(fileUri, null, null, null, null);
            if (query != null && query.moveToNext()) {

                // Current size of the document as reported by the content provider's SIZE column.
                long currentSize = query.getLong(query.getColumnIndex(OpenableColumns.SIZE));
                String sLimit = getTextOf(R.id.limit_text),sOffset = getTextOf(R.id.offset_text);
                // A blank limit means the whole file, so fileSize is used in its place.
                long limit = sLimit.trim().equals("") ? fileSize : Long.parseLong(sLimit),
                        downloadSize;
                long offset = sOffset.trim().equals("")?0:Long.parseLong(sOffset);

                // Expected size is the smaller of limit and fileSize minus offset; e.g. fileSize
                // 1000, blank limit and offset 200 give 800.
                downloadSize = limit>fileSize?fileSize:limit;
                downloadSize = downloadSize - offset;
                // A document already of the expected size is treated as finished and marked so,
                // without downloading again.
                if (currentSize == downloadSize) {
                    query.close();
                    showSnackbar("Download already completed\nLocation: External storage");
                    markDownloadCompleted();
                } else {
                    query.close();
                    launchDownload();
                }
            } else {
                if (query != null) query.close();
                showSnackbar("Could not locate output file");
            }
        } catch (SecurityException se) {
            // Asks the user to pick the same file again with an open-document picker;
            // onActivityResult handles request code 100.
            Toast.makeText(this, "Android denied permission to access output file. Please locate it again", Toast.LENGTH_LONG).show();
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                    | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);

            intent.setType("*/*");
            intent.putExtra(Intent.EXTRA_TITLE, getTextOf(R.id.file_name));
            startActivityForResult(intent, 100);
            // Cleared so the next tap fetches details again after the document is re-chosen.
            downloadParams.clear();
        }
    }

    /**
     * Rewrites downloadData.json with hasCompleted set to true, so onCreate in simple mode goes to
     * the wizard next time; read or JSON failures leave the file as it was.
     */
    private void markDownloadCompleted() {

        try {
            File dataFile = new File(getExternalFilesDir(null),"downloadData.json");
            FileInputStream fis = new FileInputStream(dataFile);
            byte[] buff = new byte[fis.available()];
            if (buff.length!=fis.read(buff)) throw new RuntimeException("Could not read old download data in single read command");
            fis.close();
            downloadData =new JSONObject(new String(buff));
            downloadData.put("hasCompleted",true);

            FileOutputStream fos = new FileOutputStream(dataFile);
            fos.write(downloadData.toString().getBytes());
            fos.close();

        }catch(IOException|JSONException ie){}
    }

    /**
     * Path used when saving into downloadFolder: validates sizes and name, then downloads, reports
     * it complete, or asks before overwriting.
     */
    void startDownloadCheck() {
        String fileName = getTextOf(R.id.file_name);
        // Built before validation because both the completion check and the overwrite message use
        // it.
        File file = new File(downloadFolder, fileName);
        if(!validateSizes())return;
        // Same nine characters as truncateAtInvalidChar; a name with a path separator is rejected
        // here.
        if(!isValidFileName(fileName)) {
            showSnackbar("File name cannot contain any of */\\\":?|<>");
            return;
        }


        // A file of exactly fileSize bytes counts as finished; any other size leads to the
        // overwrite question.
        if(file.exists() && file.length() == fileSize)
            showSnackbar("Download already completed\nLocation: "+file);
        else if(file.exists()) {
            styleDialog(new AlertDialog.Builder(this).setTitle("File already exists")
                            .setMessage("Continuing will overwrite "+file+" after completing download.\n" +
                                    "Are you sure to proceed?")
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    // Confirming proceeds; the existing file is only replaced once
                                    // the new download completes, per the message.
                                    launchDownload();
                                }
                            })
                            .setNegativeButton("Rename file", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Renaming just moves focus to the name field; the user taps
                                    // the download button again afterwards.
                                    findViewById(R.id.file_name).requestFocus();
                                    dialog.dismiss();
                                }
                            })
                            .setCancelable(true)
                            .show()
                    , nightMode,this);
        }
        else launchDownload();
    }

    /**
     * Saves the download details to downloadData.json, then starts Download with a bundle and
     * finishes this screen; it runs only after a fetch, so fileSize and isContentLengthMode are
     * current.
     */
    void launchDownload() {
        /*
        * downloadParams holds link, cookies and headers (set in buildParams)
        * plus file_name, uri, offset, limit and part_size set here
        * */

        String fileName = getTextOf(R.id.file_name);
        // getName keeps only the last path segment of the entered name.
        File file = new File(downloadFolder, fileName);
        downloadParams.put("file_name",file.getName());
        if (fileUri!=null)
            downloadParams.put("uri",fileUri.toString());
        downloadParams.put("offset",getTextOf(R.id.offset_text));
        downloadParams.put("limit",getTextOf(R.id.limit_text));
        // Part size applies only to files in downloadFolder; document output is written as one
        // file.
        if (fileUri==null)
            downloadParams.put("part_size",getTextOf(R.id.part_size));
        // hasCompleted is written into the saved JSON only; it is taken out of the map straight
        // after, as a string "false".
        downloadParams.put("hasCompleted","false");

        // The JSON copy is made from the map as it stands, including hasCompleted, before that key
        // is removed.
        JSONObject jsonObject = new JSONObject(downloadParams);
        downloadParams.remove("hasCompleted");
        File jsonFile = new File(getExternalFilesDir(null),"downloadData.json");
        try{FileOutputStream fos = new FileOutputStream(jsonFile);
            fos.write(jsonObject.toString().getBytes());
            fos.close();
        }catch(IOException ie){showSnackbar("Could not save download details: "+ie);}
        // The Download activity receives its parameters in a nested bundle under "data".
        Intent intent = new Intent(this,Download.class);
        Bundle bundle = new Bundle();
        bundle.putString("link", downloadParams.get("link"));
        bundle.putString("cookies", downloadParams.get("cookies"));
        bundle.putString("file_name", downloadParams.get("file_name"));
        if (fileUri!=null)
            bundle.putString("uri", downloadParams.get("uri"));
        bundle.putString("headers", downloadParams.get("headers"));
        // fileSize is passed on so the download screen knows the total without fetching it again.
        bundle.putLong("fileSize", fileSize);

        // Offset and limit are passed only when the server supports ranges; a content-length-only
        // server must send the whole file.
        try {
            String offset = downloadParams.get("offset");
            if (offset != null && !offset.trim().equals("") && !isContentLengthMode) bundle.putLong("offset", Long.parseLong(offset));

            String limit = downloadParams.get("limit");
            if (limit != null && !limit.trim().equals("") && !isContentLengthMode) bundle.putLong("limit", Long.parseLong(limit));

            String partSize = downloadParams.get("part_size");
            // Part size is typed in MB but passed on as the number entered; a value that does not
            // fit an int ends up in the catch below.
            if (partSize != null && !partSize.trim().equals("") && fileUri==null) bundle.putInt("part_size", Integer.valueOf(partSize));
        } catch(Exception e) {
            // A parse failure leaves the bundle with whatever was added before it, and the
            // download still starts.
            Toast.makeText(this, "Some error occurred", Toast.LENGTH_SHORT).show();
        }

        intent.putExtra("data",bundle);
        // Tells the download screen whether resuming is possible for this server.
        intent.putExtra("isContentLengthMode",isContentLengthMode);
            startActivity(intent);
            finish();
    }
    /**
     * Returns false and shows a message when offset, limit or part size do not fit fileSize; blank
     * or non-numeric fields skip their check. Limit, when set, must also exceed offset: limit 500
     * with offset 500 is rejected.
     */
    boolean validateSizes() {
        long limit = 0,offset=0;
        try {
            // Blank limit fails to parse and stays 0, which later counts as "no limit".
            limit = Long.valueOf(getTextOf(R.id.limit_text));
            if(fileSize<limit){
                showSnackbar("Actual download size is less than the 'limit' value you have entered");
                return false;
            }
        } catch (Exception ignore) {}
        try {
            // An offset equal to fileSize leaves nothing to fetch, hence its own message.
            offset = Long.valueOf(getTextOf(R.id.offset_text));
            if(fileSize==offset){
                showSnackbar("Actual download size is set as offset, nothing more to download");
                return false;
            }
            if(fileSize<offset){
                showSnackbar("Actual download size is less than the 'offset' value you have entered");
                return false;
            }
        } catch (Exception ignore) {}
        try {
            // Part size is entered in MB; e.g. "2000" is 2097152000 bytes, which a 1 GB file
            // (1073741824 bytes) cannot hold, so it is rejected.
            long part_size = Long.valueOf(getTextOf(R.id.part_size)) * 1024 * 1024;
            if(fileSize<part_size){
                showSnackbar("Actual download size is less than the 'part size' value you have entered");
                return false;
            }
        } catch (Exception ignore) {}
        //limit is 0 when it is blank or 0
        if (limit != 0 && limit<=offset){
            showSnackbar("The value of 'limit' should always be greater than 'offset'");
            return false;
        }

        // 4294967296 is 2^32 bytes (4 GiB); the warning covers a whole-file download or an
        // explicit range of at least that size.
        if (fileSize>=4294967296L && warnOver4Gb && ((offset == 0 && limit == 0) || (limit-offset)>= 4294967296L)) {
            // Document output warns every time; local output warns once per install, tracked by
            // the "4GB warning" key.
            if (fileUri!=null || !prefs.contains("4GB warning")) {
                styleDialog(new AlertDialog.Builder(this).setTitle("4GB file size warning")
                        .setMessage(Html.fromHtml("Android devices with FAT32 file systems don't support files of size greater than 4GB.\n\n" +
                                "<b>Consider downloading this file as 2 parts and joining them from PC</b>"))
                        .setPositiveButton("Download as parts", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Opens the wizard for downloading a part and closes this screen.
                                startActivity(new Intent(MainActivity.this, WizardDownloadPart.class));
                                dialog.dismiss();
                                finish();
                            }
                        })
                        .setNegativeButton("Continue anyway", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Lets the next tap pass this check for the rest of this screen's
                                // life.
                                warnOver4Gb = false;
                            }
                        })
                        .show()
                        , nightMode, this);
                // Returning false stops this tap; the user taps again after answering the dialog.
                prefs.edit().putBoolean("4GB warning",true).apply();
                return false;
            }
        }

        return true;
    }
    /**
     * True when none of the nine characters appears anywhere in the name.
     */
    boolean isValidFileName(String name) {
        final String invalidChars = "*/\\\":?|<>";
        for (int i = 0; i < invalidChars.length(); i++)
            if (name.contains(String.valueOf(invalidChars.charAt(i))))
                return false;
        return true;
    }

    /**
     * Must run after openConnection and before connect, since request properties can only be set
     * before the connection is made.
     */
    void applyRequestHeaders() {
        String cookies = getTextOf(R.id.cookies);
        // The headers field holds one header per line.
        String[] props = getTextOf(R.id.headers).split("\n");
        String userAgent = null;
        for (String h: props)
            if (h.startsWith("User-Agent")) {
                // The User-Agent value is the text following the "User-Agent" token on that line.
                userAgent = h.split("User-Agent")[1];
                break;
            }
        // Without a User-Agent line a fixed mobile browser string is sent.
        if (userAgent == null)
            connection.setRequestProperty("User-Agent","Mozilla/5.0 (Linux; Android 7.0; IF9003 Build/NRD90M; wv) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/71.0.3578.83 Mobile Safari/537.36");
        else connection.setRequestProperty("User-Agent", userAgent);
        // Asking for bytes=0- makes range-capable servers reply with Content-Range, which
        // buildStatusText reads for the total size.
        connection.setRequestProperty("Range","bytes=0-");
        connection.setRequestProperty("Connection", "Keep-Alive");
        connection.setRequestProperty("Accept-Encoding","utf-8");
        connection.setRequestProperty("Accept-Charset", "utf-8");
        connection.setRequestProperty("Accept","multipart/mixed,text/html,image/png,image/jpeg,image/gif,image/x-xbitmap,application/vnd.oma.dd+xml,*/*");
        // Every "name: value" line is then set, so user headers replace any default above with the
        // same name.
        for(String p: props)
            if (p.contains(": ")) {
                // Only the text between the first and a second ": " becomes the value; e.g.
                // "Referer: a: b" sends "a".
                String lhs = p.split(": ")[0], rhs = p.split(": ")[1];
                connection.setRequestProperty(lhs, rhs);
            }

        // Cookies go out only when the field holds more than whitespace.
        if (!cookies.trim().equals(""))
            connection.setRequestProperty("Cookie",cookies);
    }
    /**
     * Connects on a new thread, collects size, status and a body sample there, and posts every UI
     * change back through the handler.
     */
    private void startHeadRequest() {
        final Runnable headRequest = new Runnable() {
            String responseMessage="";
            @Override
            public void run() {
                // Network calls are not allowed on the main thread, which is why this body runs on
                // its own Thread.
                logDebug("Starting head request");
                final String link = getTextOf(R.id.link);
                try {
                    connection = (HttpURLConnection) new URL(link).openConnection();
                    // Five seconds to connect; reads have no timeout set here.
                    connection.setConnectTimeout(5000);
                    applyRequestHeaders();
                    connection.connect();
                    int responseCode = connection.getResponseCode();
                    // Any 2xx reply, including 206 for the range request, counts as success.
                    if (responseCode >= 200 && responseCode <= 299) {
                        responseMessage = buildStatusText();
                        // Up to about 100 KiB of the body is kept to recognise the same file on a
                        // later fetch.
                        firstChunk = readSample(connection.getInputStream(), 100*1024);
                    } else {
                        responseMessage = "Server returned invalid reply (Error code:"+responseCode+")." +
                                " Try restarting download using browser.\nDownload will continue from where it stopped" +
                                " if you don't change the file name";
                        // Without a sample, sampleMatches returns false and saveSample keeps the
                        // earlier saved one.
                        firstChunk = null;
                        downloadParams.clear();
                    }

                    // Compared before saveSample overwrites the saved copy; reversing the two
                    // would compare the sample with itself.
                    final boolean sampleMatches = sampleMatches();
                    saveSample();
                    // Everything in this runnable touches views, so it runs on the UI thread
                    // through the handler.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {if (!responseMessage.equals(""))showSnackbar(responseMessage);

                            // buildStatusText starts its web-page message with this phrase, so the
                            // prefix switches the button to the browser.
                            if(responseMessage.startsWith("This URL seems")) {
                                setDownloadButtonIcon(R.drawable.browser_icon);
                                isWebPage =true;
                            } else if(!fileSizeText.equals("could not be determined")){
                                setDownloadButtonIcon(R.drawable.download);
                                if(showSdCardHint){showSnackbar("You can now select use SD Card option");showSdCardHint=false;}

                            } else {
                                // Unknown size leaves the form in "fetch needed" state.
                                downloadParams.clear();
                                setDownloadButtonIcon(R.drawable.next);
                            }

                            // resolveFileName returns "file" when the URL has no usable path,
                            // which is handled as "no name known".
                            String fileName = resolveFileName();
                            if(fileName.equals("file")) {
                                if (fileUri==null) setTextOf(R.id.file_name,"");
                                findViewById(R.id.file_name).setEnabled(false);
                            } else {
                                // The old data file and sample match decide between four cases:
                                // ask about an unfinished other download, resume a matching one,
                                // start fresh, or discard finished old data.
                                File old_data = new File(getExternalFilesDir(null),"downloadData_old.json");
                                // Unfinished old data for a different file: the user chooses
                                // whether to back it up before it is deleted.
                                if (old_data.exists() && !sampleMatches && !hasCompleted) {
                                    askResumePrevious(fileName);
                                    downloadParams.clear();
                                } else if(old_data.exists() && sampleMatches && !hasCompleted) {
                                    String oldFileName=null;
                                    // readJsonFile returns an empty object on failure, so the
                                    // has() checks below simply find nothing.
                                    JSONObject oldDownloadData = readJsonFile(old_data);

                                    try {
                                        if (oldDownloadData.has("file_name"))
                                            oldFileName = truncateAtInvalidChar(oldDownloadData.getString("file_name"));
                                        if (oldDownloadData.has("offset"))
                                            setTextOf(R.id.offset_text, oldDownloadData.getString("offset"));
                                        if (oldDownloadData.has("limit"))
                                            setTextOf(R.id.limit_text, oldDownloadData.getString("limit"));
                                        if (oldDownloadData.has("part_size"))
                                            setTextOf(R.id.part_size, oldDownloadData.getString("part_size"));
                                        // A stored document Uri switches to SD card mode, as
                                        // restoreFields does.
                                        if (oldDownloadData.has("uri")) {
                                            fileUri = Uri.parse(oldDownloadData.getString("uri"));
                                            setSdCardMode(true);
                                        }
                                    } catch (JSONException e) {
                                    }

                                    // Opens the advanced section in portrait when any restored
                                    // value is non-blank.
                                    if (!(getTextOf(R.id.offset_text)+getTextOf(R.id.limit_text)+getTextOf(R.id.part_size)).trim().equals("")) {
                                        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                                            setTextOf(R.id.advanced_options_toggle_text, "Show");
                                            toggleAdvanced(new View(MainActivity.this));
                                        }
                                    }

                                    // Name priority: name stored with the old download, then the
                                    // name already in the form, then the name from the response.
                                    if (oldFileName != null && !oldFileName.trim().equals(""))
                                        fileName = oldFileName;
                                    else {
                                        String currentFileName = getTextOf(R.id.file_name);
                                        if (!currentFileName.trim().equals(""))
                                            fileName = currentFileName;
                                    }
                                    if (fileUri == null) setTextOf(R.id.file_name, fileName);

                                    // A ".ajk1" file in the folder means data already written for
                                    // this name; it is only announced when the server supports
                                    // ranges.
                                    File fileToCheck = new File(downloadFolder, fileName + ".ajk1");
                                    if (!isContentLengthMode && fileToCheck.exists())
                                        showSnackbar("HTTP Downloader will continue your previous download");
                                    // Old data is deleted once applied, so this restore runs only
                                    // once.
                                    if (!old_data.delete())
                                        System.out.println("Could not delete old data");
                                } else if (!old_data.exists() && !sampleMatches) {
                                    // No old data and a new file: the response name fills the
                                    // field only when it is empty, and SD card mode is unchecked.
                                    if (fileUri == null && getTextOf(R.id.file_name).trim().equals("")) {
                                        setTextOf(R.id.file_name, fileName);
                                        ((CheckBox)findViewById(R.id.useSdCard)).setChecked(false);
                                    }
                                } else {
                                    // Remaining cases (old download finished, or matching sample
                                    // without old data): old data is discarded and a blank name is
                                    // filled.
                                    if (!old_data.delete())
                                        System.out.println("Could not delete old data");
                                    if (getTextOf(R.id.file_name).trim().equals(""))
                                        setTextOf(R.id.file_name, fileName);
                                }
                                // The name stays locked in document mode because it comes from the
                                // chosen document.
                                if (fileUri==null) findViewById(R.id.file_name).setEnabled(true);
                            }
                            // The headers button and size line appear only after a fetch produced
                            // a response.
                            findViewById(R.id.show_headers).setVisibility(View.VISIBLE);
                            TextView downloadSizeView = (TextView)findViewById(R.id.download_size);
                            (downloadSizeView.getLayoutParams()).height = ViewGroup.LayoutParams.WRAP_CONTENT;
                            downloadSizeView.setLayoutParams(downloadSizeView.getLayoutParams());
                            downloadSizeView.setText("Download: "+fileSizeText);
                        }
                    });
                    // Disconnects on the worker thread after the UI work is queued.
                    connection.disconnect();
                } catch (IOException e) {
                    // Any IOException, from a bad URL to a timeout, ends in the same "can't reach"
                    // message.
                    if (connection != null) connection.disconnect();
                    // At most 30 characters of the link go into the message.
                    final String shortLink = link.length() > 30 ? link.substring(0,30) : link;
                    // Cleared so the next tap tries the fetch again.
                    showSnackbar("can't reach url: "+shortLink+"\nMake sure you typed it correctly");
                    downloadParams.clear();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            setDownloadButtonIcon(R.drawable.next);
                        }
                    });
                }
            }
        };
        // Started fresh on each call; nothing here stops an earlier fetch still running.
        new Thread(headRequest).start();
    }
    /**
     * Enabling document output disables and clears part size and locks the file name; disabling
     * unlocks both.
     */
    void setSdCardMode(boolean enable) {
        ((CheckBox) findViewById(R.id.useSdCard)).setChecked(enable);
        findViewById(R.id.part_size).setEnabled(!enable);
        ((EditText)findViewById(R.id.part_size)).setText("");
        findViewById(R.id.file_name).setEnabled(!enable);
    }
    /**
     * Reads a whole JSON file in one read; any failure returns an empty object instead of null.
     */
    JSONObject readJsonFile(File file) {
        try{FileInputStream fis = new FileInputStream(file);
            byte[] buff = new byte[fis.available()];
            if (buff.length!=fis.read(buff)) throw new RuntimeException("Could not read old download data in single read command");
            fis.close();
            return new JSONObject(new String(buff));}catch(IOException|JSONException ie){
        }
        return new JSONObject();
    }
    /**
     * Offered when old data belongs to a different, unfinished download; both buttons delete the
     * old data file, and this dialog cannot be cancelled.
     */
    void askResumePrevious(final String fileName) {
        styleDialog(new AlertDialog.Builder(this).setTitle("Previous download hasn't completed")
                        .setMessage("Are you sure to start a new download without completing previous?" +
                                "\n\nIf you wish to continue old download in future, please backup its data. " +
                                "You can later restore this data from settings to continue old download")
                        .setPositiveButton("Backup & continue", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Shares the raw JSON text first so the user can keep it, and only
                                // then deletes the file.
                                shareOldData();
                                if(!new File(getExternalFilesDir(null),"downloadData_old.json").delete()){
                                    System.out.println("Could not delete downloadData_old.json");
                                }
                                // The response name is applied only for local output; after the
                                // other button the name field is left as is.
                                if (fileUri==null) setTextOf(R.id.file_name, fileName);
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton("Continue without backup", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            if(!new File(getExternalFilesDir(null),"downloadData_old.json").delete()){
                                System.out.println("Could not delete downloadData_old.json");
                            }
                                dialog.dismiss();
                            }
                        })
                        .setCancelable(false)
                        .show()
                , nightMode,this);
    }
    /**
     * Sends the old data file's text through the system share chooser; a read failure shows a
     * snackbar.
     */
    private void shareOldData() {
        try {
            FileInputStream fin = new FileInputStream(new File(getExternalFilesDir(null),"downloadData_old.json"));
            byte[] buff = new byte[fin.available()];
            if (buff.length!=fin.read(buff)) throw new RuntimeException("Could not read old download data in single read command");
            fin.close();
            // Plain-text send intent; the receiving app gets the JSON as EXTRA_TEXT.
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT,new String(buff));
            startActivity(Intent.createChooser(intent,"Share via"));
        } catch(IOException in) {
            showSnackbar("Data file could not be read.");
        }
    }

    /**
     * Saves the newest body sample as 100KB.data, replacing the old one; a null sample leaves the
     * file untouched and write errors are ignored.
     */
    void saveSample() {
        if (firstChunk == null)
            return;
        File sampleFile = new File(getExternalFilesDir(null),"100KB.data");
        try {
            FileOutputStream fo = new FileOutputStream(sampleFile);
            fo.write(firstChunk);
            fo.close();
        } catch (IOException ex) {}
    }
    /**
     * True when the new sample matches the saved one: both at least 102400 bytes means the first
     * 102400 are compared, otherwise lengths must be equal and every byte must match.
     */
    final boolean sampleMatches() throws IOException {
        if (firstChunk == null)
            return false;
        // No saved sample, e.g. on a first download, counts as no match.
        File sampleFile = new File(getExternalFilesDir(null),"100KB.data");
        if (!sampleFile.exists())
            return false;
        byte[] savedChunk;
        // Read with the same helper as the network sample so both are cut the same way.
        try (FileInputStream fin = new FileInputStream(sampleFile)) {
            savedChunk = readSample(fin, 100*1024);
        }
        // Example: 200000 new bytes against 120000 saved compares the first 102400; 50000 against
        // 50000 compares all 50000; 50000 against 60000 is no match.
        if (firstChunk.length >= 100*1024 && savedChunk.length >= 100*1024) {
            for (int x = 0; x < 100*1024; x++)
                if (firstChunk[x] != savedChunk[x])
                    return false;
            return true;
        }
        else if (firstChunk.length != savedChunk.length)
            return false;
        else {
            for (int x = 0; x < firstChunk.length; x++)
                if (firstChunk[x] != savedChunk[x])
                    return false;
            return true;
        }
    }
    /**
     * Reads the stream in 10 KiB chunks until it ends or the running total reaches bytes plus one
     * chunk; the last chunk read is not kept.
     */
    byte[] readSample(InputStream stream, int bytes) throws IOException {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        byte[] b = new byte[10*1024];
        // The running total counts the first read, before it is written inside the loop.
        int n = stream.read(b);
        int totalRead = n;
        // With bytes 102400 and every read filling the buffer, the eleventh read brings the total
        // to 112640 and ends the loop, so ten chunks, exactly 102400 bytes, are returned; shorter
        // reads can change that total.
        while (n != -1 && totalRead < bytes + b.length) {
            bout.write(b, 0, n);
            n = stream.read(b);
            totalRead += n;
        }
        return bout.toByteArray();
    }

    /**
     * Ends the busy state: hides the progress spinner, shows the button and sets its image and
     * size.
     */
    void setDownloadButtonIcon(int resourceId) {
        findViewById(R.id.download_button_progress).setVisibility(View.INVISIBLE);
        ImageView download = (ImageView)findViewById(R.id.download_button);
        download.setVisibility(View.VISIBLE);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)download.getLayoutParams();
        // The download icon is drawn at 35 dp, the others at 40 dp.
        params.height = params.width = dpToPx(resourceId==R.drawable.download?35:40);
        download.setLayoutParams(params);
        // The browser icon is copied from the existing browser button's drawable rather than
        // loaded by id.
        if (resourceId == R.drawable.browser_icon)
            download.setImageDrawable(((ImageView)findViewById(R.id.start_browser_button)).getDrawable());
        else download.setImageResource(resourceId);
    }
    /**
     * Converts density-independent pixels to pixels, truncated; e.g. 5 dp at density 2.0 gives 10
     * px.
     */
    public int dpToPx(float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,dp,getResources().getDisplayMetrics());
    }
    /**
     * Formats a byte count with the largest unit from bytes to GB that keeps the value at least 1,
     * cutting the fraction to require digits without rounding; text that does not parse is
     * returned unchanged.
     */
    String formatSize(String bytes,int require) {
        try {
            double val = Double.parseDouble(bytes);
            String[] s = {" bytes", " KB", " MB", " GB"};
            int index = 0;
            // Divides once more than needed, then undoes the last division; e.g. 1536 gives 1.5 at
            // index 1 and 0.00146 at the next step, which breaks the loop.
            while (true) {
                val = val / 1024;
                // Stops at GB (index 3) even when the value would still be at least 1.
                if (!(val >= 1) || index >= s.length-1) break;
                index++;
            }
            // Back to the value in the chosen unit: 0.00146 × 1024 = 1.5, shown as "1.5 KB".
            val = val*1024;
            String val_s = val+"";
            String[] splits = val_s.split("\\.");
            // Whole numbers and plain bytes print without a fraction: 500 gives "500 bytes".
            if (splits.length == 1 || index == 0)
                return splits[0] + s[index];
            else {
                // Example: 1025 bytes gives 1.0009765625 KB; with require 3 the kept digits "000"
                // are all zero, so the result is "1.0 KB".
                if(splits[1].length() <= require) return splits[0] + "." +splits[1] + s[index];
                else if(splits[1].substring(0,require).equals(repeatZeros(require))) return splits[0] + ".0" + s[index];
                else return splits[0] + "." +splits[1].substring(0,require) + s[index];
            }
        } catch (Exception e) {
            return bytes;
        }
    }
    /**
     * Returns a string of no zeros, used to spot an all-zero fraction in formatSize.
     */
    String repeatZeros(int no){
        StringBuilder result = new StringBuilder();
        for(int i=0;i<no;i++)result.append("0");
        return result.toString();
    }
    /**
     * Picks the file name from a quoted filename in Content-Disposition, else from the last
     * segment of the URL path without its query, then trims it at the last invalid character.
     */
    String resolveFileName() {
        String rawCD = connection.getHeaderField("Content-Disposition");
        String urlFileName;
        try {
            // Example: path "/dl/a.zip?x=1" gives "a.zip"; a URL with no path has an empty file
            // part, substring(1) throws and "file" is used.
            urlFileName = connection.getURL().getFile().split("\\?")[0].substring(1);
            if (urlFileName.contains("/")) urlFileName = urlFileName.split("/")[urlFileName.split("/").length - 1];
        } catch (Exception e) {
            urlFileName = "file";
        }
        // Only the quoted form filename="..." is recognised; other forms fall back to the URL
        // name.
        String fileName = rawCD != null && rawCD.contains("filename=\"") ? rawCD.split("filename=\"")[1].split("\"")[0] : urlFileName;
        fileName = truncateAtInvalidChar(fileName);
        return fileName;
    }
    /**
     * Keeps only the characters after the last invalid one; e.g. "C:\dir\a.zip" becomes "a.zip"
     * and "a:b" becomes "b".
     */
    private String truncateAtInvalidChar(String srcString) {
        StringBuilder result = new StringBuilder();
        String invalidChars = "*/\\\":?|<>";
        // Walks backwards and stops at the first invalid character met, building the result from
        // the end.
        for (int i=srcString.length()-1;i>-1;i--) {
            char c = srcString.charAt(i);
            if (invalidChars.contains(String.valueOf(c)))break;
            else result.insert(0,c);
        }return result.toString();
    }
    /**
     * Reads the current text of any TextView or EditText by id.
     */
    String getTextOf(int textViewId) {
        return ((TextView)findViewById(textViewId)).getText().toString();
    }
    void setTextOf(int textViewId,String text) {
        ((TextView)findViewById(textViewId)).setText(text);
    }
    /**
     * Runs on the worker thread: sets fileSize and fileSizeText from the response headers and
     * returns a message for the snackbar, or an empty string when there is nothing to report.
     */
    final String buildStatusText() {
        StringBuilder result = new StringBuilder();
        String rawCT = connection.getHeaderField("Content-Type");
        String rawCR = connection.getHeaderField("Content-Range");
        // An HTML reply is taken to be a web page; the caller detects this message by its first
        // words.
        if (rawCT != null && rawCT.startsWith("text/html")) {
            result.append("This URL seems to be a web page\nDownload button is replaced with browser");
        } else if(rawCR!=null && rawCR.contains("/") && rawCR.contains("-")){
            // Example: "bytes 0-999/1000" gives start "0", end "999" and total "1000"; an end
            // equal to total minus one means the whole file, shown as "1000 bytes".
            try{
            String offset = rawCR.split("-")[0].split(" ")[1];
            String limit = rawCR.split("-")[1].split("/")[0];
            String fileSize_raw = rawCR.split("/")[1];
            fileSize = Long.parseLong(fileSize_raw);
            if (offset.equals("0") && limit.equals(String.valueOf(Long.parseLong(fileSize_raw) - 1))) {
                fileSizeText = formatSize(fileSize_raw,3);
            }
            else {
                // A partial range is shown with one decimal; e.g. "bytes 100-199/1000" reads "from
                // 100 bytes to 200 bytes out of 1000 bytes".
                fileSizeText = "from " + formatSize(offset,1) + " to " + formatSize(String.valueOf(Long.parseLong(limit)+1),1) + " out of " + formatSize(fileSize_raw,1);
            }
            }catch(Exception e){
                // When start or end cannot be parsed, only the total after the slash is used.
                String fileSize_raw = rawCR.split("/")[1];
                fileSize = Long.parseLong(fileSize_raw);
                fileSizeText = formatSize(fileSize_raw,3);
            }
        } else {
            // No range support: the size can come only from Content-Length, and the download
            // cannot resume.
            String rawCl = connection.getHeaderField("Content-Length");
            if(rawCl!=null&&!rawCl.equals(""))
                fileSizeText = formatSize(rawCl,3);
            try{
                // A missing Content-Length makes parseLong throw, leading to the error message
                // below.
                fileSize = Long.parseLong(rawCl);
                isContentLengthMode = true;
                // Dialogs need the UI thread, so the warning is posted rather than shown from this
                // worker thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        styleDialog(new AlertDialog.Builder(MainActivity.this)
                                        .setTitle("Content-Length type download")
                                        .setMessage(Html.fromHtml("This server don't support downloading a file part. Download will need to be restarted if interrupted." +
                                                "<br><br>To avoid risk, we suggest you to" +
                                                "<br>1) go to <b>www.multcloud.com</b>" +
                                                "<br>2) transfer this file to your cloud drive (e.g. Google drive) online" +
                                                "<br>3) use HTTP Downloader to download file from your cloud drive"))
                                        .setPositiveButton("Proceed anyway", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        })
                                        .setNeutralButton("Go to Multcloud", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Saves the current form as downloadData.json, as
                                                // launchDownload does, before leaving for the in-app
                                                // browser on an external transfer site.
                                                String fileName = getTextOf(R.id.file_name);
                                                File file = new File(downloadFolder, fileName);
                                                if (fileUri!=null)
                                                    downloadParams.put("uri",fileUri.toString());
                                                downloadParams.put("file_name",file.getName());
                                                downloadParams.put("offset",getTextOf(R.id.offset_text));
                                                downloadParams.put("limit",getTextOf(R.id.limit_text));
                                                if (fileUri==null)
                                                    downloadParams.put("part_size",getTextOf(R.id.part_size));
                                                else downloadParams.put("part_size","");
                                                // Stored in the file only, as in launchDownload.
                                                downloadParams.put("hasCompleted","false");

                                                JSONObject jsonObject = new JSONObject(downloadParams);
                                                downloadParams.remove("hasCompleted");
                                                File jsonFile = new File(getExternalFilesDir(null),"downloadData.json");
                                                try{FileOutputStream fos = new FileOutputStream(jsonFile);
                                                    fos.write(jsonObject.toString().getBytes());fos.close();
                                                }catch(IOException ie){showSnackbar("Could not save download details: "+ie);}

                                                // Opens the external site inside the app's Browser
                                                // and closes this screen.
                                                Intent intent = new Intent(MainActivity.this,Browser.class);
                                                intent.putExtra("link","https://www.multcloud.com");
                                                intent.putExtra("from","mainActivity");
                                                startActivity(intent);
                                                dialog.dismiss();
                                                finish();
                                            }
                                        })
                                        .show()
                                , nightMode, MainActivity.this);
                    }
                });
            } catch(Exception ie){
            // An empty fileSizeText sentinel remains, so the caller shows the next icon again.
            result.append("Unable to parse file size from response headers.\n"+
                    "Go to browser and restart download to fix this problem");
            downloadParams.clear();
            }
        }

        return result.toString();
    }
    /**
     * True only when every entry of storagePermissions is granted.
     */
    boolean hasStoragePermission() {
        for (String permission: storagePermissions)
            if (android.support.v4.content.ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
                return false;
        return true;
    }

    /**
     * Height 0 marks the section as collapsed; the View argument is not used, so any View can be
     * passed.
     */
    public void toggleAdvanced(View v) {
        TextView advancedOptionsText = (TextView)findViewById(R.id.advanced_options_toggle_text);
        View advanced = findViewById(R.id.advanced_options_layout);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)advanced.getLayoutParams();
        // Expanding sets wrap_content and flips the arrow 180 degrees; collapsing restores both.
        if (params.height==0) {
            advancedOptionsText.setText(R.string.hide_advanced_options);
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            advanced.setLayoutParams(params);
            findViewById(R.id.down_arrow).setRotation(180);
        } else {
            advancedOptionsText.setText(R.string.show_advanced_options);
            params.height = 0;
            advanced.setLayoutParams(params);
            findViewById(R.id.down_arrow).setRotation(0);
        }
    }

    /**
     * Shows an indefinite snackbar of up to six lines with an OK button; the newest one replaces
     * the field reference.
     */
    void showSnackbar(String message) {
        snackbar = Snackbar.make(findViewById(R.id.parent),message,Snackbar.LENGTH_INDEFINITE);
        TextView tv = snackbar.getView().findViewById(R.id.snackbar_text);
        tv.setMaxLines(6);
        snackbar.setAction("OK", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (snackbar != null)
                snackbar.dismiss();
                // Dropping the reference stops prepareDownloadUi from dismissing a snackbar that
                // is already gone.
                snackbar = null;
            }
        });
        snackbar.show();
    }
    
    /**
     * Recolors an already shown dialog for night mode; callers pass the result of show(), when the
     * dialog's views exist. Light mode leaves it unchanged.
     */
    @SuppressLint("ResourceType")
    public static void styleDialog(AlertDialog dialog, boolean nightMode, Context context) {
        Window window = dialog.getWindow();
        if (window == null)
        return; 
        if (nightMode) {
            ViewGroup viewGroup = (ViewGroup) window.getDecorView();
            // The decor view's first child is the dialog's content container, which gets the dark
            // background.
            View dialogView = viewGroup.getChildAt(0);
            if (dialogView != null)
                dialogView.setBackgroundColor(android.support.v4.content.ContextCompat.getColor(context, R.color.alertBg_dark));

            // The message and title views are looked up by id and may be absent, e.g. in a dialog
            // built from a custom layout.
            TextView dialogMessageView = window.findViewById(android.R.id.message);
            if (dialogMessageView != null) 
                dialogMessageView.setTextColor(android.support.v4.content.ContextCompat.getColor(context, R.color.colorText_dark));

            TextView alertTitle = window.findViewById(R.id.alertTitle);
            if (alertTitle != null)
            alertTitle.setTextColor(android.support.v4.content.ContextCompat.getColor(context, R.color.highLightedText_dark));
        }
    }

    /* All onClick attributes */

    public void offsetInfo(View v) {
        // Each info button only shows a cancelable explanation dialog with an OK button.
        styleDialog(new AlertDialog.Builder(this)
                        .setTitle("Offset")
                        .setMessage("Offset is the byte position from which download will start\n" +
                                "(if offset is set to 3GB, first 3 GB of the download will be skipped and download will start from 3GB offset)")
                        .setCancelable(true)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .show()
                , nightMode,this);
    }
    /**
     * Explains the limit field, measured from the start of the file.
     */
    public void limitInfo(View v) {
        styleDialog(new AlertDialog.Builder(this)
                        .setTitle("Limit")
                        .setMessage("Limit is the position up to download will run" +
                                "\n(if limit is set to 3GB, the download will finish as soon as it reaches 3GB, from beginning of the file)")
                        .setCancelable(true)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .show()
                , nightMode,this);
    }
    /**
     * Explains the part size field that validateSizes checks in MB.
     */
    public void splitSizeInfo(View v) {
        styleDialog(new AlertDialog.Builder(this)
                        .setTitle("Split size")
                        .setMessage("For users with old devices, the maximum single file size is limited to 4GB\n" +
                                "The file will be splitted automatically when it reaches just above " +
                                "the 'split size' value (tolerance = +500KB).\n" +
                                "Such users must enter a value less than 2047 to avoid file corruption")
                        .setCancelable(true)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .show()
                , nightMode,this);
    }
    /**
     * Explains the cookies field, sent as the Cookie header.
     */
    public void cookiesInfo(View v) {
        styleDialog(new AlertDialog.Builder(this)
                        .setTitle("Cookies")
                        .setMessage("Cookies are used to identify whether two different requests are from the same app." +
                                " This field is not mandatory. But If you found this filled, don't alter it")
                        .setCancelable(true)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .show()
                , nightMode,this);
    }
    /**
     * Explains the headers field read by applyRequestHeaders.
     */
    public void headerInfo(View v) {
        styleDialog(new AlertDialog.Builder(this)
                        .setTitle("Headers")
                        .setMessage("Headers are strings which are sent to servers to initiate a connection." +
                                "This field is not mandatory. But If you found this filled, don't alter it")
                        .setCancelable(true)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .show()
                , nightMode,this);
    }
    /**
     * Closes this screen after opening settings.
     */
    public void settings(View v) {
        startActivity(new Intent(this,Settings.class));
        finish();
        isActive =false;
    }
    /**
     * Opens the file joiner on top of this screen without closing it.
     */
    public void startFileJoiner(View v) {
        startActivity(new Intent(this,FileJoiner.class));
    }
    /**
     * Opens the in-app browser and closes this screen; link and cookies are passed only when the
     * fetch identified a web page.
     */
    public void startBrowser(View v) {
        Intent intent = new Intent(this, Browser.class);
        intent.putExtra("from","mainActivity");
        if (isWebPage) {
            intent.putExtra("link", getTextOf(R.id.link));
            intent.putExtra("cookies", getTextOf(R.id.cookies));
        }
        startActivity(intent);
        finish();
    }
    /**
     * Main button: the first tap on changed fields fetches details, and a tap on unchanged fields
     * either opens the browser for a web page or checks output and downloads.
     */
    public void download(View v) {
        // Fresh snapshot of link, cookies and headers to compare with the last fetched one.
        HashMap<String,String> newDownloadParams = buildParams();
        String newLink =getTextOf(R.id.link);
        if (!(newLink.startsWith("http"))) {
            newLink = "http://"+newLink;
            newDownloadParams.put("link",newLink);
            ((EditText)findViewById(R.id.link)).setText(newLink);
        }
        // Example: first tap stores the snapshot and fetches; the next tap with the same fields
        // reaches the output checks.
        if (!newDownloadParams.equals(downloadParams)) {
            downloadParams = newDownloadParams;
            prepareDownloadUi();
        } else if (isWebPage) {
            // A web page cannot be downloaded directly, so the browser takes over.
            startBrowser(v);
        } else {
            // Local output goes through the folder checks, document output through the size query
            // of checkExistingOutput.
            if (fileUri==null) startDownloadCheck();
            else checkExistingOutput();
        }
    }
    /**
     * Only these three fields decide whether a new fetch is needed; offset, limit and file name
     * changes do not.
     */
    private HashMap<String,String> buildParams() {
        HashMap<String,String> result = new HashMap<>();
        result.put("link",getTextOf(R.id.link));
        result.put("cookies",getTextOf(R.id.cookies));
        result.put("headers",getTextOf(R.id.headers));
        return result;
    }
    /**
     * The theme is applied only in onCreate, so the screen restarts to switch it.
     */
    public void toggleNightMode(View v) {
        prefs.edit().putBoolean("night_mode",!prefs.getBoolean("night_mode",false)).apply();
        startActivity(new Intent(this, MainActivity.class));
        finish();
        isActive =false;
    }
    /**
     * Lists the headers of the last fetch's connection; one header per line, with each value of a
     * repeated header on its own line.
     */
    public void showResponseHeaders(View v) {
        Set<Map.Entry<String,List<String>>> entries = connection.getHeaderFields().entrySet();
        final StringBuilder headers = new StringBuilder();
        for (Map.Entry<String,List<String>> e : entries) {
            String head = e.getKey();
            StringBuilder result = new StringBuilder();
            for (String s : e.getValue())
                result.append(s).append("\n");

            // HttpURLConnection stores the status line under a null key, so it is printed without
            // a name.
            if (head != null) {
                headers.append(head).append(": ").append(result);
            }
            else headers.append(result);
        }
        // The Copy button puts the same text on the clipboard under the label shown in the code.
        styleDialog(new AlertDialog.Builder(this)
                .setTitle("Response header")
                .setMessage(headers)
                .setCancelable(true)
                .setNeutralButton("Copy", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText("HTTP Downloader", headers) ;
                        if (clipboard != null) {
                            clipboard.setPrimaryClip(clip);
                        }
                        showSnackbar("Copied to clipboard");
                    }
                })
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show()
        , nightMode,this);
    }
    /**
     * Clears every form field after confirmation; the text changes fire the reset watchers, and
     * the chosen document is forgotten.
     */
    public void clear(View v) {
        styleDialog(new AlertDialog.Builder(this)
                .setTitle("Clear contents?")
                .setMessage("Are you sure you want to clear all contents?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setTextOf(R.id.link, "");
                        setTextOf(R.id.file_name, "");
                        setTextOf(R.id.cookies, "");
                        setTextOf(R.id.headers, "");
                        setTextOf(R.id.offset_text, "");
                        setTextOf(R.id.limit_text, "");
                        setTextOf(R.id.part_size, "");
                        fileUri = null;
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {@Override public void onClick(DialogInterface dialog, int which) {dialog.dismiss();}})
                .setCancelable(true)
                .show()
        , nightMode,this);
    }
    /**
     * Opens the tutorials page in the in-app browser, keeping this screen.
     */
    public void tutorials(View v) {
        Intent intent = new Intent(this,Browser.class);
        intent.putExtra("link","https://tutorials.example");
        intent.putExtra("from","tutorial");
        startActivity(intent);
    }
    /**
     * Handler for the label next to the checkbox: flips the box and then runs the same logic as
     * tapping it.
     */
    public void useSDCard_cb(View v) {
        CheckBox cb = (CheckBox) findViewById(R.id.useSdCard);
        cb.setChecked(!cb.isChecked());
        useSDCard(v);
    }
    /**
     * The SD card option needs fetched details of a file, so it is refused before a fetch or for a
     * web page.
     */
    public void useSDCard(View v) {
        if (!buildParams().equals(downloadParams) || isWebPage) {
            showSnackbar("This option will become available after fetching details of the download." +
                    " Click on next button on bottom center");
            // Remembered so the fetch result can say the option is now available.
            showSdCardHint = true;
            return;
        }
        // A checked box turns document output off and forgets the Uri; an unchecked box turns it
        // on and asks for a new document.
        if (((CheckBox) findViewById(R.id.useSdCard)).isChecked()) {
            fileUri = null;
            setSdCardMode(false);
        } else {
            setSdCardMode(true);
            // Creates a new document named after the current file name; the result arrives in
            // onActivityResult under request code 100.
            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                    | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
            intent.setType("*/*");
            intent.putExtra(Intent.EXTRA_TITLE, getTextOf(R.id.file_name));
            startActivityForResult(intent, 100);
        }
    }
    /**
     * Handles both the create and the re-open document pickers; the request code is not checked.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK && data!=null) {
            Uri uri = data.getData();
            if (uri!=null) {
                // Taking a persistable write grant keeps the Uri usable after restarts, which
                // restoreFields and checkExistingOutput rely on.
                getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                Cursor query = getContentResolver().query(uri, null, null, null, null);
                // The document's display name becomes the file name shown in the form.
                if (query != null && query.moveToNext()) {
                    setTextOf(R.id.file_name, query.getString(query.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
                    setSdCardMode(true);
                    fileUri = uri;
                    query.close();
                } else if (query != null)
                    query.close();
            } else {
                // A result without a Uri keeps document mode only if a document was already
                // chosen.
                if (fileUri == null)
                    setSdCardMode(false);
                showSnackbar("Could not determine output file. Please try again");
            }
        } else if (fileUri == null)
            setSdCardMode(false);
    }
}
