/*
 * Shows the about screen in the light or dark theme picked by the night_mode preference, set
 * before setContentView so the layout inflates with it. It also builds an interstitial ad whose
 * listener reacts only to errors, reloading while the retry counter it shares with other screens
 * allows. On each resume the ad and preferences are handed to MainActivity.showAdIfDue, which
 * decides whether anything is shown.
 */
package ajk.http.downloader;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;

import com.facebook.ads.Ad;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;

public class About extends AppCompatActivity {
    SharedPreferences prefs;
    private InterstitialAd interstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (prefs.getBoolean("night_mode", false))
            setTheme(R.style.AppThemeDark);
        else
            setTheme(R.style.AppThemeLight);
        setContentView(R.layout.activity_about);
        interstitialAd = new InterstitialAd(About.this, MainActivity.adPlacementId);
        interstitialAd.setAdListener(new InterstitialAdListener() {
            @Override
            public void onAdLoaded(Ad ad) {

            }

            @Override
            public void onAdClicked(Ad ad) {

            }

            @Override
            public void onError(Ad ad, com.facebook.ads.AdError adError) {
                // reload after an error while the shared counter allows it
                if (MainActivity.adLoadRetries-- > 0)
                    try {
                        // Post-decrement tests the old value, so a counter of 3 allows three
                        // reloads (3, 2 and 1 pass, 0 stops it) counted across every screen using
                        // it; exceptions from loadAd are swallowed inside the callback.
                        interstitialAd.loadAd();
                    } catch (Exception e) {
                        //ignore exceptions
                    }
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
        MainActivity.showAdIfDue(interstitialAd, prefs);
    }
}
