/*
 * Shows a notice built from the JSON in the data extra: a title with text and colour, an HTML
 * message, three buttons each with text, text colour and background, a hold delay in milliseconds,
 * a link and an app id. Opening records lastAlertedTime in preferences; if any field is missing or
 * unparsable, the deprecation, lastAlertedTime and timeInterval preferences are removed and the
 * screen finishes. The first button and back close the screen only once the hold delay has passed
 * since onCreate, the second opens the link in Browser, and the third opens the app's store page.
 */
package ajk.http.downloader;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

import org.json.JSONObject;

/**
 * <p>Description : Shows a deprecation notice described by the "data" extra, with buttons to continue after a delay, open a link or open the store page</p>
 * <p>Package : ajk.http.downloader</p>
 */
public class DeprecationActivity extends AppCompatActivity {
    /**
     * Both in milliseconds: startTime from the clock at the end of onCreate, holdDelay from the
     * JSON.
     */
    long startTime, holdDelay;
    String blogLink, appId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (prefs.getBoolean("night_mode", false)) {
            setTheme(R.style.AppThemeDark);
        } else {
            setTheme(R.style.AppThemeLight);
        }
        setContentView(R.layout.activity_deprecation);
        prefs.edit().putLong("lastAlertedTime", new Date().getTime()).apply();
        TextView title = (TextView) findViewById(R.id.title);
        TextView msg = (TextView) findViewById(R.id.msg);
        TextView[] btns = new TextView[]{
                (TextView) findViewById(R.id.btn1),
                (TextView) findViewById(R.id.btn2),
                (TextView) findViewById(R.id.btn3)
        };
        try {
            JSONObject obj = new JSONObject(getIntent().getStringExtra("data"));
            JSONObject titleObj = obj.getJSONObject("title");
            title.setText(Html.fromHtml(titleObj.getString("text")));
            title.setTextColor(Color.parseColor(titleObj.getString("color")));
            msg.setText(Html.fromHtml(obj.getString("msg")));
            for (int i = 0; i < btns.length; i++) {
                JSONObject btnObj = obj.getJSONObject("btn" + (i + 1));
                btns[i].setText(Html.fromHtml(btnObj.getString("text")));
                btns[i].setTextColor(Color.parseColor(btnObj.getString("color")));
                btns[i].setBackgroundColor(Color.parseColor(btnObj.getString("background")));
            }
            holdDelay = obj.getLong("holdDelay");
            blogLink = obj.getString("blogLink");
            appId = obj.getString("appId");
        } catch (Exception e) {
            // Clearing these keys discards the stored notice state rather than leaving a broken
            // notice behind.
            prefs.edit().remove("deprecation").remove("lastAlertedTime").remove("timeInterval").apply();
            MainActivity.logDebug(e);
            finish();
        }
        // Runs after the try block too, so the delay counts from when parsing ended.
        startTime = new Date().getTime();
    }

    @Override
    public void onBackPressed() {
        // Back goes through the first button so it cannot skip the hold delay.
        onBtn1Click(null);
    }

    public void onBtn1Click(View view) {
        long currentTime = new Date().getTime();
        // Integer division floors and the +1 rounds up, so with holdDelay 5000 and a press 1200 ms
        // in, 3800 remaining shows "Please wait 4 seconds"; a press exactly at the deadline still
        // shows 1.
        if (startTime + holdDelay < currentTime) {
            finish();
        } else {
            Toast.makeText(this, "Please wait " + ((((startTime + holdDelay) - currentTime) / 1000) + 1) + " seconds", Toast.LENGTH_SHORT).show();
        }
    }

    public void onBtn2Click(View view) {
        Intent i = new Intent(this, Browser.class);
        i.putExtra("link", blogLink);
        // Browser receives "tutorial" as its from extra for this link.
        i.putExtra("from", "tutorial");
        startActivity(i);
    }

    public void onBtn3Click(View view) {
        try {
            // Tries the store app's market scheme first; if no activity handles it, the web store
            // page for the same id is opened instead.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appId)));
        } catch (ActivityNotFoundException ex) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appId)));
        }
    }
}
